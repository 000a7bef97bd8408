/*
 * Shows a three-slide swipeable intro with a dot indicator and two buttons, then routes the user
 * onward. The login button starts Login for a result under request code 100. Only when that result
 * comes back as RESULT_OK does this screen open MainActivity and close itself, so a cancelled
 * login leaves the user here. The forgot-password button starts ForgetPassword without waiting for
 * a result. The inner adapter reads the inflater field set in onCreate, so that field must be
 * assigned before any slide is built.
 */
package com.galvinor.employee.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.activity.MainActivity;
import com.viewpagerindicator.CirclePageIndicator;

public class LandingPage extends AppCompatActivity {

    /**
     * Shared with the inner adapter, which inflates every slide through it; it stays null until
     * onCreate runs.
     */
    private LayoutInflater inflater;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landingpage);
        // Captured so the anonymous listeners below can refer to the activity instead of to
        // themselves.
        final LandingPage landingPage = this;

        inflater = LayoutInflater.from(this);

        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        LandingPagerAdapter adapter = new LandingPagerAdapter();
        pager.setAdapter(adapter);
        // The offscreen limit equals the page count (three), so every slide stays attached once
        // built rather than being destroyed and rebuilt while swiping.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setPageMargin(15);
        // With clipping off, page content can draw outside the pager's child bounds.
        pager.setClipChildren(false);

        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        ((Button)findViewById(R.id.btnLogin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(landingPage, Login.class);
                // Request code 100 is matched in onActivityResult, so changing it here means
                // changing it there as well.
                landingPage.startActivityForResult(intent, 100);
            }
        });
        ((Button)findViewById(R.id.btnForgetPwd)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(landingPage, ForgetPassword.class);
                landingPage.startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled or failed login, is ignored and the landing page
        // stays shown.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing here removes the landing page from the back stack, so Back from
            // MainActivity does not return to it.
            finish();
        }
    }

    final class LandingPagerAdapter extends PagerAdapter {

        private LandingPage landingPage;

        private LandingPagerAdapter(){
            landingPage = LandingPage.this;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = landingPage.inflater.inflate(R.layout.landingpage_pageradapter, container, false);

            ImageView image     = (ImageView)view.findViewById(R.id.gambar);
            TextView header     = (TextView)view.findViewById(R.id.keteranganHeader);
            TextView caption    = (TextView)view.findViewById(R.id.keteranganDetail);
            // getCount keeps positions within 0..2; any other position would keep the layout's
            // default content. Slides 0 and 1 use the same image.
            switch (position){
                case 0:
                    image.setImageResource(R.drawable.landing_apps);
                    header.setText(landingPage.getResources().getString(R.string.landing_slide1_header));
                    caption.setText(landingPage.getResources().getString(R.string.landing_slide1_detail));
                    break;
                case 1:
                    image.setImageResource(R.drawable.landing_apps);
                    header.setText(landingPage.getResources().getString(R.string.landing_slide2_header));
                    caption.setText(landingPage.getResources().getString(R.string.landing_slide2_detail));
                    break;
                case 2:
                    image.setImageResource(R.drawable.landing_web);
                    header.setText(landingPage.getResources().getString(R.string.landing_slide3_header));
                    caption.setText(landingPage.getResources().getString(R.string.landing_slide3_detail));
                    break;
            }
            // The view itself is the page key returned to the pager: isViewFromObject compares it
            // by identity and destroyItem casts it back to remove it.
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            // This must match the number of cases in instantiateItem. onCreate also uses it as the
            // offscreen page limit.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }
}

/*
 * Timeline row that inflates a layout with time, in/out and reason text plus a vertical line. The
 * line's shape comes from an integer type read from the first styleable attribute. Type 1 shows an
 * extra first line and stretches the main line to the bottom. Type 9 sets the line to half the
 * layout's height, and any other type stretches it to the bottom. The shaping runs in the
 * constructor and again on each layout whose bounds changed.
 */
package com.galvinor.employee.inheriten;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.ResourceIds;

public class _TableRow extends TableRow {

    public _TableRow(Context context) {
        this(context, null);
    }

    public _TableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The first styleable entry is read with 0 as the default.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.attributes);
        type = a.getInt(0, 0);
        a.recycle();

        // attachToRoot true adds the layout's views to this row, so the findViewById calls below
        // search them.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.timeline,this,true);

        txTime = (TextView) findViewById(R.id.waktu);
        txInOut = (TextView) findViewById(R.id.masukKeluar);
        txReason = (TextView) findViewById(R.id.alasan);

        this.updateLine();
    }

    private View rootView;
    private int type;
    private TextView txTime;
    private TextView txInOut;
    private TextView txReason;

    private void updateLine(){
        if(this.type == 1){
            //set line first visible
            findViewById(R.id.line_first).setVisibility(VISIBLE);
            View line = findViewById(R.id.line);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) line.getLayoutParams();
            // For ALIGN_PARENT_BOTTOM, RelativeLayout treats any non-zero subject as true, so
            // passing a view id just switches the rule on.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, R.id.relativeLayout);
            line.setLayoutParams(params);
        }else if(this.type == 9){
            RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout);
            View line = findViewById(R.id.line);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) line.getLayoutParams();
            // Before the first layout, getHeight returns 0, so this height starts at 0. onLayout
            // recomputes it once bounds change: a 120 px layout gives a 60 px line.
            params.height = layout.getHeight() / 2;
            line.setLayoutParams(params);
        }else{
            View line = findViewById(R.id.line);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) line.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, R.id.relativeLayout);
            line.setLayoutParams(params);
        }
    }

    public final void setTime(String time){
        txTime.setText(time);
    }

    public final void setInOut(String inout){
        txInOut.setText(inout);
    }

    public final void setReason(String reason){
        // An empty reason hides the text view; comparing with "" ignoring case matches only the
        // empty string, and a null reason throws.
        int visibility = reason.equalsIgnoreCase("") ? GONE : VISIBLE;
        txReason.setVisibility(visibility);
        txReason.setText(reason);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The line is reshaped only when this row's bounds change. A later pass with unchanged
        // bounds does not reshape it again.
        if(changed){
            this.updateLine();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        setMeasuredDimension(width, height);
    }

}

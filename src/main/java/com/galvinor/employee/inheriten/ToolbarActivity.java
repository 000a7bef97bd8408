/*
 * Base AppCompat activity that exposes itself through its activity and context fields. It can also
 * install the layout's toolbar as the action bar, with a title and an up arrow that finishes the
 * activity.
 */
package com.galvinor.employee.inheriten;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.galvinor.employee.R;

@SuppressLint("Registered")
public class ToolbarActivity extends AppCompatActivity {

    public Activity activity;
    public Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields stay null until onCreate runs.
        this.activity = this;
        this.context = this;
    }

    protected void setupToolbar(String action){
        // Call after setContentView; if the layout has no R.id.toolbar view, the method does
        // nothing.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(action);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

    }
}

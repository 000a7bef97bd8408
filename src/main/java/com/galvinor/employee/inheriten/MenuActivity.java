package com.galvinor.employee.inheriten;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.JsonPathHolder;

public class MenuActivity extends ToolbarActivity {
    protected int todoType;
    protected JsonPathHolder data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.todoType = 0;
        if(getIntent().hasExtra("todo")) {
            this.todoType = getIntent().getIntExtra("todo", 0);
        }
        this.data = null;
        if(getIntent().hasExtra("data")) {
            // getParcelable returns null if the stored value is missing or not a parcelable.
            this.data = getIntent().getExtras().getParcelable("data");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save, menu);
        return true;
    }
}

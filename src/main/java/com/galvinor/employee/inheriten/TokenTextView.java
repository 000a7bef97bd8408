package com.galvinor.employee.inheriten;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.galvinor.employee.R;

/**
 * Token chip for a picked person in ContactsCompletionView, the root of the contact_token layout.
 * While the token is selected it shows a delete mark on its right, since a selected token is
 * removed by the next tap or backspace.
 */
public class TokenTextView extends AppCompatTextView {

    public TokenTextView(Context context) {
        super(context);
    }

    public TokenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setCompoundDrawablesWithIntrinsicBounds(0, 0, selected ? R.drawable.del : 0, 0);
    }
}

/*
 * Turns the objects picked in a token-completing text field into chips. Each token is a Person
 * drawn as a TokenTextView that shows the person's label. Text the user types without picking a
 * suggestion becomes a Person whose name and label both equal that text.
 */
package com.galvinor.employee.inheriten;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvinor.employee.R;
import com.tokenautocomplete.TokenCompleteTextView;

public class ContactsCompletionView extends TokenCompleteTextView{
    public ContactsCompletionView(Context context) {
        super(context);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);
    }
    @Override
    protected final View getViewForObject(Object object) {
        Person person = (Person)object;
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        assert inflater != null;
        // The parent is passed so the layout's params resolve, but false leaves the view
        // unattached; the caller places the returned view.
        TokenTextView view = (TokenTextView)inflater.inflate(R.layout.contact_token, (ViewGroup)getParent(), false);
        view.setText(person.getLabel());

        return view;
    }

    @Override
    protected final Object defaultObject(String s) {
        // Typed text "abc" yields a Person with name and label "abc", so both the chip and
        // toString show what was typed.
        return new Person(s,s);
    }
}

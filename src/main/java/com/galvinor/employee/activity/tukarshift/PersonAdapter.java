/*
 * Backs a list with Person rows, showing each one's label in one TextView, and narrows the shown
 * rows by a case-insensitive text match. Filtering builds a new list from the full one and swaps
 * it in as the shown list, so each query starts again from every Person.
 */
package com.galvinor.employee.activity.tukarshift;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.inheriten.Person;

import java.util.ArrayList;
import java.util.List;

public class PersonAdapter extends BaseAdapter implements Filterable{

    private Context context;
    /**
     * Full list from the constructor; filtering reads only from this, never from the shown subset.
     */
    private List<Person> persons;
    /**
     * Rows the adapter serves. It starts as the same list object as persons and is replaced, not
     * edited, by each filter result.
     */
    private List<Person> visiblePersons;

    public PersonAdapter(Context context, List<Person> persons) {
        super();

        this.context = context;
        this.persons = persons;
        this.visiblePersons = persons;
    }

    @Override
    public int getCount() {
        return visiblePersons.size();
    }

    @Override
    public Object getItem(int position) {
        return visiblePersons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            // Inflated only when no recycled view is passed in; false leaves attaching to the
            // list.
            view = inflater.inflate(R.layout.periode_adapter, parent, false);
        }

        Person person = visiblePersons.get(position);

        TextView label = (TextView) view.findViewById(R.id.name);
        label.setText(person.getLabel());

        return view;
    }

    @Override
    public Filter getFilter() {
        return new PersonFilter();
    }

    final class PersonFilter extends Filter {

        private PersonAdapter adapter;

        private PersonFilter() {
            super();

            this.adapter = PersonAdapter.this;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                List<Person> filteredPersons = new ArrayList<Person>();
                FilterResults filterResults = new FilterResults();

                // Both sides are lower-cased: constraint "b" keeps a label "ABC". An empty
                // constraint keeps every row, since every label contains the empty string.
                String filterSeq = constraint.toString().toLowerCase();
                for (Person person : adapter.persons) {
                    if (person.getLabel().toLowerCase().contains(filterSeq)) {
                        filteredPersons.add(person);
                    }
                }

                filterResults.count = filteredPersons.size();
                filterResults.values = filteredPersons;

                return filterResults;
            } else {
                // With no constraint the result is null, and publishResults then leaves the shown
                // rows as they are.
                return null;
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null && results.values != null) {
                // The shown list is swapped for the new one and the view redrawn.
                adapter.visiblePersons = (List<Person>) results.values;
                adapter.notifyDataSetChanged();
            }
        }

    }
}

/*
 * The adapter's shown list and originalObjects start as two separate copies of the given list. The
 * filter reads only originalObjects, and publishResults rewrites the shown list. The filter runs
 * its filtering on a worker thread and publishes on the main thread. One filter is made on first
 * use and then reused.
 */
package com.synetro.android.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * An ArrayAdapter whose filter keeps the objects that keepObject accepts for the typed text. The
 * full list is kept apart, so each new text filters all of it again.
 */
public abstract class FilteredArrayAdapter<T> extends ArrayAdapter<T> {

    private final List<T> originalObjects;
    private Filter filter;

    public FilteredArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, new ArrayList<>(objects));
        originalObjects = new ArrayList<>(objects);
    }

    /**
     * Whether obj matches the typed text.
     */
    protected abstract boolean keepObject(T obj, String mask);

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new KeepObjectFilter();
        }
        return filter;
    }

    private class KeepObjectFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<T> kept = new ArrayList<>();
            for (T object : originalObjects) {
                // A null constraint, as when the filter is cleared, keeps every object, so
                // keepObject never sees null.
                if (constraint == null || keepObject(object, constraint.toString())) {
                    kept.add(object);
                }
            }
            FilterResults results = new FilterResults();
            results.values = kept;
            results.count = kept.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Notifications are off during clear() and addAll() so neither triggers its own
            // redraw; the single notify below follows.
            setNotifyOnChange(false);
            clear();
            addAll((List<T>) results.values);
            // An empty result invalidates the list, telling it the data is gone rather than merely
            // changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}

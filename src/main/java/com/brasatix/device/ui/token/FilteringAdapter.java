/*
 * Filters a fixed list of items against the typed text for a drop-down. allItems is a separate
 * copy kept for the adapter's whole life, because publishResults clears the adapter's own list on
 * every filter pass. performFiltering builds the matching list, and publishResults swaps it in.
 * Subclasses change only matches().
 */
package com.brasatix.device.ui.token;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ArrayAdapter whose filter keeps the items that matches() accepts for the typed text; subclasses
 * say what matches.
 */
public class FilteringAdapter<T> extends ArrayAdapter<T> {

	private final List<T> allItems;
	private Filter filter;

	public FilteringAdapter(Context context, int layoutRes, T[] items) {
		super(context, layoutRes, new ArrayList<T>(Arrays.asList(items)));
		allItems = new ArrayList<T>(Arrays.asList(items));
	}

	/**
	 * By default an item matches when its text starts with the typed text, ignoring case.
	 */
	protected boolean matches(T item, String constraint) {
		// String.valueOf turns a null item into "null" instead of throwing.
		return String.valueOf(item).toLowerCase().startsWith(constraint.toLowerCase());
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					List<T> found = new ArrayList<T>();
					// Empty or null input brings back every item.
					if (constraint == null || constraint.length() == 0) {
						found.addAll(allItems);
					} else {
						String typed = constraint.toString();
						for (T item : allItems) {
							if (matches(item, typed)) {
								found.add(item);
							}
						}
					}
					FilterResults results = new FilterResults();
					results.values = found;
					results.count = found.size();
					return results;
				}

				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Stops clear and addAll from each notifying the list; the single
					// notifyDataSetChanged afterwards refreshes the list once.
					setNotifyOnChange(false);
					clear();
					addAll((List<T>) results.values);
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}

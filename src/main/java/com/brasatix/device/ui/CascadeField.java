/*
 * Presents a form field as a chain of dependent drop-down lists, one per root column found for the
 * field's cascade version. Roots and children come from the draft table when the form field is
 * dirty, and from the regular persistence table otherwise. Each spinner links to the next one.
 * Choosing an item loads that item's children into the next spinner, which then selects its
 * leading empty choice, or is disabled and cleared when there are no children, and the change
 * ripples on down the chain. Defaults and hints are comma-separated display values applied from
 * the first spinner downward. getTitle produces the "key:value, key:value" text that extractValues
 * turns back into values for setHint.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brasatix.collections.SortableList;
import com.brasatix.biz.form.CascadeListData;
import com.brasatix.biz.form.CascadeListDraftData;
import com.brasatix.biz.form.FormField;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;

public class CascadeField extends InputField2 {
	private final static Logger2 logger = Logger2.getLogger("UIInfo");

	private TextView labelView = null;
	private CascadeSpinner firstSpinner;
	/**
	 * The spinner that clear() last moved focus to; it stays null until the first clear() call.
	 */
	private CascadeSpinner focusedSpinner;
	/**
	 * Shared by every CascadeField instance, and each constructor replaces it. loadOptions puts it
	 * at index 0 of every filled spinner, so position 0 always means no real selection.
	 */
	private static CascadeListData emptyChoice;
	/**
	 * Copied from FormField.isDirty(). When true, root columns and children are read through
	 * CascadeListDraftData instead of the CascadeListData table.
	 */
	private boolean useCascadeTable = false;
	String cascadeVersion;

	/**
	 * One level of the cascade. It acts as its own selection listener and pushes each selection on
	 * to nextSpinner.
	 */
	class CascadeSpinner extends Spinner implements AdapterView.OnItemSelectedListener {
		CascadeSpinner nextSpinner;
		String key;
		boolean touched = false;
		/**
		 * The last position passed through selectItem. A repeat of the same position is ignored,
		 * so a late selection callback for an already handled position does not reload and reset
		 * the next spinner.
		 */
		int lastPosition = -1;
		/**
		 * loadOptions sets this true around its own selectItem call, so the selection is
		 * propagated even when the position equals lastPosition. loadOptions resets it to false
		 * before returning.
		 */
		boolean ignoreSelection = true;

		public CascadeSpinner(Context context, String key) {
			super(context);
			this.key = key;
			setFocusableInTouchMode(true);
			// A tap on an unfocused view that is focusable in touch mode only gives it focus.
			// touched therefore records a press in progress (down, then any moves or up) for the
			// focus listener, and any other action clears it. Returning false leaves normal touch
			// handling in place.
			setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {

					if(event.getAction() == MotionEvent.ACTION_DOWN){
						touched = true;
					}else if(touched){
						if(event.getAction() == MotionEvent.ACTION_UP){
							return false;
						}
						if (event.getAction() == MotionEvent.ACTION_MOVE){
							return false;
						}
					}
					touched = false;
					return false;
				}
			});

			setOnFocusChangeListener(new View.OnFocusChangeListener() {

				public void onFocusChange(View v, boolean hasFocus) {
					// When focus arrives from a tap, performClick opens the drop-down, so a single
					// tap is enough.
					if (hasFocus && v.isInTouchMode() && touched) {
						performClick();
					}
					touched = false;
					if(focusListener != null) {
						// Only the last spinner reports gaining focus to the field's
						// focusListener. Earlier spinners always report false, so the listener
						// sees focus gained only at the end of the chain.
						if(nextSpinner == null && hasFocus) {
							focusListener.onFocusChange(v, hasFocus);
						} else {
							focusListener.onFocusChange(v, false);
						}

					}
				}
			});
		}

		public CascadeSpinner getNext() {
			return nextSpinner;
		}

		public void selectItem(Context context, CascadeListData selected, int position) {
			// a repeated selection of the same position is skipped unless forced
			if ((position != lastPosition) || ignoreSelection) {
				lastPosition = position;

				// Children are looked up by the selected item's version and item id. With no
				// selection the next spinner gets a null version, which disables and clears it
				// and, through its own selectItem, every spinner after it.
				if (nextSpinner != null) {
					if (selected != null) {
						nextSpinner.loadOptions(context, selected.getVersion(), selected.getItemId());
					} else {
						nextSpinner.loadOptions(NativeActivity.instance, null, -1);
					}
				}
			}
		}

		/**
		 * Replaces this spinner's options with the children of parentId under cascadeVersion; the
		 * constructor passes -1 for the first spinner. It always selects with forced propagation,
		 * so every spinner below is reloaded or cleared.
		 */
		public void loadOptions(Context context, String cascadeVersion, int parentId) {
			// A blank version comes from an empty selection above. The spinner is disabled and
			// emptied, and the forced selectItem(null, -1) clears the rest of the chain.
			if (StringUtils.isBlank(cascadeVersion)) {
				setEnabled(false);

				// disable and clear the options
				ArrayAdapter adapter = (ArrayAdapter) getAdapter();
				if (adapter != null) {
					adapter.clear();
					setAdapter(adapter);
				}

				invalidate();

				ignoreSelection = true;
				selectItem(context, null, -1);
				ignoreSelection = false;

				return;
			}

			SortableList<CascadeListData> items = new SortableList<CascadeListData>();

			if(useCascadeTable){
				items = CascadeListDraftData.findChildren(cascadeVersion, parentId);
			}else{
				items = ServiceManager.getInstance().getPersistenceService().queryWhere(CascadeListData.table, CascadeListData.versionParentClause(cascadeVersion, parentId), (RecordCondition) null);
			}

			if (items.size() > 0) {
				// insert an empty choice so the selection won't by default be
				// populated
				items.add(0, emptyChoice);

				setEnabled(true);

				// A new adapter is built on each load, holding emptyChoice at 0 followed by the
				// query results in the order they were returned.
				ArrayAdapter<CascadeListData> adapter = new ArrayAdapter<CascadeListData>(context, android.R.layout.simple_spinner_item, items);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				setAdapter(adapter);

				// For children [X, Y] the adapter holds [emptyChoice, X, Y]. The forced selectItem
				// on position 0 passes emptyChoice, with the field's cascade version and item id
				// -3, to the next spinner.
				ignoreSelection = true;
				selectItem(context, adapter.getItem(0), 0);
			} else {
				// No children: the spinner is disabled and cleared exactly as in the blank-version
				// case.
				setEnabled(false);

				// disable and clear the options
				ArrayAdapter adapter = (ArrayAdapter) getAdapter();
				if (adapter != null) {
					adapter.clear();
					setAdapter(adapter);
				}

				ignoreSelection = true;
				selectItem(context, null, -1);
			}

			// Reset here, so later user selections of an unchanged position are filtered again.
			ignoreSelection = false;

			invalidate();
		}

		public void setNext(CascadeSpinner spinner) {
			nextSpinner = spinner;
		}

		/**
		 * Selects the first option whose display value equals value. A blank value, a missing
		 * adapter or no match leaves the selection unchanged.
		 */
		public void selectByValue(String value) {
			if (StringUtils.isBlank(value)) {
				return;
			}

			Adapter adapter = getAdapter();
			if (adapter == null) {
				return;
			}

			for (int i = 0; i < adapter.getCount(); i++) {
				CascadeListData data = (CascadeListData) adapter.getItem(i);

				if (value.equals(data.getDisplayValue())) {
					// selectItem is called directly, so the next spinner's options are loaded
					// before the caller moves on to that spinner. A later callback with the same
					// position is then skipped through lastPosition.
					this.setSelection(i);
					selectItem(NativeActivity.instance, data, i);
					return;
				}
			}
		}

		public String getKey() {
			return key;
		}

		/**
		 * The adapter item at the reported position, which may be emptyChoice at 0, drives the
		 * cascade.
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			CascadeListData item = (CascadeListData) parent.getAdapter().getItem(position);

			selectItem(parent.getContext(), item, position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Propagates a null selection down the chain unless lastPosition is already -1.
			selectItem(NativeActivity.instance, null, -1);
		}
	};

	/**
	 * Builds the field label with id 1, then one label and one spinner per root column, with label
	 * ids counting up from 2. It links the spinners, loads the first level and applies
	 * DEFAULT_VALUE. Only then does it register each spinner as its own selection listener.
	 */
	public CascadeField(Context context, FormField formField) {
		super(formField.getInt("ID"), formField.getString("NAME"));

		useCascadeTable = formField.isDirty();


		labelView = createLabel(context, label, 1);
		if (labelView != null) {
			labelView.setHorizontallyScrolling(false);
			views.add(labelView);
		}

		// One LayoutParams instance is shared by all column labels and spinners; setMargins takes
		// pixels.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(15, 0, 5, 0);

		cascadeVersion = formField.getString("CASCADE_FILE_VERSION");

		// Rebuilt for each field from this field's form id and cascade version, replacing the
		// shared static instance.
		emptyChoice = new CascadeListData(formField.getInt("FORM_ID"), cascadeVersion, -3, -3, "None");

		// Load Root Data Set
		SortableList<String> cascadeColumns = null;

		// load from the draft table if requested
		if(useCascadeTable){
			cascadeColumns = CascadeListDraftData.findRootItems(formField.getString("CASCADE_FILE_VERSION"));
		}else{
			cascadeColumns = CascadeListData.findRootItemsByVersion(formField.getString("CASCADE_FILE_VERSION"));
		}

		// With no root columns, no spinners are created and firstSpinner stays null, which the
		// other methods check for.
		if (cascadeColumns != null && cascadeColumns.size() > 0) {
			TextView cascadeLabel;
			CascadeSpinner spinner;
			CascadeSpinner previous = null;
			int idCount = 2;

			for (String column : cascadeColumns) {
				cascadeLabel = createLabel(context, column, idCount++);
				if (cascadeLabel != null) {
					cascadeLabel.setLayoutParams(layoutParams);
					views.add(cascadeLabel);
				}

				spinner = new CascadeSpinner(context, column);
				spinner.setLayoutParams(layoutParams);
				if (previous != null) {
					previous.setNext(spinner);
				} else {
					firstSpinner = spinner;
				}
				views.add(spinner);

				previous = spinner;
			}

			// Loading the first level cascades into the lower spinners through the forced
			// selection of position 0.
			firstSpinner.loadOptions(context, formField.getString("CASCADE_FILE_VERSION"), -1);

			// For DEFAULT_VALUE "A,B", the first spinner selects "A", which loads A's children
			// into the second spinner, and then the second selects "B". The loop stops at the
			// first blank value or when the chain ends, so extra values are ignored.
			String defValue = formField.getString("DEFAULT_VALUE");
			spinner = firstSpinner;
			if (!StringUtils.isBlank(defValue)) {
				SortableList<String> values = StringUtils.splitOnChar(defValue, ',');

				for (String value : values) {
					if(spinner != null && !StringUtils.isBlank(value)) {
						spinner.selectByValue(value);
						spinner = spinner.getNext();
					} else {
						break;
					}
				}
			}

			// Listeners are attached only after the defaults are set, so setup selections reach
			// the chain only through direct selectItem calls.
			spinner = firstSpinner;
			while (spinner != null) {
				spinner.setOnItemSelectedListener(spinner);

				spinner = spinner.getNext();
			}
		} else {
			logger.error("AndroidCascadeField", "No Column data found for the version : " + formField.getString("CASCADE_FILE_VERSION"));
		}
	}

	/**
	 * Returns null for blank text, and callers then skip adding a label. Otherwise the label gets
	 * the given id, the inputfield.label style and a trailing colon.
	 */
	private TextView createLabel(Context context, String text, int id) {
		if (StringUtils.isBlank(text)) {
			return null;
		}

		TextView label = new TextView(context);
		label.setId(id);
		label.setPadding(2, 0, 0, 0);
		label.setGravity(Gravity.CENTER_VERTICAL);
		ViewStyler.getInstance().apply(label, "inputfield.label");
		label.setTextColor(labelColor);
		label.setText(text + ":");
		label.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, 1.0f));
		return label;
	}

	@Override
	public void setHint(String text) {
		// The hint is expected in the getTitle format. extractValues turns it into comma-separated
		// values, which are applied down the chain the same way as DEFAULT_VALUE.
		if (!StringUtils.isBlank(text)) {

			text = extractValues(text);
			if (firstSpinner != null) {
				CascadeSpinner spinner = firstSpinner;

				SortableList<String> values = StringUtils.splitOnChar(text, ',');
				for (String value : values) {
					if(spinner != null && !StringUtils.isBlank(value)) {
						spinner.selectByValue(value);
						spinner = spinner.getNext();
					} else {
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds one "key:value" pair for every spinner, joined by ", ", with an empty value where
	 * nothing or position 0 is selected, for example "Country:X, City:". While focused it returns
	 * "" unless at least one spinner has a real selection. When not focused it always returns the
	 * full text.
	 */
	@Override
	public String getTitle() {
		if (firstSpinner != null) {
			CascadeSpinner spinner = firstSpinner;
			StringBuilder selection = new StringBuilder();
			boolean hasSelection = false;

			while (spinner != null) {
				selection.append(spinner.getKey());
				selection.append(":");

				String value = "";
				if(spinner.getSelectedItem() != null && spinner.getSelectedItemPosition() > 0){ // don't show empty
					hasSelection = true;

					value = spinner.getSelectedItem().toString();
				}

				selection.append(value);

				spinner = spinner.getNext();
				if (spinner != null) {
					selection.append(", ");
				}
			}

			if((focused && hasSelection) || !focused){
				return selection.toString();
			}
		}

		return "";
	}

	@Override
	public void setLabelText(String text) {
		if (text != null) {
			labelView.setText(text);
		}
	}

	/**
	 * Joins the selected values with "," from the first spinner down and stops at the first
	 * spinner left without a real selection; while focused, that stop returns "" instead. Example:
	 * A and B chosen and the third spinner empty, not focused: the text grows to "A," and then
	 * "A,B,", and the trailing comma is dropped to give "A,B". With all three chosen it returns
	 * "A,B,C".
	 */
	@Override
	public String getSubtitle() {
		if (firstSpinner != null) {
			CascadeSpinner spinner = firstSpinner;
			StringBuilder selection = new StringBuilder();

			while (spinner != null) {

				if(spinner.getSelectedItem() != null && spinner.getSelectedItemPosition() > 0){ // don't show for empty choice
					String value = spinner.getSelectedItem().toString();

					selection.append(value);

					spinner = spinner.getNext();
					if (spinner != null) {
						selection.append(",");
					}
				}else{
					if(focused) {
						return "";
					}

					// drop a trailing separator
					if(selection.toString().trim().endsWith(",")){
						return selection.toString().substring(0, selection.toString().length() - 1);
					}

					return selection.toString();
				}
			}

			return selection.toString();
		}

		return "";
	}

	/**
	 * Splits on ", " and keeps the text after the first colon of each part, each followed by a
	 * comma; parts with no value are dropped. "Country:X, City:" gives "X,", because
	 * "City:".split(":") has one element. Input without any comma, including a single pair, yields
	 * "".
	 */
	public String extractValues(String value){
		StringBuffer newValues = new StringBuffer();

		if(value != null && value.contains(",")){

			String[] values = value.split(", ");

			for (int i = 0; i < values.length; i++) {
				String[] valuesFromSplit = values[i].toString().split(":");
				if(valuesFromSplit.length > 1) {
					newValues.append(valuesFromSplit[1]);
					newValues.append(",");
				}

			}
		}
		return newValues.toString();
	}

	/**
	 * Queries the root columns for the field's version on every call. Returns null when they
	 * exist, and otherwise the localized cascade.data.download.wait text.
	 */
	@Override
	public String getHint() {

		if (!useCascadeTable) {
			SortableList<String> cascadeColumns = CascadeListData.findRootItemsByVersion(this.cascadeVersion);
			if (cascadeColumns != null && cascadeColumns.size() != 0) {
				return null;
			}
		} else {
			SortableList<String> cascadeColumns = CascadeListDraftData.findRootItems(this.cascadeVersion);
			if (cascadeColumns != null && cascadeColumns.size() != 0) {
				return null;
			}
		}

		return Localizer.getInstance().get("cascade.data.download.wait");
	}

	/**
	 * Advances focus along the chain. The first call focuses the first spinner; each later call
	 * moves to the next spinner if it is enabled, and otherwise focus stays where it is. No
	 * selection is changed.
	 */
	@Override
	public void clear() {
		if (focusedSpinner == null) {
			if (firstSpinner != null) {
				firstSpinner.requestFocus();

				focusedSpinner = firstSpinner;
			}
		} else {
			if (focusedSpinner.getNext() != null && focusedSpinner.getNext().isEnabled()) {
				focusedSpinner.getNext().requestFocus();

				focusedSpinner = focusedSpinner.getNext();
			}
		}
	}
}

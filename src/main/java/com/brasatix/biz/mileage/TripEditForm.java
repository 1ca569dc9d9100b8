/*
 * Builds and runs the screen that edits an existing Trip: odometer readings, commuter distance,
 * category, purpose, extra expense, vehicle id and notes. createView assembles a header, a
 * scrolling form filled from the trip, a submit bar and an overlaid close button, and registers
 * the controller itself as text and focus listener on the fields. Text changes refresh the submit
 * button, which is enabled while both odometers are filled and some value differs from what the
 * form opened with; focus changes restyle the field, schedule odometer checks and recompute the
 * reimbursement total. Submitting validates the odometers, writes changed values into the trip,
 * saves it, queues a sync task holding just the changed fields, then returns toward the trip list.
 * Closing or pressing back asks the user to confirm discarding edits.
 */
package com.brasatix.biz.mileage;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.collections.ItemComparator;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.InputField2;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Screen controller; it serves as TextWatcher and OnFocusChangeListener for its own fields, so the
 * callbacks further down are shared by every field registered with this object.
 */
public class TripEditForm extends AbstractViewController implements TextWatcher, OnFocusChangeListener, InputField2.FocusListener {

    /**
     * Submit button that saves the edited trip details
     */
    Button submitButton;

    /**
     * Start odometer reading of the trip when the form was opened
     */
    Double startOdometerReading;

    /**
     * End odometer reading of the trip when the form was opened
     */
    Double endOdometerReading;

    /**
     * Commuter distance shown when the form was opened
     */
    Double commuterDistanceReading;

    /**
     * Pickers for the trip category and purpose
     */

    Spinner categorySpinner, purposeSpinner;

    /**
     * Last selected positions, used to ignore repeated selection events for the same position.
     */
    int selectedCategoryPosition = -1, selectedPurposePosition = -1;

    /**
     * Set when the user confirms the discard dialog. From then on, losing focus on an odometer or
     * commuter field no longer schedules validateOdometers, so no error dialog is raised while the
     * screen is being left.
     */
    boolean discardConfirmed = false;

    /**
     * Raised just before the category picker's selection is set in code. The next onItemSelected
     * call clears it and, for that one event, skips recomputing the total and restyling the
     * picker.
     */
    boolean suppressSpinnerEvent = false;

    /**
     * The trip being edited
     */
    Trip tripRecord;

    /**
     * Inflated layout holding the trip detail fields
     */
    LinearLayout tripDetailsLayout;

    /**
     * Controller for the screen used to edit the details of a {@link Trip}
     *
     * @param title       The title of the page
     * @param tripRecord1 {@link Trip} - The trip to edit
     */
    public TripEditForm(String title, Trip tripRecord1) {
        // The title goes to the base controller; the header text itself is taken from the
        // localizer in buildHeader.
        super(title);
        // The same Trip object is read to fill the form and later changed in place by saveTrip
        // before being persisted.
        this.tripRecord = tripRecord1;

    }

    /*Notes field*/
    EditText notesEdit;
    /**
     * Additional expense field
     */
    EditText additionalExpenseEdit;
    /*Used to display distances of start and end odometers*/
    EditText tripDistanceEdit;
    /**
     * Exists only when the commuter row is shown; every reader checks it for null and falls back
     * to the string "0".
     */
    EditText commuterDistanceEdit;
    /*End Odometer field*/
    EditText endOdometerEdit;
    /*Start Odometer field*/
    EditText startOdometerEdit;
    /*Vehicle id field, shown when enabled*/
    EditText vehicleIdEdit;
    /*Used to display the total reimbursement*/
    EditText totalExpenseEdit;
    /* Scroll container for the form */
    protected ScrollView scrollView = null;
    /**
     * Inner vertical container placed in scrollView; it holds the inflated trip details layout.
     */
    private LinearLayout scrollContentLayout;
    /**
     * Created on first use in buildDetailsForm and reused if the form is built again.
     */
    private LayoutInflater layoutInflater;

    /**
     * Used by validateOdometers for the trip distance; it is built without Locale.US symbols, so
     * its decimal separator follows the device locale, unlike the formats created inline
     * elsewhere.
     */
    DecimalFormat distanceFormat = new DecimalFormat("0.0");

    /**
     * Initializes the view with the header, selection list and submit bar
     *
     * @param context Context - The application context
     * @return view
     */

    @Override
    public View createView(Context context) {

        // The frame stacks the vertical form and, on top of it, a row holding the close button, so
        // the button overlays the header's top right corner.
        FrameLayout frameLayout = new FrameLayout(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundResource(R.drawable.background_no_watermark);
        // Order matters: buildDetailsForm creates the fields wired below, and buildSubmitBar
        // creates submitButton, which updateSubmitState and onShow use.
        buildHeader(context, layout);
        buildDetailsForm(context, layout);
        buildSubmitBar(context, layout);

        // Full width, wrap height, so the close button row covers only the top strip of the frame.
        RelativeLayout closeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams closeLayoutParam = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        buildCloseButton(context, closeLayout);

        frameLayout.addView(layout);
        frameLayout.addView(closeLayout, closeLayoutParam);

        // The commuter and vehicle fields, when shown, were already given this listener inside
        // buildDetailsForm.
        startOdometerEdit.setOnFocusChangeListener(this);
        endOdometerEdit.setOnFocusChangeListener(this);
        additionalExpenseEdit.setOnFocusChangeListener(this);
        notesEdit.setOnFocusChangeListener(this);

        // Watchers accumulate, so additionalExpenseEdit keeps its own formatting watcher and also
        // reaches afterTextChanged here, which calls updateSubmitState.
        startOdometerEdit.addTextChangedListener(this);
        endOdometerEdit.addTextChangedListener(this);
        additionalExpenseEdit.addTextChangedListener(this);
        notesEdit.addTextChangedListener(this);

        // These four join any commuter and vehicle fields that buildDetailsForm added first;
        // updateSubmitState scans the whole list for changes.
        editTexts.add(startOdometerEdit);
        editTexts.add(endOdometerEdit);
        editTexts.add(additionalExpenseEdit);
        editTexts.add(notesEdit);

        return frameLayout;
    }

    private void buildHeader(Context context, ViewGroup layout) {
        RelativeLayout headerLayout = new RelativeLayout(context);
        headerLayout.setId(1);
        headerLayout.setBackgroundResource(R.drawable.forms_form_header);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.addView(headerLayout, params);
        // The title claims to be focused at all times and ignores focus and window focus losses,
        // because MARQUEE ellipsizing scrolls text only while the view is focused or selected;
        // this keeps a long title scrolling.
        TextView title = new TextView(context) {
            @Override
            public boolean isFocused() {
                return true;
            }

            @Override
            public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
                if (focused) {
                    super.onFocusChanged(focused, direction, previouslyFocusedRect);
                }
            }

            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                if (hasWindowFocus) {
                    super.onWindowFocusChanged(hasWindowFocus);
                }
            }
        };
        title.setTextColor(Colors.getInstance().getColor("page.header.text"));
        ViewStyler.getInstance().applyStyle(title, "page.header.text");
        int shadow = Colors.getInstance().getColor("default.shadow");
        title.setShadowLayer(3, 0, 0, shadow);
        // The right padding reserves the close icon's width plus horizontalPadding, so the title
        // never runs under the close button that overlays this header.
        title.setPadding(5,
                0,
                context.getResources().getDrawable(R.drawable.forms_close_icon).getIntrinsicWidth() + horizontalPadding,
                headerPadding);

        title.setText(Localizer.getInstance().getString("trip.edit.details.title"));
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        headerLayout.addView(title, textParams);
    }

    /**
     * Makes a single tap open a picker. With focusableInTouchMode set, the first tap on a view
     * only gives it focus; the view's tag records whether a touch went down on it, and the focus
     * listener performs the click when focus arrives after such a touch.
     */
    private void bindEditTracking(final View view) {
        // The tag starts false; both listeners read it back through toString and
        // Boolean.parseBoolean, treating a null tag as false.
        view.setTag(false);

        // Remember whether the touch started on the view, so that focus gained by touch opens it
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // ACTION_DOWN marks the touch; after a down, UP and MOVE keep the mark, while any
                // other action, such as a cancel, clears it.
                final Boolean isWasDown = view.getTag() != null ? Boolean.parseBoolean(view.getTag().toString()) : false;
                Boolean newTag = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    newTag = true;
                } else if (isWasDown) {
                    if (event.getAction() == MotionEvent.ACTION_UP) return false;

                    if (event.getAction() == MotionEvent.ACTION_MOVE) return false;
                    newTag = false;
                }
                view.setTag(newTag);
                // Returning false lets the view handle the touch as usual, so focus and the
                // picker's own behaviour still happen.
                return false;

            }
        });

        // When lists are enabled this listener is later replaced by
        // setOnFocusChangeListener(this); the Spinner branch of onFocusChange repeats the same tag
        // check.
        view.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(android.view.View arg0, boolean isInFocus) {
                final Boolean isWasDown = arg0.getTag() != null ? Boolean.parseBoolean(arg0.getTag().toString()) : false;
                // performClick opens the picker only when focus came from a touch that started on
                // it; focus gained by keys or in code leaves it closed. The tag is then reset so a
                // later focus change does not reuse an old touch.
                if (isInFocus == true && arg0.isInTouchMode() && isWasDown) arg0.performClick();
                arg0.setTag(false);

            }

        });
    }

    /**
     * Builds the top-right close button that leads to the discard confirmation instead of leaving
     * directly.
     */
    private void buildCloseButton(Context context, ViewGroup layout) {
        RelativeLayout.LayoutParams closebuttonParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closebuttonParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closebuttonParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        ImageButton closeButton = new ImageButton(context);
        closeButton.setImageDrawable(context.getResources().getDrawable(R.drawable.forms_close_icon));
        closeButton.setAdjustViewBounds(true);
        closeButton.setPadding(4, 2, 4, 6);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide soft keyboard before asking to discard the changes
                InputMethodManager imm = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden first so it does not stay over the confirmation dialog.
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                showDiscardDialog();
            }
        });

        // The top padding of 5 here and the button's top padding of 2 are the same values added in
        // buildDetailsForm when offsetting the form below the button.
        layout.setPadding(0, 5, 5, 0);
        layout.addView(closeButton, closebuttonParam);

    }

    /**
     * Inflates the trip details layout, fills every field from tripRecord, decides which optional
     * rows are shown, fills the category and purpose pickers and installs input rules; the
     * original odometer and commuter values captured here are the baseline for all change checks.
     */
    private void buildDetailsForm(Context context, ViewGroup layout) {
        // Weight 1 with MATCH_PARENT lets the scroll area take the height left between the header
        // and the submit bar.
        LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        scrollView = new ScrollView(context);
        scrollView.setLayoutParams(linearLayoutParam);

        scrollContentLayout = new LinearLayout(context);
        scrollContentLayout.setLayoutParams(linearLayoutParam);
        scrollContentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollContentLayout.setGravity(Gravity.CENTER_VERTICAL);
        scrollContentLayout.setScrollContainer(true);
        scrollContentLayout.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Offsets the form so it starts below the close button: icon height plus its top padding
        // of 2 and its container's padding of 5, minus the header height already above. With a 40
        // px icon and a 30 px header this gives 40 + 2 + 5 - 30 = 17.
        int padding = context.getResources().getDrawable(R.drawable.forms_close_icon).getIntrinsicHeight() + 2 + 5 - (context.getResources().getDrawable(R.drawable.forms_form_header).getIntrinsicHeight());
        scrollContentLayout.setPadding(0, padding, 0, 0);

        // create parameters for views
        LinearLayout.LayoutParams formParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        formParams.leftMargin = 3;
        formParams.rightMargin = 5;

        // The inflater is kept in a field, so later builds reuse it.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(context);
        }

        // Devices without a touch screen get a different layout; both must provide the same view
        // ids, because all lookups below go through tripDetailsLayout.
        tripDetailsLayout = (LinearLayout) layoutInflater.inflate(R.layout.trip_edit_details, null);

        if (!NativeActivity.instance.isTouchScreenDevice()) {
            tripDetailsLayout = (LinearLayout) layoutInflater.inflate(R.layout.trip_edit_details_feature, null);
        }

        // Labels are set only after inflation, since setLocalizedLabel searches tripDetailsLayout
        // and quietly skips ids it cannot find.
        setLocalizedLabel(R.id.mileage_start_odometer_distance_label, "trip.create.start.odometer");
        setLocalizedLabel(R.id.mileage_end_odometer_distance_label, "trip.end.start.odometer");
        setLocalizedLabel(R.id.mileage_edit_trip_distanceLabel, "trip.end.distance");
        setLocalizedLabel(R.id.mileage_commuter_distance_label, "trip.end.commuter.distance");

        setLocalizedLabel(R.id.mileage_categoryLabel, "trip.create.category");
        setLocalizedLabel(R.id.mileage_purposeLabel, "trip.create.purpose");
        setLocalizedLabel(R.id.mileage_additional_expense_label, "trip.end.expense");
        setLocalizedLabel(R.id.mileage_total_expense_Label, "trip.details.reimbursement.label");
        setLocalizedLabel(R.id.mileage_vehicle_id_Label, "trip.create.vehicle.id");

        // These originals are kept apart from the fields so isEditTextChanged and saveTrip can
        // tell whether the user altered a reading.
        startOdometerReading = tripRecord.getStartOdometer();
        endOdometerReading = tripRecord.getEndOdometer();

        // Set Start Odometer
        startOdometerEdit = (EditText) tripDetailsLayout.findViewById(R.id.mileage_start_odometer_distance_value);

        // The filter is attached before setText, and TextView runs its filters on setText as well,
        // so the initial reading must also satisfy the six-digits-and-one-decimal rule.
        attachDecimalFilter(startOdometerEdit);
        startOdometerEdit.setHint(Localizer.getInstance().getString("trip.create.trip.startodo_hint"));
        startOdometerEdit.setText(startOdometerReading.toString());

        // Set End Odometer
        endOdometerEdit = (EditText) tripDetailsLayout.findViewById(R.id.mileage_end_odometer_distance_value);

        attachDecimalFilter(endOdometerEdit);
        endOdometerEdit.setHint(Localizer.getInstance().getString("trip.create.trip.startodo_hint"));
        endOdometerEdit.setText(endOdometerReading.toString());

        tripDistanceEdit = (EditText) tripDetailsLayout.findViewById(R.id.mileage_edit_trip_distance);

        // Distance comes from the stored readings, not from the fields, and is rounded to one
        // decimal; Locale.US symbols fix '.' as the separator, e.g. 1250.0 - 1200.0 = 50.0 shows
        // as "50.0".
        Double distance = tripRecord.getEndOdometer() - tripRecord.getStartOdometer();

        DecimalFormat decimalFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
        String distanceValue = decimalFormat.format(DeviceUtils.roundDouble(distance, 1));
        distanceValue = distanceValue.equalsIgnoreCase("0.0") ? "0.0" : distanceValue;
        tripDistanceEdit.setText(distanceValue);

        Double readCommuterDistance = tripRecord.getCommuterDistance();
        boolean isCommuterDistanceEnabled = UserSettings.getBoolean("mileage.enableCommuterDistanceCalculations", false);
        // The commuter row is shown when the setting is on, or when the trip already carries a
        // positive commuter distance; in the latter case it is displayed but disabled.
        if (isCommuterDistanceEnabled || (!isCommuterDistanceEnabled && tripRecord.getCommuterDistance() > 0.0)) {
            final LinearLayout commuterDistanceLayout = (LinearLayout) tripDetailsLayout.findViewById(R.id.mileage_commuter_distance_layout);
            commuterDistanceLayout.setVisibility(View.VISIBLE);

            commuterDistanceEdit = (EditText) tripDetailsLayout.findViewById(R.id.mileage_commuter_distance_value);
            attachDecimalFilter(commuterDistanceEdit);
            // Zero and negative stored values, including the -1 that saveTrip also treats as none,
            // display as "0.0".
            if (readCommuterDistance <= 0.0) {
                commuterDistanceEdit.setText("0.0");
            } else {
                commuterDistanceEdit.setText(readCommuterDistance.toString());
            }
            // The baseline is parsed from the text just shown, so a stored -1 becomes 0.0 here,
            // and the field counts as unchanged while it still reads 0.0.
            commuterDistanceReading = Double.parseDouble(commuterDistanceEdit.getText().toString());
            commuterDistanceEdit.setOnFocusChangeListener(this);
            commuterDistanceEdit.addTextChangedListener(this);
            editTexts.add(commuterDistanceEdit);

            // Disabled when the setting is off; the field still joins editTexts, but with no edits
            // possible it stays equal to its baseline.
            commuterDistanceEdit.setEnabled(isCommuterDistanceEnabled);
            if (!isCommuterDistanceEnabled) {
                commuterDistanceEdit.setBackgroundResource(R.drawable.editext_disable);
            }

        }
        //categorySpinner

        categorySpinner = (Spinner) tripDetailsLayout.findViewById(R.id.mileage_category_value);
        // Both pickers are made focusable in touch mode and passed to bindEditTracking so one tap
        // focuses and opens them; the second requestFocus below for the purpose picker wins over
        // this one.
        categorySpinner.setFocusable(true);
        categorySpinner.setFocusableInTouchMode(true);
        categorySpinner.requestFocus();
        bindEditTracking(categorySpinner);

        categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int arg2, long arg3) {
                //Ignore repeated selection of the same position
                int currentPosition = arg2;
                // Only a position different from the last recorded one is handled. Because code
                // presets selectedCategoryPosition before calling setSelection, the callback for
                // that initial selection usually matches and only clears the suppression flag.
                if (selectedCategoryPosition != currentPosition) {

                    selectedCategoryPosition = currentPosition;

                    if (suppressSpinnerEvent == false) {
                        recalculateExpense();
                        applySpinnerBackground(isSpinnerChanged(categorySpinner), categorySpinner, categorySpinner.hasFocus());
                    }

                    // Runs even when the recalculation was suppressed, so the submit button still
                    // reflects the new selection.
                    updateSubmitState();
                }

                //Clear the flag set when the selection was made in code
                suppressSpinnerEvent = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // With categories off the picker either shows the trip's existing category as a single
        // disabled, faded entry or its row is hidden; saveTrip and isSpinnerChanged then ignore
        // it.
        boolean isCategoryEnabled = UserSettings.getBoolean("mileage.enablecategories", false);
        if (!isCategoryEnabled) {
            //Categories disabled. If the trip has one, show it read-only
            if (tripRecord.getCategoryId() > 0) {
                ArrayList<String> list = new ArrayList<String>();
                list.add(tripRecord.getCategoryName());

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.simple_spinner, list);
                categorySpinner.setAdapter(dataAdapter);

                // selectedCategoryPosition is still -1 here, so the resulting callback for
                // position 0 passes the position check, records 0, skips the recalculation and
                // clears this flag.
                suppressSpinnerEvent = true;
                categorySpinner.setSelection(0);
                categorySpinner.setEnabled(false);
                categorySpinner.setAlpha(0.4f);
            } else {
                //None and none available. Hide!
                LinearLayout categoryLayout = (LinearLayout) tripDetailsLayout.findViewById(R.id.mileage_category_layout);
                categoryLayout.setVisibility(View.GONE);
            }
        } else {
            // True when the worker setting is off: the picker then preselects the list's default
            // category and its row is hidden below. When the worker setting is on, the trip's own
            // category is preselected and saveTrip writes user changes back.
            boolean isCategoryWorker = !UserSettings.getBoolean("mileage.enablecategories.worker", false);
            //Add categories
            SortableList categoryItems = ServiceManager.getInstance().getPersistenceService().queryAll(TripCategory.categoryType).sorted(new ItemComparator() {
                @Override
                public int compare(Object a, Object b) {
                    return ((TripCategory) a).getString("NAME").compareToIgnoreCase(((TripCategory) b).getString("NAME"));
                }
            });

            if (categoryItems.size() > 0) {

                // The first category marked as default wins; if none is marked,
                // selectedCategoryPosition keeps its previous value.
                if (isCategoryWorker) {
                    for (int x = 0; x < categoryItems.size(); x++) {
                        if (((TripCategory) categoryItems.get(x)).isSetDefault()) {
                            selectedCategoryPosition = x;
                            break;
                        }
                    }
                } else {

                    Integer categoryId = tripRecord.getCategoryId();

                    boolean foundInList = false;
                    // The trip's category id is matched against each stored category; the first
                    // match becomes the selection.
                    for (int x = 0; x < categoryItems.size(); x++) {
                        if (categoryId.equals(((TripCategory) categoryItems.get(x)).getId())) {
                            foundInList = true;
                            selectedCategoryPosition = x;
                            break;
                        }
                    }

                    if (foundInList == false) {
                        //If not in the list, add the trip's category (or none) at the top
                        TripCategory tripCategory = null;
                        if (tripRecord.getCategoryId() > 0) {
                            tripCategory = new TripCategory(tripRecord.getCategoryId(), tripRecord.getCategoryName(), tripRecord.getCategoryValue());
                            categoryItems.add(0, tripCategory);
                            // indexOf finds the entry just inserted at index 0, so the selection
                            // is the top row.
                            selectedCategoryPosition = categoryItems.indexOf(tripCategory);
                        } else {
                            String noneString = Localizer.getInstance().getString("forms.list.none");
                            // The placeholder uses id 0 and a rate of 0.0, so choosing it
                            // contributes nothing to the total computed in recalculateExpense.
                            tripCategory = new TripCategory(0, noneString, 0.0);
                            categoryItems.add(0, tripCategory);
                            selectedCategoryPosition = categoryItems.indexOf(tripCategory);
                        }
                    }
                }

                ArrayAdapter<TripCategory> categoryAdapter = new ArrayAdapter<TripCategory>(context, R.layout.simple_spinner, categoryItems);
                categoryAdapter.setDropDownViewResource(R.layout.spinner_layout);
                categorySpinner.setAdapter(categoryAdapter);

                // The flag is raised before setSelection so the callback for this programmatic
                // selection does not restyle the picker or recompute the total.
                suppressSpinnerEvent = true;
                categorySpinner.setSelection(selectedCategoryPosition);

                categorySpinner.setPrompt(Localizer.getInstance().getString("trip.create.category.spinner.title"));
                // This replaces the focus listener installed by bindEditTracking; the Spinner
                // branch of onFocusChange performs the same tap-to-open check and also restyles
                // the picker.
                categorySpinner.setOnFocusChangeListener(this);
                // Pickers join the list only here, backed by TripCategory items, which is what
                // lets isSpinnerChanged cast the selected item.
                spinners.add(categorySpinner);

                //Hide Category if worker flag is set
                if (isCategoryWorker) {
                    LinearLayout categoryLayout = (LinearLayout) tripDetailsLayout.findViewById(R.id.mileage_category_layout);
                    categoryLayout.setVisibility(View.GONE);
                }
            } else {
                //None available. Hide!
                LinearLayout categoryLayout = (LinearLayout) tripDetailsLayout.findViewById(R.id.mileage_category_layout);
                categoryLayout.setVisibility(View.GONE);
            }
        }


        // Purpose Spinner
        purposeSpinner = (Spinner) tripDetailsLayout.findViewById(R.id.mileage_purpose_value);
        purposeSpinner.setFocusable(true);
        purposeSpinner.setFocusableInTouchMode(true);
        purposeSpinner.requestFocus();
        bindEditTracking(purposeSpinner);

        // Unlike the category picker, a purpose change does not touch the total; it only refreshes
        // the submit button and the picker's background.
        purposeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int arg2, long arg3) {
                //Ignore repeated selection of the same position
                int currentPosition = arg2;
                if (selectedPurposePosition != currentPosition) {
                    selectedPurposePosition = currentPosition;

                    updateSubmitState();
                    applySpinnerBackground(isSpinnerChanged(purposeSpinner), purposeSpinner, purposeSpinner.hasFocus());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Mirrors the category logic: with purposes off the trip's purpose is shown disabled and
        // faded, or the row is hidden.
        boolean isPurposeEnabled = UserSettings.getBoolean("mileage.enablepurpose", false);
        if (!isPurposeEnabled) {
            //Purposes disabled. If the trip has one, show it read-only
            if (tripRecord.getPurposeId() > 0) {
                ArrayList<String> list = new ArrayList<String>();
                list.add(tripRecord.getPurposeName());

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.simple_spinner, list);
                purposeSpinner.setAdapter(dataAdapter);

                // No suppression flag is used for purpose; its listener has no recalculation to
                // suppress.
                purposeSpinner.setSelection(0);
                purposeSpinner.setEnabled(false);
                purposeSpinner.setAlpha(0.4f);
            } else {
                //None and none available. Hide!
                LinearLayout purposeLayout = (LinearLayout) tripDetailsLayout.findViewById(R.id.mileage_purpose_layout);
                purposeLayout.setVisibility(View.GONE);
            }
        } else {
            // True when the purpose worker setting is off, in which case the default purpose is
            // preselected and the row hidden, as for categories.
            boolean isPurposeWorker = !UserSettings.getBoolean("mileage.enablepurpose.worker", false);
            //Add purposes
            setLocalizedLabel(R.id.mileage_starttrip_purposeLabel, "trip.create.purpose");

            SortableList purposeItems = ServiceManager.getInstance().getPersistenceService().queryAll(TripPurpose.TRIP_PURPOSE).sorted(new ItemComparator() {
                @Override
                public int compare(Object a, Object b) {
                    return ((TripPurpose) a).getString("NAME").compareToIgnoreCase(((TripPurpose) b).getString("NAME"));
                }
            });

            if (purposeItems.size() > 0) {
                if (isPurposeWorker) {
                    for (int x = 0; x < purposeItems.size(); x++) {
                        if (((TripPurpose) purposeItems.get(x)).isDefault()) {
                            selectedPurposePosition = x;
                            break;
                        }
                    }
                } else {
                    Integer purposeId = tripRecord.getPurposeId();

                    boolean foundInList = false;
                    // The first stored purpose whose id equals the trip's purpose id becomes the
                    // selection.
                    for (int x = 0; x < purposeItems.size(); x++) {
                        if (purposeId.equals(((TripPurpose) purposeItems.get(x)).getId())) {
                            foundInList = true;
                            selectedPurposePosition = x;
                            break;
                        }
                    }

                    if (foundInList == false) {
                        //If not in the list, add the trip's purpose (or none) at the top
                        TripPurpose tripPurpose = null;
                        if (tripRecord.getPurposeId() > 0) {
                            tripPurpose = new TripPurpose(tripRecord.getPurposeId(), tripRecord.getPurposeName());
                            purposeItems.add(0, tripPurpose);
                            // The inserted entry sits at index 0, so it becomes the selected row.
                            selectedPurposePosition = purposeItems.indexOf(tripPurpose);
                        } else {
                            String noneString = Localizer.getInstance().getString("forms.list.none");
                            tripPurpose = new TripPurpose(0, noneString);
                            purposeItems.add(0, tripPurpose);
                            selectedPurposePosition = purposeItems.indexOf(tripPurpose);
                        }
                    }
                }

                ArrayAdapter<TripPurpose> purposeAdapter = new ArrayAdapter<TripPurpose>(context, R.layout.simple_spinner, purposeItems);
                purposeAdapter.setDropDownViewResource(R.layout.spinner_layout);

                purposeSpinner.setAdapter(purposeAdapter);
                // selectedPurposePosition already equals the target, so the callback for this
                // selection fails the position check and does nothing.
                purposeSpinner.setSelection(selectedPurposePosition);

                purposeSpinner.setPrompt(Localizer.getInstance().getString("trip.create.purpose.spinner.title"));
                purposeSpinner.setOnFocusChangeListener(this);
                // Purpose pickers join the change-tracked list only when purposes are enabled and
                // at least one exists.
                spinners.add(purposeSpinner);

                //Hide Purpose if worker flag is set
                if (isPurposeWorker) {
                    LinearLayout purposeLayout = (LinearLayout) tripDetailsLayout.findViewById(R.id.mileage_purpose_layout);
                    purposeLayout.setVisibility(View.GONE);
                }
            } else {
                //None available. Hide!
                LinearLayout purposeLayout = (LinearLayout) tripDetailsLayout.findViewById(R.id.mileage_purpose_layout);
                purposeLayout.setVisibility(View.GONE);
            }
        }


        // Two fixed decimals with '.' as separator mean stripping all non-digits leaves the amount
        // in hundredths.
        DecimalFormat currencyFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        additionalExpenseEdit = (EditText) tripDetailsLayout.findViewById(R.id.mileage_additional_expense_value);

        // Example: extra expenses 12.5 format as "12.50", strip to "1250", parse to 1250, and that
        // digit string goes through StringUtils.formatNumber; 0.05 gives "005", which parsing
        // turns into 5.
        String excaptnValue = StringUtils.formatNumber(String.valueOf(Long.parseLong(currencyFormat.format(tripRecord.getExtraExpenses()).replaceAll("[^0-9]", ""))));
        excaptnValue = excaptnValue.equalsIgnoreCase("0.00") ? "0.00" : excaptnValue;

        additionalExpenseEdit.setText(excaptnValue);
        // At most 16 characters, so the digits fit in a long when the formatting watcher calls
        // Long.parseLong.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(16);
        additionalExpenseEdit.setFilters(FilterArray);

        //Setting numeric key listener for entering only numeric value in additional expense edittext

        additionalExpenseEdit.setKeyListener(new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return "0123456789".toCharArray();
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_PHONE;
            }
        });

        // Checks once, when the form is built, whether the device has a CLEAR key.
        final boolean ifdeviceHasBackButton = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CLEAR);
        additionalExpenseEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On a device without that key and without a touch screen, BACK pressed inside
                // this field is consumed, so it does not reach the screen's back handling;
                // otherwise the key passes through.
                if (!ifdeviceHasBackButton && !NativeActivity.instance.isTouchScreenDevice() && keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else
                    return false;
            }
        });

        additionalExpenseEdit.setHint(StringUtils.formatNumber("0"));

        // Reformats the amount on every change. lastText holds the text this watcher last wrote,
        // so the change it causes itself is recognised and not reformatted again.
        additionalExpenseEdit.addTextChangedListener(new TextWatcher() {
            private String lastText = "";
            String formattedText = "";

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (!s.toString().equals(lastText)) {

                    // Detached while it calls setText, otherwise setText would re-enter this
                    // method.
                    additionalExpenseEdit.removeTextChangedListener(this);
                    String cleanString = s.toString().replaceAll("[^0-9]", "");
                    formattedText = "";
                    boolean isZeroEntered = false;
                    if (!StringUtils.isBlank(cleanString)) {
                        // Parsing drops leading zeros before formatting, e.g. typed "0075" becomes
                        // "75".
                        formattedText = String.valueOf(Long.parseLong(cleanString));
                        formattedText = StringUtils.formatNumber(formattedText);

                        // True when the new digits format to the same zero text the field already
                        // showed, for example typing another 0 into a zero amount.
                        if (lastText.equals(formattedText) && lastText.equals(StringUtils.formatNumber("0"))) {
                            isZeroEntered = true;
                        }
                        lastText = formattedText;
                        // Only non-blank input is rewritten; clearing the field leaves it empty
                        // and formattedText stays "".
                        additionalExpenseEdit.setText(formattedText);
                    }


                    // Puts the cursor at the end of the formatted text, or one character before it
                    // when the text is longer than 16.
                    if (formattedText.length() <= 16) {
                        additionalExpenseEdit.setSelection(formattedText.length());
                    } else {
                        additionalExpenseEdit.setSelection(formattedText.length() - 1);
                    }
                    // Re-attach the watcher once formatting is done
                    additionalExpenseEdit.addTextChangedListener(this);
                    // On devices without a touch screen, such a repeated zero entry opens the
                    // discard dialog.
                    if (isZeroEntered) {

                        if (!NativeActivity.instance.isTouchScreenDevice())
                            showDiscardDialog();
                    }
                }
            }
        });


        //Keep the cursor at the end of the amount
        additionalExpenseEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus moves the cursor to the end of the amount.
                if (hasFocus)
                    additionalExpenseEdit.setSelection(additionalExpenseEdit.getText().length());
            }
        });

        // Clicks also move the cursor to the end.
        additionalExpenseEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                additionalExpenseEdit.setSelection(additionalExpenseEdit.getText().length());
            }
        });

        additionalExpenseEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Delayed 100 ms so the cursor placement from the normal touch handling, which
                // runs after this listener returns false, is overridden by moving it to the end.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        additionalExpenseEdit.setSelection(additionalExpenseEdit.getText().length());
                    }
                }, 100);
                return false;
            }

        });

        // The reimbursement total is display-only here; recalculateExpense rewrites it whenever
        // inputs change.
        totalExpenseEdit = (EditText) tripDetailsLayout.findViewById(R.id.mileage_total_expense_value);

        // The stored total is rounded half up to two decimals and then turned into hundredths the
        // same way as the extra expense, e.g. 33.456 rounds to 33.46 and becomes 3346.
        String excaptnValue2 = StringUtils.formatNumber(String.valueOf(Long.parseLong(currencyFormat.format(DeviceUtils.roundHalfUp(tripRecord.getTotalCost(), 2)).replaceAll("[^0-9]", ""))));
        totalExpenseEdit.setText(excaptnValue2);

        String selectedVehicle = tripRecord.getVehicleId();

        // The vehicle row appears only with this setting; otherwise vehicleIdEdit stays null and
        // saveTrip and the change checks skip it.
        if (UserSettings.getBoolean("mileage.enableVehicleIdForAllTrips", false)) {
            LinearLayout vehicleLayout = (LinearLayout) tripDetailsLayout.findViewById(R.id.mileage_vehicle_id_layout);
            vehicleLayout.setVisibility(View.VISIBLE);
            setLocalizedLabel(R.id.trip_vechileid_lbl, "trip.create.vehicle.id");
            vehicleIdEdit = (EditText) tripDetailsLayout.findViewById(R.id.mileage_vehicle_id_value);
            // A blank stored id shows as an empty field.
            if (!StringUtils.isBlank(selectedVehicle)) {
                vehicleIdEdit.setText(selectedVehicle);
            } else {
                vehicleIdEdit.setText("");
            }

            vehicleIdEdit.setOnFocusChangeListener(this);
            vehicleIdEdit.addTextChangedListener(this);
            editTexts.add(vehicleIdEdit);
        }
        notesEdit = (EditText) tripDetailsLayout.findViewById(R.id.mileage_Notes);
        notesEdit.setPrivateImeOptions("KC_IME_MULTILINE_HAS_NEXT_FOCUSABLE:true");

        // Blank notes leave the field empty so the hint shows.
        String notesText = tripRecord.getTripNotes();
        if (!StringUtils.isBlank(notesText)) {
            notesEdit.setText(notesText);
        }
        notesEdit.setHint(Localizer.getInstance().getString("trip.create.notes_hint"));
        // The inflated form goes into the padded inner container, which the scroll view wraps
        // before joining the parent.
        scrollContentLayout.addView(tripDetailsLayout);

        scrollView.addView(scrollContentLayout);
        layout.addView(scrollView);
    }

    /**
     * Builds the bottom bar with a single full-width submit button.
     */
    private void buildSubmitBar(Context context, ViewGroup layout) {
        // create parameters
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        // create layout
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setBackgroundResource(android.R.drawable.bottom_bar);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER_VERTICAL);


        submitButton = new Button(context);
        submitButton.setLayoutParams(layoutParams);
        submitButton.setText(Localizer.getInstance().getString("options.code.submit"));
        ViewStyler.getInstance().applyStyle((TextView) submitButton, "form.button.text");


        // Disable the save button until changes have been made.
        submitButton.setEnabled(false);

        // Submit flow: hide the keyboard, stop if validateOdometers reports an error, otherwise
        // mark the edit source, save, log the analytics event and navigate back.
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {


                // Hide softkeyboard when tapping on the Submit button
                hideKeyboard();

                // validateOdometers returns true after showing an error, so the screen stays open
                // and nothing is saved.
                if (validateOdometers()) return;
                tripRecord.setEditSource(2);
                saveTrip();

                AnalyticsUtil.logEvent("Trips.Edit.Tap");
                returnToTripList();

            }
        });
        buttonLayout.addView(submitButton);
        layout.addView(buttonLayout);
    }

    /**
     * Leaves the edit screen after saving. popTo returns true when a TripListController is on the
     * dialog stack, in which case the two plain back steps are skipped.
     */
    private void returnToTripList() {

        // Return to the trip list if it is on the stack
        if (DialogManager.getInstance().popTo(TripListController.class) == true) return;

        // Otherwise go back two screens
        DialogManager.getInstance().back();

        DialogManager.getInstance().back();

    }

    private void hideKeyboard() {
        // Hide softkeyboard when tapping on the Submit button
        InputMethodManager imm = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the details layout's window token, so it works whichever field holds the keyboard.
        imm.hideSoftInputFromWindow(tripDetailsLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Writes edited values into tripRecord and builds tripEditEntity, a Trip with the same client
     * id that receives only changed fields. The full record is saved locally, and the sparse
     * record is queued for sync.
     */
    private void saveTrip() {

        // Record holding only the changed fields for the edit task
        Trip tripEditEntity = new Trip(tripRecord.getClientId());
        String startOdo = startOdometerEdit.getText().toString();
        // Empty text or a lone "." counts as 0 so Double.parseDouble does not throw; this is the
        // same rule used in the change checks and validation.
        startOdo = (startOdo.equals(".") || startOdo.equals("")) ? "0" : startOdo;
        String endOdo = endOdometerEdit.getText().toString();
        endOdo = (endOdo.equals(".") || endOdo.equals("")) ? "0" : endOdo;
        // Compared against the readings captured when the form opened, not against the current
        // record.
        if (startOdometerReading != Double.parseDouble(startOdo)) {
            tripRecord.setStartOdometer(Double.parseDouble(startOdo));
            tripEditEntity.setStartOdometer(Double.parseDouble(startOdo));
        }

        if (endOdometerReading != Double.parseDouble(endOdo)) {
            tripRecord.setEndOdometer(Double.parseDouble(endOdo));
            tripEditEntity.setEndOdometer(Double.parseDouble(endOdo));
        }

        // With no commuter field the value is "0", so a trip that never showed the row compares as
        // 0.
        String commuterDistance = "0";
        if (commuterDistanceEdit != null) {
            commuterDistance = commuterDistanceEdit.getText().toString();
        }
        commuterDistance = (commuterDistance.equals(".") || commuterDistance.equals("")) ? "0" : commuterDistance;
        Double commuterDistanceInDouble = Double.parseDouble(commuterDistance);
        Double localCommuterDistance = tripRecord.getCommuterDistance();
        Double tripValue = null;
        // A stored -1 is treated as 0 before comparing, so a field still reading 0.0 does not
        // record a change.
        if (localCommuterDistance == -1) {
            tripValue = 0.0;
        } else {
            tripValue = localCommuterDistance;
        }

        if (!tripValue.equals(commuterDistanceInDouble)) {
            tripRecord.setCommuterDistance(commuterDistanceInDouble);
            tripEditEntity.setCommuterDistance(commuterDistanceInDouble);
        }

        // The category and purpose are written back only when their worker setting is on and the
        // spinner holds one (it holds plain text or nothing when the lists are off or empty).
        if (UserSettings.getBoolean("mileage.enablecategories.worker", false) && categorySpinner.getSelectedItem() instanceof TripCategory) {
            //Save Category
            TripCategory selectedCategory = (TripCategory) categorySpinner.getSelectedItem();
            int position = selectedCategory.getId();

            // Saved when the id differs, or when the id matches but the rate does not. Example:
            // stored id 4 with rate 0.5 and selected id 4 with rate 0.55 still updates name, id
            // and rate.
            if (position != tripRecord.getCategoryId() || (position == tripRecord.getCategoryId() && selectedCategory.getValue() != tripRecord.getCategoryValue())) {
                tripRecord.setCategoryId(selectedCategory.getId());
                tripRecord.setCategoryName(selectedCategory.getName());
                tripRecord.setCategoryValue(selectedCategory.getValue());

                tripEditEntity.setCategoryId(selectedCategory.getId());
                tripEditEntity.setCategoryName(selectedCategory.getName());
                tripEditEntity.setCategoryValue(selectedCategory.getValue());
            }
        }

        if (UserSettings.getBoolean("mileage.enablepurpose.worker", false) && purposeSpinner.getSelectedItem() instanceof TripPurpose) {
            //Save Purpose
            TripPurpose selectedPurpose = (TripPurpose) purposeSpinner.getSelectedItem();
            // Purpose changes are detected by id only; purposes carry no rate.
            if (selectedPurpose.getId() != tripRecord.getPurposeId()) {
                tripRecord.setPurposeId(selectedPurpose.getId());
                tripRecord.setPurposeName(selectedPurpose.getName());

                tripEditEntity.setPurposeId(selectedPurpose.getId());
                tripEditEntity.setPurposeName(selectedPurpose.getName());
            }
        }

        // Dollar signs, commas and whitespace are stripped before parsing; an empty field counts
        // as 0.00.
        String expenseValues = additionalExpenseEdit.getText().toString().replace("$", "").replace(",", "").replaceAll("\\s+", "");
        expenseValues = expenseValues.equals("") ? "0.00" : expenseValues;

        if (tripRecord.getExtraExpenses() != Double.parseDouble(expenseValues)) {
            tripRecord.setExtraExpenses(Double.parseDouble(expenseValues));
            tripEditEntity.setExtraExpenses(Double.parseDouble(expenseValues));
        }

        // Compared only when the vehicle row exists.
        if (vehicleIdEdit != null && !tripRecord.getVehicleId().equals(vehicleIdEdit.getText().toString())) {
            tripRecord.setVehicleId(vehicleIdEdit.getText().toString());
            tripEditEntity.setVehicleId(vehicleIdEdit.getText().toString());
        }

        // Notes are compared as exact strings, so added whitespace alone counts as a change.
        if (!tripRecord.getTripNotes().equals(notesEdit.getText().toString())) {
            tripRecord.setTripNotes(notesEdit.getText().toString());
            tripEditEntity.setTripNotes(notesEdit.getText().toString());
        }


        // The local record is saved before the sync task is queued with just the changed fields.
        ServiceManager.getInstance().getPersistenceService().save(tripRecord);
        ServiceManager.getInstance().getCommunicationService().queueTask(new TripSyncTask("EditTripTask", tripEditEntity));
    }

    /**
     * Recomputes the reimbursement shown in totalExpenseEdit from the current field values.
     */
    private void recalculateExpense() {

        double categoryValue = 0.0;
        boolean isCategoryEnabled = UserSettings.getBoolean("mileage.enablecategories", false);
        // The selected category's rate is used when categories are on and the picker holds
        // TripCategory items; otherwise the rate stored on the trip applies.
        if (isCategoryEnabled && categorySpinner.getSelectedItem() instanceof TripCategory) {
            TripCategory selectedCategory = (TripCategory) categorySpinner.getSelectedItem();
            categoryValue = selectedCategory.getValue();
        } else {
            categoryValue = tripRecord.getCategoryValue();
        }

        String startOdo = startOdometerEdit.getText().toString();
        String endOdo = endOdometerEdit.getText().toString();

        String commuterDistance = "0";
        if (commuterDistanceEdit != null) {
            commuterDistance = commuterDistanceEdit.getText().toString();
        }
        startOdo = (startOdo.equals(".") || startOdo.equals("")) ? "0" : startOdo;
        endOdo = (endOdo.equals(".") || endOdo.equals("")) ? "0" : endOdo;
        commuterDistance = (commuterDistance.equals(".") || commuterDistance.equals("")) ? "0" : commuterDistance;

        // Net distance is end minus start minus commuter, floored at 0. Example: start 100.0, end
        // 130.5, commuter 10.5 gives 20.0.
        double distance = (Double.parseDouble(endOdo) - Double.parseDouble(startOdo)) - Double.parseDouble(commuterDistance);
        boolean isDistanceNegative = distance < 0;
        if (isDistanceNegative) {
            distance = 0.0;
        }
        String expenseValues = additionalExpenseEdit.getText().toString().replace("$", "").replace(",", "").replaceAll("\\s+", "");

        expenseValues = expenseValues.equals("") ? "0.00" : expenseValues;
        // Total is the extra expense plus rate times distance; with the example above, a rate of
        // 0.5 and an expense field of 2.5, 2.5 + 0.5 × 20.0 = 12.5.
        double amount = Double.parseDouble(expenseValues) + categoryValue * distance;

        DecimalFormat currencyFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));


        // The total is rounded half up to two decimals and shown in hundredths: 12.5 becomes
        // "12.50", then "1250", then goes through StringUtils.formatNumber.
        String reimbursementAmt = StringUtils.formatNumber(String.valueOf(Long.parseLong(currencyFormat.format(DeviceUtils.roundHalfUp(amount, 2)).replaceAll("[^0-9]", ""))));
        totalExpenseEdit.setText(reimbursementAmt);
    }

    /*Tabs are not shown on this screen.*/
    @Override
    public boolean isTabsVisible() {
        return false;
    }

    @Override
    public void afterTextChanged(Editable edtable) {

        // Every watched field lands here, so the submit button is re-evaluated after each text
        // change.
        updateSubmitState();

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Only works once tripDetailsLayout is inflated; a missing view id or a blank key leaves the
     * label unchanged.
     */
    public void setLocalizedLabel(int resourceId, String key) {
        TextView label = (TextView) tripDetailsLayout.findViewById(resourceId);
        if (label == null || StringUtils.isBlank(key)) return;
        label.setText(Localizer.getInstance().getString(key));
    }

    @Override
    public void onHide() {

        super.onHide();
        // Leaving the screen switches the window back to panning for the keyboard.
        NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }

    @Override
    public void onShow() {
        super.onShow();
        // While shown, the window resizes for the keyboard so the scroll view can bring the
        // focused field into view.
        NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Each time the screen is shown the submit button starts disabled until an edit calls
        // updateSubmitState.
        submitButton.setEnabled(false);
        submitButton.setFocusable(false);
    }

    @Override
    public void onBack() {
        // Back does not leave directly; it goes through the same discard confirmation as the close
        // button.
        showDiscardDialog();
    }

    /**
     * Shows a single-button error dialog; OK or cancelling just dismisses it and the form stays as
     * it is.
     */
    private void showValidationError(String message, View field) {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        };

        MessageDialog errorConfig = new MessageDialog("forms.validation.error.title", message, "confirm.ok", okListener);
        errorConfig.markAsError();
        errorConfig.setQuiet(true);
        errorConfig.setCancelable(true);
        DialogManager.getInstance().showDialog(errorConfig);
    }

    /**
     * Asks whether to discard edits. OK marks the discard as confirmed before going back, so
     * fields losing focus as the screen closes do not trigger odometer errors; Cancel keeps the
     * user on the form.
     */
    void showDiscardDialog() {

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                discardConfirmed = true;
                DialogManager.getInstance().back();

                dialog.dismiss();

            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        };

        MessageDialog tripConfig = new MessageDialog("trip.edit.details.alert.title", Localizer.getInstance().getString("trip.edit.details.alert.meassage"), "confirm.ok", "confirm.cancel", okListener, cancelListener);
        tripConfig.setQuiet(true);
        DialogManager.getInstance().showDialog(tripConfig);

    }


    /**
     * Shared focus handler. For fields: gaining focus applies the focus background; losing it
     * applies the edited or default background, schedules odometer validation for the distance
     * fields and recomputes the total. For pickers: losing focus restyles them, gaining it hides
     * the keyboard and opens the picker after a tap.
     */
    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {

        // While the start reading is empty, the trip distance mirrors the end reading's text.
        if (startOdometerEdit.getText().toString().equals("")) {
            tripDistanceEdit.setText(endOdometerEdit.getText().toString());
        }

        if (view instanceof EditText) {
            final EditText editText = (EditText) view;
            if (hasFocus == true) {
                editText.setBackgroundResource(R.drawable.edittext_focus);
            } else {
                // The background shows whether the field now differs from its value when the form
                // opened.
                final boolean changed = isEditTextChanged(editText);
                applyEditBackground(changed, editText);
                Runnable odometerRunnable = null;
                // Only start, end and commuter fields trigger odometer validation.
                if (editText.equals(endOdometerEdit) || editText.equals(startOdometerEdit) || editText.equals(commuterDistanceEdit)) {
                    if (discardConfirmed == false) {
                        //Skip the distance validation once the discard has been confirmed
                        odometerRunnable = new Runnable() {
                            @Override
                            public void run() {
                                validateOdometers();
                            }
                        };
                    }
                }

                // Created on the thread delivering focus events; the 200 ms delay lets the focus
                // move settle before any error dialog appears.
                Handler handler = new Handler();
                handler.postDelayed(odometerRunnable, 200);
                // Runs on every focus loss, including fields that do not affect the total.
                recalculateExpense();
            }
        } else if (view instanceof Spinner) {
            final Spinner currentSpinner = (Spinner) view;
            if (hasFocus == false) {
                final boolean changed = isSpinnerChanged(currentSpinner);
                // hasFocus is false here, so the picker gets either the edited or the normal
                // background.
                applySpinnerBackground(changed, currentSpinner, hasFocus);
            } else if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Same tap-to-open check as bindEditTracking, because registering this listener
                // replaced that one.
                final Boolean isWasDown = view.getTag() != null ? Boolean.parseBoolean(view.getTag().toString()) : false;
                if (hasFocus == true && view.isInTouchMode() && isWasDown) view.performClick();
                view.setTag(false);
                currentSpinner.setBackgroundResource(R.drawable.dropbox_focussed);
            }
        }
    }

    /**
     * Edited fields get a distinct background; unchanged fields get the default one.
     */
    void applyEditBackground(boolean changed, EditText editText) {
        int background = 0;
        if (changed == true) {
            background = R.drawable.edittext_edited;
        } else {
            background = R.drawable.edittext_default;
        }
        editText.setBackgroundResource(background);
    }

    /**
     * Four cases from changed and focus: changed and focused, changed only, focused only, neither.
     */
    void applySpinnerBackground(boolean changed, Spinner currentSpinner, boolean hasFocus) {
        int background = 0;
        if (changed == true && hasFocus) {
            background = R.drawable.edited_focussed_spinner;
        } else if (changed == true) {

            background = R.drawable.edited_spinner;
        } else if (changed == false && hasFocus) {

            background = R.drawable.dropbox_focussed;
        } else if (changed == false) {
            background = R.drawable.dropbox_normal;
        }
        currentSpinner.setBackgroundResource(background);
    }

    /**
     * Reports whether a field's current value differs from its baseline: parsed numbers for the
     * odometer, commuter and expense fields, exact strings for vehicle id and notes. Unknown
     * fields report unchanged.
     */
    boolean isEditTextChanged(EditText editText) {
        boolean changed = false;
        if (editText.equals(startOdometerEdit)) {
            String startOdo = editText.getText().toString();
            // Empty or "." counts as 0, so clearing a reading of 1200.0 reports a change.
            startOdo = (startOdo.equals("") || startOdo.equals(".")) ? "0" : startOdo;
            Double odoStartDouble = Double.parseDouble(startOdo);
            changed = !startOdometerReading.equals(odoStartDouble);
        } else if (editText.equals(endOdometerEdit)) {
            String endOdo = editText.getText().toString();
            endOdo = (endOdo.equals("") || endOdo.equals(".")) ? "0" : endOdo;

            Double odoEndDouble = Double.parseDouble(endOdo);
            changed = !endOdometerReading.equals(odoEndDouble);

        } else if (editText.equals(commuterDistanceEdit)) {
            String commuterDistance = editText.getText().toString();
            commuterDistance = (commuterDistance.equals("") || commuterDistance.equals(".")) ? "0" : commuterDistance;

            // commuterDistanceReading is set exactly when commuterDistanceEdit is created, so this
            // branch never runs with a null baseline.
            Double commuterDistanceInDouble = Double.parseDouble(commuterDistance);
            changed = !commuterDistanceReading.equals(commuterDistanceInDouble);
        } else if (editText.equals(additionalExpenseEdit)) {

            // Strips dollar signs, commas and whitespace, then compares with the stored extra
            // expense; an empty field counts as 0.00.
            String additionalExpense = editText.getText().toString().replace("$", "").replace(",", "").replaceAll("\\s+", "");
            additionalExpense = additionalExpense.equals("") ? "0.00" : additionalExpense;
            double additionalExpenseInDouble = Double.parseDouble(additionalExpense);
            changed = tripRecord.getExtraExpenses() != (additionalExpenseInDouble);
        } else if (editText.equals(vehicleIdEdit)) {
            String vehicleId = vehicleIdEdit.getText().toString();
            changed = !vehicleId.equals(tripRecord.getVehicleId());
        } else if (editText.equals(notesEdit)) {
            String notes = notesEdit.getText().toString();
            changed = !notes.equals(tripRecord.getTripNotes());
        }
        return changed;
    }

    /**
     * Pickers count as changed only when their list is enabled; the category also counts when the
     * id matches but the rate differs, as in saveTrip.
     */
    boolean isSpinnerChanged(Spinner spinner) {
        boolean changed = false;
        if (spinner.equals(categorySpinner) && UserSettings.getBoolean("mileage.enablecategories", false)) {
            // The cast holds because, with categories enabled, the picker's adapter holds
            // TripCategory items.
            TripCategory selectedCategory = (TripCategory) categorySpinner.getSelectedItem();
            int position = selectedCategory.getId();
            changed = tripRecord.getCategoryId() != position;

            if (changed == false) {
                changed = tripRecord.getCategoryValue() != selectedCategory.getValue();
            }
        } else if (spinner.equals(purposeSpinner) && UserSettings.getBoolean("mileage.enablepurpose", false)) {
            TripPurpose selectedPurpose = (TripPurpose) purposeSpinner.getSelectedItem();
            int purposeId = selectedPurpose.getId();
            changed = tripRecord.getPurposeId() != purposeId;
        }
        return changed;
    }

    /**
     * Fields and pickers checked for changes to enable the submit button.
     */
    ArrayList<EditText> editTexts = new ArrayList<EditText>();
    ArrayList<Spinner> spinners = new ArrayList<Spinner>();

    /**
     * Starts disabled and enables the button only when both odometers are non-blank and at least
     * one tracked field or picker differs from its baseline.
     */
    void updateSubmitState() {
        submitButton.setEnabled(false);
        submitButton.setFocusable(false);

        // Blank odometers leave the button disabled even when other fields changed.
        if (startOdometerEdit.getText().toString().trim().length() == 0)
            return;
        if (endOdometerEdit.getText().toString().trim().length() == 0)
            return;

        boolean hasChanges = false;

        // Fields are checked first; pickers are checked only when no field changed.
        for (int x = 0; x < editTexts.size(); x++) {
            EditText editText = editTexts.get(x);
            if (isEditTextChanged(editText) == true) {
                hasChanges = true;
                break;
            }
        }

        if (hasChanges == false) {
            for (int x = 0; x < spinners.size(); x++) {
                Spinner spinner = spinners.get(x);
                if (isSpinnerChanged(spinner) == true) {
                    hasChanges = true;
                    break;
                }
            }
        }

        if (hasChanges == true) {
            submitButton.setEnabled(true);
            submitButton.setFocusable(true);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    //Validates the odometer readings and updates the trip distance; returns true when an error was shown
    private boolean validateOdometers() {
        // Returns false when both checks pass; the error branches return true directly.
        boolean validationErrorFound = false;

        Double endTripOdometer = 0.0;
        String startOdoText = startOdometerEdit.getText().toString();
        String endOdoText = endOdometerEdit.getText().toString();

        // Empty or "." is read as 0, as in saveTrip.
        startOdoText = (startOdoText.equals(".") || startOdoText.equals("")) ? "0" : startOdoText;
        endOdoText = (endOdoText.equals(".") || endOdoText.equals("")) ? "0" : endOdoText;

        double startOdometer = Double.parseDouble(startOdoText);
        endTripOdometer = Double.parseDouble(endOdoText);

        LOG.debug("startOdometer : " + startOdometer, "    endTripOdometer  :" + endTripOdometer);
        // An end reading below the start shows an error and resets the displayed distance to
        // "0.0".
        if (endTripOdometer < startOdometer) {
            String errorMsg = Localizer.getInstance().getString("trip.end.error.odometer.less");
            showValidationError(errorMsg, endOdometerEdit);
            this.tripDistanceEdit.setText("0.0");
            return true;

        } else {
            // Distance shown here is raw end minus start, without subtracting the commuter
            // distance, unlike the total in recalculateExpense.
            Double tripDistance = endTripOdometer - startOdometer;

            String distanceValue = distanceFormat.format(tripDistance);

            this.tripDistanceEdit.setText(distanceValue);

            String commuterDistance = "0";
            if (commuterDistanceEdit != null) {
                commuterDistance = commuterDistanceEdit.getText().toString();
            }
            commuterDistance = (commuterDistance.equals(".") || commuterDistance.equals("")) ? "0" : commuterDistance;
            Double commuterDistanceInDouble = Double.parseDouble(commuterDistance);

            // Commuter distance may equal but not exceed the trip distance. Example: start 100,
            // end 150 and commuter 60 gives 60 > 50, an error.
            if (commuterDistanceInDouble > tripDistance) {
                String errorMsg = Localizer.getInstance().getString("trip.end.error.commuter.distance.greater");
                showValidationError(errorMsg, commuterDistanceEdit);
                return true;
            }
            return validationErrorFound;
        }

    }

    /*
     * Limits odometer input to at most six digits before and one digit after the decimal point.
     */
    public void attachDecimalFilter(EditText editText) {
        // Replaces the field's input filters with one decimal filter. The filter builds the text
        // that would result from each insertion and accepts it (returns null) or drops it (returns
        // "").
        final EditText text = editText;
        text.setFilters(new InputFilter[]{new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                System.out.println("<-- TripTextWatcher : source : " + source + " start: " + start + " end: " + end + " dest: " + dest.toString() + " dstart: " + dstart + " dend: " + dend);

                if ((end - start) == 0) { // deletions are always accepted
                    return null;
                }

                // Installed again on every non-deletion edit: swallows DEL when the text is 8
                // characters with a point and the cursor sits at 7, i.e. just after the point in
                // "123456.7". Deleting that point would leave "1234567", seven whole digits, and
                // deletions bypass the filter.
                text.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (text.getText().toString().length() == 8 && text.getText().toString().contains(".") && text.getSelectionStart() == 7 && keyCode == KeyEvent.KEYCODE_DEL)
                            return true;
                        else
                            return false;
                    }
                });

                String oldString = dest.toString(); //contains text that previously existed in the edit text field
                String finalString = "";
                // Rebuilds the prospective text: appending at the end, replacing up to the end, or
                // splicing into the middle between dstart and dend.
                if (dstart >= oldString.length()) { //inserting at the end
                    finalString = oldString + source.subSequence(start, end);
                } else if (dend >= oldString.length()) { //replacing everything from dstart to the end
                    finalString = oldString.substring(0, dstart) + source.subSequence(start, end);
                } else { //replacing text in the middle
                    finalString = oldString.substring(0, dstart) + source.subSequence(start, end) + oldString.substring(dend, oldString.length());
                }
                System.out.println("<-- TripTextWatcher FinalString : " + finalString);
                // Anything StringUtils.isDecimal rejects is dropped whole.
                if (!StringUtils.isDecimal(finalString)) {
                    //the string is not a decimal
                    System.out.println("<-- TripTextWatcher Not Decimal");
                    return "";
                } else {
                    //the string is a decimal
                    String[] tokens = finalString.split("[\\.]", -1);
                    // These checks only print token lengths; the decisions follow below.
                    for (int i = 0; i < tokens.length; i++) {
                        System.out.println("<-- TripTextWatcher Token[" + i + "] is : " + tokens[i]);
                        if (tokens[i].length() == 7) {
                            System.out.println("<-- TripTextWatcher Token Length 7 =: " + tokens[i].length());
                        }
                        if (tokens[i].length() == 6) {
                            System.out.println("<-- TripTextWatcher Token Length6 = :" + tokens[i].length());
                        }

                    }

                    // split with limit -1 keeps empty tokens, so "12." gives ["12", ""] and two
                    // points give three tokens, which are rejected.
                    if (tokens.length > 2) { //more than one decimal point
                        System.out.println("<-- TripTextWatcher Token more than 2");
                        return "";
                    } else if (tokens.length == 1) {
                        // Without a point, up to six digits are accepted: "123456" passes,
                        // "1234567" is dropped.
                        if (finalString.length() > 6) { //no decimal point and more than 6 digits, dont allow
                            System.out.println("<-- TripTextWatcher Token 1 but more length");
                            return "";
                        } else {
                            return null;
                        }
                    } else if (tokens.length == 2) {
                        System.out.println("<-- TripTextWatcher Token 2");
                        // With a point, six digits before and one after, eight characters in all:
                        // "123456.5" passes, "12.34" and "1234567.0" are dropped.
                        if (tokens[0].length() > 6 || tokens[1].length() > 1 || finalString.length() > 8) { //more than 6 digits before or more than 1 after the decimal point, dont allow
                            System.out.println("<-- TripTextWatcher Token 2 : " + tokens[0].length() + " DecimalLength : " + tokens[1].length());
                            return "";
                        } else {
                            return null;
                        }
                    }
                }
                // Reached only if the decimal check passes but none of the token cases applies;
                // the insertion is then accepted.
                return null;
            }
        }});


    }

}

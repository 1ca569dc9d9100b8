/*
 * Builds and runs an Android data-entry screen for one form record, then sends its values on for
 * submission or stores them as a local draft. createView stacks a header, titles, a scrolling
 * column of field views and a button bar, overlays a close button, and then recomputes calculated
 * fields whose formulas refer to other fields through "$id$" placeholders. Submitting runs
 * validateAndSave, ValidateFormTask, saveForm and SaveFormDataTask, and ends in the FormTask held
 * in saveHandler; saveDraft instead writes the field values into draft records through the
 * persistence service. Most methods share the fields vector and formObjects map filled by
 * buildFields, the visibleIds and pendingIds lists rebuilt by recomputeVisibility, and activeField
 * set by focus handling, so createView must run before any focus, scan or save callback. Barcode
 * and NFC results arrive through onScan and onTagRead and are written into activeField.
 */
package com.brasatix.biz.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.streetsmart.feature.R;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.NfcCallback;
import com.brasatix.device.NfcReadFragment;
import com.brasatix.device.camera.GalleryImageView;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.BaseField;
import com.brasatix.device.ui.CascadeField;
import com.brasatix.device.ui.DateTimeField;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DrawSession;
import com.brasatix.device.ui.InputField2;
import com.brasatix.device.ui.LabelField;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.TextInputField2;
import com.brasatix.device.ui.UrlFieldView;
import com.brasatix.device.ui.XEditText;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Implements the view-focus, NFC, scan and field-focus callback interfaces so the controller
 * itself can be handed to field views, XEditText scanning and NfcReadFragment as their listener.
 */
public class FormController extends AbstractViewController implements View.OnFocusChangeListener, NfcCallback, XEditText.ScanCallback, InputField2.FocusListener
{
    /**
     * Edit text that a barcode or NFC result is written into. updateScanButton assigns it in the
     * same step that makes the scan bar visible, and nulls it when it hides the bar with drafts
     * enabled; onScan, onTagRead and the scan-source dialog read it without a null check.
     */
    public XEditText activeField;
    private static final Logger2 log = Logger2.getLogger("UIInfo");

    private RelativeLayout scanLayout;
    /**
     * Static, so another screen can register them before this controller is shown. handleBack runs
     * one of them and then nulls it, so a registration covers a single back press.
     */
    static DrawSession backHandler;
    static GalleryImageView cancelHandler;

    protected String title4 = null;
    protected String subtitle = null;
    protected ScrollView scrollView = null;

    /**
     * Maps each FormField's integer "ID" to that FormField. buildFields fills it, and saveDraft
     * and SaveFormDataTask use it to write entered values back into the record.
     */
    protected Hashtable<Integer,FormField> formObjects = new Hashtable<Integer,FormField>();

    protected FormRecord formData;
    /**
     * Input controllers in the order buildFields created them. It is null until createView runs,
     * and the order of their views in fieldContainer follows it.
     */
    protected Vector<InputField2> fields = null;

    /**
     * Written by the validation callback and read in ValidateFormTask.onComplete, which resets the
     * message to null after showing it. errorIndex is the fields index that the plain error dialog
     * clears.
     */
    public String lastValidationMessage = null;
    public int errorIndex = -1;

    Button nextButton;
    Button saveButton, scanButton;
    Button scanTitleButton;
    private LinearLayout fieldContainer;

    private boolean viewOnly;

    protected FormDraftFieldsRecord formHandler = null;

    /**
     * Scratch index that onTagRead and onScan use while working out which container child gets
     * focus after a scan.
     */
    int focusIndex = 0;

    protected FormTask saveHandler;

    /**
     * -1 for a new entry and the draft id for a reopened draft. For a new entry, saveDraft sets it
     * from generateDraftId the first time the entry is saved.
     */
    protected int formId;
    /**
     * True only through the seven-argument constructor. It makes buildFields prefill stored values
     * and makes saveDraft reuse formId.
     */
    protected boolean editing;
    /**
     * String ids of calculated fields whose results should be recomputed, rebuilt from scratch on
     * each recomputeVisibility call. pendingIds holds targets that are waiting on a referenced
     * calculated field.
     */
    protected SortableList visibleIds;
    protected SortableList pendingIds;
    /**
     * Cascade list versions that saveForm gathers for a reopened draft and hands to
     * saveHandler.releaseEntries.
     */
    protected SortableList cascadeVersions;


    /**
     * Opens a new, unsaved entry, with no draft id and editing off.
     */
    public FormController ( final FormRecord formData, final String title, final String subtitle, final FormTask handler, final boolean viewOnly, final boolean locked )
    {
        super( "FormController" );


        this.formData = formData;
        this.title4 = title;
        this.subtitle = subtitle;

        // formData is assigned above this line because createDefaultHandler passes formData to the
        // SubmitFormTask it builds. A null handler gets that default task.
        this.saveHandler = ((handler == null) ? createDefaultHandler() : handler);

        this.viewOnly = viewOnly ;
        this.locked = locked;
        this.formId = -1;
        this.editing = false;

    }

    /**
     * Opens an existing draft. cid becomes formId and editing turns on, so stored values are
     * loaded into the controls and a later draft save writes back under the same id instead of
     * generating a new one.
     */
    public FormController ( final FormRecord formData, final String title, final String subtitle, final FormTask handler, final boolean viewOnly, final boolean locked, final int cid )
    {
        super("FormController");
        this.formData = formData;
        this.title4 = title;
        this.subtitle = subtitle;


        this.saveHandler = ((handler == null) ? createDefaultHandler() : handler);

        this.viewOnly = viewOnly;
        this.locked = locked;
        this.formId = cid;
        this.editing = true;

    }

    public static void setCancelHandler(final GalleryImageView handler)
    {
        cancelHandler = handler;
    }

    public static void setBackHandler(final DrawSession handler)
    {
        backHandler = handler;
    }

    /**
     * getElements can yield items that are not FormField. Those items get no control and no entry
     * in formObjects.
     */
    private boolean isFormObject(final Object elem)
    {
        return elem instanceof FormField;
    }

    /**
     * Adds the header bar across the top of the given parent, with the form title on its left.
     */
    private void buildHeader(final Context ctx, final ViewGroup rv) {

        final RelativeLayout headerContainer = new RelativeLayout(ctx);
        headerContainer.setId(1);
        headerContainer.setBackgroundResource(R.drawable.forms_form_header);

        final RelativeLayout.LayoutParams headerParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rv.addView(headerContainer, headerParam);

        //add title
        final TextView tv = new TextView(ctx) {
            // This TextView reports itself as always focused and ignores focus-loss callbacks,
            // because the MARQUEE ellipsize set below scrolls only while a TextView is focused or
            // selected. Without this, a long title would stop scrolling once any field takes
            // focus.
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
            public void onWindowFocusChanged(boolean focused) {
                if (focused) {
                    super.onWindowFocusChanged(focused);
                }
            }

        };
        tv.setTextColor(Colors.getInstance().getColor("page.header.text"));
        ViewStyler.getInstance().applyStyle(tv, "page.header.text");
        tv.setShadowLayer(3, 0, 0, Colors.getInstance().getColor("default.shadow"));
        // The right padding reserves the close icon's width plus horizontalPadding, so the title
        // does not run under the close button that buildCloseButton overlays in the top-right
        // corner.
        tv.setPadding(5, 0, ctx.getResources().getDrawable(R.drawable.forms_close_icon).getIntrinsicWidth() + horizontalPadding, verticalPadding);
        tv.setText(formData.getTitle());
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        final RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        headerContainer.addView(tv, titleParams);
    }

    /**
     * Picks the scan source for activeField. Because && binds tighter than ||, barcode wins when
     * it is available and PREF_SCAN_SOURCE is 0, or when it is available and NFC is not. Example:
     * with both sources available and the setting at 1, the first test fails and NFC starts. With
     * neither source available, nothing happens.
     */
    private void startScan(final View view)
    {
        boolean barcodeAvailable = ServiceManager.getInstance().getBarcodeService().hasPictureScanner() && ServiceManager.getInstance().getBarcodeService().isBarcodeEnabled();

        if (barcodeAvailable && UserSettings.getInt("PREF_SCAN_SOURCE", 0) == 0 || barcodeAvailable && !isNfcAvailable())
        {
            AnalyticsUtil.logEvent("Form.Show.Barcode");
            // The soft keyboard is hidden so it does not cover the barcode scanner. Registering
            // this controller as scanCallback makes onScan run once the field has taken a barcode.
            InputMethodManager mgr = (InputMethodManager) NativeActivity.instance.getSystemService(Activity.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            activeField.registerScanListener();
            activeField.scanCallback = this;
            return;
        }

        if (isNfcAvailable() && UserSettings.getInt("PREF_SCAN_SOURCE", 0) == 1 || isNfcAvailable() && !barcodeAvailable)
        {
            startNfcScan();
        }
    }

    /**
     * Shows the scan bar only when drafts are enabled and the focused child is an enabled
     * XEditText that can scan or has NFC. If no child is focused, or a child that is not an
     * XEditText is losing focus, the bar is left as it was. In every other case the bar is hidden,
     * and with drafts enabled activeField is nulled. A non-null scanButton means buildButtons has
     * run, so scanLayout exists.
     */
    private void updateScanButton(final View view, final boolean focused)
    {
        if (scanButton != null)
        {
            if (fieldContainer.getFocusedChild() == null)
            {
                return;
            }
            if (NativeActivity.instance.isFormDraftsEnabled())
            {
                if (fieldContainer.getFocusedChild() instanceof XEditText)
                {
                    if (focused && (((XEditText) fieldContainer.getFocusedChild()).canScan() || ((XEditText) fieldContainer.getFocusedChild()).hasNfc())
                            && fieldContainer.getFocusedChild().isEnabled())
                    {
                        activeField = (XEditText) view;
                        scanLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                else if (!focused)
                {
                    return;
                }
                activeField = null;
            }
            scanLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hooks focus handling onto the last field's view, which the general listener loop in
     * buildFields skips. A view with no listener gets one that disables Next on focus. A view that
     * already has a listener is handled through the field's FocusListener instead, which also
     * re-enables Next on focus loss unless the container's last child is the focused one. Both
     * paths update the scan bar.
     */
    private void bindFocusListener(final InputField2 field, final View view)
    {
        if (view.getOnFocusChangeListener() == null)
        {
            view.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean focused)
                {
                    if (focused)
                    {
                        setNextEnabled(false);
                    }
                    updateScanButton(v, focused);
                }
            });
            return;
        }

        field.setFocusListener(new InputField2.FocusListener()
        {
            @Override
            public void onFocusChange(View v, boolean focused)
            {
                if (fieldContainer.getFocusedChild() == null)
                {
                    return;
                }
                if (focused)
                {
                    setNextEnabled(false);
                }
                else if (!fieldContainer.getChildAt(fieldContainer.getChildCount() - 1).equals(fieldContainer.getFocusedChild()))
                {
                    setNextEnabled(true);
                }
                updateScanButton(v, focused);
            }
        });
    }

    /**
     * Returns an id that no stored draft uses and records it in "last.created.draftform.id". With
     * no previous id it starts from the user's work id plus a random offset below 1073741823;
     * otherwise it tries last + 1. A taken id makes the method call itself with that id, so the
     * search walks upward. Example: last = 500 with drafts 501 and 502 stored tries 501, then 502,
     * and returns 503.
     */
    private int generateDraftId(final int last)
    {
        int id;
        if (last <= 0)
        {
            SecureRandom random = new SecureRandom();
            id = Application.getInstance().getUserSettings().getWorkId() + random.nextInt(1073741823);
        }
        else
        {
            id = last + 1;
        }

        // pick another id if a draft with this one already exists
        if (ServiceManager.getInstance().getPersistenceService().load(FormDraftRecord.DESCRIPTOR, new Integer(id)) != null)
        {
            id = generateDraftId(id);
        }
        UserSettings.setLong("last.created.draftform.id", id);
        return id;
    }

    /**
     * Adds the optional title and subtitle. shift is the close icon's height plus 7, minus the
     * header's height, and is used as top padding on whichever line comes first. With a 40 px icon
     * and a 30 px header, the first line is padded down 17 px. A subtitle placed under a title
     * gets no top padding.
     */
    private void buildTitles(final Context ctx, final ViewGroup rv)
    {
        int shift = ctx.getResources().getDrawable(R.drawable.forms_close_icon).getIntrinsicHeight() + 7 -
                ctx.getResources().getDrawable(R.drawable.forms_form_header).getIntrinsicHeight();

        if (title4 != null) {
            //Add title
            TextView tv = new TextView(ctx);
            tv.setTextColor(Colors.getInstance().getColor("page.title"));
            tv.setPadding(5, shift, 5, 0);
            ViewStyler.getInstance().applyStyle(tv, "page.title");
            tv.setText(title4);
            rv.addView(tv);
        }

        if (subtitle != null) {
            //Add subtitle
            TextView sTv = new TextView(ctx);
            sTv.setTextColor(Colors.getInstance().getColor("page.subtitle"));
            if (title4 != null) {
                sTv.setPadding(5, 0, 5, 0);
            } else {
                sTv.setPadding(5, shift, 5, 0);
            }
            ViewStyler.getInstance().applyStyle(sTv, "page.subtitle");
            sTv.setText(subtitle);
            rv.addView(sTv);
        }
    }


    /**
     * Gets one controller per FormField from the UI host, records it in fields and formObjects,
     * optionally prefills it from stored values, and stacks all of its views into fieldContainer
     * inside a ScrollView. Both layouts use weight 1, so the scroll area takes the height left
     * between the titles and the button bar.
     */
    private void buildFields(final Context ctx, final ViewGroup rv)
    {
        // Replaced on each call, so fields reflects only the latest build.
        fields = new Vector();

        LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
        scrollView = new ScrollView(ctx);
        scrollView.setLayoutParams(scrollViewParams);


        this.fieldContainer = new LinearLayout(ctx);
        this.fieldContainer.setLayoutParams(scrollViewParams);

        fieldContainer.setOrientation(android.widget.LinearLayout.VERTICAL);
        fieldContainer.setGravity(Gravity.CENTER_VERTICAL);
        fieldContainer.setScrollContainer(true);
        fieldContainer.setScrollBarStyle(LinearLayout.SCROLLBARS_OUTSIDE_OVERLAY);
        // Without titles, the same shift that buildTitles uses pads the field column instead.
        if (this.title4 == null && this.subtitle == null) {
            int shift = ctx.getResources().getDrawable(R.drawable.forms_close_icon).getIntrinsicHeight() + 7 -
                    ctx.getResources().getDrawable(R.drawable.forms_form_header).getIntrinsicHeight();
            fieldContainer.setPadding(0,shift,0,0);
        }

        LinearLayout.LayoutParams tableLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tableLayoutParams.leftMargin = 3;
        tableLayoutParams.rightMargin = 5;



        Enumeration elements = formData.getElements();
        while(elements.hasMoreElements())
        {
            Object elem = elements.nextElement();
            if(!isFormObject(elem)) continue;

            FormField f = (FormField)elem;

            formObjects.put(f.getInt("ID"), f);
            // When a draft is reopened, each FormField is marked dirty.
            if(editing) {f.setDirty(editing);}

            // Elements for which the UI host returns no controller are skipped. They stay in
            // formObjects but get no views and no place in fields.
            InputField2 vc = (InputField2)ServiceManager.getInstance().getWakeProvider().getUiHost().getItem(f);
            if(vc == null)
                continue;

            // Controllers are read-only exactly when a draft is reopened.
            vc.readOnly = editing;

            // Finds the page field whose "ID" equals the controller's getCount() and pushes its
            // stored "VALUE" into the controller, converted according to the controller's type. A
            // missing VALUE becomes the empty string.
            if (editing)
            {
                for(FormField field :(SortableList<FormField>)formData.getPages().getFields())
                {
                    if(!field.get("ID").equals(vc.getCount())) continue;

                    String value = "";
                    if(field.get("VALUE") != null) value = field.get("VALUE").toString();

                    // Date fields store milliseconds as text. A blank value or "-1" falls back to
                    // the current time, so "-1" prefills now while "1000" prefills one second
                    // after the epoch.
                    if (vc instanceof DateTimeField)
                    {
                        if(value != null)
                        {
                            long time = new Date().getTime();
                            if((!StringUtils.isBlank(value)) && !"-1".equals(value))
                            {
                                long val = Long.valueOf(value);
                                Date d = new Date(val);
                                time = d.getTime();
                            }

                            vc.setHint(Long.toString(time));
                        }

                    }
                    else if (vc instanceof CascadeField)
                    {
                        vc.setHint(value);

                    }
                    else if (vc instanceof BaseField)
                    {
                        // Media fields store comma-separated numbers, the VALUE format that
                        // saveRecords produces. "17,23," splits into "17" and "23" because
                        // String.split drops trailing empty strings. Each number that findRecord
                        // resolves is saved and added, and one refresh follows.
                        String[] vals = value.split(",");
                        if (vals.length > 0)
                        {
                            for (int i = 0; i < vals.length; ++i)
                            {
                                MultiMediaMessage syr = findRecord(vals[i]);
                                if(syr != null)
                                {
                                    ((BaseField)vc).saveItem(syr);
                                    ((BaseField) vc).addItem(syr);
                                }
                            }
                            ((BaseField)vc).refresh();
                        }
                    }
                    else
                    {
                        vc.setHint(value);
                    }

                }
            }

            fields.add(vc);
            SortableList<View> o = vc.getViews();

            View fieldView = null;

            // The last element's view gets bindFocusListener so the Next button behaves correctly
            // at the end of the form. If that last view is a ViewGroup, only a BaseField's icon
            // view or a Spinner is bound; other groups get no extra listener.
            if(elements.hasMoreElements() == false ) // is last element?
            {
                Object lastView = o.get(o.size()-1);

                if(lastView instanceof android.view.ViewGroup)
                {
                    if(vc instanceof BaseField)
                    {
                        fieldView = ((BaseField) vc).getIconView();
                    }
                    else if (lastView instanceof android.widget.Spinner)
                    {
                        fieldView = (View)lastView;
                    }

                    if(fieldView != null)
                    {
                        bindFocusListener(vc, fieldView);
                    }
                }
                else
                {
                    fieldView = (View)lastView;
                    bindFocusListener(vc, fieldView);

                    //inject the vector of fields (so that this url field item can edit fields

                    if(vc instanceof UrlFieldView)
                    {
                        ((UrlFieldView)vc).setFields(fields);
                    }

                }
            }
            else
            {
                if(vc instanceof UrlFieldView)
                {
                    //inject the vector of fields (so that this url field item can edit fields
                    ((UrlFieldView) vc).setFields(fields);
                }
            }

            // Every view of the controller is added to fieldContainer. Focusable views of every
            // element except the last get this controller as their focus listener; if such a view
            // already has a listener, the controller's FocusListener is set to this instead.
            // BaseField views are given this controller in every case.
            if(o != null)
            {
                for(View component : o)
                {
                    if(component.isFocusable() && elements.hasMoreElements())
                    {
                        if(component.getOnFocusChangeListener() == null)
                        {
                            component.setOnFocusChangeListener(this);
                        }
                        else
                        {
                            vc.setFocusListener ( this );
                        }
                    }

                    if(vc instanceof BaseField)
                    {
                        component.setOnFocusChangeListener(this);
                    }

                    // Cascade views keep their own layout params when they have them. All other
                    // views use full width with a 3 px left margin and a 5 px right margin.
                    if(vc instanceof CascadeField && component.getLayoutParams() != null)
                    {
                        fieldContainer.addView(component,component.getLayoutParams());
                    }
                    else
                    {
                        fieldContainer.addView(component, tableLayoutParams);
                    }
                }
            }

            // If a controller's getHint() is non-blank after setup, a persistent modal message
            // shows that text and the loop stops, so later elements get no controller and no
            // views.
            if(!StringUtils.isBlank(vc.getHint())) {
                

                final MessageDialog config = new MessageDialog("pleasewait.title", vc.getHint(), "confirm.ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // OK dismisses the dialog and also calls DialogManager.back.
                            dialog.dismiss();
                            DialogManager.getInstance().back();
                        }
                    });

                config.setModal(true);
                config.setPersistent(true);
                DialogManager.getInstance().showDialog(config);

                break;
            }

            

        }
        scrollView.addView(fieldContainer);
        rv.addView(scrollView);
    }

    /**
     * True when the "device.nfc" setting is on and the device has an NFC adapter. Whether the
     * adapter is switched on is checked later, in startNfcScan.
     */
    public static boolean isNfcAvailable()
    {
        NfcManager manager = (NfcManager) NativeActivity.instance.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        return UserSettings.getBoolean("device.nfc", false) && adapter != null;
    }




    /**
     * Builds the bottom bar with Next, Save, Submit and the hidden scan bar, in that order, and
     * wires up each button.
     */
    private void buildButtons(final Context ctx, final ViewGroup rv)
    {

        LinearLayout.LayoutParams tableButtonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        LinearLayout tableLayout = new LinearLayout(ctx);
        tableLayout.setBackgroundResource(android.R.drawable.bottom_bar);
        tableLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        tableLayout.setGravity(Gravity.CENTER_VERTICAL);

        nextButton = new Button(ctx);
        nextButton.setLayoutParams(tableButtonLayoutParams);
        nextButton.setText(Localizer.getInstance().getString("forms.next"));
        // With drafts enabled, Next starts disabled and the focus handlers turn it on and off.
        if(NativeActivity.instance.isFormDraftsEnabled())
        {
            nextButton.setEnabled(false);
        }
        ViewStyler.getInstance().applyStyle(nextButton, "form.button.text");
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // FOCUS_FORWARD exists from Honeycomb on; older releases move focus down instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    scrollView.arrowScroll(View.FOCUS_FORWARD);
                }
                else
                {
                    scrollView.arrowScroll(View.FOCUS_DOWN);
                }
            }
        });

        saveButton = new Button(ctx);
        saveButton.setLayoutParams(tableButtonLayoutParams);
        saveButton.setText(Localizer.getInstance().getString("forms.save"));
        ViewStyler.getInstance().applyStyle(saveButton, "form.button.text");

        if(!NativeActivity.instance.isFormDraftsEnabled())
        {
            saveButton.setEnabled(false);
        }

        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                InputMethodManager mgr = (InputMethodManager) NativeActivity.instance.getSystemService(Activity.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                AnalyticsUtil.logEvent("FormsDraftList.Draft.Save.Tap");
                saveDraft();
            }
        });

        // maxDraftForms must be read before isDraftLimitReached below. While it is still 0, any
        // draft count would compare as having reached the limit.
        maxDraftForms = getMaxDraftForms();
        // Save and Next are never both visible. Next shows when drafts are disabled or the form is
        // view-only or locked; Save shows otherwise.
        if(!NativeActivity.instance.isFormDraftsEnabled() || viewOnly || locked)
        {
            saveButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        }else{
            saveButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);

            // At the limit, Save is only greyed out, not disabled. Tapping it still reaches
            // saveDraft, which shows the limit dialog.
            if(isDraftLimitReached()){
                saveButton.setTextColor(Color.parseColor("#747678"));
                saveButton.getBackground().setColorFilter(Color.parseColor("#d3d3d3"), PorterDuff.Mode.MULTIPLY);
            }else{
                saveButton.setTextColor(Color.parseColor("#000000"));
            }
        }

        //Submit button
        final Button submitButton = new Button(ctx);
        submitButton.setLayoutParams(tableButtonLayoutParams);
        submitButton.setText(Localizer.getInstance().getString("forms.submit"));
        ViewStyler.getInstance().applyStyle(submitButton, "form.button.text");
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                InputMethodManager mgr = (InputMethodManager) NativeActivity.instance.getSystemService(Activity.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                validateAndSave();
            }
        });

        // Holds the scan title button and the source-picker icon. It stays GONE until
        // updateScanButton shows it.
        scanLayout = new RelativeLayout(ctx);
        scanLayout.setGravity(Gravity.CENTER_VERTICAL);
        scanLayout.setLayoutParams(tableButtonLayoutParams);

        RelativeLayout.LayoutParams childLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        childLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        scanTitleButton = new Button(ctx);
        scanTitleButton.setLayoutParams(childLayoutParams);
        scanTitleButton.setText(Localizer.getInstance().getString("scan.text.title"));
        ViewStyler.getInstance().applyStyle(scanTitleButton, "form.button.text");
        scanLayout.addView(scanTitleButton);
        scanTitleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startScan(v);
            }
        });

        //Scanner icon button
        RelativeLayout.LayoutParams scrollIconLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        scrollIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        ImageButton scrollIconBtn = new ImageButton(ctx);
        scrollIconBtn.setImageResource(R.drawable.up_arrow);
        scrollIconBtn.setScaleType(ImageView.ScaleType.CENTER);
        scrollIconBtn.bringToFront();
        scrollIconBtn.setLayoutParams(scrollIconLayoutParams);
        scanLayout.addView(scrollIconBtn);

        String scanText = Localizer.getInstance().getString("barcode.text.title");
        String nfcText = Localizer.getInstance().getString("nfc.text.title");

        // Barcode is listed first when the scanner is present and enabled, then NFC when it is
        // available. So on a device with only NFC, index 0 means NFC.
        final ArrayList<String> options = new ArrayList();
        if ((ServiceManager.getInstance().getBarcodeService().hasPictureScanner() && ServiceManager.getInstance().getBarcodeService().isBarcodeEnabled()))
        {
            options.add(scanText);
        }

        if (isNfcAvailable())
        {
            options.add(nfcText);
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
                android.R.layout.simple_spinner_dropdown_item, options);

        // Before the choice is shown, the preference is forced to barcode (0) on a barcode device
        // whose "device.nfc" setting is off, and to NFC (1) when no barcode scanner is usable.
        // With a single option the preselected row is 0; with two options it follows the saved
        // preference.
        scrollIconBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view)
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                if ((ServiceManager.getInstance().getBarcodeService().hasPictureScanner() && ServiceManager.getInstance().getBarcodeService().isBarcodeEnabled()))
                {
                    if (!UserSettings.getBoolean("device.nfc", false))
                    {
                        //lets force chk barcode for non nfc devices
                        UserSettings.setLong("PREF_SCAN_SOURCE", 0);
                    }
                } else {
                    //Lets force checkbox for non-barcode devices
                    UserSettings.setLong("PREF_SCAN_SOURCE", 1);
                }
                int defaultsource = (options.size()==1)?0:UserSettings.getInt ( "PREF_SCAN_SOURCE" , 0 );
                builder.setSingleChoiceItems(adapter, defaultsource, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Row 0 stores barcode when activeField can scan and NFC when it cannot;
                        // row 1 stores NFC. Example: an NFC-only device lists NFC as row 0, so
                        // picking it for a field that cannot scan stores 1.
                        if(which == 0 && activeField.canScan())
                        {
                            UserSettings.setLong("PREF_SCAN_SOURCE", 0);
                        }
                        else if(which == 0 && !activeField.canScan())
                        {
                            UserSettings.setLong("PREF_SCAN_SOURCE", 1);
                        }
                        else if(which == 0&& !activeField.hasNfc())
                        {
                            UserSettings.setLong("PREF_SCAN_SOURCE", 0);
                        }
                        else if(which==1)
                        {
                            UserSettings.setLong("PREF_SCAN_SOURCE", 1);
                        }
                        dialog.cancel();
                    }

                });
                builder.show();
            }

        });

        // scanButton is not added to any layout. Its non-null value is what updateScanButton
        // checks before using scanLayout.
        scanButton = new Button(ctx);
        scanButton.setLayoutParams(tableButtonLayoutParams);
        scanButton.setText(scanText);
        ViewStyler.getInstance().applyStyle(scanButton, "form.button.text");

        scanLayout.setVisibility(View.GONE);

        tableLayout.addView(nextButton);
        tableLayout.addView(saveButton);
        tableLayout.addView(submitButton);

        tableLayout.addView(scanLayout);

        rv.addView(tableLayout);
    }

    /**
     * Places the close icon in the top-right corner of the overlay layout. A tap hides the
     * keyboard and goes through handleBack, the same path as the system back key.
     */
    private void buildCloseButton(final Context ctx, final ViewGroup rv )
    {
        final RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        final ImageButton backButton = new ImageButton(ctx);
        backButton.setImageDrawable(ctx.getResources().getDrawable(R.drawable.forms_close_icon));
        backButton.setAdjustViewBounds(true);

        backButton.setPadding(4,2,4,6);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                InputMethodManager mgr = (InputMethodManager) NativeActivity.instance.getSystemService(Activity.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                handleBack();
            }
        });

        rv.setPadding(0,5,5,0);
        rv.addView(backButton, backButtonParams);

    }

    /**
     * Loads the MultiMediaMessage stored under the numeric id. Null or blank input returns null
     * without touching storage.
     */
    public static MultiMediaMessage findRecord(String id)
    {
        if(id != null && id.trim().length() > 0)
        {

            Long recvID = Long.parseLong(id);
            MultiMediaMessage imageRecord = (MultiMediaMessage)ServiceManager.getInstance().getPersistenceService().load(MultiMediaMessage.definition, new Long(recvID));

            return imageRecord;
        }

        return null;
    }

    /**
     * A message equal, ignoring case, to the incorrect-values text opens a yes/no dialog, and yes
     * saves the form anyway. Any other message shows an OK dialog that also clears the field at
     * errorIndex, so errorIndex must then be a valid fields index.
     */
    private void showValidationError(final String text)
    {
        if (text.equalsIgnoreCase(Localizer.getInstance().getString("forms.validation.incorrect.values.message")))
        {

            final DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    saveForm();
                }
            };

            final DialogInterface.OnClickListener noAction =  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                }
            };

            final MessageDialog config = new MessageDialog("forms.url.validation.title",
                    Localizer.getInstance().getString("forms.validation.incorrect.values.message"),
                    "confirm.yes", "confirm.no",
                    yesAction, noAction);
            config.useErrorIcon();
            config.setModal(true);
            config.setPersistent(true);
            DialogManager.getInstance().showDialog(config);
        }
        else
        {
            //else show alert message
            final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                    fields.get(errorIndex).clear();
                }
            };

            final MessageDialog config = new MessageDialog("forms.validation.error.title",
                    text,
                    "confirm.ok", onClick);
            config.useErrorIcon();
            config.setModal(true);
            config.setPersistent(true);
            DialogManager.getInstance().showDialog(config);
        }
    }

    /**
     * Pads the decimal text from formatNumber to at least two decimals. The inputs come from
     * String.valueOf(double): "5.0" matches the ".0" pattern and becomes "5.00", "5.5" becomes
     * "5.50", and "5.25" is returned unchanged.
     */
    private static String  normalizeNumber(String number)
    {
        java.util.regex.Pattern pInt = java.util.regex.Pattern.compile("(-?)[0-9]+");
        java.util.regex.Pattern pFloat1Dec = java.util.regex.Pattern.compile("(-?)[0-9]+.[1-9]");
        java.util.regex.Pattern pFloat2Dec = java.util.regex.Pattern.compile("(-?)[0-9]+.[1-9][1-9]");
        java.util.regex.Pattern pFloat0_0 = java.util.regex.Pattern.compile("(-?)[0-9]+.0");
        //check if int
        java.util.regex.Matcher mInt = pInt.matcher(number);
        java.util.regex.Matcher mFloat1Dec = pFloat1Dec.matcher(number);
        java.util.regex.Matcher mFloat2Dec = pFloat2Dec.matcher(number);
        java.util.regex.Matcher mFloat0_0 = pFloat0_0.matcher(number);
        String normedNumber = number;
        if (mInt.matches())
        {
            normedNumber = (number+"00");
        }
        else if (mFloat1Dec.matches() || mFloat0_0.matches())
        {
            normedNumber = (number+"0");
        }

        return normedNumber;

    }

    /**
     * The fragment calls back onTagRead on this controller. It is shown through the activity's
     * fragment manager under NfcReadFragment.logTag.
     */
    private void showNfcScanner()
    {
        NfcReadFragment frag = new NfcReadFragment();
        frag.listener = this;
        frag.show(NativeActivity.instance.getFragmentManager(), NfcReadFragment.logTag);
    }

    /**
     * Calculated fields are recomputed first so validation sees current results. The callback only
     * records the message and index; onComplete then either shows the error or goes on to
     * saveForm. An exception from execute is logged and the log flushed, and the screen stays
     * open.
     */
    private void validateAndSave()
    {
        recomputeVisibility();


        final ValidateFormTask.ValidationCallback valResponse = new ValidateFormTask.ValidationCallback()
        {
            @Override
            public void onResult(String message, int errorIndex)
            {
                lastValidationMessage = message;
                FormController.this.errorIndex = errorIndex;
            }
        };


        final ValidateFormTask vTask = new ValidateFormTask(fields,valResponse)
        {
            @Override
            protected void onComplete()
            {
                if (lastValidationMessage != null)
                {
                    showValidationError(lastValidationMessage);
                    lastValidationMessage = null;
                } else {
                    saveForm();
                }
            }

            @Override
            protected void onError ( final Exception e ) throws Exception
            {
                super.onError(e);
            }
        };

        try
        {
            vTask.execute();
        }
        catch (Exception e)
        {
            log.warn("FormController","FormValidateTask Failed ",e);
            Logger2.flush(true);
        }
    }

    /**
     * Writes the controllers' values into formData through SaveFormDataTask. On completion it
     * hands the form to saveHandler and decides how the form is sent.
     */
    private void saveForm()
    {

        SaveFormDataTask saveTask = new SaveFormDataTask(formData,formObjects,fields)
        {
            @Override
            protected void onComplete()
            {
                // A new list is created for each save, so releaseEntries sees only the versions
                // gathered in this save.
                cascadeVersions = new SortableList();
                for ( int i = 0; i < views.size(); ++i )
                {
                    Object field = views.elementAt(i);
                    // Media items for the form's "VERSION" are added to the handler for every
                    // BaseField. Cascade versions are recorded only when a draft was reopened.
                    if (field != null && field instanceof BaseField)
                    {
                        saveHandler.addItems(((BaseField)field).collectItems(form.getInt("VERSION"), null, true));
                    }
                    else if (field != null && field instanceof CascadeField && editing)
                    {
                        addCascadeVersion((InputField2)field);
                    }
                }
                saveHandler.setForm(form);


                // ** In software where (1) it is a pending form or (2) it sends email, proceed
                //    with email, in all else, go ahead and send it along the wire.
                boolean email = editing;
                // Email is offered for a locked form that is attachable, a view-only form that is
                // sendable, or an editable form with email enabled; in those cases the screen
                // closes and the email form takes over. Otherwise, a handler without a listener is
                // executed at once and a handler with a listener is queued on the wake provider.
                if ((locked && form.isEmailAttachable()) || (viewOnly && form.isEmailSendable()) ||
                        (!locked && !viewOnly && form.isEmailEnabled()))
                {
                    DialogManager.getInstance().back();
                    DialogManager.getInstance().push(new GeneralEmailForm(saveHandler));
                }
                else if (saveHandler.getListener() == null)
                {
                    try
                    {
                        saveHandler.execute(); // ** Regular attempt to send
                        DialogManager.getInstance().refresh();
                    }
                    catch (Exception e)
                    {
                        log.warn("FormController","FormPostTask failed ",e);
                        Logger2.flush(true);
                    }
                }
                else
                {
                    ServiceManager.getInstance().getWakeProvider().enqueue(saveHandler); // ** Handler (Sent/Pending) already set
                }
                // For a reopened draft, the handler releases the entries under formId together
                // with the cascade versions, and then the dialog stack is refreshed.
                if (editing)
                {
                    saveHandler.releaseEntries(formId, cascadeVersions);
                    DialogManager.getInstance().refresh();
                }
            }
        };
        try
        {
            saveTask.execute();
        }
        catch (Exception e)
        {
            log.warn("FormController","FormSaveTask failed ",e);
            Logger2.flush(true);
        }

    }

    /**
     * Assembles the screen. Header, titles, fields and buttons go top to bottom in one vertical
     * LinearLayout. The close button's RelativeLayout is added to the FrameLayout after it, so it
     * is drawn on top. recomputeVisibility has to come after buildFields because it walks fields.
     */
    @Override
    public View createView(Context ctx)
    {
        //should return a layout based on the incoming form
        final FrameLayout fl = new FrameLayout(ctx);

        final LinearLayout in = new LinearLayout(ctx);
        in.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        in.setOrientation(android.widget.LinearLayout.VERTICAL);
        in.setGravity(Gravity.CENTER_VERTICAL);
        in.setBackgroundResource(R.drawable.background_no_watermark);

        //Add the header
        buildHeader(ctx, in);

        //Add the titles
        buildTitles(ctx, in);

        //Add the fields
        buildFields(ctx, in);

        //Add buttons
        buildButtons(ctx, in);

        //Add the close button
        final RelativeLayout rv = new RelativeLayout(ctx);

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        buildCloseButton(ctx, rv);

        fl.addView(in);
        fl.addView(rv,params);

        if(visibleIds != null)
        {
            visibleIds = null;
        }
        // Fresh lists, so no ids survive from an earlier build; recomputeVisibility then creates
        // them again itself.
        visibleIds = new SortableList();

        if(pendingIds != null)
        {
            pendingIds = null;
        }
        pendingIds = new SortableList();

        recomputeVisibility();
        maxDraftForms = getMaxDraftForms();

        return fl;
    }

    /**
     * Fills visibleIds from the calculated fields in f and returns that same shared list.
     * Placeholders that match no field are ignored. A calculated field is added when its last
     * placeholder is a plain field. It is also added when a placeholder is itself a calculated
     * field: that field is first resolved by updateDependents, pending ids are merged into
     * visibleIds, and the target is added unless it is already pending or visible.
     */
    public SortableList collectVisibleIds(SortableList f)
    {
        for(int i = 0; i< f.size(); i++)
        {
            CalculatedField element = (CalculatedField)f.get(i);

            if(element == null) continue;

            String targetId = String.valueOf(element.getCount());
            String calcField = element.getTooltip();

            SortableList<String> associatedIds = extractPlaceholders(calcField);

            //Ex. $3$+$4$
            for(int k=0; k< associatedIds.size(); k++)
            {
                String candidate = associatedIds.get(k);
                InputField2 cand = findField(candidate);
                if(cand == null) continue;

                // Example: with "$3$+$4$" where both are plain fields, "3" is neither last nor
                // calculated and is passed over, and "4", the last placeholder, adds the target
                // id.
                boolean refersToLastField =  ( k == associatedIds.size()-1 );
                boolean refersToCalcField = cand instanceof CalculatedField;

                if(refersToLastField || refersToCalcField)
                {
                    if(refersToCalcField)
                    {
                        //recursive...
                        CalculatedField calc = (CalculatedField)cand;
                        updateDependents(calc);

                        for(int m = 0; m < pendingIds.size(); m++)
                        {
                            String mid = (String)pendingIds.get(m);
                            if(visibleIds.contains(mid) == false)  // only add if its not already there
                            {
                                visibleIds.add(mid);
                            }
                        }

                        if(pendingIds.contains(targetId) || visibleIds.contains(targetId))
                        {
                            continue;
                        }
                        else
                        {
                            visibleIds.add(targetId);
                        }

                    }
                    else
                    {
                        if(visibleIds.contains(targetId) == false){
                            visibleIds.add(targetId);
                        }

                    }

                }

            }
        }

        return visibleIds;

    }

    /**
     * Linear search for the controller whose getCount(), as text, equals ref ignoring case.
     * Returns the first match or null, and needs buildFields to have run.
     */
    public InputField2 findField(String ref)
    {
        for(int i = 0; i < fields.size(); i++)
        {
            InputField2 in = (InputField2)fields.elementAt(i);
            if(in == null) continue;

            if(String.valueOf(in.getCount()).equalsIgnoreCase(ref))
            {
                return in;
            }

        }

        return null;
    }

    /**
     * Rounds val for display and pads it through normalizeNumber. With f1Dec true it keeps exactly
     * two decimals; with false it keeps two to eight. Infinity and NaN are returned as their text.
     * Example: 2/3 with f1Dec true formats as ".67", parses back to 0.67 and returns "0.67"; 5
     * with f1Dec false gives "5.00", then 5.0, then "5.00".
     */
    public String formatNumber(double val, Boolean f1Dec)
    {
        DecimalFormat df =  new DecimalFormat("#.00######");
        if (f1Dec)
        {
            df =  new DecimalFormat("#.00");
        }

        String dbl = String.valueOf(val);
        if(dbl.equalsIgnoreCase("Infinity") || dbl.equalsIgnoreCase("NaN"))
        {
            return dbl;
        }

        //clean up
        try
        {
            String str = df.format(val);
            val = df.parse(str).doubleValue();
        }
        catch ( Exception e )
        {
            // If formatting or parsing fails, val keeps its unrounded value and is still
            // normalized.
            e.printStackTrace();
        }
        String ret = normalizeNumber(String.valueOf(val));
        return ret;
    }

    /**
     * Saves each record stamped with the submission time group and READY_TO_SEND set to false.
     * Returns their multimedia times in milliseconds, each followed by a comma: two records at
     * 1000 and 2000 give "1000,2000,". Null or empty input returns "".
     */
    protected String saveRecords(SortableList<MultiMediaMessage> records, Date group)
    {
        String num = "";
        if(records != null && records.size() > 0)
        {
            for(int x = 0; x < records.size(); x++)
            {
                MultiMediaMessage multi = records.get(x);
                multi.setFormSubmissionTime(group);
                Date d = multi.getMultimediaTime();
                multi.setValue("READY_TO_SEND", Boolean.FALSE);
                num += d.getTime() + ",";
                ServiceManager.getInstance().getPersistenceService().save(multi);
            }
        }
        return num;
    }

    /**
     * Recursive resolution of formula dependencies: a plain last placeholder marks the target
     * visible and flushes pending ids, while a placeholder that is itself a calculated field is
     * resolved first and the target is queued as pending. A reference cycle between calculated
     * fields is cut off by skipping a field already being resolved further up the recursion.
     */
    public void updateDependents(CalculatedField e)
    {
        if (e == null) return;

        String targetId = String.valueOf(e.getCount());
        // Set.add returns false for an id already on the recursion path, which stops a cycle such
        // as field 5 referring to 6 and 6 referring back to 5.
        if (!resolvingIds.add(targetId)) return;
        String calcField = e.getTooltip();

        SortableList<String> associatedIds = extractPlaceholders(calcField);

        //Ex. $3$+$4$
        for(int k=0; k< associatedIds.size(); k++)
        {
            // Example: target 9 has "$5$+$2$", where 5 is calculated as "$1$" and fields 1 and 2
            // are plain. Placeholder "5" recurses, which adds "5" to visibleIds, and then "9" is
            // queued as pending. Then "2", the last placeholder, adds "9" and merges the pending
            // ids.
            String candidate = associatedIds.get(k);
            InputField2 nextField = findField(candidate);
            if(nextField == null) continue;

            boolean refersToLastField =  ( k == associatedIds.size()-1 );
            boolean refersToCalcField = nextField instanceof CalculatedField;

            if(!refersToCalcField && refersToLastField)
            {
                if(visibleIds.contains(targetId) == false){
                    visibleIds.add(targetId);
                }

                for(int m = 0; m < pendingIds.size(); m++)
                {
                    String add = (String)pendingIds.get(m);
                    if(visibleIds.contains(add) == false)
                    {
                        visibleIds.add(add);
                    }

                }
            }
            else if(refersToCalcField && visibleIds.contains(candidate) == false)
            {
                // A referenced calculated field that is already in visibleIds is not resolved
                // again.
                CalculatedField calc = (CalculatedField)nextField;

                //recursive...
                updateDependents(calc);
                addPendingId(targetId);
            }



        }
        // Removing the id lets the same field be resolved again later through another formula.
        resolvingIds.remove(targetId);

    }

    /**
     * Ids of calculated fields whose updateDependents call is still running.
     */
    private final java.util.HashSet<String> resolvingIds = new java.util.HashSet<String>();

    /**
     * Evaluates f's formula, taken from getTooltip, and writes either the result or the localized
     * undefined text through setHint. An empty formula leaves f unchanged. Example: "$3$*$4$" with
     * field 3 showing "12" and field 4 empty becomes "12*0", which evaluates to 0.0 and is then
     * passed to formatNumber.
     */
    public void recalculateField(final InputField2 f)
    {
        final String formula = f.getTooltip();
        if(formula.length() > 0)
        {
            String val;
            //Get identifier list
            SortableList<String> ids = extractPlaceholders(formula);
            // Each whole "$id$" marker is replaced, so "$1$" never touches "$12$" or a constant.
            String calcTarget = formula;
            boolean unresolved = false;
            for(int i = 0; i < ids.size(); i++)
            {
                String id = ids.get(i);

                InputField2 in = findField(id);
                // A placeholder with no matching field makes the whole result undefined.
                if(in == null) unresolved = true;
                if(in != null)
                {
                    String value = in.getTitle();
                    String value2;
                    // Text input values go through formatCurrency, then grouping commas and the
                    // currency symbol ("$" unless set otherwise) are stripped so the value parses
                    // as a plain number. Other controllers supply getTitle() unchanged.
                    if(in instanceof TextInputField2)
                    {
                        in.setVisible(true);
                        value2 = StringUtils.formatCurrency(value).replace(",","").replace(UserSettings.getStringOrDefault("currency","$"),"");
                    }
                    else
                    {
                        value2 = in.getTitle();
                    }

                    //for every placeholder, if found, set decimal type
                    if ( in.visible )
                    {
                        // Any visible referenced field makes f visible. f's visibility later
                        // selects two-decimal rounding in formatNumber.
                        f.setVisible ( true );
                    }

                    // An empty value counts as 0 so the expression stays well formed.
                    if(value2.length()<=0) value2 = "0";
                    calcTarget = calcTarget.replace("$" + id + "$", value2);


                }
            }


            // Leftover "$$" or an unresolved placeholder means the result is undefined.
            if(calcTarget.contains("$$") == false && !unresolved)
            {
                // Stray "$" signs and all spaces are removed before evaluation, so "12 + 1" is
                // evaluated as "12+1".
                String test = calcTarget.trim().replace("$", "").trim().replace(" ","");
                // Text that still contains the undefined marker, as when a referenced calculated
                // field shows it, stays undefined instead of being evaluated.
                if(test.contains(Localizer.getInstance().getString("forms.validation.undefined.value")) == false)
                {

                    final double res = evaluateExpression(test);
                    if(Double.isNaN(res) == false)
                    {
                        final String outcome = String.valueOf(res);
                        // Infinite results are shown as undefined; finite results are formatted.
                        if(outcome.equalsIgnoreCase("Infinity") || outcome.equalsIgnoreCase("-Infinity"))
                        {
                            val = Localizer.getInstance().getString("forms.validation.undefined.value");
                        }
                        else
                        {
                            val = formatNumber(res, f.visible);
                        }

                    }
                    else
                    {
                        // res is NaN in this branch, so its text is always "NaN" and the undefined
                        // text is chosen.
                        if(String.valueOf(res).equalsIgnoreCase("NaN") == false)
                        {
                            val = String.valueOf(Double.NaN);
                        }
                        else
                        {
                            val = Localizer.getInstance().getString("forms.validation.undefined.value");
                        }
                    }

                }
                else
                {
                    val = Localizer.getInstance().getString("forms.validation.undefined.value");
                }
            }
            else
            {
                val = Localizer.getInstance().getString("forms.validation.undefined.value");
            }

            f.setHint(val);
        }
    }

    /**
     * Writes NFC tag data into activeField and then moves focus on. A phone-type field accepts
     * only digit strings; anything else closes the reader and shows an alert. If the field rejects
     * the data, the reader simply closes.
     */
    @Override
    public void onTagRead(String data, DialogFragment nfc)
    {


        if (activeField.getInputType() == InputType.TYPE_CLASS_PHONE)
        {
            if(!data.matches("\\d+"))
            {
                Logger2.getLogger("UIInfo").error("FormController","FieldType is numeric but scanned NFC data is not numeric...");
                final OnClickListener o = new OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                       dialog.dismiss();
                    }
                };

                nfc.dismiss();

                final MessageDialog config = new MessageDialog("nfc.alert.title",
                        Localizer.getInstance().getString("nfc.alert.message"),"confirm.ok",
                        o);
                config.setCancelable(true);
                DialogManager.getInstance().showDialog(config);
                return;
            }

        }
        if(activeField.applyBarcode(data) == false)
        {
            nfc.dismiss();
            return;
        }

        //set cursor to the end of the text field
        activeField.setSelection(activeField.getText().length());

        //get the child
        int curCount = fieldContainer.indexOfChild(activeField);
        // nCount is the number of children after activeField. A value of 0 means activeField is
        // the last child, and the reader closes.
        int nCount = fieldContainer.getChildCount()-(curCount+1);


        if ( nCount == 0 )
        {
            nfc.dismiss ();
        }
        else
        {

            // The next target is one child past the field, or two when that child is not a
            // CheckBox. Example: field at 4, help text at 5, NFC field at 6: focus moves to 6 and
            // the reader stays open so the next tag fills it. A target field without NFC takes
            // focus and the reader closes.
            for ( int i = 0; i < nCount; ++i )
            {

                focusIndex = curCount;
                if ( !( fieldContainer.getChildAt(curCount) instanceof XEditText ) )
                {
                    continue;
                }

                focusIndex++;

                if ( ! ( fieldContainer.getChildAt ( focusIndex ) instanceof CheckBox ) )
                {
                    //could be a help text? spinner? something other than a checkbox.
                    focusIndex++;
                }

                if ( focusIndex < fieldContainer.getChildCount() )
                {
                    final View nextChild = fieldContainer.getChildAt(focusIndex);
                    if ( nextChild instanceof XEditText )
                    {
                        XEditText edit = (XEditText) nextChild;
                        if(edit.hasNfc())
                        {
                            nextChild.requestFocus();
                            return;
                        }
                        else
                        {
                            nextChild.requestFocus();
                            nfc.dismiss();
                            return;
                        }
                    }
                    else
                    {
                        nfc.dismiss();
                        return;
                    }

                }
                break;
            }
        }
    }


    /**
     * Focusability is toggled together with the enabled state, so a disabled Next button is not a
     * focus target.
     */
    public void setNextEnabled(final boolean enabled)
    {
        nextButton.setEnabled(enabled);
        nextButton.setFocusable(enabled);
    }

    /**
     * Returns the text between successive pairs of "$" in order, using the shortest match and
     * keeping duplicates: "$3$+$4$" gives "3" and "4". A trailing "$$" yields no entry.
     */
    public SortableList<String> extractPlaceholders(String source)
    {

        SortableList<String> addr = new SortableList();
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("\\$(.+?)\\$");
        java.util.regex.Matcher m = p.matcher(source);
        while(m.find())
        {
            addr.add(m.group(1));
        }

        return addr;
    }

    /**
     * Adds the CASCADE_FILE_VERSION of each page field whose "ID" equals the controller's
     * getCount(). cascadeVersions must already exist, which saveForm ensures before calling this.
     */
    public void addCascadeVersion(InputField2 field)
    {

        for(FormField f :(SortableList<FormField>)formData.getPages().getFields())
        {
            if(f.get("ID").equals(field.getCount()) && field instanceof CascadeField)
            {
                cascadeVersions.add(f.get("CASCADE_FILE_VERSION"));
            }
        }
    }

    /**
     * Evaluates the text with exp4j. Empty text, and any exception from parsing or evaluation such
     * as an unknown variable, give NaN; "12*0" gives 0.0.
     */
    public double evaluateExpression(final String str)
    {

        if(str.length() > 0)
        {
            try
            {
                return new ExpressionBuilder(str).build().evaluate();

            }
            catch ( Exception e )
            {
                log.warn("FormController","Exp4j - Mathematical NaN detected");
                return Double.NaN;
            }

        }

        return Double.NaN;

    }

    /**
     * Shows the NFC reader when the adapter is switched on. Otherwise a dialog offers OK or
     * Settings; Settings opens the NFC settings screen from Jelly Bean on and the wireless
     * settings before that.
     */
    public void startNfcScan()
    {
        AnalyticsUtil.logEvent("Form.Show.NFC");

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(NativeActivity.instance);
        if (nfcAdapter.isEnabled())
        {
           showNfcScanner();
        }
        else
        {
            final OnClickListener ok = new OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            };

            final OnClickListener settings = new OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)?new Intent (Settings.ACTION_NFC_SETTINGS ):new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    NativeActivity.instance.startActivity(intent);
                }
            };

            final MessageDialog config = new MessageDialog("nfc.alert.title",
                    Localizer.getInstance().getString("nfc.enable.alert"),"confirm.ok","settings.title",
                    ok,settings);
            config.setCancelable(true);
            DialogManager.getInstance().showDialog(config);
        }
    }

    /**
     * Keeps pendingIds free of duplicates.
     */
    public void addPendingId(final String id)
    {
        if((pendingIds.contains(id) == false))
        {
            pendingIds.add(id);
        }
    }

    /**
     * Default FormTask. A queued or sent form closes the screen, a failure shows a cancelable
     * server-error dialog, and progress messages are ignored.
     */
    public FormTask createDefaultHandler()
    {
        return new SubmitFormTask(formData, new SubmitFormTask.SubmitCallback()
        {
            @Override
            public void onMessage(final String msg)
            {
            }

            @Override
            public void onQueued()
            {
                DialogManager.getInstance().back();
            }

            @Override
            public void onSent ()
            {
                DialogManager.getInstance().back();
            }

            @Override
            public void onFailed()
            {
                final OnClickListener onClick = new OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                };
                final MessageDialog config = new MessageDialog("error.title",
                        Localizer.getInstance().getString("error.serverError.message"),"confirm.ok", onClick);
                config.setCancelable(true);
                config.useErrorIcon();
                DialogManager.getInstance().showDialog(config);
            }

        });
    }

    public void showToast(final String message)
    {
        Toast.makeText(NativeActivity.instance, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Decides what leaving the screen does. With drafts enabled, a registered backHandler or
     * cancelHandler runs once and is cleared, with no dialog. Otherwise an editable form asks
     * whether to save a draft, cancel or discard, and a view-only or locked form asks for
     * confirmation. With drafts disabled, it asks yes or no. config is assigned on every path that
     * reaches the end.
     */
    public void handleBack()
    {
        MessageDialog config;
        if(NativeActivity.instance.isFormDraftsEnabled())
        {
            if(backHandler != null)
            {
                backHandler.finishEditing();
                backHandler = null;
                return;
            }
            else if(cancelHandler != null)
            {
                cancelHandler.showRootView();
                cancelHandler = null;
                return;
            }
            else if(!viewOnly && !locked)
            {
                final DialogInterface.OnClickListener saveAction = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        saveDraft();
                        dialog.dismiss();
                    }
                };
                final DialogInterface.OnClickListener cancelAction = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                };

                final DialogInterface.OnClickListener discardAction =  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        DialogManager.getInstance().back();
                        dialog.dismiss();

                        // Discarding a new entry detaches every field. Discarding changes to a
                        // reopened draft resyncs its repeating groups instead.
                        if(editing==false)
                        {
                            for(InputField2 field: fields) field.onDetach();
                        }
                        else
                            resetRepeatingGroups();

                    }
                };

                if(editing)
                {
                    config = new MessageDialog("", Localizer.getInstance().getString("forms.savebackdraft.message"), "confirm.save", "confirm.cancel", "confirm.discard", saveAction, cancelAction, discardAction);
                }
                else {
                    config = new MessageDialog("forms.url.validation.title", Localizer.getInstance().getString("forms.saveback.message"), "confirm.save", "confirm.cancel", "confirm.discard", saveAction, cancelAction, discardAction);
                }
            }
            else
            {
                final DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        DialogManager.getInstance().back();
                        dialog.dismiss();
                        // Leaving detaches every field controller after the screen closes.
                        for ( InputField2 field : fields )
                        {
                            field.onDetach();
                        }
                    }
                };

                final DialogInterface.OnClickListener noAction =  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                };


                config = new MessageDialog("forms.url.validation.title",
                        Localizer.getInstance().getString("forms.back.message"),
                        "confirm.yes", "confirm.cancel", yesAction, noAction);
            }
        }
        else
        {
            final DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    DialogManager.getInstance().back();
                    dialog.dismiss();
                    for ( InputField2 field : fields )
                    {
                        field.onDetach();
                    }
                }
            };

            final DialogInterface.OnClickListener noAction =  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                }
            };


            config = new MessageDialog("forms.url.validation.title",
                    Localizer.getInstance().getString("forms.back.message"),
                    "confirm.yes", "confirm.no",
                    yesAction, noAction);
        }
        config.setModal(true);
        DialogManager.getInstance().showDialog(config);
    }

    /**
     * Rebuilds visibleIds and pendingIds from scratch, collects every CalculatedField in form
     * order, and recalculates each one that collectVisibleIds marks. The recursion inserts a
     * referenced calculated field before the field that uses it, so when both are marked the
     * dependency is recomputed first.
     */
    public void recomputeVisibility()
    {
        final SortableList<InputField2> calculatedFields = new SortableList<InputField2>();

        if(visibleIds != null)
        {
            visibleIds = null;
        }
        visibleIds = new SortableList<String>();

        if(pendingIds != null)
        {
            pendingIds = null;
        }
        pendingIds = new SortableList<String>();

        for(int i = 0; i <fields.size(); i++)
        {
            final InputField2 f = (InputField2)fields.elementAt(i);
            if(f != null && f instanceof CalculatedField)
            {
                calculatedFields.add(f);
            }
        }

        //re-calculate visibility
        SortableList vis = collectVisibleIds(calculatedFields);
        collectVisibleIds(calculatedFields);

        for(int j = 0; j < vis.size(); j++)
        {
            String vId = (String)vis.get(j);
            InputField2 in = findField(vId);

            if(in != null)
            {
                if(in instanceof CalculatedField)
                {
                    recalculateField(in);
                }

            }
        }

    }


    /**
     * Saves the current entries as a draft. At the draft limit it offers discard, cancel or submit
     * instead.
     */
    public void saveDraft()
    {
        if(isDraftLimitReached()) {

            final DialogInterface.OnClickListener discardAction =  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    DialogManager.getInstance().back();
                    dialog.dismiss();

                    if(editing==false)
                    {
                        for(final InputField2 field: fields) field.onDetach();
                    }
                    else
                        resetRepeatingGroups();
                }
            };
            final DialogInterface.OnClickListener cancelAction = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                }
            };
            final DialogInterface.OnClickListener submitAction = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    validateAndSave();
                }
            };

            MessageDialog alertDialog = new MessageDialog("forms.url.maxdraftlimit.title", Localizer.getInstance().getString("forms.alert.error.draftmaxlimit"), "confirm.discard", "confirm.cancel","forms.submit", discardAction , cancelAction, submitAction);
            alertDialog.setModal(true);
            DialogManager.getInstance().showDialog(alertDialog);
        }
        else
        {
            SortableList<FormField> records = new SortableList();
            boolean cascadeCopied = false;
            for(InputField2 in : fields)
            {
                // The map is keyed by each FormField's "ID", which is matched here against the
                // controller's getCount().
                FormField field = formObjects.get(new Integer(in.getCount()));

                if(in instanceof DateTimeField)
                {

                    // Dates are stored as milliseconds text, the form that buildFields reads back.
                    long val = ((DateTimeField)in).getDate().getTime();
                    field.setValue("VALUE", (Object) String.valueOf(val));

                } else if (in instanceof BaseField)
                {

                    // Media records are saved, and the field value becomes the comma list from
                    // saveRecords. removeStaleItems runs whether or not any items exist.
                    SortableList<MultiMediaMessage> saved = ((BaseField)in).getItems();

                    if(saved != null)
                    {
                        //get String of ids
                        field.setValue("VALUE", (Object) saveRecords(saved, new Date()));
                    }
                    ((BaseField)in).removeStaleItems();

                } else {
                    // New drafts snapshot every cascade list version of the form as a numbered
                    // draft copy, once per draft, so later list updates do not change the draft.
                    if (in instanceof CascadeField && !editing && !cascadeCopied)
                    {
                        cascadeCopied = true;
                        SortableList versions = CascadeListData.queryVersionsByForm(Integer.parseInt(field.get("FORM_ID").toString()));
                        for (Object version : versions)
                        {
                            if (version != null)
                            {
                                SortableList contents = CascadeListData.findByVersion(version.toString());
                                if (contents != null)
                                {
                                    // Example: if two draft copies of a version are already
                                    // stored, the new copy is number 3.
                                    int draftVersion = CascadeListDraftData.getCount(version.toString()) + 1;
                                    CascadeListDraftData next = new CascadeListDraftData(version.toString(), contents, draftVersion);
                                    ServiceManager.getInstance().getPersistenceService().save(next);
                                }
                            }
                        }
                    }
                    field.setValue("VALUE", (Object) in.getTitle());
                }
                records.add(field);

            }


            //record keeping
            Date recordKeeping = DateUtils2.parseCompact(DateUtils2.toCompactString(new Date()));

            //store create or draft modify
            if (!editing)
            {
                // A new entry gets a fresh id from generateDraftId, starting after the last one
                // created. A reopened draft keeps its formId.
                int last = UserSettings.getInt("last.created.draftform.id", 0);
                formId = generateDraftId(last);
            }

            //this could be an update.
            FormDraftRecord saveRecord = new FormDraftRecord(formId, formData, recordKeeping);
            // recordKeeping has passed through the compact date string and back, so it keeps only
            // what that format holds. Both records use the same formId, which links the draft
            // header to its field values.
            ServiceManager.getInstance().getPersistenceService().save(saveRecord);


            FormDraftFieldsRecord saveRecordFields = new FormDraftFieldsRecord(formId, records);
            ServiceManager.getInstance().getPersistenceService().save(saveRecordFields);

            showToast(Localizer.getInstance().getString("forms.save.message"));
            // Closes the form and refreshes the screen beneath it, which can then show the new
            // draft.
            DialogManager.getInstance().back();
            DialogManager.getInstance().refresh();
        }
    }

    /**
     * Restores pan mode, which onShow switched to resize.
     */
    @Override
    public void onHide()
    {
        super.onHide();
        NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public boolean isTabsVisible()
    {
        return false;
    }

    /**
     * A reopened draft never reaches the limit, and a missing form reports it as reached.
     * Otherwise all stored drafts are counted: with 20 drafts stored and the default limit of 20,
     * a new save is blocked.
     */
    public boolean isDraftLimitReached(){
        if(formData!=null) {
            if (editing) {
                return false;
            } else {
                SortableList<FormDraftRecord> drafts = ServiceManager.getInstance().getPersistenceService().queryAll(FormDraftRecord.DESCRIPTOR);
                int numOfDraft = drafts.size();
                if (numOfDraft >= maxDraftForms) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

   /**
    * Read from "device.max.draftforms", with a default of 20.
    */
   public int getMaxDraftForms(){
       int maxLimit = UserSettings.getInt("device.max.draftforms",
               20);
       return maxLimit;
   }

    private int maxDraftForms;

    /**
     * Calls clear() on the first field that is not a LabelField, and only on that one. Then it
     * switches to resize mode, so the keyboard shrinks the window and the scroll view can still
     * reach fields behind it.
     */
    @Override
    public void onShow()
    {
        super.onShow();
        for (InputField2 in : fields)
        {
            if (in != null  && !(in instanceof LabelField))
            {
                in.clear();
                break;
            }
        }

        NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onBack()
    {
        handleBack();
    }


    private boolean locked;

    /**
     * Only for reopened drafts: each BaseField resynchronizes its items.
     */
    public void resetRepeatingGroups(){
        if(editing) {
            for (InputField2 field : fields) {
                if (field instanceof BaseField)
                    ((BaseField) field).syncItems();
            }
        }
    }

    /**
     * On focus, Next is enabled if any later child is not tagged nonFocusableTag. Example: focus
     * on child 2 of 5, with children 3 and 4 tagged, leaves Next disabled. Every focus change,
     * gained or lost, also updates the scan bar and recomputes calculated fields, so results
     * follow edits as focus leaves a field.
     */
    @Override
    public void onFocusChange(View v, boolean focused)
    {
        if(focused)
        {
            // Get index...
            int index = fieldContainer.indexOfChild(v);
            boolean enableNextBtn = false;
            for ( int i = index + 1; i < fieldContainer.getChildCount(); ++i )
            {
                //check if each remaining visible children is a help label or an input field so we know the nextButton is valid or not
                View vi = fieldContainer.getChildAt(i);
                if (vi.getTag() != null && vi.getTag().equals(InputField2.nonFocusableTag))
                {
                    //non-focusable field found, keep looping
                    continue;
                }

                //seems the focused view is not hidden field, we stop loop
                enableNextBtn = true;

                break;
            }

            setNextEnabled(enableNextBtn);
        }


        updateScanButton(v, focused);
        recomputeVisibility();
    }

    @Override
    public void onAttached(){
        // No Op
    }

    @Override
    public void onDetached(){
        // No Op
    }

    /**
     * Runs after a barcode lands in activeField. The cursor moves to the end, then focus skips one
     * child, or two when the next child is not a CheckBox, and goes to that child if it exists.
     * The loop ends in its first pass whenever activeField is an XEditText child of the container.
     */
    @Override
    public void onScan(){

        //set cursor to the end of the text field
        activeField.setSelection(activeField.getText().length());

        //get the child
        int curCount = fieldContainer.indexOfChild(activeField);
        int nCount = fieldContainer.getChildCount()-(curCount+1);

        for(int i=0;i<nCount;i++)
        {
            focusIndex = curCount;
            if (fieldContainer.getChildAt(curCount) instanceof XEditText) {

                focusIndex++;

                if ( ! ( fieldContainer.getChildAt ( focusIndex ) instanceof CheckBox ) )
                {
                  //could be a help text? spinner? something other than a checkbox.
                  focusIndex++;
                }

                if(focusIndex < fieldContainer.getChildCount())
                {
                    fieldContainer.getChildAt(focusIndex).requestFocus();
                    break;
                }
                break;
            }
        }
    }
}

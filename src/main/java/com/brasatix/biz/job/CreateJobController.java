/*
 * Builds the create-job form, reads what the user enters and turns it into a saved, queued job.
 * createView assembles the screen in a fixed order: header, auto-start row, job-type choice with
 * name and reference fields, per-type attribute fields, an optional location section and advanced
 * section, the bottom button bar and a close button overlay. Choosing a job type rebuilds the
 * attribute fields and re-registers this object as text watcher on required fields.
 * updateSubmitState then keeps the submit button in step with them. Focus changes drive the Next
 * and barcode buttons through onFocusChange. On submit, createJob copies the form into a Job,
 * which is saved with its reference and handed to the communication service. In "vfm" product mode
 * the location section sits under the attributes and its address fields are read-only. Otherwise
 * it is built inside the advanced section.
 */
package com.brasatix.biz.job;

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
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.streetsmart.feature.R;
import com.brasatix.biz.location.Address;
import com.brasatix.biz.location.Location2;
import com.brasatix.collections.ItemComparator;
import com.brasatix.collections.SortableList;
import com.brasatix.device.AppConfig;
import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.CreateJobTask;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.XEditText;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.TypefaceSpannableString;
import com.brasatix.device.util.UserSettings;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;

/**
 * Acts as the single TextWatcher for every required field and as the focus listener shared by the
 * form's inputs. One instance therefore holds all selection and validation state for one form.
 */
public class CreateJobController extends AbstractViewController implements TextWatcher, View.OnFocusChangeListener
{
	/**
	 * Index order matters: createJob stores the spinner position plus one as PRIORITY_ID, so
	 * "Emergency" is 1 and "Low" is 4. The default selection, index 2, gives "Medium" and 3,
	 * matching createJob's defaults.
	 */
	private static final String[] PRIORITY_NAMES = {"Emergency", "High", "Medium", "Low"};
	private static final char[] DIGITS = "0123456789".toCharArray();

	/**
	 * Created lazily by buildAutoStart the first time the form is built.
	 */
	private LayoutInflater inflater;

	ScrollView scrollView;
	LinearLayout formLayout;
	LinearLayout attributesLayout;
	LinearLayout advancedLayout;

	RelativeLayout headerLayout;

	TextView autoStartLabel;
	CheckBox autoStartCheckBox;
	Spinner jobTypeSpinner;
	TextView jobNameLabel;
	XEditText jobNameField;
	
	XEditText referenceNumberField;
	CheckBox advancedCheckBox;
	
	Spinner locationSpinner;
	EditText streetField;
	EditText suiteField;
	EditText cityField;
	EditText stateField;
	EditText zipField;
	XEditText contactNameField;
	XEditText contactPhoneField;
	
	Spinner prioritySpinner;

	Button nextButton;
	Button submitButton;
	Button barcodeButton;
	
	/**
	 * The enabled, scan-capable field that currently has focus. onFocusChange sets it, and the
	 * barcode button scans into it. Every other focus event resets it to null.
	 */
	XEditText currentField = null;
	
	/**
	 * Holds the placeholder from loadJobTypes, with id -1, while nothing real is chosen. Code
	 * treats that id the same as no selection.
	 */
	JobType selectedJobType;

	// spacing of the form, in pixels
	private final int horizontalPadding = DeviceUtils.scaleInt(5);
	private final int verticalPadding = DeviceUtils.scaleInt(5);
	private final int headerBottomMargin = DeviceUtils.scaleInt(5);
	private final int headerEndPadding = DeviceUtils.scaleInt(40);
	private final int buttonSidePadding = DeviceUtils.scaleInt(10);
	private final int buttonTopPadding = DeviceUtils.scaleInt(10);
	/**
	 * True opens the advanced section and makes createJob read the schedule pickers, priority
	 * spinner and address fields.
	 */
	boolean showAdvanced = false;
	SortableList<JobType> jobTypes;

	/**
	 * Stays null until buildScheduleSection runs. The pickers then write every date and time
	 * change into it.
	 */
	Calendar scheduledDate = null;
	/**
	 * Entry 0 is always the "select one" placeholder added by loadLocations, so a size of 2 means
	 * exactly one real location.
	 */
	SortableList<Location2> locations;
	Location2 selectedLocation = null;

	/**
	 * Holds the ids of the number-picker views found inside the date and time pickers, in focus
	 * order. findNextFocus2 uses it to step from one picker to the next.
	 */
	ArrayList<Integer> attributeFieldIds = new ArrayList<Integer>(5);
	/**
	 * Ids of the fields that have this controller as TextWatcher and must be non-blank before
	 * submit: the visible job name plus each required attribute.
	 */
	ArrayList<Integer> watchedFieldIds = new ArrayList<Integer>();
	/**
	 * Cached result of the last full scan of watchedFieldIds. updateSubmitState rescans only when
	 * this is false.
	 */
	boolean requiredFieldsFilled = false;
	
	public CreateJobController()
	{
		super("JobInfoController");
		// Loading here, before createView, lets jobTypesNeedUpdate be known by onShow and gives
		// buildJobTypeSection its list.
		loadJobTypes();
	}

    /**
     * Chooses the next focus target when Next is pressed inside the date or time picker area.
     * focused is the FrameLayout holding the pickers, and its first child is taken as their
     * container. If the focused picker's id is in attributeFieldIds, focus moves to that picker's
     * child 1 or to the next picker. If the container's focused child is not a group, a plain
     * downward search over root is used. Null comes back when the focused picker is not listed.
     */
    private View findNextFocus2(ViewGroup root, View focused)
    {
    	// Casts assume focused is a ViewGroup whose first child is also a ViewGroup, which is how
    	// the Next handler calls this method.
    	ViewGroup attributesContainer = (ViewGroup) ((ViewGroup)focused).getChildAt(0);
    	if (attributesContainer.getFocusedChild() instanceof ViewGroup) 
    	{
    		ViewGroup nextViewGroup;
    		ViewGroup currentViewGroup = (ViewGroup) attributesContainer.getFocusedChild();

    		for (int i = 0; i < attributeFieldIds.size(); i++)
    		{
    			if (attributeFieldIds.get(i).equals(currentViewGroup.getId())) 
    			{
    				View editText = currentViewGroup.getFocusedChild();

    				// focus is on the first child of the picker: stay inside the current picker
    				if (editText != null && !(editText instanceof EditText)
    						&& editText.equals(currentViewGroup.getChildAt(0)))
    				{
    					return currentViewGroup.getChildAt(1);
    				}
    				
					// The last listed picker has no successor, so the search goes rightward within
					// the container.
					if (i == attributeFieldIds.size()-1) 
					{
			    		return FocusFinder.getInstance().findNextFocus(attributesContainer, currentViewGroup, View.FOCUS_RIGHT);
					}				    				
    				
    				// The next picker is looked up in advancedLayout, so this only works while the
    				// pickers live there, as buildScheduleSection places them.
    				nextViewGroup = (ViewGroup) advancedLayout.findViewById(attributeFieldIds.get(i+1));
    				return nextViewGroup.getChildAt(1);
    			}
    		}
    	} else {   		
        	return FocusFinder.getInstance().findNextFocus(root, focused, View.FOCUS_DOWN);
    	}

    	// Reached when the focused picker's id is not in attributeFieldIds.
    	return null;
    }

	/**
	 * Creates the title bar at the top of the form. The header gets id 1, which the auto-start
	 * row's layout rule refers to.
	 */
	private void buildHeader(Context context, ViewGroup root) 
	{
		headerLayout = new RelativeLayout(context);
		headerLayout.setId(1);
		headerLayout.setBackgroundResource(R.drawable.forms_form_header);

		RelativeLayout.LayoutParams headerLayoutParams = 
			new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		headerLayoutParams.setMargins(0, 0, 0, headerBottomMargin);
		root.addView(headerLayout, headerLayoutParams);

		// The label reports itself as always focused and ignores focus-loss callbacks. Android
		// only scrolls MARQUEE text in a focused view, so this keeps a long title scrolling.
		TextView headerLabel = new TextView(context) 
		{
			@Override
			public boolean isFocused() 
			{
				return true;
			}

			@Override
			public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) 
			{
				if (focused) 
				{
					super.onFocusChanged(focused, direction, previouslyFocusedRect);
				}
			}

			@Override
			public void onWindowFocusChanged(boolean hasWindowFocus)
			{
				if (hasWindowFocus) 
				{
					super.onWindowFocusChanged(hasWindowFocus);
				}
			}
		};
		headerLabel.setTextColor(Colors.getInstance().getColor("page.header.text"));
		ViewStyler.getInstance().applyStyle(headerLabel, "page.header.text");
		headerLabel.setShadowLayer(3, 0, 0, Colors.getInstance().getColor("default.shadow"));
		// Reserves room on the right for the close icon, which buildCloseButton draws on an
		// overlay above the header. headerEndPadding is added so the title never runs under it.
		int rightPadding = 
			context.getResources().getDrawable(R.drawable.forms_close_icon).getIntrinsicWidth() + 
						headerEndPadding;
		headerLabel.setPadding(5, 0, rightPadding, verticalPadding);

		headerLabel.setText(Localizer.getInstance().getText("jobs.create.title"));

		headerLabel.setMaxLines(1);
		headerLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		
		RelativeLayout.LayoutParams headerLabelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		headerLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);
		headerLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		headerLayout.addView(headerLabel, headerLabelParams);
	}

	/**
	 * Adds one label/field pair for a job attribute. A required field gets "(*):" after its label,
	 * this controller as TextWatcher and an entry in watchedFieldIds, which makes it part of the
	 * submit check. A fieldType of 1 gives a three-line box aligned top-left; any other value
	 * gives one line.
	 */
	private void addAttributeField(Context context, ViewGroup container, ViewGroup.LayoutParams params, 
				String fieldLabel, String fieldValue, int fieldType, boolean isRequired) 
	{
		TextView label = new TextView(context);
		label.setText(fieldLabel + (isRequired ? "(*):" : ":"));
		label.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		styleLabel(label);
		container.addView(label);
		
		XEditText field = new XEditText(context, true);
		// The id comes from nextId() so updateSubmitState can find the field again in formLayout.
		field.setId(nextId());
		field.setText(fieldValue);
		field.setOnFocusChangeListener(this);
		field.setMaxSize(250);
		if (fieldType == 1) 
		{
			field.setMinLines(3);
			field.setMaxLines(3);
			field.setGravity(Gravity.TOP | Gravity.LEFT);
		} else {
			field.setSingleLine(true);
		}

        if (isRequired) 
        {
        	field.addTextChangedListener(this);
        	watchedFieldIds.add(field.getId());
        }
		container.addView(field, params);
	}

	/**
	 * Decides whether submit is enabled. s is the text just edited, or null for a plain recheck. A
	 * missing or placeholder type disables it, and a blank edit disables it at once without a
	 * scan. Otherwise a full scan runs only when the cached flag is false. Example with required A
	 * and B both filled: clearing A sets false; typing into A rescans, finds B filled and sets
	 * true.
	 */
	private void updateSubmitState(Editable s)
	{
		if (selectedJobType == null || selectedJobType.getId() == -1) 
		{
			requiredFieldsFilled = false;
		} else if (s != null && StringUtils.isBlank(s.toString())) 
		{
			requiredFieldsFilled = false;
		} else if (!requiredFieldsFilled)
		{
			EditText et;
			boolean valid = true;
			
			for (int i = 0; i < watchedFieldIds.size(); i++) 
			{
				// Fields are looked up under formLayout, so every watched field must be a
				// descendant of it, as the job name and attribute fields are.
				et = (EditText) formLayout.findViewById(watchedFieldIds.get(i));
				if(et.getText() == null || StringUtils.isBlank(et.getText().toString())) 
				{
					valid = false;
					break;
				}
			}
			requiredFieldsFilled = valid;
		}
		
		boolean enable = requiredFieldsFilled;
		// In vfm mode a chosen location is required as well as the filled fields.
		if(isVfmMode()) enable &= selectedLocation != null;
		
		submitButton.setEnabled(enable);
	}
	
	/**
	 * Lets non-text views such as check boxes, spinners and picker buttons take focus in touch
	 * mode so Next can land on them. Normally a first tap in that mode only focuses such a view.
	 * The tag records a touch-down, and the focus listener then clicks the view so one tap both
	 * focuses and activates it. The view's tag and any earlier focus listener are replaced.
	 */
	private void configureFocusBehavior(View v)
	{
		v.setFocusableInTouchMode(true);
		v.setTag(false);
		v.setOnTouchListener(
			    new View.OnTouchListener()
			    {
			        @Override
			        public boolean onTouch(View view, MotionEvent event)
			        {
			            boolean touchedBefore = 
			            	view.getTag() != null ? Boolean.parseBoolean(view.getTag().toString()) : false;
			            
			            // Trace: DOWN stores true. A following UP or MOVE returns early and keeps
			            // true. Any other event, or UP/MOVE without a prior DOWN, stores false.
			            Boolean touched = false;
			            if (event.getAction() == MotionEvent.ACTION_DOWN) 
			            {
			                touched = true;
			            } else if (touchedBefore) 
			            {
			            	if (event.getAction() == MotionEvent.ACTION_UP ||
			                	 event.getAction() == MotionEvent.ACTION_MOVE)
			                {
			            		return false;
			                }
			            	
			            } 
			            view.setTag(touched);
			            return false;
			        }
			    }
			);
		v.setOnFocusChangeListener(
				new View.OnFocusChangeListener() 
				{					
					@Override
					public void onFocusChange(View v, boolean hasFocus) 
					{
			            boolean touchedBefore = 
			            	v.getTag() != null ? Boolean.parseBoolean(v.getTag().toString()) : false;
						// Clicks only when focus was gained through a touch, not through Next or
						// keys.
						if(hasFocus && v.isInTouchMode() && touchedBefore) 
						{
							v.performClick();
						}
						// Cleared so a later focus change from keys does not trigger a click.
						v.setTag(false);
						// Forwards to the controller so Next and the barcode button still react to
						// this view.
						CreateJobController.this.onFocusChange(v, hasFocus);
					}
					
				});
	}
	
	private void styleLabel(TextView label)
	{
		label.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		label.setGravity(Gravity.CENTER_VERTICAL);
		ViewStyler.getInstance().applyStyle(label, "inputfield.label");
		label.setTextColor(Colors.getInstance().getColor("inputfield.label"));
	}
	
	/**
	 * Copies the location's address and its CONTACT_NAME and CONTACT_PHONE values into the seven
	 * address and contact fields. A null location empties all seven.
	 */
	private void fillAddressFields(Location2 location) 
	{
		if(location != null) 
		{
			Address address = location.getAddress();
			streetField.setText(address.getStreet());
			suiteField.setText(address.getSuite());
			cityField.setText(address.getCity());
			stateField.setText(address.getState());
			zipField.setText(address.getZip());
			contactNameField.setText(location.getString("CONTACT_NAME"));
			contactPhoneField.setText(location.getString("CONTACT_PHONE"));
		} else {
			streetField.setText("");
			suiteField.setText("");
			cityField.setText("");
			stateField.setText("");
			zipField.setText("");
			contactNameField.setText("");
			contactPhoneField.setText("");			
		}
	}
	
	/**
	 * Picks the id for a new job. When id is 0 or less, it starts from the work id plus a random
	 * value from 0 to 1073741822. Otherwise the id is increased by one. If a job with that id is
	 * already stored, the result becomes the highest stored ID plus one, or a recursive try when
	 * that query is empty. Example: last id 41 and no job 42 gives 42. The result is saved as
	 * last.created.job.id for the next call.
	 */
	private int nextJobId(int id)
	{
		if (id <= 0) 
		{
			SecureRandom rnd = new SecureRandom();
			id = Application.getInstance().getUserSettings().getWorkId() + rnd.nextInt(1073741823);
		}
		else 
		{
			id = ++id;
		}
		
		if (ServiceManager.getInstance().getPersistenceService().load(Job.JOB_TABLE, Integer.valueOf(id)) != null)
		{
			SortableList jobs = ServiceManager.getInstance().getPersistenceService().queryWhere(Job.JOB_TABLE, "ID = (SELECT MAX(ID) FROM Job)", null);
			if (jobs.size() > 0) 
			{
				id = ((Job) jobs.get(0)).getInt("ID") + 1;
			} else 
			{
				id = nextJobId(id);
			}
		}
		
		UserSettings.setLong("last.created.job.id", id);
		
		return id;
	}
			
	/**
	 * Set by loadJobTypes when a type has no actions or is modified. onShow then closes the form
	 * and shows a message.
	 */
	private boolean jobTypesNeedUpdate = false;

	/**
	 * Inflates the auto-start row and connects its check box to the job.auto.start.enabled
	 * setting. The check box starts from the setting only when auto start is allowed. The listener
	 * stores 1 or 0 and switches the submit label. When auto start is not allowed, it unchecks the
	 * box, leaves the setting as it was and shows an error. submitButton is created later by
	 * buildButtons, which is fine because the listener only runs on user action.
	 */
	private void buildAutoStart(Context context, ViewGroup root)
	{
		if (inflater == null) 
		{
			inflater = LayoutInflater.from(context);
		}
		
		RelativeLayout.LayoutParams layoutParams = 
			new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, headerLayout.getId());
		RelativeLayout controller = 
				(RelativeLayout) inflater.inflate(R.layout.create_job_controller, null);
		controller.setLayoutParams(layoutParams);

		autoStartLabel = (TextView)controller.findViewById(R.id.autoJobStart_label);
		styleLabel(autoStartLabel);
		autoStartLabel.setText(Localizer.getInstance().getText("jobs.create.autostart"));

		autoStartCheckBox = (CheckBox) controller.findViewById(R.id.autoJobStart_checkbox);
		if(isAutoStartAllowed()) 
		{
			autoStartCheckBox.setChecked(UserSettings.getBoolean("job.auto.start.enabled", false));
		} else 
		{
			// The stored value is written back unchanged, as 1 or 0, while the box is forced off.
			UserSettings.setLong("job.auto.start.enabled", UserSettings.getBoolean("job.auto.start.enabled", false) ? 1 : 0);
			autoStartCheckBox.setChecked(false);
		}		
		
		autoStartCheckBox.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) 
			{
				if(isAutoStartAllowed()) 
				{
					if(isChecked) 
					{
						UserSettings.setLong("job.auto.start.enabled", 1);
						submitButton.setText(Localizer.getInstance().getText("jobs.create.start"));
					} else 
					{
						UserSettings.setLong("job.auto.start.enabled", 0);
						submitButton.setText(Localizer.getInstance().getText("jobs.create.button"));
					}
				} else 
				{
					autoStartCheckBox.setChecked(false);
					UserSettings.setLong("job.auto.start.enabled", UserSettings.getBoolean("job.auto.start.enabled", false) ? 1 : 0);
					submitButton.setText(Localizer.getInstance().getText("jobs.create.button"));
					showAutoStartError();
				}
			}
		});
		configureFocusBehavior(autoStartCheckBox);

		root.addView(controller);
	}
	
	/**
	 * Builds the job-type chooser, the job name field and, when the device setting asks for it,
	 * the reference number field. The list always starts with the placeholder. A count above 2
	 * (two or more real types) gives a spinner that starts on the placeholder. A count of exactly
	 * 2 picks the only real type and shows it as a label. A count of 1 means no real types and
	 * throws.
	 */
	private void buildJobTypeSection(Context context, ViewGroup container) 
	{
		final ItemAdapter adapter = new ItemAdapter(context, jobTypes);
		if (jobTypes.size() > 0)
		{
			// In the spinner case this is the placeholder at index 0, so showAdvanced starts from
			// the placeholder's isComplex.
			selectedJobType = (JobType) adapter.getItem(0);
			showAdvanced = selectedJobType.isComplex();
			LOG.info("CreateJobController", "Selecting item : NAME = " + selectedJobType.getString("NAME") + ", showAdvanced = " + showAdvanced);
		}
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);			
	
		if (adapter.getCount() > 2) 
		{
			TextView label = new TextView(context);
			label.setText(Localizer.getInstance().getText("jobs.create.select.jobtype"));
			
			styleLabel(label);
	
			container.addView(label);

			jobTypeSpinner = new Spinner(context);
			jobTypeSpinner.setAdapter(adapter);
			jobTypeSpinner.setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener() 
					{
						// The spinner reports its initial selection once after layout. That first
						// call only disables controls while the placeholder is shown. It does not
						// clear text or rebuild attributes.
						boolean first = true;
						
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
						{
							selectedJobType = (JobType) adapter.getItem(position);
							if(first) 
							{
								first = false;
								if(selectedJobType.getId() == -1) 
								{
									setNextEnabled(false);
									jobNameField.setEnabled(false);
									jobNameField.setInputType(InputType.TYPE_NULL);
									if(referenceNumberField != null) 
									{
										referenceNumberField.setEnabled(false);
									}
									advancedCheckBox.setEnabled(false);
									if(isVfmMode() && locationSpinner != null) 
									{
										locationSpinner.setEnabled(false);
										fillAddressFields(null);
									}
								}
							} else 
							{
								LOG.info("CreateJobController", "Item selected : POSITION = " + position + ", NAME = " + selectedJobType.getString("NAME"));
								
								// Back on the placeholder: the name and reference are cleared and
								// disabled, the advanced box is disabled and showAdvanced is
								// turned off. In vfm mode the location spinner is locked, and the
								// address is cleared when a spinner of locations exists.
								if(selectedJobType.getId() == -1) 
								{
									setNextEnabled(false);
									jobNameField.setText("");
									jobNameField.setVisibility(View.VISIBLE);
									jobNameLabel.setVisibility(View.VISIBLE);
									jobNameLabel.setText(selectedJobType.getDisplayName());
									jobNameField.setEnabled(false);
									jobNameField.setInputType(InputType.TYPE_NULL);
									if(referenceNumberField != null) 
									{
										referenceNumberField.setText("");
										referenceNumberField.setEnabled(false);
									}
									advancedCheckBox.setEnabled(false);
									showAdvanced = false;
									if(isVfmMode()) 
									{
										if(locationSpinner != null) locationSpinner.setEnabled(false);
										if(locations.size() > 2) fillAddressFields(null);
									}
								} else 
								{
									// A real type: the name field is shown unless the type hides
									// it, and every input that the placeholder locked is enabled
									// again.
									if(selectedJobType.getJobNameVisibility() == JobType.NAME_HIDDEN) 
									{
										jobNameField.setVisibility(View.GONE);
										jobNameLabel.setVisibility(View.GONE);
									} else 
									{
										jobNameField.setVisibility(View.VISIBLE);
										jobNameLabel.setVisibility(View.VISIBLE);
									}
									
									setNextEnabled(true);
									jobNameLabel.setText(selectedJobType.getDisplayName());
									jobNameField.setEnabled(true);
									jobNameField.setInputType(InputType.TYPE_CLASS_TEXT);
									if(referenceNumberField != null) 
									{
										referenceNumberField.setEnabled(true);
									}					
									advancedCheckBox.setEnabled(true);
									showAdvanced = selectedJobType.isComplex();
									if(isVfmMode()) 
									{
										if(locationSpinner != null) locationSpinner.setEnabled(true);
									}								
								}	
								// Attribute fields are rebuilt for the new type. buildAttributes
								// resets the watched-field list first, so ids from the previous
								// type are dropped.
								attributesLayout.removeAllViews();
								buildAttributes(parent.getContext(), attributesLayout);
								// Checking the box runs its listener, which builds or shows the
								// advanced section. Hiding the box for complex types keeps that
								// section from being closed.
								advancedCheckBox.setChecked(showAdvanced);
								advancedCheckBox.setVisibility(showAdvanced ? View.GONE : View.VISIBLE);
							} 
							// With the cache just reset, this runs a full scan of the new required
							// fields.
							updateSubmitState(null);
						}
	
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							selectedJobType = null;
							submitButton.setEnabled(false);
						}
					});		
			configureFocusBehavior(jobTypeSpinner);
			container.addView(jobTypeSpinner, layoutParams);
		} else if (adapter.getCount() == 2) 
		{
			selectedJobType = (JobType) adapter.getItem(1);
			// the single real type decides whether the advanced section opens
			showAdvanced = selectedJobType.isComplex();
			
			TextView label = new TextView(context);
			label.setText(Localizer.getInstance().getText("jobs.create.selected.jobtype")
					+ ": " + selectedJobType.getString("NAME"));	
			label.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding);
			label.setGravity(Gravity.CENTER_VERTICAL);
			ViewStyler.getInstance().applyStyle(label, "header.label");
			
			container.addView(label);
		} else 
		{
			throw new RuntimeException("No JobTypes available");
		}
			
		// The name field is created after the spinner even though the spinner listener uses it.
		// The listener first runs only after layout, by which time the field exists.
		jobNameLabel = new TextView(context);
		jobNameLabel.setText(Localizer.getInstance().getText("jobs.create.job.name"));
		
		styleLabel(jobNameLabel);
		
		container.addView(jobNameLabel);

		jobNameField = new XEditText(context, true);
		jobNameField.setId(nextId());
		jobNameField.setSingleLine(true);
		jobNameField.setOnFocusChangeListener(this);
		jobNameField.setEnabled(true);
		// QuoteStripFilter is passed in so single and double quotes never reach the job name.
		jobNameField.setLengthFilter(300, new QuoteStripFilter());
		container.addView(jobNameField, layoutParams);
		
		// hide job name
		if (selectedJobType != null) 
		{
			if(selectedJobType.getJobNameVisibility() == JobType.NAME_HIDDEN) 
			{			
				jobNameLabel.setVisibility(View.GONE);
				jobNameField.setVisibility(View.GONE);
			}
			jobNameLabel.setText(selectedJobType.getDisplayName());
		}
		
		// add job reference number if enabled
		int displayJobIdMode = UserSettings.getInt("job.displayjobid.device", 0);
		if (displayJobIdMode != 0) 
		{
			TextView referenceLabel = new TextView(context);
			referenceLabel.setText(Localizer.getInstance().getText("jobs.create.job.referencenum"));
			
			styleLabel(referenceLabel);
			
			container.addView(referenceLabel);

			referenceNumberField = new XEditText(context, true);
			referenceNumberField.setId(nextId());
			referenceNumberField.setSingleLine(true);
			referenceNumberField.setOnFocusChangeListener(this);
			referenceNumberField.setLengthFilter(100, new QuoteStripFilter());	
			container.addView(referenceNumberField, layoutParams);
			
			if(displayJobIdMode == 1) 
			{
				referenceNumberField.setFieldType(2, 0);
			}
		}
	}

	/**
	 * Builds the location chooser and the seven address and contact fields. Because of the
	 * placeholder, size 2 in vfm mode means one real location: a fixed label is shown and that
	 * location is selected automatically. Outside vfm mode, size 1 (no real locations) also gets
	 * just the label. A spinner appears for two or more real locations in vfm mode, or for any
	 * real location otherwise. In vfm mode with no real locations neither appears and
	 * selectedLocation stays null.
	 */
	private void buildLocationSection(Context context, ViewGroup container)
	{
		loadLocations();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

		if((locations.size() == 2 && isVfmMode()) || (locations.size() == 1 && !isVfmMode())) 		
		{
	        TextView locationLabel  = new TextView(context);
	        locationLabel.setText(Localizer.getInstance().getText("locations.singular"));
	        locationLabel.setEnabled(false);
	        locationLabel.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
	        locationLabel.setGravity(Gravity.CENTER_VERTICAL);
	        ViewStyler.getInstance().applyStyle(locationLabel, "header.label");
	        locationLabel.setTextColor(Colors.getInstance().getColor("inputfield.label"));

	        container.addView(locationLabel);
		} 
		
		if(locations.size() > 2 || (!isVfmMode() && locations.size() > 1)) 
		{
			final ItemAdapter adapter = new ItemAdapter(context, locations);
			// Entries without a GUID sort first, so the placeholder, which has none, stays at the
			// top. The rest are ordered by name, ignoring case.
			adapter.sort(new Comparator() 
			{
				public int compareLocations(Location2 location1, Location2 location2) 
				{
					if(StringUtils.isEmpty(location1.getString("GUID"))) return -1;
					if(StringUtils.isEmpty(location2.getString("GUID"))) return 1;
					return location1.getString("NAME").compareToIgnoreCase(location2.getString("NAME"));
				}

				@Override
				public int compare(Object object1, Object object2) 
				{
					return compareLocations((Location2)object1, (Location2)object2);
				}
			});

			TextView location  = new TextView(context);
			location.setText(Localizer.getInstance().getText("jobs.create.select.location"));
	        location.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
	        styleLabel(location);
	        container.addView(location);
	        locationSpinner = new Spinner(context);
	        locationSpinner.setAdapter(adapter);
	
	        locationSpinner.setOnItemSelectedListener( new Spinner.OnItemSelectedListener() 
			{
				private void clearSelection()
				{
					if(isVfmMode()) submitButton.setEnabled(false);
					fillAddressFields(null);
				}
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// Position 0 is the placeholder, so choosing it clears the selection and the
					// address fields.
					if(position > 0)
					{
						// Read through getSelectedItem because the adapter was sorted, and the
						// position indexes the sorted order.
						selectedLocation = (Location2) locationSpinner.getSelectedItem();
						fillAddressFields(selectedLocation);
						if(isVfmMode()) 
						{
							// In vfm mode a location is part of the submit rule, so the state is
							// recomputed on each choice.
							updateSubmitState(null);
							submitButton.setEnabled(requiredFieldsFilled);
						}
					} else 
					{
						selectedLocation = null;
						clearSelection();
					}
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
					clearSelection();
				}
			});
	        configureFocusBehavior(locationSpinner);
	        container.addView(locationSpinner, layoutParams);
		}
		
		TextView street  = new TextView(context);
		street.setText(Localizer.getInstance().getText("jobs.create.street"));
		street.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		styleLabel(street);
        container.addView(street);
        streetField = new EditText(context);
        streetField.setOnFocusChangeListener(this);
        streetField.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(100) });
        streetField.setMaxLines(3);
        streetField.setPrivateImeOptions("KC_IME_MULTILINE_HAS_NEXT_FOCUSABLE:true");
        container.addView(streetField, layoutParams);

		TextView suite  = new TextView(context);
		suite.setText(Localizer.getInstance().getText("jobs.create.suite"));
		suite.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		styleLabel(suite);
        container.addView(suite);
        suiteField = new EditText(context);
        suiteField.setOnFocusChangeListener(this);
        suiteField.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(50) });
        suiteField.setMaxLines(3);
        suiteField.setPrivateImeOptions("KC_IME_MULTILINE_HAS_NEXT_FOCUSABLE:true");
        container.addView(suiteField, layoutParams);

		TextView city  = new TextView(context);
		city.setText(Localizer.getInstance().getText("jobs.create.city"));
		city.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		styleLabel(city);
        container.addView(city);
        cityField = new EditText(context);
        cityField.setOnFocusChangeListener(this);
        cityField.setSingleLine(true);
        cityField.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(50) });
        container.addView(cityField, layoutParams);

		TextView state  = new TextView(context);
		state.setText(Localizer.getInstance().getText("jobs.create.state"));
		state.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		styleLabel(state);
        container.addView(state);
        stateField = new EditText(context);
        stateField.setOnFocusChangeListener(this);
        stateField.setSingleLine(true);
        stateField.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(50) });
        container.addView(stateField, layoutParams);

		TextView zip  = new TextView(context);
		zip.setText(Localizer.getInstance().getText("jobs.create.zip"));
		zip.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		styleLabel(zip);
        container.addView(zip);
        zipField = new EditText(context);
        zipField.setOnFocusChangeListener(this);
        zipField.setSingleLine(true);
        zipField.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(10) });
        container.addView(zipField, layoutParams);
                
		TextView contactName  = new TextView(context);
		contactName.setText(Localizer.getInstance().getText("jobs.create.contact.name"));
		contactName.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		styleLabel(contactName);
        container.addView(contactName);
        contactNameField = new XEditText(context, false);
        contactNameField.setOnFocusChangeListener(this);
        contactNameField.setSingleLine(true);
        contactNameField.setMaxSize(50);
        container.addView(contactNameField, layoutParams);

		TextView contactPhone  = new TextView(context);
		contactPhone.setText(Localizer.getInstance().getText("jobs.create.contact.phone"));
		contactPhone.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		styleLabel(contactPhone);
        container.addView(contactPhone);
        contactPhoneField = new XEditText(context, false);
        contactPhoneField.setOnFocusChangeListener(this);
        contactPhoneField.setSingleLine(true);
        contactPhoneField.setFieldType(2, 0);
        contactPhoneField.setMaxSize(50);
        container.addView(contactPhoneField, layoutParams);
        
        // In vfm mode the address and contact fields are read-only: they can only be filled from
        // the chosen location.
        if(isVfmMode()) 
        {
        	streetField.setEnabled(false);
        	suiteField.setEnabled(false);
        	cityField.setEnabled(false);
        	stateField.setEnabled(false);
        	zipField.setEnabled(false);
        	contactNameField.setEnabled(false);
        	contactPhoneField.setEnabled(false);
        	
        	streetField.setInputType(InputType.TYPE_NULL);
        	suiteField.setInputType(InputType.TYPE_NULL);
        	cityField.setInputType(InputType.TYPE_NULL);
        	stateField.setInputType(InputType.TYPE_NULL);
        	zipField.setInputType(InputType.TYPE_NULL);
        	contactNameField.setInputType(InputType.TYPE_NULL);
        	contactPhoneField.setInputType(InputType.TYPE_NULL);
        	
        	// A single real location is selected at once, since no spinner exists to choose it.
        	if(locations.size() == 2) 
        	{
        		selectedLocation = locations.get(1);
        		fillAddressFields(selectedLocation);
        	}
        }
	}
	
	/**
	 * Builds the advanced section: schedule date, schedule time and priority. Outside vfm mode the
	 * location section is placed here as well. scheduledDate starts at the current time, and the
	 * pickers' listeners keep it updated. The focusable parts of both pickers are collected so
	 * they work with Next and with onFocusChange.
	 */
	private void buildScheduleSection(Context context, ViewGroup container) 
	{
		if (!isVfmMode()) { buildLocationSection(context, container); }
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);		
		layoutParams.setMargins(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		
        TextView schDate  = new TextView(context);
        schDate.setText(Localizer.getInstance().getText("jobs.create.scheduled.date"));
        schDate.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        styleLabel(schDate);
        container.addView(schDate);
        
        scheduledDate = Calendar.getInstance();
        scheduledDate.setTimeInMillis(System.currentTimeMillis());
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.LEFT;
		// The text "moth" is a log label for the month value.
		LOG.info("CreateJobController", "schStartTime = " + scheduledDate.getTimeInMillis() + 
			", year = " + scheduledDate.get(Calendar.YEAR) + 
			",moth = " + scheduledDate.get(Calendar.MONTH) + 
			", date = " + scheduledDate.get(Calendar.DAY_OF_MONTH)
		);
        DatePicker dtPicker = new DatePicker(context);
        dtPicker.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        dtPicker.init(scheduledDate.get(Calendar.YEAR), scheduledDate.get(Calendar.MONTH), scheduledDate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() 
        {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
			{
				scheduledDate.set(Calendar.YEAR, year);
				scheduledDate.set(Calendar.MONTH, monthOfYear);
				scheduledDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			}
		});
        dtPicker.setOnFocusChangeListener(this);
        container.addView(dtPicker, lp);
        
        TextView schTime  = new TextView(context);
        schTime.setText(Localizer.getInstance().getText("jobs.create.scheduled.time"));
        schTime.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        styleLabel(schTime);
        container.addView(schTime, layoutParams);
        TimePicker timePicker = new TimePicker(context);
        timePicker.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        timePicker.setOnTimeChangedListener( new TimePicker.OnTimeChangedListener()
    	{
	        @Override
	        public void onTimeChanged(TimePicker view, int hour, int minute) 
	        {
	        	scheduledDate.set(Calendar.HOUR_OF_DAY, hour);
	        	scheduledDate.set(Calendar.MINUTE, minute);
	        }
    	});
        timePicker.setOnFocusChangeListener(this);
        container.addView(timePicker, lp);

        ArrayAdapter<String> priorityAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, PRIORITY_NAMES);
        priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        TextView priority  = new TextView(context);
        priority.setText(Localizer.getInstance().getText("jobs.create.priority"));
        priority.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        styleLabel(priority);
        container.addView(priority);

        ArrayList<View> viewsList = new ArrayList<View>(); 
        // Focusables are gathered in downward order. That order becomes the order of
        // attributeFieldIds used by findNextFocus2.
        dtPicker.addFocusables(viewsList, View.FOCUS_DOWN, View.FOCUSABLES_ALL);
        timePicker.addFocusables(viewsList, View.FOCUS_DOWN, View.FOCUSABLES_ALL);
        View tempView;
        
        // Cleared first so a rebuilt section does not keep ids from an earlier one.
        attributeFieldIds.clear();
        for (int i = 0, size = viewsList.size(); i < size; i++) 
        {
        	tempView = viewsList.get(i); 
        	// Views already focusable in touch mode, such as the pickers' text inputs, only need
        	// the shared listener. The others get configureFocusBehavior, which also forwards to
        	// onFocusChange.
        	if (tempView.isFocusableInTouchMode())
        	{
        		tempView.setOnFocusChangeListener(this);
        	} else 
        	{
        		configureFocusBehavior(tempView);
        	}
        	// Matched by class name because the platform uses either the public or the internal
        	// NumberPicker class.
        	if(tempView.getClass().getName().equals("android.widget.NumberPicker") || tempView.getClass().getName().equals("com.android.internal.widget.NumberPicker")) 
        	{
        		attributeFieldIds.add(tempView.getId());
        	}
        }
        
        prioritySpinner = new Spinner(context);
        prioritySpinner.setAdapter(priorityAdapter);
        // Position 2 is "Medium", the same default createJob uses when the advanced section is
        // closed.
        prioritySpinner.setSelection(2);
        configureFocusBehavior(prioritySpinner);
        container.addView(prioritySpinner, layoutParams);
	}
	
	/**
	 * Fills container with one field per attribute of the selected type, in the type's enumeration
	 * order. createJob depends on that order, since it pairs attributes with fields by position.
	 * Watchers are reset first because addAttributeField appends to watchedFieldIds. Nothing is
	 * added for the placeholder or a missing type.
	 */
	private void buildAttributes(Context context, ViewGroup container) 
	{
		resetTextWatchers();
		if (selectedJobType != null && selectedJobType.getId() != -1) 
		{
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			
			layoutParams.setMargins(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);			
	        
			JobAttribute jobAttribute;
			Enumeration e = selectedJobType.enumerateAttributes();
			while (e.hasMoreElements())
			{
				jobAttribute = (JobAttribute) e.nextElement();
	            if (jobAttribute != null) 
	            {
	            	LOG.debug("CreateJobController", 
	            			"Adding JobAttribute :  " +
	            			"ID = " + jobAttribute.getInt("ID") + 
	            			", NAME = " + jobAttribute.getString("NAME") +
	            			", VALUE = " + jobAttribute.getString("VALUE") +
	            			", DATA_TYPE = " + jobAttribute.getInt("DATA_TYPE") +
	            			", REQUIRED = " + jobAttribute.getBoolean("REQUIRED"));

	            	addAttributeField(context, container, layoutParams, 
                    		jobAttribute.getString("NAME"), 
                    		jobAttribute.getString("VALUE"), 
                    		jobAttribute.getInt("DATA_TYPE"),
                    		jobAttribute.getBoolean("REQUIRED"));

	            } else 
	            {
	            	LOG.error("CreateJobController", "Got NULL JobAttribute");
	            }
			}
		}
	}
	
	/**
	 * Builds the bottom bar with Next, Submit and a barcode button that starts hidden. A weight of
	 * 1 makes the visible buttons share the width equally. The submit label reads
	 * autoStartCheckBox, so buildAutoStart must already have run.
	 */
	private void buildButtons(Context context, ViewGroup container) 
	{
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setBackgroundResource(android.R.drawable.bottom_bar);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		nextButton = new Button(context);
		nextButton.setLayoutParams(layoutParams);
		nextButton.setText(Localizer.getInstance().getText("forms.next"));
		ViewStyler.getInstance().applyStyle(nextButton, "form.button.text");
		nextButton.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Takes the form-level child holding focus. Inside a group such as the attribute
				// or advanced layout, focus moves within the group until its last child is
				// reached. From there it moves to the next form-level focusable.
				View focused = formLayout.getFocusedChild();
				if(focused != null && focused instanceof ViewGroup) 
				{
					focused = (ViewGroup) focused;
					View focusedChild = ((ViewGroup) focused).getFocusedChild();
					if(focusedChild != null && !focusedChild.equals(((ViewGroup)focused).getChildAt(((ViewGroup)focused).getChildCount()-1))) 
					{
						// A FrameLayout child is the picker area, handled by findNextFocus2.
						if(focusedChild instanceof FrameLayout) 
						{
							focusedChild = findNextFocus2((ViewGroup) focused, focusedChild);
						} else 
						{
							focusedChild = FocusFinder.getInstance().findNextFocus((ViewGroup) focused, focusedChild, View.FOCUS_DOWN);
					    	// A number-picker step button is skipped by searching again from it,
					    	// so Next lands on the picker's value instead.
					    	if (focusedChild.getClass().getName().equals("android.widget.NumberPickerButton") || 
					    			focusedChild.getClass().getName().equals("com.android.internal.widget.NumberPickerButton")) 
					    	{
					    		focusedChild = (View) focusedChild.getParent().focusSearch(focusedChild, View.FOCUS_DOWN);
					    	}	
						}
					} else 
					{
				    	focusedChild = (View) FocusFinder.getInstance().findNextFocus(formLayout, focused, View.FOCUS_DOWN);
					}
					focused = focusedChild;
				} else 
				{
	            	focused = (View) FocusFinder.getInstance().findNextFocus(formLayout, focused, View.FOCUS_DOWN);
				}
				
		    	if(focused != null) focused.requestFocus();
			}
		});

		submitButton = new Button(context);
		submitButton.setLayoutParams(layoutParams);
		submitButton.setText(UserSettings.getBoolean("job.auto.start.enabled", false) && autoStartCheckBox.isChecked() 
				? Localizer.getInstance().getText("jobs.create.start") : Localizer.getInstance().getText("jobs.create.button"));
		ViewStyler.getInstance().applyStyle(submitButton, "form.button.text");
		// Sets the initial state. With the placeholder selected this disables submit.
		updateSubmitState(null);
		submitButton.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Hides the soft keyboard before the form closes.
				InputMethodManager imm = (InputMethodManager)NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// createJob returns null for a missing or placeholder type. In that case the form
				// only closes.
				final Job job = createJob();
				if (job != null)
				{
					LOG.warn("CreateJobController", "Created Job with ID = " + job.getId());	
					
					// The job and its reference are stored before the create task is queued. The
					// task gets the job, type, reference, the current date, the chosen location
					// and whether the job's contact matches that location.
					job.saveJob();
					JobReference jobReference = new JobReference(job.getId(), job.getString("REFERENCE_NUMBER"));
			    	ServiceManager.getInstance().getPersistenceService().save(jobReference);

					CreateJobTask createTask = new CreateJobTask(job, selectedJobType, jobReference, new Date(), selectedLocation, Job.matchesContactFilter(job.getContact(), selectedLocation));
			        ServiceManager.getInstance().getCommunicationService().queueTask(createTask);

					// The form closes first. After 300 ms the new job's actions open, but only if
					// auto start is still both stored and checked.
					DialogManager.getInstance().back();
					
					new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if(UserSettings.getBoolean("job.auto.start.enabled", false) && autoStartCheckBox.isChecked()) 
									JobActionBase.show(job, true, ViewOrigin.IS_DEFAULT);
							}
						}, 300);
				} else
				{
					LOG.error("CreateJobController", "Got NULL Job");
					DialogManager.getInstance().back();
				}
			}
		});

        barcodeButton = new Button(context);
        barcodeButton.setLayoutParams(layoutParams);

        String text = Localizer.getInstance().getText("barcode.text.title");
        barcodeButton.setText(text);
        ViewStyler.getInstance().applyStyle(barcodeButton, "form.button.text");

        barcodeButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	// Scanning needs a focused scan-capable field, which onFocusChange records.
            	if(currentField == null) 
            	{
            		return;
            	}
        		AnalyticsUtil.logEvent("Job.Create.Show.Barcode");
                InputMethodManager inputMethodManager = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            	currentField.registerScanListener();
            }
        });
        // Shown only by onFocusChange while a scan-capable field has focus.
        barcodeButton.setVisibility(View.GONE);

		buttonLayout.addView(nextButton);
		buttonLayout.addView(submitButton);
		buttonLayout.addView(barcodeButton);

		container.addView(buttonLayout);
	}
		
	/**
	 * Adds the close icon at the top right of an overlay container. A tap hides the keyboard and
	 * goes back without saving. The bottom padding is the side plus top padding.
	 */
	private void buildCloseButton(Context context, ViewGroup container) 
	{
		RelativeLayout.LayoutParams layoutParams = 
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		ImageButton closeButton = new ImageButton(context);
		closeButton.setImageDrawable(
				context.getResources().getDrawable(R.drawable.forms_close_icon));
		closeButton.setAdjustViewBounds(true);
		closeButton.setPadding(buttonSidePadding, buttonTopPadding,
				buttonSidePadding, buttonSidePadding + buttonTopPadding);
		closeButton.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{		
				InputMethodManager imm = (InputMethodManager)NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				DialogManager.getInstance().back();
			}
		});
		container.setPadding(0, 5, 5, 0);
		container.addView(closeButton, layoutParams);
	}
	
	/**
	 * Auto start is allowed unless job locking is enabled and a LockingJobId other than -1 is
	 * stored. Example: locking on with id 7 gives false; locking on with id -1, or locking off,
	 * gives true.
	 */
	private boolean isAutoStartAllowed()
	{
		if(!UserSettings.getBoolean("job.allowlocking", false)) 
		{
			return true;
		} else 
		{
			if(-1 == UserSettings.getInt("LockingJobId", -1)) 
			{
				return true;
			} else 
			{
				return false;
			}
		}
	}
	
	/**
	 * Shows an error-icon dialog whose single button only dismisses it.
	 */
	private void showAutoStartError()
	{
		DialogInterface.OnClickListener okClickListener =  new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		};
		
		MessageDialog dialogConfig = new MessageDialog("jobs.create.autojobstart.error.title", Localizer.getInstance().getText("jobs.create.autojobstart.error.message"), "confirm.ok", okClickListener);
		dialogConfig.useErrorIcon();
		DialogManager.getInstance().showDialog(dialogConfig);
	}
	
	/**
	 * Clears the watched-field ids and the cached flag, so the next check scans again. Then it
	 * decides whether the job name counts as required. It is watched only when the type marks the
	 * name visible, and the watcher is removed otherwise. Must run before attribute fields are
	 * added, since they append their ids afterwards.
	 */
	private void resetTextWatchers()
	{
		watchedFieldIds.clear();
		requiredFieldsFilled = false;
		if(selectedJobType != null && 
				selectedJobType.getJobNameVisibility() == JobType.NAME_VISIBLE &&
				jobNameField != null) 
		{
        	jobNameField.addTextChangedListener(this);
        	watchedFieldIds.add(jobNameField.getId());
		} else 
		{
			if(jobNameField != null) jobNameField.removeTextChangedListener(this);
		}
	}
	
	/**
	 * Copies the form into a new Job, or returns null for a missing or placeholder type. It starts
	 * from defaults: priority 3 "Medium", start time now, organization "-1". An open advanced
	 * section overrides start time and priority. Example: "High" at position 1 gives PRIORITY_ID
	 * 2. Next come the contact location, the type's id and flags, attribute values paired with
	 * fields by position, and the type's actions. Each part gets the new job id.
	 */
	private Job createJob()
	{
		if (selectedJobType != null && selectedJobType.getId() != -1) 
		{
			JobAttribute jobAttribute;
			JobAction jobAction;
			JobLocation jobLocation;
	        ArrayList<EditText> views;
	        
	        // The id continues from the last stored one, so consecutive jobs on a device usually
	        // get consecutive ids.
	        int jobId = nextJobId(UserSettings.getInt("last.created.job.id", 0));
	        String name = "";
	        // A hidden name field yields an empty name even if it holds text.
	        if(jobNameField.getVisibility() == View.VISIBLE) name = jobNameField.getText().toString();
	        // The reference is empty when the field was never built.
	        String referenceNumber = referenceNumberField != null ? referenceNumberField.getText().toString() : "";
			
	        // Create a new Job
			Job job = new Job(Integer.valueOf(jobId));
			job.setValue("CREATED_DATE", new Date());
			job.setValue("NAME", name);
			job.setValue("REFERENCE_NUMBER", referenceNumber);
			job.setInt("PRIORITY_ID", 3);
			job.setValue("PRIORITY_DESCRIPTION", "Medium");
			job.setValue("SERVICE_ORGANIZATION_ID", "-1");
			job.setValue("SCHEDULED_START", new Date(System.currentTimeMillis()));
			if(showAdvanced) 
			{
				job.setValue("SCHEDULED_START", new Date(scheduledDate.getTimeInMillis()));
				job.setInt("PRIORITY_ID", prioritySpinner.getSelectedItemPosition() + 1);
				job.setValue("PRIORITY_DESCRIPTION", prioritySpinner.getSelectedItem().toString());
			}
			// Location data is read in vfm mode, where the fields are always filled from a
			// location, or when the advanced section is open.
			if(isVfmMode() || showAdvanced) 
			{
				jobLocation = null;
				// A contact is attached when the chosen location has coordinates, or when any of
				// the seven fields is filled; otherwise the contact is set to null.
				if((selectedLocation != null && selectedLocation.getAddress() != null && selectedLocation.getAddress().hasCoordinates())
						|| Job.anyFilled(streetField.getText().toString(), suiteField.getText().toString(), cityField.getText().toString(), stateField.getText().toString(), 
						zipField.getText().toString(), contactNameField.getText().toString(), 
						contactPhoneField.getText().toString())) 
				{
					jobLocation = new JobLocation();
					jobLocation.setInt("JOB_ID", jobId);
					Address address = new Address(
							streetField.getText().toString(), suiteField.getText().toString(), 
							cityField.getText().toString(), stateField.getText().toString(), 
							zipField.getText().toString(), "");
					if(selectedLocation != null) 
					{	
						jobLocation.setValue("LOCATION_NAME", selectedLocation.getName());
						Address locationAddress = selectedLocation.getAddress();
						// Coordinates from the location are copied onto the typed address only
						// when the typed address matches the location's.
						if(!Job.differsFromAddressFilter(address, selectedLocation) && locationAddress.hasCoordinates()) 
						{
							address.setDouble("LATITUDE", locationAddress.getLatitude());
							address.setDouble("LONGITUDE", locationAddress.getLongitude());
						}
					}
					jobLocation.setValue("ADDRESS", address);
					jobLocation.setValue("CONTACT_NAME", contactNameField.getText().toString());
					jobLocation.setValue("CONTACT_PHONE", contactPhoneField.getText().toString());
				}
				// Called even when nothing was filled, which sets the contact to null.
				job.setContact(jobLocation);
			}
	        
			// Set JobType ID
			job.setInt("JOB_TYPE_ID", selectedJobType.getId());
	        // These three flags are copied from the job type unchanged.
	        job.setBoolean("EMAIL_FLAG", selectedJobType.getBoolean("EMAIL_FLAG"));
	        job.setBoolean("IS_PUBLIC_FORM_ASSOCIATED", selectedJobType.getBoolean("IS_PUBLIC_FORM_ASSOCIATED"));
	        job.setBoolean("CAN_UPDATE_CUST_EMAIL", selectedJobType.getBoolean("CAN_UPDATE_CUST_EMAIL"));
            LOG.warn("CreateJobController", 
        			"Selected JobType : " +
        			"ID = " + selectedJobType.getId() + 
        			", NAME = " + selectedJobType.getString("NAME"));   

            // Create a new JobAttribute and add to Job
			views = collectAttributeFields();
			int viewsCount = views.size();
			int j = 0;
			Enumeration e = selectedJobType.enumerateAttributes();
			while (e.hasMoreElements())
			{
                jobAttribute = (JobAttribute) e.nextElement();
                if (jobAttribute != null) 
                {
                	LOG.debug("CreateJobController", 
                			"Adding JobAttribute :  " +
                			"ID = " + jobAttribute.getInt("ID") + 
                			", NAME = " + jobAttribute.getString("NAME") +
                			", DATA_TYPE = " + jobAttribute.getInt("DATA_TYPE"));
                	
                	jobAttribute.setInt("JOB_ID", jobId);
                	// An attribute without a matching field keeps the VALUE it already had.
                	if (j < viewsCount)
                	{
                		jobAttribute.setValue("VALUE", views.get(j).getText().toString());
                	}
                	job.addPart(jobAttribute);
                } else 
                {
                	LOG.error("CreateJobController", "Got NULL JobAttribute");
                }
    			j++;
			}

            // Create JobActions and add to Job
			e = selectedJobType.enumerateActions();
			while (e.hasMoreElements())
			{
                jobAction = (JobAction) e.nextElement();
                if (jobAction != null) 
                {
                	LOG.debug("CreateJobController", 
                			"Adding JobAction :  " +
                			"ID = " + jobAction.getInt("ID") + 
                			", NAME = " + jobAction.getString("NAME") +
                			", NAME = " + jobAction.getString("NAME") + 
                			", FORM_ID = " + jobAction.getInt("FORM_ID"));

                	// Each action of the type is tied to the new job id and added to the job.
                	jobAction.setInt("JOB_ID", jobId);
                	job.addTimer(jobAction);
                } else 
                {
                	LOG.error("CreateJobController", "Got NULL JobAction");
                }               			
			}
			return job;
		} else 
		{
			return null;
		}
		
	}
	
	/**
	 * Returns the attribute input fields in screen order. Labels are skipped because a plain
	 * TextView is not an EditText, and only direct children are checked.
	 */
	private ArrayList<EditText> collectAttributeFields()
	{
		ArrayList<EditText> views = new ArrayList<EditText>();
        View tempView;
        for(int i = 0, count = attributesLayout.getChildCount(); i < count; i ++)
        {
        	tempView = (View) attributesLayout.getChildAt(i);
        	if (tempView instanceof EditText)
        	{
        		views.add((EditText)tempView);
        	}
        }
        return views;
	}
	
    /**
     * Spinner adapter for job types and locations. The row text is the item's NAME, for both
     * closed and dropdown rows.
     */
    private class ItemAdapter extends ArrayAdapter
    {
    	private ItemAdapter(Context context, ArrayList items)
    	{
    		super(context, android.R.layout.simple_spinner_item, items);
    	}
    	
    	private View buildItemView(int position, View row)
    	{
            TextView label = (TextView) row.findViewById(android.R.id.text1);
            PersistentObject item = (PersistentObject) getItem(position);
           	// Items of other types, or nulls, leave the row's text untouched.
           	if(item != null && (item instanceof JobType || item instanceof Location2))
            {
    			label.setText(item.getString("NAME"));    	
            }
			return row;
    	}
    	
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            View row;

            // Reuses convertView when given; otherwise inflates a platform dropdown row.
            if (convertView == null)
            {
            	row = NativeActivity.instance.getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, null, false);
            } else
            {
                row = convertView;
            }

            return buildItemView(position, row);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row;

            // Same reuse rule for the closed spinner view.
            if (convertView == null)
            {
                row = NativeActivity.instance.getLayoutInflater().inflate(android.R.layout.simple_spinner_item, null, false);
            } else
            {
                row = convertView;
            }

            return buildItemView(position, row);
        }
    }
    
    /**
     * Loads every stored job type into jobTypes, sorted by name ignoring case, with the "select
     * one" placeholder (id -1) at index 0. The check stops at the first type that has no actions
     * or is modified and sets jobTypesNeedUpdate. The placeholder is inserted after sorting so it
     * always stays first, even with no stored types.
     */
    private void loadJobTypes() 
    {
		jobTypes = new SortableList<JobType>();
		jobTypes = ServiceManager.getInstance().getPersistenceService().queryAll(JobType.JOB_TYPE_DESCRIPTOR);
		
		if(jobTypes.size() > 0) 
		{
			for (JobType jobType : jobTypes) 
			{						
				if(!jobType.enumerateActions().hasMoreElements() || jobType.isModified()) 
				{
					jobTypesNeedUpdate = true;
					break;
				} else {
					jobType.enumerateAttributes();
				}					
			}
			
			jobTypes = jobTypes.sorted(new ItemComparator() 
			{
				public int compareByName(JobType jobType1, JobType jobType2)
				{
					return jobType1.getString("NAME").compareToIgnoreCase(jobType2.getString("NAME"));
				}
				
				@Override
				public int compare(Object object1, Object object2) 
				{
					return compareByName((JobType)object1, (JobType)object2);
				}
			});
		}
		
		JobType selectOne = new JobType(-1, Localizer.getInstance().getText("dropdown.selectone"));
		jobTypes.add(0, selectOne);

    }
    
    /**
     * Loads stored locations and puts a placeholder with only a NAME at index 0. It has no GUID,
     * which the spinner's sort uses to keep it first.
     */
    private void loadLocations() 
    {
    	locations = new SortableList<Location2>();
		locations = ServiceManager.getInstance().getPersistenceService().query(
				Location2.LOCATION_TYPE, Location2.DELETED_DATE_DEFAULT);

		Location2 location = new Location2();
		location.setValue("NAME", Localizer.getInstance().getText("dropdown.selectone"));
		locations.add(0, location); 
    }
    
    /**
     * True when the app's product code is "vfm". This mode controls where the location section
     * sits and whether it is required for submit.
     */
    private boolean isVfmMode() {
    	return AppConfig.productCode.equals("vfm");
    }
	
	/**
	 * Assembles the whole screen in an order the listeners depend on. The job-type section comes
	 * before the attributes, because resetTextWatchers needs jobNameField, and the auto-start row
	 * comes before the buttons. The form sits in a scroll view with weight 1, so the button bar
	 * stays below it. The close button goes on a separate container stacked on top inside a
	 * FrameLayout.
	 */
	@Override	
	public View createView(final Context context)
	{
		LinearLayout.LayoutParams layoutParams;

		FrameLayout rootContainer = new FrameLayout(context);

		LinearLayout innerContainer = new LinearLayout(context);
		innerContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		innerContainer.setOrientation(LinearLayout.VERTICAL);
		innerContainer.setGravity(Gravity.CENTER_VERTICAL);
		innerContainer.setBackgroundResource(R.drawable.background_no_watermark);

		buildHeader(context, innerContainer);

		layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
		scrollView = new ScrollView(context);
		scrollView.setLayoutParams(layoutParams);
		
		formLayout = new LinearLayout(context);
		formLayout.setLayoutParams(layoutParams);
		formLayout.setOrientation(LinearLayout.VERTICAL);

		buildAutoStart(context, formLayout);		
		buildJobTypeSection(context, formLayout);
		
		attributesLayout = new LinearLayout(context);
		attributesLayout.setOrientation(LinearLayout.VERTICAL);
		buildAttributes(context, attributesLayout);
		formLayout.addView(attributesLayout);

		// Same test as isVfmMode: in vfm mode the location section follows the attributes instead
		// of living in the advanced section.
		if(AppConfig.productCode.equals("vfm")) { buildLocationSection(context, formLayout); }

		layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);			

		advancedCheckBox = new CheckBox(context);
		advancedCheckBox.setText("Advanced Info");
		advancedCheckBox.setChecked(showAdvanced);
		advancedCheckBox.setVisibility(showAdvanced ? View.GONE : View.VISIBLE);
		advancedCheckBox.setButtonDrawable(R.drawable.btn_plus_minus);
		// The first check builds the advanced section and appends it to the end of formLayout.
		// Later checks and unchecks only change its visibility, so values typed there persist.
		advancedCheckBox.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) 
			{
				if(isChecked) 
				{
					showAdvanced = true;
					setNextEnabled(true);
					if(advancedLayout == null) 
					{
						advancedLayout = new LinearLayout(context);
						advancedLayout.setOrientation(LinearLayout.VERTICAL);
						buildScheduleSection(context, advancedLayout);
						formLayout.addView(advancedLayout);
					} else 
					{
						advancedLayout.setVisibility(View.VISIBLE);
					}
				} else 
				{
					showAdvanced = false;
					if(advancedLayout != null) advancedLayout.setVisibility(View.GONE);
				}
			}
		});
		configureFocusBehavior(advancedCheckBox);
		formLayout.addView(advancedCheckBox, layoutParams);
		
		// A complex type selected from the start gets the section built right away; its check box
		// is hidden above.
		if(showAdvanced) 
		{
			advancedLayout = new LinearLayout(context);
			advancedLayout.setOrientation(LinearLayout.VERTICAL);
			buildScheduleSection(context, advancedLayout);
			formLayout.addView(advancedLayout);
		}

		scrollView.addView(formLayout);
		innerContainer.addView(scrollView);
		
		buildButtons(context, innerContainer);
			
		RelativeLayout closeContainer = new RelativeLayout(context);
		buildCloseButton(context, closeContainer);

		rootContainer.addView(innerContainer);
		rootContainer.addView(closeContainer, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		return rootContainer;
	}

	/**
	 * Also removes Next from focus while disabled, so focus searches skip it.
	 */
	public void setNextEnabled(boolean enabled)
	{
		nextButton.setEnabled(enabled);
		nextButton.setFocusable(enabled);
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
		// Called after each edit of a watched field. The edited text lets a blank value disable
		// submit without a scan.
		updateSubmitState(s);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

	@Override
	public void onHide()
	{
		super.onHide();
		// Restores pan mode, since onShow switched the window to resize mode.
		NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	@Override
	public boolean isTabsVisible() 
	{
		return false;
	}
	
	@Override
	public void onShow()
	{
		super.onShow();
		// The form is closed right away, and a quiet message that beeps on show is displayed.
		if(jobTypesNeedUpdate) 
		{
			DialogInterface.OnClickListener okClickListener =  new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			};
			
			DialogManager.getInstance().back();
			MessageDialog dialogConfig = new MessageDialog(
					"jobs.create.update_jobtype.title", 
					Localizer.getInstance().getText("jobs.create.update_jobtype.msg"),
					"confirm.ok", 
					okClickListener);
			dialogConfig.setQuiet(true);
			dialogConfig.setBeepOnShow(true);
			DialogManager.getInstance().showDialog(dialogConfig);
		}
		
		// Starts focus on the job-type spinner when one exists, otherwise on the name field.
		if(jobTypeSpinner == null) jobNameField.requestFocus();
		else jobTypeSpinner.requestFocus();
		
		// Resize mode shrinks the window for the keyboard, so the scroll view and button bar stay
		// visible.
		NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Shared focus handler. Next is enabled unless the focused view is the last focusable in the
	 * form. On the job-type spinner, Next is also disabled while nothing real is chosen. An
	 * enabled scan-capable field becomes currentField and shows the barcode button. In debug mode
	 * with a camera, it instead gets a hint and a key listener. Every other gain or loss of focus
	 * hides the button and resets currentField. A loss also clears the hint.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if(hasFocus) 
		{
			ArrayList<View> children = formLayout.getFocusables(View.FOCUS_DOWN);
			if (children != null && children.size() > 0) 
			{
				if(v instanceof Spinner && v.equals(jobTypeSpinner))
				{
					if(jobTypeSpinner.hasFocus() && (selectedJobType == null || selectedJobType.getId() == -1)) 
					{
						setNextEnabled(false);
					} else 
					{
						setNextEnabled(true);
					}
				} else 
				{
					setNextEnabled(!v.equals(children.get(children.size() - 1)));
				}
			}

			if (v instanceof XEditText && v.isEnabled())
            {
            	XEditText xEditText = (XEditText) v;
                if (xEditText.canScan())
                {
                	currentField = xEditText;
                	currentField.setGravity(Gravity.CENTER_VERTICAL);

                	if (DeviceUtils.isDebugFlag()) 
					{
                		barcodeButton.setVisibility(View.GONE);
						if (DeviceUtils.hasCamera()) 
						{
							TypefaceSpannableString spannableText = new TypefaceSpannableString(
								v.getContext().getString(R.string.barcode_hint_feature_phone), 
								0, 13F);
							currentField.setHint(spannableText);
							currentField.setOnKeyListener(new View.OnKeyListener() 
							{
								@Override
								public boolean onKey(View v, int keyCode, KeyEvent event) 
								{
									// Key-up of either listed key starts a scan. Returning false
									// lets the field handle the key normally.
									if( (keyCode == 23 || keyCode == 66 /* Enter Key */) 
											&& event.getAction() == KeyEvent.ACTION_UP)
									{
										currentField.registerScanListener();
									}
									return false;
								}
							});
						}
					}
					else
					{
						barcodeButton.setVisibility(View.VISIBLE);
					}
                	 
                    // Returning here is the only way currentField survives; every other path ends
                    // by resetting it to null.
                    return;
                }
            }
 			barcodeButton.setVisibility(View.GONE);
		} else
	    {
			barcodeButton.setVisibility(View.GONE);
			if (currentField != null) 
			{
				currentField.setHint("");
			}
	    }

		currentField = null;
	}

    /**
     * Removes single and double quotes from incoming text. Example: pasting O'Neil inserts ONeil.
     * Null means keep the input as is, so quote-free text is accepted unchanged. A null source
     * inserts nothing.
     */
    class QuoteStripFilter implements InputFilter
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            if (source == null)
            {
                return "";
            }

            String str = source.toString();
            if (str.contains("'") || str.contains("\""))
            {
                return str.replaceAll("'", "").replaceAll("\"", "");
            }

            return null;  //keep original
        }
    }
}

/*
 * Drives an Android screen that edits one invoice linked to a job. createView compares two job ids
 * kept in user settings and, from that, reopens a stored invoice, clears and relinks it, or
 * creates a new one; it then inflates the form, lists the invoice's parts from the persistence
 * store and fills the cost fields. Totals are recomputed from the stored parts, and saveInvoice
 * writes the field values back only while needsSave is set. The current invoice and the form's
 * views sit in static fields so the static helpers and the parts adapter's handlers can reach
 * them, so createView must run before those helpers. Sync callbacks and a keyboard layout listener
 * are attached in onShow and detached in onHide.
 */
package com.brasatix.biz.invoice;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.home.HomeController;
import com.brasatix.biz.invoice2.Invoice;
import com.brasatix.biz.invoice2.InvoicePart;
import com.brasatix.biz.job.Job;
import com.brasatix.biz.job.JobsScreen;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.SubmitInvoiceRequest;
import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registered as a sync callback only between onShow and onHide, so onSyncComplete runs only while
 * the screen is shown.
 */
public class InvoiceDetailsController extends AbstractViewController
	implements SyncTask.SyncCallback
{
	
	public LayoutInflater layoutInflater;
	/**
	 * Static so the row delete handler and refreshPartsState see the adapter built by the latest
	 * createView; its count drives the limit of twenty parts.
	 */
	private static ArrayAdapter<InvoicePart> partsAdapter;
	
	// fields form screen
	Button relatedJobButton;
	/**
	 * The form views below are static and assigned in createView; static helpers such as
	 * updateTotals and updateSubmitState dereference them without null checks.
	 */
	static Button addPartButton;
	static Button submitButton;
	static TextView submitLabel;
	static TextView noPartsLabel;
	/**
	 * The comment field.
	 */
	static EditText commentField;
	
	/**
	 * The total parts cost field.
	 */
	static EditText partsCostField;
	
	/**
	 * The labour cost field.
	 */
	static EditText labourCostField;
	
	/**
	 * The total tax field.
	 */
	static EditText totalTaxField;
	
	/**
	 * The total costs field.
	 */
	static EditText totalCostsField;
	
	// Fields
	int relatedJobId = -1;
	/**
	 * Static, so it outlives one controller instance; createView uses it to tell an edit of an
	 * existing invoice from a fresh open, and resetState sets it back to null after a submit.
	 */
	static Invoice currentInvoice;
	boolean dataSaved = false;
	/**
	 * Gate for saveInvoice: every caller that wants the form written back sets it to true first,
	 * and resetState clears it.
	 */
	boolean needsSave = false;
	
	// views and layouts
	static ExpandableHeightListView partsListView;
	static LinearLayout reportPartUsedLayout;
	static LinearLayout commentLayout;
	static LinearLayout partsListLayout;
	static View noPartsDivider;
	static LinearLayout contentLayout;
	
	/**
	 * The Keyboard layout listener.
	 */
	private KeyboardLayoutListener keyboardListener = null;
	
	/**
	 * The Keyboard shown.
	 */
	private boolean keyboardShown = false;
	
	/**
	 * The maximum allowed comment length.
	 */
	private int maxCommentLength = 2000;
	
	
	/**
	 * Constructs the invoice details screen.
	 */
	public InvoiceDetailsController()
	{
		// The name passed to the base controller; the same string is used as the log tag in
		// createView and the keyboard listener.
		super("InvoiceController");
	}

	/**
	 * Update submit state.
	 */
	private static void updateSubmitState()
	{	
		// Submit is allowed only when the total cost field parses to more than zero, so an invoice
		// with no priced parts cannot be sent.
		if (parseAmount(totalCostsField)>0)
		{
			submitButton.setEnabled(true);
			// The label color follows the button's enabled state, with the same pair of colors
			// disableFields uses.
			submitLabel.setTextColor(Color.parseColor("#000000"));
		}
		else
		{
			submitButton.setEnabled(false);
			submitLabel.setTextColor(Color.parseColor("#747678"));
		}
	}
	
	/**
	 * Update comment state.
	 */
	private static void updateCommentState()
	{	
		// The comment box is editable only while an invoice is loaded; with none it gets the
		// disabled drawable and text color.
		if (currentInvoice!=null)
		{
			commentField.setEnabled(true);
			commentField.setBackgroundResource(R.drawable.edittext_style);
			commentField.setTextColor(Color.parseColor("#000000"));
		}
		else
		{
			commentField.setEnabled(false);
			commentField.setBackgroundResource(R.drawable.editext_disable);
			commentField.setTextColor(Color.parseColor("#747678"));
		}
	}
	
	/**
     * Parse amount double.
     *
     * @param editText the edit text
     * @return the double
     */
	private static double parseAmount(EditText editText)
	{
		// The currency symbol the fields show (setting "currency"), "$" and "," are stripped; a
		// blank field reads as 0.
		String strAmount = String.valueOf(editText.getText());
		// Example: with currency "€" and text "€1,234.50" this leaves "1234.50", which parses to
		// 1234.5; the "$" pass runs whatever the setting holds.
		strAmount = strAmount.replace(UserSettings.getStringOrDefault("currency", "$"), "");
		strAmount = strAmount.replace("$","");
		strAmount = strAmount.replace(",","");
		strAmount = strAmount.trim();
		if (StringUtils.isBlank(strAmount))
			strAmount = "0.00";
		// Throws NumberFormatException if anything other than a plain number is left after
		// stripping.
		return Double.parseDouble(strAmount);
	}
	
	/**
     * Sets the localized text of a label.
     *
     * @param viewLabel   the view label
     * @param localeLabel the locale label
     */
	private void setLabelText(final int viewLabel, String localeLabel)
	{
		// Looks the view up in the inflated content, so this needs contentLayout to be set; a
		// missing view or a blank key leaves the label unchanged.
		TextView txtView = (TextView) contentLayout.findViewById(viewLabel);
		if(txtView !=null && (!StringUtils.isBlank(localeLabel)))
		{
			txtView.setText(Localizer.getInstance().translate(localeLabel));
		}
	}
	
	/**
     * Show validation error.
     *
     * @param message the message
     * @param view    the view
     */
	private void showValidationError(String message, final View view)
	{
		// The listener only dismisses the dialog; the view argument is not used to focus or mark
		// the field.
		DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		};

		MessageDialog dialogInfo = new MessageDialog(
			"forms.validation.error.title",
			message,
			"confirm.ok",
			listener);

		// Error icon, quiet mode and a beep on show; the parts-changed dialog in onSyncComplete is
		// set up the same way.
		dialogInfo.useErrorIcon();
		dialogInfo.setQuiet(true);
		dialogInfo.setBeepOnShow(true);
		DialogManager.getInstance().showDialog(dialogInfo);
	}

	/**
     * Init invoice for job.
     *
     * @param jobID the job id
     */
	private void initInvoiceForJob(int jobID)
	{

		// Links the invoice to the job, zeroes the stored parts and labour costs and saves at
		// once; tax and comments keep their values.
		currentInvoice.setInt("RELATED_JOB_ID", jobID);
		currentInvoice.setDouble("TOTAL_PARTS_COST", 0.00);
		currentInvoice.setDouble("LABOUR_COST", 0.00);
		ServiceManager.getInstance().getPersistenceService().save(currentInvoice);
	}
	

	
	/**
	 * Sets related job button text.
	 * 
	 * @param text the related job name inserted into button text.
	 */
	private void setRelatedJobText(final String text)
	{
		// The button text is set inside a Runnable posted through the wake provider rather than
		// directly; the only caller is onSyncComplete.
		ServiceManager.getInstance().getWakeProvider().post(new Runnable()
		{
			@Override
			public void run()
			{
				relatedJobButton.setText(text);
			}
		});
	}

	
	/**
	 * Sets add part button accordingly based on given param.
	 * 
	 * @param flag to add part button.
	 */
	private static void setAddPartEnabled(boolean flag)
	{
		// Only the icon and text color change here; the button's enabled flag is set separately by
		// callers such as refreshPartsState and disableFields.
		if (flag)
		{
			addPartButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.add_part, 0, 0, 0);
			addPartButton.setTextColor(Color.parseColor("#000000"));
		}
		else
		{
			addPartButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.add_part_disabled, 0, 0, 0);
			addPartButton.setTextColor(Color.parseColor("#747678"));
		}
	}
	
	/**
	 * Formats amount.
	 * @param amount amount
	 * @return amount
	 */
	private static String formatAmount(String amount)
	{
		// Turns a decimal string into a string of hundredths before formatting. Example: "20"
		// becomes "2000" and "3.5" becomes "3.50", so the digits kept below are "2000" and "350";
		// "3.25" is left as is and yields "325".
		amount = normalizeNumber(String.valueOf(amount));
		String digitsOnly = amount.replaceAll("[^0-9]", "");
		if (!StringUtils.isBlank(digitsOnly))
		{
			// The hundredths go to StringUtils.formatCurrency as a whole number, and its result
			// passes through normalizeNumber once more; an input with no digits is returned as
			// normalized.
			amount = normalizeNumber(StringUtils.formatCurrency(String.valueOf(Long.parseLong(digitsOnly))));
		}
		return amount;
	}
	
	/**
	 * Creates the create invoice.
	 * 
	 * @param relatedJobId the related job id.
	 */
	private void createInvoice(int relatedJobId)
	{

		// Starts from the last id handed out on this device; 0 means none has been handed out yet.
		int lastCreated = UserSettings.getInt("last.created.invoice.id", 0);
		int id = generateInvoiceId(lastCreated);

		currentInvoice = new Invoice(id, relatedJobId);
	}

	
	/**
	 * Generates invoice id.
	 * @param lastCreated last created invoice id.
	 * @return generated invoice id.
	 */
	private int generateInvoiceId(int lastCreated)
	{
		// The first id is a random value below half of Integer.MAX_VALUE plus the company id;
		// later ids are the last id plus one.
		int maxServerId = 0;
		if (lastCreated <= 0)
		{
			SecureRandom generator = new SecureRandom();
			int randomID = generator.nextInt(Integer.MAX_VALUE / 2);
			int orgID = Application.getInstance().getUserSettings().getCompanyId();
			maxServerId = orgID + randomID;
		}
		else
		{
			maxServerId = lastCreated + 1;
		}
		// If an invoice with the candidate id is already stored, the search recurses from that id
		// and walks upward one at a time. Example: last id 500 tries 501; if 501 exists the
		// recursive call tries 502, and so on until a free id.
		Invoice invoice =
			(Invoice) ServiceManager.getInstance().getPersistenceService().load(Invoice.INVOICE_TABLE, new Integer(maxServerId));
		if (invoice != null)
		{
			maxServerId = generateInvoiceId(maxServerId);
		}
		// Each level of the recursion stores its result, so the setting ends on the free id that
		// is returned.
		UserSettings.setLong("last.created.invoice.id", maxServerId);
		return maxServerId;
	}
	
	/**
	 * Normalize number.
	 * 
	 * @param numberToNormalize number to be normalized.
	 * @return normalized number.
	 */
	private static String normalizeNumber(String numberToNormalize)
	{

		// Pads a decimal to two places: all digits gain "00", a single fraction digit gains "0",
		// anything else is returned unchanged. Example: "12" gives "1200", "12.5" gives "12.50",
		// "12.0" gives "12.00", and "12.25" stays "12.25". The all-digits case is tested first, so
		// the later patterns only see strings containing a non-digit.
		Pattern pIntNum = Pattern.compile("[0-9]+");
		Matcher mIntNum = pIntNum.matcher(numberToNormalize);
		Pattern pFloatNum = Pattern.compile("[0-9]+.0");
		Matcher mFloatNum = pFloatNum.matcher(numberToNormalize);
		Pattern pFloatingNum = Pattern.compile("[0-9]+.[1-9]");
		Matcher mFloatingNum = pFloatingNum.matcher(numberToNormalize);
		Pattern pFloatingffctiveNum = Pattern.compile("[0-9]+.[1-9][1-9]");
		Matcher mFloatingEffectiveNum = pFloatingffctiveNum.matcher(numberToNormalize);

		if (mIntNum.matches())
		{
			numberToNormalize = numberToNormalize + "00";
		}
		else if (mFloatingNum.matches() || mFloatNum.matches())
		{
			numberToNormalize = numberToNormalize + "0";
		}
		return numberToNormalize;
	}
	
	/**
     * Update totals.
     */
	private static void updateTotals()
	{
		// All four totals stay zero when there is no invoice or it has no stored parts, which
		// sends control to the placeholder branch at the end.
		Double totalPartsCost = 0.00;
		Double totalLabourCost = 0.00;
		Double totalTax = 0.00;
		Double totalCosts = 0.00;

		// sum the costs of the invoice's parts from the store
		if (currentInvoice != null)
		{
			
			// Parts are read from the store, not from the adapter, so these totals reflect what
			// has been saved.
			RecordCondition condition = new RecordCondition("INVOICE_ID", 1, new Integer(currentInvoice.getInvoiceId()));
			SortableList records = ServiceManager.getInstance().getPersistenceService().query(InvoicePart.INVOICE_PART_TABLE, condition);
			if (records!=null && records.size()>0)
			{
				for(int i = 0; i < records.size(); i++)
				{
					InvoicePart part = (InvoicePart) records.get(i);
					// Each line costs quantity times unit price and counts as labour or parts by
					// its flag; tax applies to both. Example: 2 units at 10.00 with a rate of 15
					// add 20.00 to parts and 3.00 to tax.
					Double partCost = part.getQuantity() * part.getUnitPrice();

					if(part.isLabourPart())
					{
						totalLabourCost = totalLabourCost + partCost;
					}
					else
					{
						totalPartsCost = totalPartsCost + partCost;
					}
					
					totalTax = totalTax + (partCost * (part.getTaxRate()/100.0));
				}
					
				// Each sum is rounded to cents on its own before the grand total is added.
				// Example: a tax sum of 1.235 becomes Math.round(123.5) = 124, so 1.24.
				totalPartsCost = ((double)Math.round(totalPartsCost * 100)) / 100.00;
				totalLabourCost = ((double)Math.round(totalLabourCost * 100)) / 100.00;
				totalTax = (double)Math.round(totalTax * 100) / 100.00;
				totalCosts = totalPartsCost + totalLabourCost + totalTax;
				// "###.##" drops trailing zeros and the point for whole amounts, so 20.0 prints as
				// "20" and 3.10 as "3.1"; formatAmount then restores the two places.
				DecimalFormat format = new DecimalFormat("###.##");
				
				partsCostField.setText(formatAmount(format.format(totalPartsCost)));
				labourCostField.setText(formatAmount(format.format(totalLabourCost)));
				totalTaxField.setText(formatAmount(format.format(totalTax)));
				totalCostsField.setText(formatAmount(format.format(totalCosts)));	
			}
		}
		
		// A zero total, from no parts or from parts that sum to zero, shows the currency symbol
		// and "0.00" in all four fields, overwriting any values set above.
		if(totalCosts == 0.00)
		{
			String currencySymbol = String.valueOf(UserSettings.getStringOrDefault("currency", "$"));
			String defaultCost = String.valueOf(currencySymbol + "0.00");
			partsCostField.setText(defaultCost);
			labourCostField.setText(defaultCost);
			totalTaxField.setText(defaultCost);
			totalCostsField.setText(defaultCost);
		}
	}
	
	/**
	 * Load the comment from the job.
	 */
	private static void loadComment()
	{
		// A null comment leaves the field as createView reset it; a non-null comment also enables
		// the field.
		if (currentInvoice != null)
		{
			if (currentInvoice.getComments() != null)
			{
				commentField.setEnabled(true);
				commentField.setText(currentInvoice.getComments());
			}
		}
	}
	
	/**
     * Clear invoice parts.
     */
	private void clearInvoiceParts()
	{
		// delete the invoice's parts
		RecordCondition condition = new RecordCondition("INVOICE_ID", 1, new Integer(currentInvoice.getInvoiceId()));
		// Removes every stored part of the invoice one by one, then blanks the comment in the
		// record and the field and saves; currentInvoice must be non-null.
		SortableList records = ServiceManager.getInstance().getPersistenceService().query(InvoicePart.INVOICE_PART_TABLE, condition);
		if(records != null)
		{
			int partsSize = records.size();
			for(int i=0; i<partsSize; i++)
			{
				InvoicePart part = (InvoicePart) records.get(i);
				ServiceManager.getInstance().getPersistenceService().remove(part);
			}
			
		}
		//clear comment
		currentInvoice.setValue("COMMENTS", "");
		// Called from createView before the form views are looked up, when this static field can
		// still be null or point to an earlier screen's view.
		if (commentField != null)
		{
			commentField.setText(null);
		}
		ServiceManager.getInstance().getPersistenceService().save(currentInvoice);
		
		// the screen fields exist only once createView has assigned them
		if (commentField != null)
		{
			updateSubmitState();
			updateCommentState();
		}
		// Writes the form values only when needsSave is already true; otherwise the save above is
		// what persists the cleared state.
		saveInvoice();
		
	}
	
	/**
     * Sync invoice totals.
     */
	private void syncInvoiceTotals()
	{
		// Copies each total onto its column, storing anything not above zero as 0.00, rewrites the
		// comment if present, then saves. Example: a negative tax total is stored as 0.00.
		if(currentInvoice!=null)
		{
			if (currentInvoice.getTotalPartsCost() > 0)
			{
				currentInvoice.setDouble("TOTAL_PARTS_COST", currentInvoice.getTotalPartsCost());
			}
			else
			{
				currentInvoice.setDouble("TOTAL_PARTS_COST", 0.00);
			}
			
			if (currentInvoice.getLabourCost() > 0)
			{
				currentInvoice.setDouble("LABOUR_COST", currentInvoice.getLabourCost());
			}
			else
			{
				currentInvoice.setDouble("LABOUR_COST", 0.00);
			}
			
			if (currentInvoice.getTotalTax() > 0)
			{
				currentInvoice.setDouble("TOTAL_TAX", currentInvoice.getTotalTax());
			}
			else
			{
				currentInvoice.setDouble("TOTAL_TAX", 0.00);
			}
			if (currentInvoice.getComments() != null)
			{
				currentInvoice.setValue("COMMENTS", currentInvoice.getComments());
			}
			ServiceManager.getInstance().getPersistenceService().save(currentInvoice);
		}
	}
	
	/**
     * Opens the job selection screen.
     */
	private void openPartSelection()
	{
		
		// Pushes the jobs screen with the invoice origin so a job can be picked for this invoice.
		DialogManager.getInstance().push(new JobsScreen(ViewOrigin.ISFROM_INVOICE));
	
	}
	
	/**
     * Open add part.
     */
	private void openAddPart()
	{
		// Does nothing without an invoice; the add-part screen gets the invoice id and false,
		// while the row click passes a part id and true.
		if(currentInvoice!=null)
		{
			DialogManager.getInstance().push(new InvoiceAddPartController(currentInvoice.getInvoiceId(), false));
		}
	}

	/**
     * Hide keyboard.
     */
	private void hideKeyboard()
	{
		// hide keyboard if visible
		InputMethodManager imm =
			(InputMethodManager) NativeActivity.instance.getSystemService( Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the inflated content, so this needs createView to have run.
		imm.hideSoftInputFromWindow(contentLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	
	/**
     * Save invoice if needs save.
     */
	private void saveInvoice()
	{
		// Without needsSave nothing is written, not even the related job id.
		if(needsSave)
		{
			// The related job id is remembered so the next createView can compare it with the
			// selected job.
			if(relatedJobId>0)
			{
				UserSettings.setLong("invoice.screen.data.relatedjob", relatedJobId);
			}
			
			if (currentInvoice!=null)
			{
				// The totals are parsed back from the display fields, so the stored values are
				// what the screen last showed, e.g. "$12.50" stores 12.5.
				currentInvoice.setDouble("TOTAL_PARTS_COST", parseAmount(partsCostField));
				currentInvoice.setDouble("LABOUR_COST", parseAmount(labourCostField));
				currentInvoice.setDouble("TOTAL_TAX", parseAmount(totalTaxField));
				
				if (commentField.getText()!=null)
				{
					String comment = commentField.getText().toString().trim();
					currentInvoice.setValue("COMMENTS", comment);
				}
				
				ServiceManager.getInstance().getPersistenceService().save(currentInvoice);
				// Marks that the screen has saved data; createView reads this flag and resetState
				// removes it.
				UserSettings.setBoolean("invoice.screen.data.saved", true);
			}
			
			
			
		}
	}
	
	/**
     * Reset state.
     */
	private void resetState()
	{
		// Clears the saved flag and the selected job so the next createView starts without a job,
		// and drops the static invoice.
		needsSave = false;
		UserSettings.removeSetting("invoice.screen.data.saved");
		UserSettings.removeSetting("invoice.trip.job.id");
		currentInvoice = null;
	}
	
	/**
     * Disables all fields at screen load except related job.
     */
	private void disableFields()
	{
		LOG.debug("disableFields ", " inside disable fields");
		// Used when no job is linked: submit and add part are turned off and the labour and tax
		// fields become read-only.
		submitButton.setEnabled(false);
		submitLabel.setTextColor(Color.parseColor("#747678"));
		addPartButton.setEnabled(false);
		setAddPartEnabled(false);
		labourCostField = (EditText) contentLayout.findViewById(R.id.invoice_details_labourCost_value);
		labourCostField.setBackgroundResource(R.drawable.editext_disable);
		labourCostField.setEnabled(false);
		// Input type 0 accepts no keyboard input, on top of the field being disabled.
		labourCostField.setInputType(0);
		totalTaxField = (EditText) contentLayout.findViewById(R.id.invoice_details_totalTax_value);
		totalTaxField.setBackgroundResource(R.drawable.editext_disable);
		totalTaxField.setEnabled(false);
		totalTaxField.setInputType(0);
	}
	
	/**
     * Refresh state of fields according to the number of parts.
     */
	private void refreshPartsState()
	{
		// enable add part button while fewer than twenty parts are in the invoice

		if (partsAdapter.getCount() < 20)
		{
			// Below twenty parts the button is enabled; at twenty only its look changes, and the
			// click handler shows the limit error instead of opening the screen.
			addPartButton.setEnabled(true);
			setAddPartEnabled(true);
		}
		else
		{
			setAddPartEnabled(false);
		}
	
		updateSubmitState();
		updateCommentState();
	}

	
	@Override
	public View createView(Context context)
	{
		// The inflater is kept across calls and created from the first context given.
		if(layoutInflater == null)
		{
			layoutInflater = LayoutInflater.from(context);
		}
		// Inflate the content.
		contentLayout  = (LinearLayout) layoutInflater.inflate(R.layout.invoice_details, null);
		// headerView
		HeaderView headerView = new HeaderView(context, Localizer.getInstance().translate("invoice.screen.title"), true);
		// Inserted at index 0 so the header sits above the inflated form.
		contentLayout.addView(headerView, 0);
		dataSaved = UserSettings.getBoolean("invoice.screen.data.saved", false);
		
		// related job
		relatedJobButton = (Button) contentLayout.findViewById(R.id.invoice_details_relatedJob);
		setLabelText(R.id.invoice_details_relatedJob, "invoice.details.related.job.title");
		relatedJobButton.requestFocus();
		// The related job section appears only when "show.jobs" is on; otherwise it is hidden,
		// relatedJobId keeps its value (-1 on a new controller), and disableFields runs below.
		if (UserSettings.getBoolean("show.jobs", false))
		{
			setLabelText(R.id.invoice_details_relatedJobLabel, "invoice.details.related.job.title");
			// get job name and set currentInvoice in new/or existing invoice object
			String promptToSelectLinkedJob = Localizer.getInstance().translate("trip.create.linkedjob.hint");
			relatedJobButton.setHint(promptToSelectLinkedJob);
			relatedJobButton.setHintTextColor(Colors.getInstance().getColor("inputfield.label"));
			// Saves the form before leaving, so the store holds the invoice's current values when
			// the screen is built again.
			relatedJobButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					needsSave = true;
					hideKeyboard();
					saveInvoice();
					openPartSelection();
				}
			});
			setLabelText(R.id.invoice_details_reportPartUsedLabel, "invoices.table.header.title");
				
			//related job creation and existing invoice edit related to job
			
			int selectedJobId = UserSettings.getInt("invoice.trip.job.id", -1);
			// Compares "invoice.trip.job.id" with the job id this screen last stored under
			// "invoice.screen.data.relatedjob"; -1 means unset.
			int lastSelectedJobId = UserSettings.getInt("invoice.screen.data.relatedjob", -1);
			
			LOG.info("InvoiceController", "selectedJobId "+ selectedJobId+"lastSelectedJobId "+ lastSelectedJobId);
			
			
			// With no invoice in memory there are three cases: a new job after none, a new job
			// replacing an earlier one, and the same job again. A selected id that is not positive
			// and differs from the last one creates nothing.
			if (currentInvoice==null)
			{
				if (selectedJobId>0 && selectedJobId!=lastSelectedJobId)
				{
					// Example: selected 42 with last -1 creates a new invoice for job 42 and
					// stores its zero totals.
					if(lastSelectedJobId<=0)
					{
						// create new invoice first time
						createInvoice(selectedJobId);
						// init currentInvoice if job is already assigned
						syncInvoiceTotals();
					}
					else
					{
						// Make sure job still exists
						Job relatedJob =
							(Job) ServiceManager.getInstance().getPersistenceService()
							.load(Job.JOB_TABLE, Integer.valueOf(lastSelectedJobId));
						// The earlier job no longer exists, so its remembered id is dropped and
						// the selected job gets a new invoice.
						if (relatedJob == null)
						{
							UserSettings.removeSetting("invoice.screen.data.relatedjob");
							// the earlier job is gone: the newly picked job gets its invoice as on
							// a first pick
							createInvoice(selectedJobId);
							syncInvoiceTotals();
						}
						else
						{
							// Job.byRelatedJobId returns invoice records here; the first is
							// reused, emptied and relinked by initInvoiceForJob below. Example:
							// last 42 with an invoice and selected 57: that invoice loses its
							// parts and comment and now points at job 57.
							SortableList invoiceLst  = Job.byRelatedJobId(lastSelectedJobId);
							if(invoiceLst.size()> 0)
							{
								currentInvoice = (Invoice) invoiceLst.get(0);
								clearInvoiceParts();
							}
							else
							{
								createInvoice(selectedJobId);
							}
								
							// Also runs after a fresh createInvoice, where it saves the new
							// invoice for the first time.
							initInvoiceForJob(selectedJobId);
						}
					}
				}
				else if(selectedJobId==lastSelectedJobId)
				{
					// same job as before: sync invoice totals from the database
					
					// Make sure job still exists
					Job relatedJob =
						(Job) ServiceManager.getInstance().getPersistenceService()
						.load(Job.JOB_TABLE, Integer.valueOf(selectedJobId));
					// The job is gone, so the selection is cleared and no invoice is loaded; the
					// checks after this block then leave the screen without a job.
					if (relatedJob == null)
					{
						UserSettings.removeSetting("invoice.trip.job.id");
					}
					else
					{
						// Reopens the first stored invoice for the job and rewrites its totals, or
						// creates and saves a new one when none exists.
						SortableList invoiceLst  = Job.byRelatedJobId(selectedJobId);
						if(invoiceLst.size()> 0)
						{
							currentInvoice = (Invoice) invoiceLst.get(0);
							syncInvoiceTotals();
						}
						else
						{
							// no invoice stored for the job yet
							createInvoice(selectedJobId);
							initInvoiceForJob(selectedJobId);
						}
							
					}
				}
			}
			else
			{
				// existing invoice edit
				int invoiceID= currentInvoice.getInvoiceId();
				// The invoice is reloaded from the store by id, so edits saved by other screens
				// such as added parts are picked up; a null result means it is gone and the dialog
				// stack is refreshed.
				currentInvoice = 
						(Invoice) ServiceManager.getInstance().getPersistenceService()
						.load(Invoice.INVOICE_TABLE, Integer.valueOf(invoiceID));
				
				if(currentInvoice==null)
				{
					DialogManager.getInstance().refresh();
				}
				else
				{
					// Same job keeps the parts; a different selected job empties the invoice and
					// relinks it, e.g. an invoice on job 42 with selection 57 loses its parts.
					if(currentInvoice.getRelatedJobId()==selectedJobId)
					{
						syncInvoiceTotals();
					}
					else
					{
						// different job: clear the invoice and link it to the new job
						clearInvoiceParts();
						initInvoiceForJob(selectedJobId);
					}
				}
			}
			// The selected id is remembered even when it is -1, so the next open compares against
			// it.
			UserSettings.setLong("invoice.screen.data.relatedjob", selectedJobId);
			
			if (currentInvoice!=null)
			{
				relatedJobId = currentInvoice.getRelatedJobId();
			}
			else
			{
				relatedJobId = -1;
			}
			
			Job relatedJob =
				(Job) ServiceManager.getInstance().getPersistenceService()
				.load(Job.JOB_TABLE, Integer.valueOf(relatedJobId));
			
			// A job id that does not load, including -1, drops the invoice from memory and resets
			// both job settings to -1, so the rest of the form is built without an invoice.
			if (relatedJob == null)
			{
				currentInvoice = null;
				UserSettings.setLong("invoice.trip.job.id", -1);
				UserSettings.setLong("invoice.screen.data.relatedjob", -1);
				relatedJobId = -1;
			}
			
			// An empty text lets the hint set above show.
			relatedJobButton.setText((relatedJob==null)?"":relatedJob.getDisplayName());
		}
		else
		{
			((LinearLayout)contentLayout.findViewById(R.id.invoice_details_relatedJob_layout)).setVisibility(View.GONE);
		}
		/*
		 * related job ends here
		 */
	
		/*
		 *  add part button
		 */
		addPartButton = (Button) contentLayout.findViewById(R.id.invoice_details_addPart);
		setLabelText(R.id.invoice_details_addPart, "invoices.addPart.button.title");
		
		addPartButton.setOnClickListener(
			new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The limit test is on exactly twenty parts, the count at which createView and the
				// delete handler switch the button's look.
				if(partsAdapter.getCount() == 20)
				{
					showValidationError
					(
						Localizer.getInstance().translate("invoice.error.add.part.maxlimit"),
						addPartButton
					);
				}
				else
				{
					needsSave = true;
					hideKeyboard();
					saveInvoice();
					openAddPart();
				}
			}
		});
		
		/*
		 * submit button
		 */
		submitButton = (Button) contentLayout.findViewById(R.id.invoice_details_submitInvoice);
		submitLabel = (TextView) contentLayout.findViewById(R.id.invoice_details_submitInvoiceLabel);
		submitButton.setOnClickListener(
			new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// flag job as attached to invoice
				Job relatedJob = (Job) ServiceManager.getInstance().getPersistenceService().load(Job.JOB_TABLE, Integer.valueOf(relatedJobId));
				if(relatedJob!=null)
				{
					relatedJob.setBoolean("IS_JOB_ATTACH_TO_INVOICE", true);
					relatedJob.saveJob();
				}
				
				needsSave = true;
				saveInvoice();
				
				// The request takes the current time and the invoice object; resetState must come
				// after this line because it sets currentInvoice to null.
				ServiceManager.getInstance().getCommunicationService().queueTask(new SubmitInvoiceRequest(new Date(), currentInvoice));
				
				resetState();
				
				hideKeyboard();
				
				// Goes to a new home screen instead of going back.
				DialogManager.getInstance().push(new HomeController());
			}
		});
		
		/*
		 * Labels
		 */
		noPartsLabel = (TextView) contentLayout.findViewById(R.id.invoice_details_noPartsAddedLabel);
		reportPartUsedLayout = (LinearLayout) contentLayout.findViewById(R.id.invoice_details_reportPartUsedMain_layout);
		partsListLayout = (LinearLayout) contentLayout.findViewById(R.id.invoices_details_listView_layout);
		noPartsDivider = contentLayout.findViewById(R.id.invoices_details_noParts_divider_view);
		partsListView = (ExpandableHeightListView) contentLayout.findViewById(R.id.invoice_details_parts_listView);
		partsListView.setExpanded(true);
		
		setLabelText(R.id.invoice_details_noPartsAddedLabel, "invoices.part.no.parts.added");
		
		// total parts field
		partsCostField = (EditText) contentLayout.findViewById(R.id.invoice_details_totalPartsCost_value);
		setLabelText(R.id.invoice_details_totalPartsCostLabel, "invoices.tpc.field.title");
		
		// labour cost field
		labourCostField = (EditText) contentLayout.findViewById(R.id.invoice_details_labourCost_value);
		setLabelText(R.id.invoice_details_labourCostLabel, "invoices.lc.field.title");
		
		// total tax field
		totalTaxField = (EditText) contentLayout.findViewById(R.id.invoice_details_totalTax_value);
		setLabelText(R.id.invoice_details_totalTax_label, "invoices.tt.field.title");
		
		/*
		 * Total Costs
		 */
		
		// total costs field
		totalCostsField = (EditText) contentLayout.findViewById(R.id.invoice_details_totalCosts_value);
		setLabelText(R.id.invoice_details_totalCostsLabel, "invoices.tc.field.title");
		
		setLabelText(R.id.invoice_details_submitInvoiceLabel, "invoices.submit");
		/*
		 * Add Comment
		 */	
		InputFilter[] FilterArray = new InputFilter[1];
		// Caps typed comments at maxCommentLength characters, 2000 by default.
		FilterArray[0] = new InputFilter.LengthFilter(maxCommentLength);
		commentField = (EditText) contentLayout.findViewById(R.id.invoice_details_comment_value);
		commentLayout = (LinearLayout) contentLayout.findViewById(R.id.invoice_details_commentPart);
		commentField.setFilters(FilterArray);
		commentField.setText(null);
		commentField.setEnabled(false);
		// Only the value 1 of "job.invoice.comment" shows the comment box; any other value,
		// including the default 0, hides it and wipes a stored comment.
		int optionComment = getCommentSetting();
		if (optionComment == 1)
		{
			commentLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the box's space in the layout while hiding it.
			commentLayout.setVisibility(View.INVISIBLE);
			commentField.setText(null);
			if(currentInvoice != null)
			{
				currentInvoice.setValue("COMMENTS", "");
				saveInvoice();
			}
		}
			
		// Totals and the comment are filled only after every field has been looked up, since
		// updateTotals writes to all four cost fields.
		updateTotals();
		loadComment();
		
		//array adapter of parts in current invoice if previously saved
		ArrayList<InvoicePart> invoicePartsArray = new ArrayList<InvoicePart>();
		if(currentInvoice != null)
		{
			RecordCondition condition = new RecordCondition("INVOICE_ID", 1, new Integer(currentInvoice.getInvoiceId()));
			SortableList records = ServiceManager.getInstance().getPersistenceService().query(InvoicePart.INVOICE_PART_TABLE, condition);
			if(records != null && records.size()>0)
			{
				int partsSize = records.size();
				for(int i=0; i<partsSize; i++)
				{
					InvoicePart part = (InvoicePart) records.get(i);
					invoicePartsArray.add(part);
				}
				
			}
		}

		// The adapter holds the parts in the store at this moment; parts added on other screens
		// appear on the next createView.
		partsAdapter = new PartsAdapter(context, invoicePartsArray);
		partsListView.setAdapter(partsAdapter);
		
		// show message and hide part list if no parts added otherwise show part list and disable add part
		// button when limit to 20 is reached
		if(partsAdapter.getCount() > 0)
		{
			noPartsLabel.setVisibility(View.GONE);
			noPartsDivider.setVisibility(View.GONE);
			
			// At twenty parts the add button looks disabled; any other count above zero shows it
			// enabled.
			if(partsAdapter.getCount() == 20)
			{
				setAddPartEnabled(false);
			}
			else
			{
				setAddPartEnabled(true);
			}
		}
		else
		{
			noPartsLabel.setVisibility(View.VISIBLE);
			noPartsDivider.setVisibility(View.VISIBLE);
			// With no parts the list area is removed from the layout and the message and divider
			// take its place.
			partsListLayout.setVisibility(View.GONE);
		}

		hideKeyboard();
		updateSubmitState();
		updateCommentState();
		// A positive related job enables adding parts and updates the states; otherwise
		// disableFields locks the form, which also happens when "show.jobs" is off.
		if(relatedJobId > 0)
		{
			refreshPartsState();
		}
		else
		{
			disableFields();
		}
		return contentLayout;
	}
	
	@Override
	public void onSyncComplete(SyncTask.SyncStatus syncStatus)
	{
		// On a jobs change the form is saved, then the related job is reloaded; if it is gone the
		// state is reset, the screen rebuilt, and the rest of this method skipped.
		if (syncStatus.isJobsChanged())
		{
			if(currentInvoice!=null)
			{
				saveInvoice();
			}
			
			Job relatedJob =
				(Job) ServiceManager.getInstance().getPersistenceService()
				.load(Job.JOB_TABLE, Integer.valueOf(relatedJobId));
				
			if(relatedJob==null)
			{
				relatedJobId = -1;
				resetState();
				DialogManager.getInstance().refresh();	
				return;
			}
			else
			{
				setRelatedJobText(relatedJob.getDisplayName());
			}
		}
	
		// A parts change saves the form and shows the sync's message; confirming rebuilds the
		// dialog stack so the list and totals are redone from the store.
		if (syncStatus.isPartsChanged())
		{
			if(currentInvoice!=null)
			{
				saveInvoice();
			}
			DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					DialogManager.getInstance().refresh();
					dialog.dismiss();
					return;
				}
			};

			MessageDialog dialogInfo = new MessageDialog("invoices.part.updated.title",
			    syncStatus.getText(),	"confirm.ok", listener);

			dialogInfo.useErrorIcon();
			dialogInfo.setQuiet(true);
			dialogInfo.setBeepOnShow(true);
			DialogManager.getInstance().showDialog(dialogInfo);
		}
		hideKeyboard();
		boolean settingValue = UserSettings.getBoolean("invoice.screen.data.saved", false);
		
		// The comment setting is read again on every sync, with the same rule as in createView.
		int optionComment = getCommentSetting();
		if (optionComment == 1)
		{
			commentLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			commentLayout.setVisibility(View.INVISIBLE);
			commentField.setText(null);
			if(currentInvoice != null)
			{
				currentInvoice.setValue("COMMENTS", "");
				saveInvoice();
			}
		}
	}
	
	/**
	 * Gets the comment setting to report on invoice.
	 * 
	 * @return comment settings.
	 */
	public int getCommentSetting()
	{
		// Defaults to 0, which hides the comment box.
		int commentOption = UserSettings.getInt("job.invoice.comment", 0);
		return commentOption;
	}

	@Override
	public void onHide()
	{
		super.onHide();

		// Removes the listener added in onShow and nulls it, so the next onShow attaches a fresh
		// one and only one is ever registered.
		if(keyboardListener != null)
		{
			NativeActivity.instance.findViewById(android.R.id.content).getViewTreeObserver()
				.removeGlobalOnLayoutListener(keyboardListener);
			keyboardListener = null;
		}
		
		ServiceManager.getInstance().getCommunicationService().removeSyncCallback(this);
		
		// Pan mode is restored on leaving; onShow sets resize mode while this screen is visible.
		NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	@Override
	public boolean isTabsVisible() {
		// Tabs are hidden while the keyboard listener sees the keyboard as shown.
		return !keyboardShown;
	}
	
	@Override
	public void onShow()
	{
		super.onShow();
		// Only one listener is added across repeated onShow calls, matched by the removal in
		// onHide.
		if(keyboardListener == null)
		{
			keyboardListener = new KeyboardLayoutListener();
			NativeActivity.instance.findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
		}
		
		ServiceManager.getInstance().getCommunicationService().addSyncCallback(this);
		NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

	}
	
	@Override
	public void onBack()
	{
		// Back and destroy both force a save so the form's totals and comment are stored before
		// leaving.
		needsSave = true;
		saveInvoice();
		super.onBack();
	}

	@Override
	public void onDestroy()
	{
		needsSave = true;
		saveInvoice();
		super.onDestroy();
	}
	
	/**
	 * Binds invoice parts to part_row views, reusing recycled rows through PartRowHolder; click
	 * handlers are attached once per inflated row and find their part through view tags.
	 */
	private class PartsAdapter extends ArrayAdapter<InvoicePart>
	{
		private LayoutInflater inflater;
		public PartsAdapter(Context context, ArrayList<InvoicePart> invoiceParts)
		{
			super(context, R.layout.part_row, R.id.part_row_partNameLabel, invoiceParts);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent)
		{
			PartRowHolder partRowHolder = null;
			InvoicePart part = getItem(position);

			TextView partNameLabel = null;
			TextView unitPriceLabel = null;
			TextView partQuantityLabel = null;
			ImageButton deleteButton = null;
			
			 // New rows are inflated and wired; recycled rows take their widgets from the holder
			 // in the tag.
			 if(view == null)
		     {
		        view = inflater.inflate(R.layout.part_row, null);
		        partNameLabel = (TextView) view.findViewById(R.id.part_row_partNameLabel); 
		        unitPriceLabel = (TextView) view.findViewById(R.id.part_row_unitPriceLabel);
		        partQuantityLabel = (TextView) view.findViewById(R.id.part_row_partQuantityLabel);
		        deleteButton = (ImageButton) view.findViewById(R.id.part_row_deletePartButton);
		     
		        partRowHolder = new PartRowHolder(
		        		partNameLabel, unitPriceLabel, partQuantityLabel, deleteButton
		        );
		        view.setTag(partRowHolder);
		        
		        deleteButton.setOnClickListener(
		        	new View.OnClickListener()
		        {
		        	@Override
					public void onClick(View view)
		        	{
		        		// The part shown in the row travels on the button's tag, set on every bind,
		        		// so a recycled row removes the part it shows now.
		        		InvoicePart clickedPart = (InvoicePart) view.getTag();
		        		
		        		// The part is removed from the adapter and deleted from the store before
		        		// totals are recomputed, since updateTotals reads the store. Example:
		        		// deleting the last part zeroes the totals, shows the no-parts message and
		        		// disables submit.
		        		partsAdapter.remove(clickedPart);
		        		ServiceManager.getInstance().getPersistenceService().deleteObject(InvoicePart.INVOICE_PART_TABLE, Integer.valueOf(clickedPart.getId()));
		        		partsAdapter.notifyDataSetChanged();
		        		partsAdapter.getCount();
		        		updateTotals();
		        		//check guard value to enable add part button if it has been disabled
		        		if(partsAdapter.getCount() == 0)
		        		{
		        			noPartsLabel.setVisibility(View.VISIBLE);
		        			noPartsDivider.setVisibility(View.VISIBLE);
		        			partsListLayout.setVisibility(View.GONE);
		        		}
		        		else
		        		{
			        		if(partsAdapter.getCount()<20)
			        		{
			        			setAddPartEnabled(true);
			        		}
			        		else
			        		{
			        			setAddPartEnabled(false);
			        		}
		        		}
		        		updateSubmitState();
		        		updateCommentState();
		        	}
		        });
		        
		        RelativeLayout partListLayout =  (RelativeLayout) view.findViewById(R.id.list_view_layout);
		        partListLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Saves first, but this writes only if needsSave was set earlier.
						saveInvoice();
						// the row's current part, set on its tag on every bind
						InvoicePart clickedPart = (InvoicePart) v.getTag();
						//gets the labour cost filed value when an existing part row clicked to navigate to new screen
						String labourCostFromScreen = labourCostField.getText().toString();
						// A blank labour field is passed on as "$0.00" in the
						// "invoice.screen.data.labour.cost" setting.
						if(StringUtils.isBlank(labourCostFromScreen))
						{
							labourCostFromScreen = "$0.00";
						}
						UserSettings.setString("invoice.screen.data.labour.cost", labourCostFromScreen);
						// Opens the add part screen on the clicked part's id with true, unlike
						// openAddPart, which passes the invoice id and false.
						DialogManager.getInstance().push(new InvoiceAddPartController(clickedPart.getId(), true));
					}
				});
		     }else
		     {
		    	PartRowHolder holder = (PartRowHolder) view.getTag();
		        partNameLabel = holder.getNameLabel();
		        unitPriceLabel= holder.getPriceLabel();
		        partQuantityLabel = holder.getQuantityLabel();
		        deleteButton = holder.getDeleteButton();
		        RelativeLayout layout = holder.getLayout();
		     }
			// Tags are set on every bind, new or recycled, which the handlers above rely on.
			deleteButton.setTag(part);
			view.findViewById(R.id.list_view_layout).setTag(part);
			
			String partName = part.getPartsCatalogName();
			// Example: a unit price of 12.0 shows "12.00" and 12.5 shows "12.50", after the
			// currency symbol and before "/unit".
			String unitPrice = normalizeNumber(String.valueOf(part.getUnitPrice()));
			double partQuantity = part.getQuantity();
			String partsQuantity = "";
			
			// Labour quantities keep two decimals, e.g. 1.5 shows "1.50x"; other parts drop the
			// fraction, so 2.7 shows "2x".
			if(part.isLabourPart())
			{
				DecimalFormat df = new DecimalFormat("#0.00");
				String formattedPrtQty = df.format(partQuantity);
				partsQuantity=String.valueOf(formattedPrtQty+"x");
			}
			else
			{
				int prtWholeVal = (int) partQuantity;
				partsQuantity=String.valueOf(prtWholeVal+"x");
			}
			
			partNameLabel.setText(partName);
			
			String currencySymbol = String.valueOf(UserSettings.getStringOrDefault("currency", "$"));
			unitPriceLabel.setText(currencySymbol+unitPrice+"/unit");
			partQuantityLabel.setText(partsQuantity);

			return view;
		}
	}
	
	/**
	 * Caches a row's widgets so recycled rows skip the findViewById lookups.
	 */
	private static class PartRowHolder
	{
		private RelativeLayout layout;
		private TextView quantityLabel;
		private TextView nameLabel;
		private TextView priceLabel;
		private ImageButton deleteButton;
		
		public PartRowHolder(TextView nameLabel, TextView priceLabel, TextView quantityLabel, ImageButton deleteButton) 
		{
			this.nameLabel = nameLabel;
			this.priceLabel = priceLabel;
			this.quantityLabel = quantityLabel;
			this.deleteButton = deleteButton;
		}

		public RelativeLayout getLayout()
		{
			return layout;
		}

		public TextView getQuantityLabel()
		{
			return quantityLabel;
		}

		public TextView getNameLabel()
		{
			return nameLabel;
		}

		public TextView getPriceLabel()
		{
			return priceLabel;
		}

		public ImageButton getDeleteButton()
		{
			return deleteButton;
		}
	}
	
	/**
	 * Tracks whether the soft keyboard is shown and hides view 5001 while it is.
	 * 
	 */
	private class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		@Override
		public void onGlobalLayout()
		{
			View contentView = NativeActivity.instance.findViewById(android.R.id.content);
			// The root view's height minus the content view's height grows when the keyboard takes
			// screen space; more than 100 pixels counts as shown.
			int heightDiff = contentView.getRootView().getHeight() - contentView.getHeight();
			// keyboardShown changes only when the difference crosses the threshold, so repeated
			// layouts in the same state do nothing.
			if(heightDiff > 100 && !keyboardShown)
			{
				keyboardShown = true;
				LOG.info("InvoiceController", "Invoice : KeyBoard is SHOWN");
				// Looked up on the whole activity each time rather than cached; a missing view is
				// skipped.
				View vo = NativeActivity.instance.findViewById(5001);
				if(vo != null)
				{
					vo.setVisibility(View.GONE);
				}
			}
			else if(heightDiff <= 100 && keyboardShown)
			{
				keyboardShown = false;
				LOG.info("InvoiceController", "Invoice : KeyBoard is HIDDEN");
				View vo = NativeActivity.instance.findViewById(5001);
				if(vo != null)
				{
					vo.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}

/*
 * Builds and drives an Android screen that adds a part to an invoice for the job whose id is kept
 * in user settings, or edits a stored invoice part. createView inflates the layout, loads the
 * job's part categories, and wires the category and part spinners, quick search, barcode scan and
 * the self-formatting price, tax and quantity fields; the add button turns the selection into an
 * InvoicePart and saves it. Both spinners share selection indexes with parallel name and id lists
 * whose slot 0 is a title placeholder, so a list index equals a spinner position and category
 * position minus one indexes categories. onShow registers a keyboard layout listener and a sync
 * callback, onHide removes them, and sync results may close or rebuild the screen. Cancel, add,
 * back and destroy all end in saveLabourCost, which in edit mode writes a pending labour cost to
 * the invoice and then navigates back.
 */
package com.brasatix.biz.invoice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.invoice2.Invoice;
import com.brasatix.biz.invoice2.InvoicePart;
import com.brasatix.biz.invoice2.PartCatalog;
import com.brasatix.biz.invoice2.PartCategory;
import com.brasatix.biz.job.Job;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.barcode.BarcodeListener;
import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InvoiceAddPartController extends AbstractViewController implements SyncTask.SyncCallback{
	/**
	 * Row id of the part being edited; the add button reuses it in edit mode so the save
	 * overwrites that stored row.
	 */
	int partId;
	/**
	 * Set as opposites by the two-argument constructor; the no-argument constructor leaves both
	 * false, so createView then takes the edit branch with no part loaded and fills in nothing.
	 */
	boolean addMode;
	boolean editMode;
	InvoicePart editingPart;
	LinearLayout rootLayout;
	LinearLayout quantityLayout;
	LinearLayout decimalQuantityLayout;
	EditText quickSearchField;
	Spinner categorySpinner; 
	Spinner partSpinner;
	private LayoutInflater inflater;
	/**
	 * Categories of the job's service organization, loaded in createView; null until a job is
	 * found.
	 */
	SortableList<PartCategory> categories; 
	/**
	 * Parts of the chosen category, refilled by resetPartOptions and sorted in place by
	 * loadPartOptions.
	 */
	SortableList<PartCatalog> selectedCategoryParts;
	SortableList searchResults;
	/**
	 * Parallel to categoryIds: slot 0 holds the title and "-1" so index equals spinner position.
	 */
	SortableList categoryNames;
	SortableList categoryIds;
	/**
	 * Parallel to partIds with the same slot 0 placeholder rule as the category lists.
	 */
	SortableList partNames;
	SortableList partIds;
	PartCategory selectedCategory;
	PartCatalog selectedPart;
	ArrayAdapter categoryAdapter;
	ArrayAdapter partAdapter;
	ArrayAdapter searchAdapter;
	/**
	 * Spinner positions, where 0 means the title placeholder and no selection.
	 */
	int selectedCategoryIndex;
	int selectedPartIndex;
	EditText unitPriceField;
	EditText taxRateField;
	EditText quantityField;
	EditText decimalQuantityField;
	Button increaseButton;
	Button reduceButton;
	Button cancelButton;
	Button addButton;
	Button barcodeButton;
	private int relatedJobId;
	Job job;
	/**
	 * Scratch values used only inside the increase and reduce button handlers.
	 */
	int quantityValue;
	int increasedQuantity;
	int quantityBeforeReduce;
	int reducedQuantity;
	private String soId;
	private String categoryTitle;
	private String partTitle;
	/**
	 * Created once in onShow and removed in onHide so the layout observer never holds two copies.
	 */
	private KeyboardLayoutListener keyboardListener = null;
	/**
	 * Flipped by KeyboardLayoutListener and read by isTabsVisible.
	 */
	private boolean keyboardShown = false;
	boolean refreshPending = false;
	boolean priceSetByCode = false;
	/**
	 * Text picked from quick search suggestions; the category listener uses it once to select that
	 * part by name and then clears it.
	 */
	String selectedSearchText;
	
	/**
	 * Starts both spinners at the placeholder; the mode flags keep their default false.
	 */
	public InvoiceAddPartController() {
		super("InvoiceAddPartController");
		selectedCategoryIndex = 0;
		selectedPartIndex = 0;
	}

	/**
	 * Edit mode loads the stored part with this id in createView; add mode allocates a fresh id on
	 * save.
	 */
	public InvoiceAddPartController(int partId, boolean editMode) {
		super("InvoiceAddPartController");
		selectedCategoryIndex = 0;
		selectedPartIndex = 0;
		this.partId = partId;
		this.editMode = editMode;
		this.addMode = (!editMode);
	}
	
	private int getCategoryId(PartCategory category){
		return category.getPartsCategoryId();
	}
	private int getCatalogId(PartCatalog part) {
		return part.getPartsCatalogId();
	}

	private String getCategoryName(PartCategory category){
		return category.getPartsCategoryName();
	}
	
	private String getPartName(PartCatalog part) {
		return part.getPartsName();
	}
	
	/**
	 * Returns "0" only when the whole text is one or more digits, any single character and a final
	 * 0, such as "7.0"; for "12.00" the match fails and it returns "". Callers append the result
	 * to a padded price before the unit price watcher reformats it.
	 */
	public static String zeroIfWhole(String text) {
		String dollarZeroPatternString = "[0-9]+.0";
		Matcher dollarZeroPattern = Pattern.compile(dollarZeroPatternString).matcher(text);
		boolean dollarZeroMatches = dollarZeroPattern.matches();
		if (dollarZeroPattern.matches())
			return "0";
		else
			return "";
	}
	
	/**
	 * Looks the view up under rootLayout, so it works only after createView has inflated the
	 * layout; a missing view or blank key leaves the text unchanged.
	 */
	private void setTranslatedText(int id, String translateKey){
		View found = rootLayout.findViewById(id);
		TextView updateField = (TextView)found;
		if(updateField != null && !StringUtils.isBlank(translateKey)){
			String translatedValue = Localizer.getInstance().translate(translateKey);
			updateField.setText(translatedValue);
		}
	}
	
	/**
	 * Returns the live name list built by loadPartOptions, whose entries are the strings added
	 * there, with the title in slot 0.
	 */
	private SortableList<PartCatalog> getPartOptions(){
		return this.partNames;
	}
	/**
	 * Returns the live name list built by loadCategories; a size of 1 means only the placeholder
	 * is present.
	 */
	private SortableList<PartCatalog> getCategoryNames(){
		return this.categoryNames;
	}
	/**
	 * Also disables the currently shown row view so the spinner looks disabled, not only stops
	 * reacting.
	 */
	private void setPartSpinnerEnabled(boolean flag){	
		this.partSpinner.setEnabled(flag);
		this.partSpinner.getSelectedView().setEnabled(flag);	
	}
	/**
	 * Returns early until both quantity fields exist, since spinner listeners may call it during
	 * setup.
	 */
	private void updateQuantityVisibility() {
		if (this.decimalQuantityField == null 
				|| this.quantityField == null)
			return;
		
		// No category chosen: neither quantity input is shown.
		if (selectedCategory == null){
			this.quantityLayout.setVisibility(View.GONE);
			this.decimalQuantityLayout.setVisibility(View.GONE);
		}	
		else if (selectedCategory.isLaborCategory()) {
			this.quantityLayout.setVisibility(View.GONE);
			this.quantityField.setText("1");
			this.decimalQuantityLayout.setVisibility(View.VISIBLE);
		}
		else {
			// Other categories show the whole-number field and reset the hidden decimal field to
			// "1.00".
			this.quantityLayout.setVisibility(View.VISIBLE);
			this.decimalQuantityLayout.setVisibility(View.GONE);
			this.decimalQuantityField.setText("1.00");
		}
	}
	
	/**
	 * Builds the bottom bar of cancel, add and barcode buttons; each uses weight 1.0 so the three
	 * share the width equally. It reads partSpinner and editMode, so createView must set them
	 * before calling it.
	 */
	private void buildButtonBar(Context context, ViewGroup vg) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

		// create a linear layout to hold the buttons
		LinearLayout linear = new LinearLayout(context);
		linear.setBackgroundResource(android.R.drawable.bottom_bar);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		linear.setGravity(Gravity.CENTER_VERTICAL);

		// create the left 'cancel' button
		cancelButton = new Button(context);
		cancelButton.setLayoutParams(params);
		final String cancel = Localizer.getInstance().translate("invoice.addpart.cancel");
		cancelButton.setText(cancel);
		// Cancel saves nothing on the part; it hides the keyboard and goes through saveLabourCost,
		// which navigates back.
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				saveLabourCost();
			}
		});

		// create the middle 'add' button
		addButton = new Button(context);
		addButton.setLayoutParams(params);
		String add;
		if(editMode && editingPart != null)
			add = Localizer.getInstance().translate("invoice.addpart.update");
		else
			add = Localizer.getInstance().translate("invoice.addpart.add");
		addButton.setText(add);
		// Taken together with the next check, the button ends up enabled exactly when the part
		// spinner is past its placeholder, in both modes.
		if (!editMode || editingPart == null || partSpinner.getSelectedItemPosition() <= 0 )
			addButton.setEnabled(false);
		else
			addButton.setEnabled(true);
		if(partSpinner.getSelectedItemPosition() > 0){
			addButton.setEnabled(true);
		}
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				InvoicePart part = null;
				
				// Edit path: names and catalog id come from the stored part, because the locked
				// spinners only display them.
				if (editMode && editingPart != null)
				{					
					part = new InvoicePart(partId, job.getRelatedJobValue(relatedJobId));
					
					part.setValue("PARTS_CATEGORY_NAME", editingPart.getPartsCategoryName());
					part.setValue("PARTS_CATALOG_NAME", editingPart.getPartsCatalogName());
					part.setInt("PARTS_CATALOG_ID", editingPart.getPartsCatalogId());
				}
				else
				{
					// New part: the last allocated id from settings is advanced or seeded by
					// allocatePartId, which also skips ids already in the store.
					int partId = UserSettings.getInt("last.created.invoice.part.id", 0);
					partId = allocatePartId(partId);									
					part = new InvoicePart(partId, job.getRelatedJobValue(relatedJobId));

					// selectedCategory and selectedPart were set by the spinner listener, the
					// quick search pick or a barcode scan.
					part.setValue("PARTS_CATEGORY_NAME", selectedCategory.getPartsCategoryName());
					part.setValue("PARTS_CATALOG_NAME", selectedPart.getPartsName());
					part.setInt("PARTS_CATALOG_ID", selectedPart.getPartsCatalogId());
				}
				
				boolean laborPart = false;
				if (part != null)
				{
					// when editing, the labour flag comes from the part being edited
					if (editMode && editingPart != null)
						laborPart = editingPart.isLabourPart();
					else
						laborPart = selectedCategory.isLaborCategory();
				}
				part.setBoolean("IS_LABOUR_PART", laborPart);

				// Labour parts read the decimal field, others the whole field; a blank value is
				// saved as 1, and Double.valueOf turns "2.50" into 2.5.
				EditText theQuantutyField = decimalQuantityField;
				if (!laborPart)
					theQuantutyField = quantityField;
				String qty = theQuantutyField.getText().toString();
				if (qty.trim().equals("")) {
					quantityField.setText(String.valueOf(1));
					qty = "1";
				}
				part.setValue(" QUANTITY", Double.valueOf(qty));

				// Strips the currency sign and grouping so "$1,234.50" becomes 1234.5; a blank
				// field saves 0.0.
				String unitPrice = unitPriceField.getText().toString();
				if (StringUtils.isBlank(unitPrice) || unitPrice == null)
					unitPrice = "0.0";
				else
					unitPrice = unitPrice.replace("$", "");
				unitPrice = unitPrice.replace(",", "");
				unitPrice = unitPrice.trim();

				part.setDouble(" UNIT_PRICE", Double.parseDouble(unitPrice));

				// The tax watcher shows a trailing percent sign, so "7.250%" is saved as 7.25;
				// blank saves 0.0.
				String taxRate = taxRateField.getText().toString();
				if (StringUtils.isBlank(taxRate) || taxRate == null)
					taxRate = "0.0";
				else
					taxRate = taxRate.replace("%", "");
				taxRate = taxRate.replace(",", "");
				taxRate = taxRate.trim();
				part.setDouble("TAX_RATE", Double.parseDouble(taxRate));

				// The part is persisted before saveLabourCost, which navigates back, so the record
				// exists when the previous screen shows.
				ServiceManager.getInstance().getPersistenceService().save(part);				
				
				saveLabourCost();
				hideKeyboard();
			}
		});

		// create the right 'barcode' button
		barcodeButton = new Button(context);
		barcodeButton.setLayoutParams(params);
		final String next = Localizer.getInstance().translate("invoice.addpart.barcode");
		barcodeButton.setText(next);
		quickSearchField = (EditText) vg.findViewById(R.id.invoice_addPart_quickSearch);
		// When editing, quick search is greyed out and takes no input, since the part cannot be
		// switched.
		if(editMode && editingPart != null){
			quickSearchField.setBackgroundResource(R.drawable.editext_disable);
			quickSearchField.setEnabled(false);
			quickSearchField.setInputType(0);
		}    	
		
    	// Clears the search box and hides the keyboard, then starts a camera scan; the scan
    	// listener returns false only when no data comes back.
    	barcodeButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				quickSearchField.setText("");
				hideKeyboard();
				ServiceManager.getInstance().getBarcodeService().scanPicture(new BarcodeListener() {
					@Override
					public boolean onBarcodeScanned(String data) {
						boolean ret = true;
						if (data != null) {
							String searchString = String.valueOf(data);

							// Only the first match is used. Its category id is looked up in
							// categoryIds, whose index equals the category spinner position
							// because slot 0 holds "-1".
							SortableList<PartCatalog> results = job.findPartsByBarcode(searchString);
							if (results != null) {
								if (results.size() >= 1) {
									PartCatalog part = results.get(0);
									StringBuilder lookup = new StringBuilder();
									lookup.append(part.getPartsName())
										  .append("- (")
										  .append(part.getPartsNumber()).append(")");
										  
									quickSearchField.setText("");
									int scannedCategoryId = part.getPartsCategoryId();
									if (categoryIds.contains(scannedCategoryId)) {
										int  partCategoryIndex = categoryIds.indexOf(scannedCategoryId);

										categorySpinner.setSelection(partCategoryIndex, true);
										selectedCategoryIndex = categorySpinner.getSelectedItemPosition();
										// Spinner position p maps to categories entry p - 1, the
										// same rule loadPartsForCategory uses.
										if (partCategoryIndex > 0)
											selectedCategory = categories.get(partCategoryIndex - 1);
										// Rebuilds the part lists for the new category, then finds
										// the scanned name to get its spinner position.
										resetPartOptions();
										loadPartOptions(selectedCategoryParts);
										
										if (getPartOptions().contains(part.getPartsName())) {
											int partSelected = getPartOptions().indexOf(part.getPartsName());
											selectedPartIndex = partSelected;
											partAdapter.clear();
											for(int i = 0; i < partNames.size(); i++){
												partAdapter.add(partNames.get(i));
											}
											partSpinner.setAdapter(partAdapter);
											partSpinner.setSelection(partSelected, true);
											
											// Resolves the catalog row from the category rather
											// than using the scan result directly.
											if (selectedCategory != null)
												selectedPart = selectedCategory.findByCategoryAndCatalog(selectedCategory.getPartsCategoryId(), part.getPartsCatalogId());
											
											if(partSpinner.getSelectedItemPosition() > 0){
												addButton.setEnabled(true);
											} else{
												addButton.setEnabled(false);
											}
											return true;
										}
										// The category matched but the part name is not in its
										// list: the scan is accepted without selecting a part and
										// without an error.
										return true;
									}
								}
							}
							else
							{
								addButton.setEnabled(false);
							}
							// Reached when nothing matched or the category is not loaded; the
							// error dialog also resets search and both spinners.
							showAddPartError();
						} else {
							ret = false;
						}
						return ret;
					}
				});
				
			}
    		
    	});
    	
		linear.addView(cancelButton);
		linear.addView(addButton);
		linear.addView(barcodeButton);

		// Add the buttons to layout
		vg.addView(linear);
	}
	
	@Override
	public View createView(Context context) {
		if (inflater == null) {
			inflater = LayoutInflater.from(context);
		}
		rootLayout = (LinearLayout) inflater.inflate(R.layout.invoice_addpart,
				null);
		String headerTitle;
		if (editMode) {
			headerTitle = Localizer.getInstance().translate(
					"invoice.screen.edit.part.title");
			editingPart = (InvoicePart) ServiceManager.getInstance()
					.getPersistenceService().load(InvoicePart.INVOICE_PART_TABLE, Integer.valueOf(partId));

		} else {

			selectedCategory = null;
			selectedPart = null;
			selectedCategoryIndex = 0;
			selectedPartIndex = 0;
			headerTitle = Localizer.getInstance().translate(
					"invoice.screen.add.part.title");

		}
		HeaderView hv = new HeaderView(context, headerTitle, true);
		// The header goes in at index 0 so it sits above the inflated content.
		rootLayout.addView(hv, 0);
		// Both titles must be translated before loadCategories and resetPartOptions, which put
		// them in slot 0 of the name lists.
		categoryTitle = Localizer.getInstance().translate(
				"invoices.category.field.title");
		partTitle = Localizer.getInstance().translate(
				"invoices.part.field.title");


		// A default of -1 marks no job, and only ids above zero load one.
		relatedJobId = UserSettings.getInt("invoice.screen.data.relatedjob", -1);
		LOG.debug("InvoiceAddPartController", "Selected Job with ID = "+relatedJobId);
		
		quantityLayout = (LinearLayout)rootLayout.findViewById(R.id.invoice_addPart_quantity_layout);
		decimalQuantityLayout = (LinearLayout)rootLayout.findViewById(R.id.invoice_addPart_quantity_decimal_layout);

		if(relatedJobId > 0){
			job = (Job) ServiceManager.getInstance().getPersistenceService().load(Job.JOB_TABLE, Integer.valueOf(relatedJobId));
			soId = job.getServiceOrganizationId();
			LOG.info("InvoiceAddPartController",
							"SOID " + soId
								+ "for Selected Job with ID = " + relatedJobId);

			// Categories come from the job for its service organization id and feed the category
			// names and ids lists.
			categories = job.getServiceOrders(soId);
			loadCategories();
			resetPartOptions();
			categorySpinner = (Spinner) rootLayout.findViewById(R.id.invoice_addPart_selectCategory);
			// The adapter is built over categoryNames itself, so clearing or adding through the
			// adapter changes that list too.
			categoryAdapter = new ArrayAdapter(context,R.layout.simple_spinner, categoryNames);
			categoryAdapter.setDropDownViewResource(R.layout.spinner_layout);
			categorySpinner.setAdapter(categoryAdapter);
			partSpinner = (Spinner) rootLayout.findViewById(R.id.invoice_addPart_selectPart);
			partAdapter = new ArrayAdapter(context,R.layout.simple_spinner);
			partAdapter.setDropDownViewResource(R.layout.spinner_layout);
			// Caps the formatted tax text at 7 characters, for example "99.999%", which also keeps
			// the digit string small enough for Long.parseLong.
			InputFilter[] filterArray = new InputFilter[1];
	        filterArray[0] = new InputFilter.LengthFilter(7);

	        // tax rate
			taxRateField = (EditText) rootLayout.findViewById(R.id.invoice_addPart_taxRate_value);
			taxRateField.setFilters(filterArray);
			setTranslatedText(R.id.invoice_addPart_taxRateLabel, "invoices.tr.field.title");
			taxRateField.setLongClickable(false);
			// Only digits are typed; the phone keypad is requested and the watcher inserts the
			// decimal point and percent sign.
			taxRateField.setKeyListener(new NumberKeyListener(){
				@Override
				protected char[] getAcceptedChars() {
					return "0123456789".toCharArray();
				}
				@Override
				public int getInputType() {
					return InputType.TYPE_CLASS_PHONE;
				}			
			});           
			taxRateField.setHint("0.000%");
			// Reformats tax input on every change that differs from its own last output, which
			// stops it reacting to the text it just wrote.
			taxRateField.addTextChangedListener(new TextWatcher(){
	       
				private String previousText = "";
	            String formattedText = "";
	            
				@Override
				public void afterTextChanged(Editable s) {				
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {					
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
	                
	                if (!s.toString().equals(previousText)) 
	                {
	                    // The listener is removed while it writes and added back afterwards so
	                    // setText does not re-enter it.
	                    taxRateField.removeTextChangedListener(this);
	                    String cleanString = s.toString().replaceAll("[^0-9]", "");
	                    formattedText = "";
	                    if (!StringUtils.isBlank(cleanString))
	                    {
			                // Parsing as a long drops leading zeros before the value is formatted
			                // to three decimals with a trailing "%".
			                long lValue = Long.parseLong(cleanString);
			                String tmpValue = String.valueOf(lValue);
			                formattedText = StringUtils.formatDecimal(tmpValue, 3) + "%";	            
			                previousText  = formattedText;
			                taxRateField.setText(formattedText);
	                    }            	
	                    else
	                    {
	                    	// With no digits left the field is emptied and the "0.000%" hint shows
	                    	// instead.
	                    	taxRateField.setText(formattedText);
	                    	taxRateField.setHint("0.000%");
	                    }
	                    
	                    // Puts the cursor before the trailing "%" so the next digit lands among
	                    // the numbers.
	                    if (formattedText.length() > 0)
	                    	taxRateField.setSelection(formattedText.length()-1);
	                    
	                    taxRateField.addTextChangedListener(this);
	                }	                
				}				
			});	
			
			// Both on gaining and on losing focus the cursor is kept before the trailing percent
			// sign.
			taxRateField.setOnFocusChangeListener(new OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						 if (taxRateField.getText().length() > 0)
						 			taxRateField.setSelection(taxRateField.getText().length()-1);
	                	refreshPending = true;
					}else{
						 if (taxRateField.getText().length() > 0)
						 			taxRateField.setSelection(taxRateField.getText().length()-1);

					}
					
				}
				
			});
			
			taxRateField.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {					
					if (taxRateField.getText().length() > 0)
			 			taxRateField.setSelection(taxRateField.getText().length()-1);					
				}		
			});
			
			// The cursor move is posted 100 ms later so it runs after the EditText's own touch
			// handling has placed the cursor; returning false lets that default handling happen.
			taxRateField.setOnTouchListener(new OnTouchListener(){

				@SuppressWarnings("deprecation")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					final Runnable r = new Runnable() {
					    @Override
					    public void run() {
					    	 if (taxRateField.getText().length() > 0)
								 taxRateField.setSelection(taxRateField.getText().length()-1);
					    }
					};

					v.postDelayed(r, 100);					
					return false;
				}
				
			});
						
			// Must run after partSpinner is assigned, because the add button's initial enabled
			// state reads its position; it also assigns quickSearchField.
			buildButtonBar(context, rootLayout);
			
			quantityField = (EditText) rootLayout.findViewById(R.id.invoice_addPart_unitValue_value);
			quantityField.setText("1");
			quantityField.setSelection(quantityField.getText().length());
			// Leaving the field with blank, "0" or "00" puts back 1, so a zero quantity is not
			// left behind.
			quantityField.setOnFocusChangeListener(new OnFocusChangeListener(){
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus && (StringUtils.isBlank(quantityField.getText().toString()) ||
							quantityField.getText().toString().trim().equals("0") ||
							quantityField.getText().toString().trim().equals("00"))){
						quantityField.setText(String.valueOf(1));
						
					}		
			}
			});
			quantityField.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable arg0) {
					
				}
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
			
				}
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
							
					// The add button needs a non-zero quantity and a part chosen past the
					// placeholder.
					if(quantityField.getText().toString().trim().equals("") || quantityField.getText().toString().equals("0") || quantityField.getText().toString().equals("00") || partSpinner.getSelectedItemPosition() <= 0){
						addButton.setEnabled(false);
					} else
						addButton.setEnabled(true);
				}
			});
			// Swallows a 0 key while the field is empty, so a quantity cannot start with zero.
			quantityField.setOnKeyListener(new OnKeyListener(){

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(StringUtils.isBlank(quantityField.getText().toString())){
						if(keyCode == KeyEvent.KEYCODE_0){	
							return true;				
						}
					}
					return false;
				}
		
			});
			
			
			increaseButton = (Button) rootLayout.findViewById(R.id.invoice_addPart_increaseQuantity);
			reduceButton = (Button) rootLayout.findViewById(R.id.invoice_addPart_reduceQuantity);
			// Adds one up to a cap of 99: 98 becomes 99, while 99 stays. A blank field becomes 1
			// instead.
			increaseButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if(partSpinner.getSelectedItemPosition() <= 0){
						addButton.setEnabled(false);
					} else
						addButton.setEnabled(true);
					
					if (StringUtils.isBlank(quantityField.getText().toString()))
						quantityField.setText(Integer.toString(1));
					else if (quantityField.getText().toString().length() == 0)
						quantityField.setText(String.valueOf(1));
					else
					{
						quantityValue= Integer.parseInt(String.valueOf(quantityField.getText()));
						if (quantityValue<99 && quantityValue >= 0) 
						{
							quantityValue= Integer.parseInt(String.valueOf(quantityField.getText()));
							increasedQuantity= quantityValue + 1;
							quantityField.setText(String.valueOf(increasedQuantity));
						}
						if(quantityField.getText().equals(99))
						{
							quantityField.setText(String.valueOf(99));
						}
					}
				}
			});
			
			// Subtracts one down to a floor of 1: 2 becomes 1 and 1 stays. The add button state is
			// judged on the text before the change, and a blank field is first set to 1 so the
			// parse succeeds.
			reduceButton.setOnClickListener(new OnClickListener() {


				@Override
				public void onClick(View arg0) {
					
					if(partSpinner.getSelectedItemPosition() > 0 && 
							quantityField.getText().toString().equals("0") == false &&
							quantityField.getText().toString().equals("00") == false){
						addButton.setEnabled(true);
					} else{
						addButton.setEnabled(false);
					}
					
					if (StringUtils.isBlank(quantityField.getText().toString()))
						quantityField.setText(Integer.toString(1));
					quantityBeforeReduce= Integer.parseInt(String.valueOf(quantityField.getText()));
					if (quantityBeforeReduce<=99 && quantityBeforeReduce > 1) 
					{
						quantityBeforeReduce= Integer.parseInt(String.valueOf(quantityField.getText()));
						reducedQuantity= quantityBeforeReduce - 1;
						quantityField.setText(String.valueOf(reducedQuantity));
					}


				}
			});
			
			decimalQuantityField = (EditText) rootLayout.findViewById(R.id.invoice_addPart_unitValue_decimal_value);
			decimalQuantityField.setText("1.00");
			decimalQuantityField.setSelection(decimalQuantityField.getText().length());
			// Leaving the field blank or at "0.00" resets it to "1.00".
			decimalQuantityField.setOnFocusChangeListener(new OnFocusChangeListener(){
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus && (StringUtils.isBlank(decimalQuantityField.getText().toString()) ||
							decimalQuantityField.getText().toString().trim().equals("0.00"))){
						decimalQuantityField.setText("1.00");
						
					}		
			}
			});	
			// Same rewrite scheme as the tax field: digits only, leading zeros dropped, formatted
			// to two decimals, with the listener removed during the write.
			decimalQuantityField.addTextChangedListener(new TextWatcher(){
							 
				private String previousText = "";
	            String formattedText = "";
	            				
				@Override
				public void afterTextChanged(Editable arg0) {
					
				}
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
					
				}
				@SuppressLint("DefaultLocale")
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
							
					if (!s.toString().equals(previousText)) 
	                {
	                    decimalQuantityField.removeTextChangedListener(this);
	                    String cleanString = s.toString().replaceAll("[^0-9]", "");
	                    formattedText = "";
	                    if (!StringUtils.isBlank(cleanString))
	                    {
			                formattedText = StringUtils.formatDecimal(String.valueOf(Long.parseLong(cleanString)), 2);	            
			                previousText  = formattedText;
			                decimalQuantityField.setText(formattedText);
	                    }
	                    // For texts longer than five characters the cursor goes one place before
	                    // the end, otherwise to the end.
	                    if (formattedText.length() > 5)
	                    	decimalQuantityField.setSelection(formattedText.length()-1);
	                    else
	                    	decimalQuantityField.setSelection(formattedText.length());
	                    
	                    decimalQuantityField.addTextChangedListener(this);
	                }

                    // Enables adding only with a non-zero decimal quantity and a chosen part.
                    if(formattedText.trim().equals("") || formattedText.equals("0.00") || partSpinner.getSelectedItemPosition() <= 0){
                    	addButton.setEnabled(false);
                    }else
                    	addButton.setEnabled(true);
	                    
				}				
			});	
			
			// Blocks a leading 0 key while the field is empty, as for the whole quantity.
			decimalQuantityField.setOnKeyListener(new OnKeyListener(){

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(StringUtils.isBlank(decimalQuantityField.getText().toString())){
						if(keyCode == KeyEvent.KEYCODE_0){	
							return true;				
						}
					}
					return false;
				}
		
			});
			
			
			// Caps the formatted price at 10 characters, for example "$99,999.99".
			InputFilter[] filterArray1 = new InputFilter[1];
			filterArray1[0] = new InputFilter.LengthFilter(10);
			
			unitPriceField = (EditText) rootLayout.findViewById(R.id.invoice_addPart_unitPrice);
			unitPriceField.setLongClickable(false);
			unitPriceField.setFilters(filterArray1);
			unitPriceField.setHint("$0.00");
			unitPriceField.setKeyListener(new NumberKeyListener(){
				@Override
				protected char[] getAcceptedChars() {
					return "0123456789".toCharArray();
				}
				@Override
				public int getInputType() {
					return InputType.TYPE_CLASS_PHONE;
				}
			});
			// Treats every digit as cents: typing 1, 2, 3, 4 gives "1234", divided by 100 gives
			// 12.34, shown as "$12.34"; one more digit 5 gives "$123.45". A blank result is
			// treated as "0" and shown as "$0.00". The US locale fixes the "$" and "," that the
			// add button strips.
			unitPriceField.addTextChangedListener(new TextWatcher(){
				private String previousText = "";
	            String formattedText = "";
	           			
				@Override
				public void afterTextChanged(Editable arg0) {

				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					
				}

				@SuppressLint("DefaultLocale")
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
	                if (!s.toString().equals(previousText)) 
	                {
	                    unitPriceField.removeTextChangedListener(this);	                    
	                    String cleanString = s.toString().replaceAll("[$,.]", "");
	                    formattedText = "";
	                    if(StringUtils.isBlank(cleanString))
	                    	cleanString ="0";
	                
	                    if (!StringUtils.isBlank(cleanString))
	                    {
			                double dValue = Double.parseDouble(cleanString);			                
			                NumberFormat  numberFormat = NumberFormat.getCurrencyInstance(Locale.US);			               
			                formattedText = numberFormat.format (dValue/100.0);
			                previousText  = formattedText;
			                unitPriceField.setText(formattedText);
	                    }   
	                    
	                    // For formatted text longer than 10 characters the cursor goes one place
	                    // before the end, otherwise to the end.
	                    if (formattedText.length() > 10)
	                 	   unitPriceField.setSelection(formattedText.length()-1);
	                    else
	                    	unitPriceField.setSelection(formattedText.length());
			              	                    		                    
	                    unitPriceField.addTextChangedListener(this);
	                }
	                priceSetByCode = false;
				}				
			});	
			
			// On focus the cursor goes to the end, where the cents-shifting entry adds digits.
			unitPriceField.setOnFocusChangeListener(new OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						unitPriceField.setSelection(unitPriceField.getText().length());
	                	refreshPending = true;
					}
					
				}
				
			});
			
			// Posted 100 ms later so it lands after the EditText's own touch cursor placement;
			// returning false keeps the default handling.
			unitPriceField.setOnTouchListener(new OnTouchListener(){

				@SuppressWarnings("deprecation")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					final Runnable r = new Runnable() {
					    @Override
					    public void run() {
					    	unitPriceField.setSelection(unitPriceField.getText().length());
					    }
					};

					v.postDelayed(r, 100);					
					return false;
				}
				
			});
			
			// The barcode button starts hidden and the focus listener shows it only while quick
			// search has focus and the device.barcode setting is not "0"; the same setting picks
			// the search label key.
			barcodeButton.setVisibility(View.GONE);
			String searchCategpryLabel = null;
			boolean isBarcodeDevicePresent = !(UserSettings.getStringOrDefault("device.barcode", "0").equals("0"));
			searchCategpryLabel = (isBarcodeDevicePresent) ? "invoices.part.searchScan": "invoices.part.search";
	        setTranslatedText(R.id.invoice_addPart_searchCategoryLabel, "invoices.part.fields.header");
			setTranslatedText(R.id.invoice_addPart_unitPriceLabel, "invoices.unitPrice.field.title");
			setTranslatedText(R.id.invoice_addPart_quantityLabel, "invoices.quantity.field.title");
			setTranslatedText(R.id.invoice_addPart_quantity_decimal_Label, "invoices.quantity.field.title");
			setTranslatedText(R.id.invoice_addPart_quickSearchLabel, searchCategpryLabel);
			// Same view as quickSearchField, read here as an AutoCompleteTextView to attach the
			// suggestion adapter.
			final AutoCompleteTextView quickSearch = (AutoCompleteTextView) rootLayout.findViewById(R.id.invoice_addPart_quickSearch);
			quickSearch.setHint(Localizer.getInstance().translate("invoices.part.search.placeholder"));

			quickSearchField.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if(hasFocus && !(UserSettings.getStringOrDefault("device.barcode", "0").equals("0"))){
						barcodeButton.setVisibility(View.VISIBLE);	
					}else{
						barcodeButton.setVisibility(View.GONE);
					}			
				}
			});
			


			searchAdapter = new ArrayAdapter(context,R.layout.auto_complete_text_view);
			quickSearch.setAdapter(searchAdapter);
	    	// From three typed characters on, asks the job for parts matching the text within the
	    	// loaded category ids. A part's name is suggested if it contains the text ignoring
	    	// case, otherwise its number if that does; "bol" would suggest "Bolt". Results are
	    	// sorted ignoring case. Shorter text or an empty response leaves the current
	    	// suggestions in place.
	    	quickSearchField.addTextChangedListener(new TextWatcher() {
				private String previousText = "";
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
			    	if (!s.toString().equals(previousText)) {
				    	if (s.toString().length() >= 3) {
				    		String filter = s.toString();
				    		SortableList<PartCatalog> response = job.findPartsByCategory(filter, categoryIds);
				    		if(response != null){
				    			if(response.size() > 0){
				    				searchResults = null;
				    				searchResults = new SortableList();
					    			for(int i = 0; i < response.size(); i++){
					    				PartCatalog catalog = response.get(i);
					    				String matchingName = catalog.getPartsName();
					    				String matchingNumber = catalog.getPartsNumber();
					    				if(matchingName.toLowerCase().contains(filter.toLowerCase())){
					    					searchResults.add(matchingName);
					    				}else if(matchingNumber.toLowerCase().contains(filter.toLowerCase())){
					    					searchResults.add(matchingNumber);
					    				}
					    			}
					    			Collections.sort(searchResults, String.CASE_INSENSITIVE_ORDER);
					    			searchAdapter.clear();
					    			for(int i = 0; i < searchResults.size(); i++){
					    				searchAdapter.add(searchResults.get(i));
					    			}
					    			quickSearch.setAdapter(searchAdapter);	
					    			searchAdapter.notifyDataSetChanged();
				    			}							
				    		}					    	
				    	}
			    	}
				}
			
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
					
				}
				@Override
				public void afterTextChanged(Editable arg0) {
					
				}
			});
	    	
	    	// A picked suggestion is resolved to a part and its category. The category spinner is
	    	// moved to the list index plus one, and price and tax are filled in: a suggested price
	    	// of 12.5 becomes "12.5", then padPrice gives "12.50", shown as "$12.50". A tax of
	    	// 7.25 becomes "7.250". Part lists are rebuilt and the part spinner is set by catalog
	    	// id.
	    	quickSearch.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position,
						long arg3) {
					selectedSearchText = (String)searchAdapter.getItem(position).toString();
					selectedPart = job.getPart(selectedSearchText, position);
					selectedCategory = job.getPartsCategory(selectedPart.getPartsCategoryId());
					if(categories.contains(selectedCategory)){
						int partCategoryIndex = categories.indexOf(selectedCategory);						
						selectedCategoryIndex = partCategoryIndex + 1;
						categorySpinner.setSelection(selectedCategoryIndex, true);
						
						String unitPrice = String.valueOf(selectedPart.getSuggestedUnitPrice());
	                    // Marks the next price text as written by code; the unit price watcher
	                    // resets it to false after each change.
	                    priceSetByCode = true;
				        unitPrice = padPrice(unitPrice);
					    
					    unitPriceField.setText("$" + unitPrice + zeroIfWhole(unitPrice));
					    String taxRate = String.valueOf(selectedPart.getTaxRate());
						taxRate = formatTaxRate(taxRate);
						taxRateField.setText(taxRate);
						
						resetPartOptions();
						loadPartOptions(selectedCategoryParts);
						
						if (getPartOptions().contains(selectedPart.getPartsName())) {
							selectedPartIndex = partIds.indexOf(selectedPart.getPartsCatalogId());
							partAdapter.clear();
							for(int i = 0; i < partNames.size(); i++){
								partAdapter.add(partNames.get(i));
							}
							partSpinner.setAdapter(partAdapter);
							partSpinner.setSelection(selectedPartIndex, true);
						}
					}
					hideKeyboard();
				}
			});
			
		}
		else {
			saveLabourCost();
			return rootLayout;
		}
		
		if (addMode)
		{
			// Only the placeholder loaded: it is replaced by a no-category message and the spinner
			// is locked.
			if(getCategoryNames().size() <= 1){
				categoryAdapter.clear();
				String noCategory = Localizer.getInstance().translate("invoices.part.no.part.category.available");
				categoryAdapter.add(noCategory);
				categorySpinner.setAdapter(categoryAdapter);
				selectedCategoryIndex = 0;
				categorySpinner.setSelection(selectedCategoryIndex, true);
				categorySpinner.setEnabled(false);
				if (categorySpinner.getSelectedView() != null)
					categorySpinner.getSelectedView().setEnabled(false);
			}
			// Any move to another category clears quick search. Position 0 resets the selection,
			// price and part spinner. Other positions load that category's parts, or a no-part
			// message when the list holds only the placeholder. Each pass ends by setting which
			// quantity field shows.
			categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					if(position != selectedCategoryIndex){
						quickSearchField.setText("");
					}
					selectedCategoryIndex = position;
					resetPartOptions();
					if(selectedCategoryIndex == 0){
						
						selectedCategory = null;
						selectedPart = null;
						selectedPartIndex = 0;
						quickSearchField.setText("");
						unitPriceField.setText("");
						addButton.setEnabled(false);
						if (getPartOptions().size() <= 1){
							partAdapter.clear();	
							partAdapter.add(partTitle);						
							partSpinner.setAdapter(partAdapter);							
						}
						partSpinner.setSelection(selectedPartIndex, true);
						setPartSpinnerEnabled(false);
					}
					else {
						partSpinner.setEnabled(true);
						loadPartOptions(selectedCategoryParts);
						partAdapter.clear();
						int nbNames = getPartOptions().size();
						for(int i = 0; i < nbNames; i++){
							partAdapter.add(partNames.get(i));
						}
						if (getPartOptions().size() <= 1){
							partAdapter.clear();	
							String noPart = Localizer.getInstance().translate("invoices.part.no.part.available");
							String label = (selectedCategoryIndex == 0) ? partTitle : noPart;
							partAdapter.add(label);						
							selectedPartIndex = 0;
						}
						partSpinner.setAdapter(partAdapter);
						partSpinner.setSelection(selectedPartIndex, true);
						// After a quick search pick, selects the picked part by name once, then
						// clears the pending text.
						if (!StringUtils.isBlank(selectedSearchText)){
							partSpinner.setSelection(partAdapter.getPosition(selectedPart.getPartsName()));
							selectedSearchText = "";
						}
					}			
					updateQuantityVisibility();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
				
			});
			
			// Moving to another part clears quick search unless the new name already equals the
			// search text. A real part fills in price, tax and quantities of 1; the placeholder
			// zeroes them and disables adding.
			partSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					String partName = (String) partNames.get(partSpinner.getSelectedItemPosition());
					if(position != selectedPartIndex && !(partName.equalsIgnoreCase(quickSearchField.getText().toString()))){
						quickSearchField.setText("");
					}
					selectedPartIndex = position;
					if(selectedPartIndex > 0){
						addButton.setEnabled(true);
						if(selectedCategory!=null)
							selectedPart = selectedCategory.findByCategoryAndCatalog(selectedCategory.getPartsCategoryId(), ((Integer)partIds.get(partSpinner.getSelectedItemPosition())).intValue());
						String price = String.valueOf(selectedPart.getSuggestedUnitPrice());
						price = padPrice(price);
					    unitPriceField.setText("$" + price + zeroIfWhole(price));
					    
						String taxRate = String.valueOf(selectedPart.getTaxRate());
						taxRate = formatTaxRate(taxRate);
						taxRateField.setText(taxRate);
						decimalQuantityField.setText("1.00");
						quantityField.setText("1");
						priceSetByCode = true;
					}else{
						unitPriceField.setText("$0.00");
						taxRateField.setText("0.000%");
						decimalQuantityField.setText("1.00");
						quantityField.setText("1");
						if(categorySpinner.getSelectedItemPosition() == 0 || getPartOptions().size() <=1){
							setPartSpinnerEnabled(false);
						}else{
							setPartSpinnerEnabled(true);	
						}						
						addButton.setEnabled(false);
					}	
					// Reset after every selection, so the next call compares its position against
					// 0.
					selectedPartIndex = 0;
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
				
			});
						
			// The part spinner starts with only its title; categories fill it later.
			partAdapter.add(partTitle);
			partSpinner.setAdapter(partAdapter);	
			
			updateQuantityVisibility();
		}
		else {
			// Edit mode shows only the stored category and part, each behind its title, and locks
			// both spinners once selected so the part cannot be switched.
			if (editingPart != null) {
				quickSearchField.setEnabled(false);

				categoryAdapter.clear();
				categoryAdapter.add(categoryTitle);
				categoryAdapter.add(editingPart.getPartsCategoryName());
				categorySpinner.setAdapter(categoryAdapter);
				categorySpinner.setSelection(1);

				categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						categorySpinner.setEnabled(false);
						categorySpinner.getSelectedView().setEnabled(false);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

				partAdapter.clear();
				partAdapter.add(partTitle);
				partAdapter.add(editingPart.getPartsCatalogName());
				partSpinner.setAdapter(partAdapter);
				partSpinner.setSelection(1);
				partSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						partSpinner.setEnabled(false);
						partSpinner.getSelectedView().setEnabled(false);
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

				// The stored price is padded, reduced to its digits and passed to
				// StringUtils.formatCurrency, then padded again; 12.5 becomes "12.50" and then the
				// digits "1250".
				String unitPrice = (String.valueOf(editingPart.getUnitPrice()));
				unitPrice = padPrice(unitPrice);
			    String cleanString = unitPrice.replaceAll("[^0-9]", "");
			    
			    if (!StringUtils.isBlank(cleanString))
			    	unitPrice = StringUtils.formatCurrency(String.valueOf(Long.parseLong(cleanString)));
			    unitPrice = padPrice(unitPrice);
                priceSetByCode = true;
			    unitPriceField.setText(unitPrice);
				
			    
				String taxRate = String.valueOf(editingPart.getTaxRate());
				taxRate = formatTaxRate(taxRate);
				taxRateField.setText(taxRate);
				Double valueToDisplay = editingPart.getQuantity();
		
				// Labour quantities use two decimals with a US point, so 2.5 shows as "2.50";
				// other parts show the whole part, so 3.0 shows as "3".
				if (editingPart.isLabourPart())
				{
					DecimalFormat decimalFormat=new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
					String editPartValue = decimalFormat.format(valueToDisplay);
					decimalQuantityField.setText(editPartValue);
					
					quantityLayout.setVisibility(View.GONE);
					decimalQuantityLayout.setVisibility(View.VISIBLE);						
				}
				else
				{
					quantityField.setText(Integer.toString(valueToDisplay.intValue()));
					quantityLayout.setVisibility(View.VISIBLE);
					decimalQuantityLayout.setVisibility(View.GONE);
				}
			}
		}
		return rootLayout;
	}
	
	/**
	 * Runs on sync completion while this screen is shown, because onShow registers it. A changed
	 * job set with no trip job id (zero or below) means the job is gone: the pending labour
	 * cost is discarded and the screen closes.
	 */
	@Override
	public void onSyncComplete(SyncTask.SyncStatus status) {
		String TAG = "InvoiceAddPartController";
		LOG.info(TAG,"OnChange");

		if (status.isJobsChanged() && UserSettings.getInt("invoice.trip.job.id", -1) <= 0) 
		{
			LOG.info(TAG,"Selected Job is Deleted");
			relatedJobId = -1;
			UserSettings.removeSetting("invoice.screen.data.labour.cost");

			DialogManager.getInstance().back();
			return;
		}
		
		// Part or category changes show a dialog. On OK, edit mode saves and leaves only if the
		// edited part's catalog row is gone. Add mode rebuilds the screen.
		if (status.isPartsChanged() || status.isPartCategoriesChanged()) {			
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					if (editMode && editingPart != null) {
						if (editingPart.isPartsCatalogUnused(editingPart.getPartsCatalogId())){
							saveLabourCost();
						}
					} else if (addMode){							
							DialogManager.getInstance().refresh();
					}
					dialog.dismiss();
				}
			};
			final MessageDialog dialogConfig = new MessageDialog("invoices.part.updated.title", status.getText(),
					"confirm.ok", listener);
			dialogConfig.useErrorIcon();
			dialogConfig.setQuiet(true);
			dialogConfig.setBeepOnShow(true);
			DialogManager.getInstance().showDialog(dialogConfig);		
		}
		
		// Parts changes in add mode refresh the screen right away as well, without waiting for the
		// dialog's OK; edit mode waits for the dialog.
		if (status.isPartsChanged()) 
		{
			if (editMode){
				return;
			}
			if (addMode){
				
				DialogManager.getInstance().refresh();	
			}			
		}
    }
	
	/**
	 * Rebuilds the category names and ids lists with the title and "-1" in slot 0. Blank names and
	 * ids of -1 are skipped. categoryTitle must already be set.
	 */
	public void loadCategories(){
		categoryNames = null;
		categoryNames = new SortableList<String>();
		categoryNames.add(categoryTitle);
		categoryIds = null;
		categoryIds = new SortableList<String>();
		categoryIds.add("-1");
		if(categories != null){
			int nbCategories = categories.size();
			for(int i = 0; i < nbCategories; i++){
				String categoryName = getCategoryName(categories.get(i));
				if(!StringUtils.isBlank(categoryName)){
					categoryNames.add(categoryName);
				}
				int categoryId = getCategoryId(categories.get(i));
				if(categoryId != -1){
					categoryIds.add(Integer.valueOf(categoryId));
				}
			}
		}
	}
	
	/**
	 * Resets the part lists to their placeholders and, for a category position other than 0, loads
	 * that category's parts. As a side effect loadPartsForCategory also sets selectedCategory.
	 * Names are filled in only by a later loadPartOptions call.
	 */
	public void resetPartOptions(){
		selectedCategoryParts = null;
		partNames = null;
		partNames = new SortableList<String>();
		partNames.add(partTitle);
		partIds = null;
		partIds = new SortableList<String>();
		partIds.add("-1");
		if(categories != null && selectedCategoryIndex != 0){
			selectedCategoryParts = loadPartsForCategory(selectedCategoryIndex);
		}
	}
	
	/**
	 * The parameter hides the field of the same name, so the field is reached through this. The
	 * given list is sorted in place by lowercased name: "bolt" and "Anchor" give the names [title,
	 * Anchor, bolt] and ids [-1, id of Anchor, id of bolt]. Blank names and ids of -1 are skipped.
	 */
	private void loadPartOptions(SortableList<PartCatalog> partNames){
		this.partNames = null;
		this.partNames = new SortableList<PartCatalog>();
		this.partNames.add(partTitle);
		partIds = null;
		partIds = new SortableList<String>();
		partIds.add("-1");
		
		if (partNames != null) {
			if (partNames.size() > 0) {
				java.util.Collections.sort(partNames, new Comparator() {
					public int compareParts(PartCatalog o1, PartCatalog o2){
						String s1 = o1.getPartsName().toLowerCase();
						String s2 = o2.getPartsName().toLowerCase();
						return s1.compareTo(s2);
					}
					@Override
					public int compare(Object arg0, Object arg1) {
						return compareParts((PartCatalog)arg0, (PartCatalog)arg1);
					}
				});
			}
			for(int i = 0; i < partNames.size(); i++){
				String partName = getPartName(partNames.get(i));
				if(!StringUtils.isBlank(partName)){
					this.partNames.add(partName);
				}		
				int partId = getCatalogId(partNames.get(i)); 
				if(partId != -1){
					partIds.add(Integer.valueOf(partId));
				}			
			}
		}		
	}
	
	/**
	 * Maps a spinner position to a categories index by subtracting one, with position 0 treated as
	 * index 0. An index past the end returns an empty list and leaves selectedCategory unchanged.
	 */
	private SortableList<PartCatalog> loadPartsForCategory(int selectedPartsCategory){
		
		int selectedCategoryIndex = 0;
		int partsCategoryIndex = selectedPartsCategory;
		SortableList<PartCatalog> parts = new SortableList<PartCatalog>();

		if(partsCategoryIndex > 0){
			selectedCategoryIndex = partsCategoryIndex-1;
		}
		if(selectedCategoryIndex < categories.size()){
			selectedCategory = categories.get(selectedCategoryIndex);
			int selectedCategoryIdFilter;
			selectedCategoryIdFilter = selectedCategory.getPartsCategoryId();
			parts = selectedCategory.getPartsByCategory(selectedCategoryIdFilter);
		}
		return parts;
	}
	
	/**
	 * With no previous id, which is zero or below, it starts from the work id plus a SecureRandom
	 * offset below the given bound; otherwise it uses the last id plus one. A taken id recurses
	 * from that id, so with last 500 and 501 stored it returns 502. The result is saved as the
	 * last created id.
	 */
	private int allocatePartId(int lastId)
    {
        int newPartId = lastId;

        if (newPartId <= 0)
        {
            SecureRandom randomGenerator = new SecureRandom();
            int offset = Application.getInstance().getUserSettings().getWorkId();
            newPartId = offset + randomGenerator.nextInt(1073741823);
        }
        else
            newPartId += 1;

        if (ServiceManager.getInstance().getPersistenceService().load(InvoicePart.INVOICE_PART_TABLE, Integer.valueOf(newPartId)) != null)
            newPartId = allocatePartId(newPartId);

        UserSettings.setLong("last.created.invoice.part.id", newPartId);

        return newPartId;
    }
	
	/**
	 * Shows an error dialog whose only button dismisses it.
	 */
	private void showError(String msg)
	{
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                dialog.dismiss();
            }
        };

        MessageDialog dlgConfig = new MessageDialog("error.title", msg, "confirm.ok", listener);
        dlgConfig.useErrorIcon();
        dlgConfig.setQuiet(true);
        DialogManager.getInstance().showDialog(dlgConfig);		
	}
	
	/**
	 * Reports a failed scan and returns search and both spinners to their placeholders, so no
	 * stale selection can be added.
	 */
	public void showAddPartError()
	{
		showError(Localizer.getInstance().translate("invoices.addParts.error"));
		quickSearchField.setText("");
		categorySpinner.setSelection(0, true);
		partSpinner.setSelection(0, true);
	}

	
	/**
	 * All digits gain "00". Digits, one character and one more digit gain "0", so "12.5" becomes
	 * "12.50" and "12.0" becomes "12.00". Longer texts such as "12.25" are returned unchanged.
	 */
	private static String padPrice(String sValue) 
	{
		String dollarPatternString = "[0-9]+";
		Matcher dollarPattern = Pattern.compile(dollarPatternString).matcher(sValue);
		
		String dollarZeroPatternString = "[0-9]+.0";
		Matcher dollarZeroPattern = Pattern.compile(dollarZeroPatternString).matcher(sValue);
		
		String dollarCentPatternString = "[0-9]+.[1-9]";
		Matcher dollarCentPattern = Pattern.compile(dollarCentPatternString).matcher(sValue);
		
		boolean dollarMatches = dollarPattern.matches();
		boolean dollarZeroMatches = dollarZeroPattern.matches();
		boolean dollarCentMatches = dollarCentPattern.matches();		

		String s = sValue;
		if (dollarMatches)
		    s += "00";
		else if (dollarZeroMatches || dollarCentMatches)
			s += "0";
		
		return s;
	}
	
	/**
	 * Pads the fraction out to three places: "7.5" gives "7.500" and "7.25" gives "7.250", while
	 * "7.125" is unchanged. A digits-only text gains "000".
	 */
	private static String formatTaxRate(String sValue) 
	{
		String dollarPatternString = "[0-9]+";
		Matcher dollarPattern = Pattern.compile(dollarPatternString).matcher(sValue);
		
		String singleDigitPatternString = "[0-9]+.[0-9]";
		Matcher singleDigitPattern = Pattern.compile(singleDigitPatternString).matcher(sValue);
		
		String doubleDigitPatternString = "[0-9]+.[0-9][0-9]";
		Matcher doubleDigitPattern = Pattern.compile(doubleDigitPatternString).matcher(sValue);
		
		boolean dollarMatches = dollarPattern.matches();
		boolean singleDigitMatches = singleDigitPattern.matches();
		boolean doubleDigitMatches = doubleDigitPattern.matches();		

		String s = sValue;
		if (dollarMatches)
		    s += "000";
		else if (singleDigitMatches)
			s += "00";
		else if (doubleDigitMatches)
			s += "0";
		
		return s;
	}
	
	/**
	 * Runs on every exit from the screen. In edit mode it strips "$" and "," from the pending
	 * labour cost, so "$1,200.00" becomes 1200.0, stores it as LABOUR_COST on the part's invoice
	 * and removes the setting. It navigates back in every mode.
	 */
	private void saveLabourCost()
	{
		if (editMode && editingPart != null) {
			String laborCost = UserSettings.getString("invoice.screen.data.labour.cost");
			laborCost = laborCost.replace("$", "");
			laborCost = laborCost.replace(",", "");
			laborCost = laborCost.trim();
			if (!StringUtils.isBlank(laborCost)) {
				int invoiceId = editingPart.getInvoiceId();
				Invoice invoice = (Invoice)ServiceManager.getInstance().getPersistenceService().load(Invoice.INVOICE_TABLE, Integer.valueOf(invoiceId));
				if (invoice != null)
				{
					invoice.setDouble("LABOUR_COST", Double.parseDouble(laborCost));
					ServiceManager.getInstance().getPersistenceService().save(invoice);
				}
				UserSettings.removeSetting("invoice.screen.data.labour.cost");
			}				
		}
		DialogManager.getInstance().back();
	}
	
	/**
	 * Uses rootLayout's window token, so it is usable only after createView.
	 */
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Undoes onShow: drops the layout listener and sync callback and restores pan mode for the
	 * soft keyboard.
	 */
	@Override
	public void onHide() 
	{
		super.onHide();
		if (keyboardListener != null)
		{
			final View contentView = NativeActivity.instance.findViewById(android.R.id.content);
			contentView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
			keyboardListener = null;
		}
		ServiceManager.getInstance().getCommunicationService().removeSyncCallback(this);
		NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	/**
	 * Tab bar is hidden while the soft keyboard is up.
	 */
	@Override
    public boolean isTabsVisible()
    {
    	return !keyboardShown;
    }
	
	/**
	 * Infers the soft keyboard from layout changes. With resize mode set in onShow the content
	 * view shrinks when the keyboard opens, so a gap over 100 pixels between root and content
	 * heights counts as shown. The flag changes state only on a transition, so each change logs
	 * once.
	 */
	private class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{	
		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public void onGlobalLayout() 
		{
			View contentView = NativeActivity.instance.findViewById(android.R.id.content);

			int heightDiff = contentView.getRootView().getHeight() - contentView.getHeight();
			
			if (heightDiff > 100 && !keyboardShown) 
			{				
				keyboardShown = true;
				LOG.info("InvoiceAddPartController", "InvoiceAddPart : KeyBoard is SHOWN");
							
				// hide the view with id 5001 while the keyboard is shown
				View overlay = NativeActivity.instance.findViewById(5001);
				if (overlay != null) overlay.setVisibility(View.GONE);
				
			} 
			else if (heightDiff <= 100 && keyboardShown) 
			{			
				keyboardShown = false;
				LOG.info("InvoiceAddPartController", "InvoiceAddPart : KeyBoard is HIDDEN");
			
				// Shows the same view again once the keyboard is gone.
				View overlay = NativeActivity.instance.findViewById(5001);
				if (overlay != null) overlay.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Adds the keyboard listener only if none is registered, subscribes to sync results, and
	 * switches to resize mode so the content view shrinks under the keyboard, which
	 * KeyboardLayoutListener measures.
	 */
	@Override
	public void onShow() 
	{
		super.onShow();
		
		if (keyboardListener == null)
		{
			keyboardListener = new KeyboardLayoutListener();
			NativeActivity.instance.findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
		}
		
		ServiceManager.getInstance().getCommunicationService().addSyncCallback(this);
     
		NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 		
	}
	
	
	/**
	 * Back goes through saveLabourCost, which also performs the navigation.
	 */
	@Override
	public void onBack()
	{
		refreshPending = true;		
		saveLabourCost();				
	}
	
	/**
	 * Writes any pending labour cost before the base class tears the controller down.
	 */
	@Override
	public void onDestroy()
	{
		refreshPending = true;
		saveLabourCost();		
		super.onDestroy();
	}
}

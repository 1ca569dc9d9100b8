/*
 * Lists the saved form drafts, newest first, as rows that can be opened for editing or swiped
 * right-to-left to reveal a delete button. createAdapter loads every FormDraftRecord into the
 * drafts field. The adapter's getView, the click handler and deleteDraft all index that same list
 * by row position, so drafts must be rebuilt whenever the adapter is. The view ids held as fields
 * here equal the ids the inner adapter gives the views it builds, which is how onItemClick finds
 * the delete button and date label in a tapped row. selectedView, selectedPosition, itemExpanded
 * and selectionToggled carry the swipe-reveal state between taps. They are reset after
 * configuration changes, after syncs that change forms or jobs, after deletes and when the header
 * is built.
 */
package com.brasatix.biz.form;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils.TruncateAt;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.SyncTask.SyncStatus;
import com.brasatix.device.controller.ListController;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.MenuItem2;
import com.brasatix.device.ui.Screen;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DateFormatter;
import com.brasatix.collections.ItemComparator;
import com.brasatix.collections.SortableList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;

public class DraftFormListController extends ListController {
	/**
	 * Draft records in display order; row position N in the adapter and in every handler refers to
	 * drafts.get(N).
	 */
	private SortableList drafts;
	private LinearLayout savedFormsLayout;
	private Button formsTabButton;
	private Button savedFormsTabButton;
	private LayoutInflater inflater;
	protected DraftFormAdapter adapter4;
	private int itemWidth;
	/**
	 * Holds the TableRow of the item whose delete button was last shown, not the whole item
	 * layout, so lookups by deleteButtonId and hiddenTextId run directly on it.
	 */
	private View selectedView;
	/**
	 * -1 means no row is selected; itemExpanded is true while a delete button is showing, and
	 * selectionToggled decides whether a repeated swipe on the same row hides or shows the button.
	 */
	int selectedPosition = -1;
	boolean itemExpanded = false;
	boolean selectionToggled = true;
	LinearLayout tabView;

	/**
	 * These ids must equal the ones DraftFormAdapter sets: table 3, row 5, date label 10, delete
	 * button 12. hiddenTextId is therefore the date label, and rowHeightId 13 is the id given to
	 * the whole item layout, whose height sizes the delete button.
	 */
	private int tableLayoutId = 3;
	private int hiddenTextId = 10;
	private int deleteButtonId = 12;
	private int rowHeightId = 13;
	private int rowId = 5;

	public DraftFormListController() {
		super("DraftFormListController");
		setMenuDisabled(true);
	}
	
	/**
	 * No sort menu is offered, so no comparator is built and the list keeps the order set in
	 * createAdapter.
	 */
	@Override
	public Comparator<? extends PersistentObject> createComparator(MenuItem2 menuItem, boolean reverse) {
		return null;
	}

	private boolean isFormEntry(Object value) {
		return (value instanceof FormField);
	}
	
	/**
	 * Loads a multimedia message by its numeric primary key given as text, returning null for
	 * null, empty or blank input. Blanks are stripped only for the emptiness check, not before
	 * parsing, and a non-numeric key makes Long.parseLong throw NumberFormatException.
	 */
	public static MultiMediaMessage findFormById(String formPK) {
		MultiMediaMessage formMultimedia = null;

		if(formPK != null && formPK.trim().length() > 0) {
			Long mid = Long.parseLong(formPK);
			formMultimedia = (MultiMediaMessage)ServiceManager.getInstance().getPersistenceService().load(MultiMediaMessage.definition, new Long(mid.longValue()));
		}

		return formMultimedia;
	}

	/**
	 * Rows are rebuilt on rotation, so the swipe selection is dropped and the dialog stack redrawn
	 * rather than keeping references to old views.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		itemExpanded = false;
		DialogManager.getInstance().refresh();
		selectedPosition = -1;
		selectedView = null;
	}

	@Override
	public void onSyncComplete(SyncStatus status) {		
		// Only a sync that changed forms or jobs refreshes the screen; because the refresh
		// rebuilds rows, the selection references are cleared with it.
		if(status.isFormsChanged() || status.isJobsChanged()) {
			DialogManager.getInstance().refresh();
			itemExpanded = false;
			selectedPosition = -1;
			selectedView = null;
		}
	}

	/**
	 * Reloads every draft, sorted by UPDATE_TIME descending, into drafts and returns an adapter
	 * with the same item count. The adapter list holds each draft's FORM_METADATA, but getView
	 * reads drafts by position, so only its length matters there. With no drafts, an existing
	 * adapter is cleared and reused, and an empty one is created only the first time.
	 */
	@Override
	public ArrayAdapter createAdapter(Context context) {		
		drafts = ServiceManager.getInstance().getPersistenceService().queryAll(FormDraftRecord.DESCRIPTOR).sorted(new ItemComparator() {
			@Override
			public int compare(Object first, Object second) {
				// Newest first: the draft updated later goes ahead.
				return ((FormDraftRecord)second).getDate("UPDATE_TIME").compareTo(((FormDraftRecord)first).getDate("UPDATE_TIME"));
			}	
		});

		SortableList list = new SortableList();
		for(int i= 0; i < drafts.size(); i++) {
			FormDraftRecord formDraft = (FormDraftRecord)drafts.get(i);
			list.add(formDraft.get("FORM_METADATA"));
		}

		// Clearing first empties the old adapter whether or not a new one replaces it, so with
		// zero drafts the reused adapter shows the empty message.
		if(adapter4 != null) {
			adapter4.clear();
		}

		if(list.size() > 0) {
			adapter4 = new DraftFormAdapter(context, list);	
		} else if(adapter4 == null) {
			adapter4 = new DraftFormAdapter(context, new ArrayList());	      	
		}

		return adapter4;
	}

	/**
	 * Deletes the draft at this row position. Its field list and draft record are removed by the
	 * draft's ID, then attachment and cascade-list data named by the form's fields are released.
	 * Nothing is deleted when the draft has no form metadata. The selection state is reset and the
	 * dialog stack refreshed afterwards, so the list is rebuilt without the row.
	 */
	public void deleteDraft(int position) {
		FormDraftRecord formDraft = (FormDraftRecord)drafts.get(position);

		FormRecord form = formDraft.getFormMetadata();
		// The ID is read as text and parsed, so it must be a decimal integer or Integer.parseInt
		// throws.
		int formDraftId = Integer.parseInt(formDraft.get("ID").toString());

		FormDraftFieldsRecord fieldList = (FormDraftFieldsRecord) ServiceManager.getInstance().getPersistenceService().load(FormDraftFieldsRecord.DESCRIPTOR, Integer.valueOf(formDraftId));
		if(form != null) {
			if(fieldList != null) {
				form.setFieldList(fieldList);
			}
			//Clear the saved form from the list of drafts..
			ServiceManager.getInstance().getPersistenceService().deleteObject(FormDraftFieldsRecord.DESCRIPTOR, Integer.valueOf(formDraftId));
			ServiceManager.getInstance().getPersistenceService().deleteObject(FormDraftRecord.DESCRIPTOR, Integer.valueOf(formDraftId));

			// Cleanup walks all fields of the form's pages once, on the first FormField element.
			Enumeration fields = form.getElements();
			boolean isFormEntry = false;

			while (fields.hasMoreElements()) {
				Object field = fields.nextElement();
				isFormEntry = isFormEntry(field);
				if(isFormEntry) {
					for(FormField formEntry : (SortableList<FormField>) form.getPages().getFields()){ 
						String formValue ="";
						if(formEntry.get("VALUE")!=null){
							formValue = formEntry.get("VALUE").toString();
						}
						// DATA_TYPE 100 and 113 fields hold attachment ids. Each one is loaded;
						// its media file is deleted through the camera service when a path is set,
						// and its record is removed. Example: VALUE "7,9" handles messages 7 and
						// 9, while an empty VALUE splits into one empty string, which findFormById
						// maps to null, so nothing is removed.
						if(Integer.parseInt(formEntry.get("DATA_TYPE").toString())==100 || Integer.parseInt(formEntry.get("DATA_TYPE").toString())==113){
							// multimedia attachments, stored as a comma separated list of ids
							String formEntryValues[] =formValue.split(",");
							if (formEntryValues.length>0) {
								for(int i=0; i<formEntryValues.length;i++){
								MultiMediaMessage formEntryMultimedia = findFormById(formEntryValues[i]);
								if(formEntryMultimedia != null) {								
									ServiceManager serviceManager = ServiceManager.getInstance();

									if(formEntryMultimedia.getMediaPath() != null && serviceManager != null) {
										serviceManager.getCameraService().deleteMedia(formEntryMultimedia.getMediaPath());
									}
									formEntryMultimedia.remove();
								}
								}
							}
						}else if(Integer.parseInt(formEntry.get("DATA_TYPE").toString())==119){
							//CASCADE LIST
							int count=CascadeListDraftData.getCount(formEntry.get("CASCADE_FILE_VERSION").toString());
							// Type 119 fields share cascade-list data by CASCADE_FILE_VERSION with
							// a count. Above 1 it is decremented and saved, so 3 becomes 2. At 1
							// or less the data record is removed.
							CascadeListDraftData data = CascadeListDraftData.findByVersion(formEntry.get("CASCADE_FILE_VERSION").toString());
							if(count > 1){									
								count--;
								if(data != null){
									data.setInt("COUNT_VALUE", count);
								}
								ServiceManager.getInstance().getPersistenceService().save(data);
							}else{
								if(data != null){
									ServiceManager.getInstance().getPersistenceService().remove(data);
								}								
							}
						}	
					  }
					  // Ends the element loop, so the page fields are processed a single time even
					  // when the form has several FormField elements.
					  break;
				  }
				}
		   }		
		itemExpanded = false;  
		DialogManager.getInstance().refresh();
		selectedPosition = -1;
		selectedView = null;
	}

	@Override
	protected View createHeaderView(Context context) {
		// Builds the tab bar above the list. The forms tab swaps this screen for the form list,
		// and the saved tab keeps its label text with the draft count appended: label X with 4
		// drafts becomes X(4). Selection state is reset, since rows will be rebuilt.
		if(inflater == null) {
			inflater = LayoutInflater.from(context);
		}

		tabView = (LinearLayout) inflater.inflate(R.layout.tab_view_saveform_layout, null);

		formsTabButton = (Button) tabView.findViewById(R.id.forms_tabbutton);
		savedFormsTabButton  = (Button) tabView.findViewById(R.id.SavedForms_tabButton);
		savedFormsLayout  = (LinearLayout) tabView.findViewById(R.id.savedforms_tablayout);

		formsTabButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AnalyticsUtil.logEvent("FormsList.Tab.Form.Select.Tap");
				DialogManager.getInstance().back();
				DialogManager.getInstance().push(new FormListController());
			}

		});
		// Only the size of this query is used, for the tab count, so its sort order has no effect
		// on the label.
		SortableList list = ServiceManager.getInstance().getPersistenceService().queryAll(FormDraftRecord.DESCRIPTOR).sorted(new ItemComparator() {
			@Override
			public int compare(Object form, Object nextForm) {
				return ((FormDraftRecord)form).getDate("UPDATE_TIME").compareTo(((FormDraftRecord)nextForm).getDate("UPDATE_TIME"));
			}
	  	});
		String savedFormTabButtonNameCount = savedFormsTabButton.getText() +
				"("+list.size()+")";
		savedFormsTabButton.setText(savedFormTabButtonNameCount);	

		// Returning false leaves touches on the tab area unconsumed, so they pass on to normal
		// click handling.
		savedFormsLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		itemExpanded = false;
	    selectionToggled = true;
	    selectedView = null;
		return tabView;
	}


	@Override
	public String getTypeCode() {	
		return Localizer.getInstance().getString("forms.title");
	}

	/**
	 * Gives the delete button width as 27 percent of the display width in pixels: 1080 px gives
	 * 29160 / 100 = 291, since integer division drops the fraction.
	 */
	public int computeItemWidth(Context context) {
		//Get the width of the display then compute a percentage of it only.
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return (metrics.widthPixels*27)/100;
	}

	@Override
	public String getEmptyMessage(){
		return Localizer.getInstance().getString("forms.list.nodraftformsitem");
	}

	@Override
	public void onClick(View sender) {
		
	}

	/**
	 * Handles three cases. A right-to-left swipe reveals the delete button on the tapped row and
	 * hides it on the previously selected row. Any other swipe, or a plain tap while a button is
	 * showing, only collapses the previous row. A plain tap with nothing expanded opens the draft
	 * in a FormController.
	 */
	@Override
	public void onItemClick(AdapterView<?> hostView, View view, int position, long id) {
		
		AnalyticsUtil.logEvent("FormsDraftList.Select.Tap");
		if(touchListener.isSwiping()) {		
			//Display the delete button in the selected cell. This will
			//only occur for the RL gesture...
			if(touchListener.getGesture() == SwipeListener.Gesture.RL) {										 					
				RelativeLayout rl = (RelativeLayout) view;
				rl.setAnimation(createSlideAnimation());
				rl.setVisibility(View.VISIBLE);

				TableRow selectedRow = null;
				// The item layout built by getView holds the table whose row has id rowId. The
				// delete button there is stretched to the item layout's height, since findViewById
				// on the layout matches its own id 13, and the date label in that cell is hidden
				// while the button shows.
				if(rl.findViewById(tableLayoutId) !=  null) {
					TableLayout tl=(TableLayout) rl.findViewById(tableLayoutId);
					selectedRow = (TableRow) tl.findViewById(rowId );

					if(tl.findViewById(rowId ).findViewById(deleteButtonId) != null) {
						selectedRow = (TableRow) tl.findViewById(rowId);
						selectedRow.findViewById(deleteButtonId).setMinimumHeight(rl.findViewById(rowHeightId).getHeight() );
						if(selectedRow.findViewById(hiddenTextId) != null)
							selectedRow.findViewById(hiddenTextId).setVisibility(View.GONE);

						selectedRow.findViewById(deleteButtonId).setVisibility(View.VISIBLE);
						itemExpanded = true;
					}	  
				}
				// For a different position the button moves from the old row to the new one. For
				// the same position, selectionToggled true hides it again and false shows it
				// again, so repeated swipes on one row alternate.
				if(selectedView != null && selectedView.findViewById(deleteButtonId) != null ) {
					if(selectedPosition != position) {	 
						selectedView.findViewById(deleteButtonId).setVisibility(View.GONE);

						if(selectedView.findViewById(hiddenTextId) != null )
							selectedView.findViewById(hiddenTextId).setVisibility(View.VISIBLE);

						selectedRow.findViewById(deleteButtonId).setVisibility(View.VISIBLE);
						selectedRow.findViewById(deleteButtonId).setMinimumHeight(rl.findViewById(rowHeightId).getHeight());
						if(selectedRow.findViewById(hiddenTextId) != null)
							selectedRow.findViewById(hiddenTextId).setVisibility(View.GONE);
						itemExpanded = true;
						selectionToggled = true;										   	  
					}
					else if(selectionToggled) {
						//The touch was on the selected item again.
						//Collapse the expanded view.
						selectedRow.findViewById(deleteButtonId).setVisibility(View.GONE);
						if(selectedRow.findViewById(hiddenTextId) != null)
							selectedRow.findViewById(hiddenTextId).setVisibility(View.VISIBLE);
						itemExpanded = false;
						selectionToggled = false;
					}  
					else {
						selectedRow.findViewById(deleteButtonId).setVisibility(View.VISIBLE);
						selectedRow.findViewById(deleteButtonId).setMinimumHeight(rl.findViewById(rowHeightId).getHeight());
						
						if(selectedRow.findViewById(hiddenTextId) != null)
							selectedRow.findViewById(hiddenTextId).setVisibility(View.GONE);
						itemExpanded = true;
						selectionToggled = true;
					}
				}

				if(selectedPosition != position) {
					selectedPosition = position;
				}

				// Remembered so the next tap can collapse this row.
				selectedView = selectedRow;
			} else {
				//Collapse the previously selected cell.
				if(selectedView != null &&  selectedView.findViewById(deleteButtonId) != null ) {				   
					selectedView.findViewById(deleteButtonId).setVisibility(View.GONE);
					if(selectedView.findViewById(hiddenTextId) != null)
						selectedView.findViewById(hiddenTextId).setVisibility(View.VISIBLE);
				}
				// Setting selectionToggled to false means the next right-to-left swipe on the same
				// row shows the button instead of hiding it.
				if(itemExpanded) {
					itemExpanded = false;
					selectionToggled = false;
				}
			}
		} else {
			//Collapse the previously selected cell.
			if(selectedView != null && selectedView.findViewById(deleteButtonId) != null ) {
				selectedView.findViewById(deleteButtonId).setVisibility(View.GONE);
				if(selectedView.findViewById(hiddenTextId) != null)
					selectedView.findViewById(hiddenTextId).setVisibility(View.VISIBLE);
			}
			// A tap while a button is showing only collapses it; the draft opens on a later tap
			// once nothing is expanded.
			if(itemExpanded) {
				itemExpanded = false;
				selectionToggled = false;
			} 
			else {     	
				// position indexes drafts directly, which holds because the adapter count was
				// taken from drafts in the same order.
				FormDraftRecord formDraft = (FormDraftRecord)drafts.get(position);

				FormRecord form = formDraft.getFormMetadata();
				int formDraftId = Integer.parseInt(formDraft.get("ID").toString());

				FormDraftFieldsRecord fieldList = (FormDraftFieldsRecord) ServiceManager.getInstance().getPersistenceService().load(FormDraftFieldsRecord.DESCRIPTOR, Integer.valueOf(formDraftId));
				// A draft without form metadata cannot be opened. A quiet dialog that beeps is
				// shown instead, and tapping OK dismisses it and refreshes the screen.
				if(form == null) {
					DialogInterface.OnClickListener onClickListener  = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface anInterface, int anInt)
						{
							anInterface.dismiss();
							DialogManager.getInstance().refresh();
						}
					};

					MessageDialog messageDialog = new MessageDialog( "pleasewait.title",Localizer.getInstance().getString("forms.update.msg"), "confirm.ok",onClickListener);
					messageDialog.setQuiet(true);
					messageDialog.setBeepOnShow(true);
					DialogManager.getInstance().showDialog(messageDialog);
					return;
				}

				if(fieldList != null) {
					form.setFieldList(fieldList);
				}
				DialogManager.getInstance().push(new FormController(form, null, null, null, false, false, formDraftId));   
			}
		   }
	}

	/**
	 * Builds each row as a RelativeLayout with an icon, a one-line title, a two-line description
	 * and a right-aligned table. The table's single row holds the date label and a hidden delete
	 * button. Views are created once per new layout, and their content is refilled on every call.
	 */
	private class DraftFormAdapter extends ArrayAdapter<FormRecord> {    
		private int imageId = 1;
		private int titleId = 2;
		private int tableId = 3;
		private int descriptionId = 4;
		private int rowId = 5;
		private int dateId = 10;
		private int deleteButtonId = 12;

		/**
		 * Set on the whole item layout; the controller looks it up as rowHeightId to size the
		 * delete button.
		 */
		private int itemLayoutId = 13;

		private DraftFormAdapter(Context context, ArrayList<FormRecord> aList) {
			super(context, android.R.layout.simple_list_item_1, aList);	
		}

		/**
		 * Adds a hidden red delete button to the row unless one with deleteButtonId is already
		 * there. getView empties the row before calling this, so a fresh button carrying the
		 * current position is added on every bind, and its click deletes the draft at that
		 * position.
		 */
		void addDeleteButton(Context context, ViewGroup parent, final int position, ViewGroup realConvertView) {
			if(parent.findViewById(deleteButtonId) == null) {
				Button bt = new Button(context); 					
				bt.setText("Delete");
				bt.setVisibility(View.GONE);
				bt.setPadding(Screen.BUTTON_ID_20, 0, Screen.BUTTON_ID_20, 0);
				bt.setId(deleteButtonId);
				bt.setGravity(Gravity.CENTER);		

				ViewStyler.getInstance().applyStyle((TextView) bt, "formlist.itemname");

				bt.setBackgroundColor(Color.RED);
				bt.setTextColor(Color.WHITE);		    
				bt.setWidth(itemWidth);
				bt.setHeight(LayoutParams.FILL_PARENT);

				// The height is read at bind time, so on a new, unmeasured layout it is 0;
				// onItemClick later sets the minimum height from the measured item.
				bt.setMinimumHeight(realConvertView.getHeight());
				// Not focusable, so a tap on the row still reaches the list's item click handler
				// instead of being taken by the button.
				bt.setFocusableInTouchMode(true);
				bt.setFocusable(false);

				bt.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View clicked) {
						deleteDraft(position);
					}
			    });
				parent.addView(bt);
			}
		}

		/**
		 * Adds the update-time label unless one exists. It shows the time alone for today,
		 * "Yesterday " plus the time when DateFormatter.isRecent is true, and otherwise the date,
		 * a space and the time. dateValue must be a Date, and a null value throws when its time is
		 * read.
		 */
		void addDateLabel(Context context, ViewGroup parent, Object dateValue) {	  	
		  	if(parent.findViewById(dateId) == null) {
		  	  TextView tv = new TextView(context);

		  	  String uploadDate = null;
			  Date value = (Date)dateValue;
			  DateFormatter.formatDate(value);
			  if (DateUtils.isToday(value.getTime())) {
				uploadDate = DateFormatter.formatTime(value);
			  } else {	
				uploadDate = DateFormatter.isRecent(value) ? "Yesterday " : DateFormatter.formatDate(value) + " ";
				uploadDate += DateFormatter.formatTime(value);	
			  }

		  	  tv.setText(uploadDate);
			  tv.setPadding(Screen.BUTTON_ID_1, Screen.BUTTON_ID_3, Screen.BUTTON_ID_1, 0);

		  	  tv.setId(dateId);
		  	  tv.setVisibility(View.VISIBLE);

		  	  ViewStyler.getInstance().applyStyle(tv, "formlist.item.text");
		      parent.addView(tv);
		  	}
		}
		  
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {	      
			Context context = getContext();
			RelativeLayout realConvertView;

			View view = convertView;

			if(view != null) {
				realConvertView = (RelativeLayout) convertView;
			} else {
				// itemWidth, the controller field read by addDeleteButton, is recomputed only when
				// a new layout is built.
				itemWidth = computeItemWidth(context);

				StateListDrawable bg = new StateListDrawable();	  		  	
				// Selected and pressed states draw the platform list selector, and the last entry
				// supplies the app's list background.
				bg.addState(new int[]{android.R.attr.state_selected}, NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
				bg.addState(new int[]{android.R.attr.state_pressed}, NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));    
				bg.addState(new int[]{0}, NativeActivity.instance.getResources().getDrawable(R.drawable.list_background));

				realConvertView = new RelativeLayout(context);
				realConvertView.setMinimumHeight(context.getResources().getDrawable(R.drawable.list_background).getIntrinsicHeight());
				realConvertView.setBackgroundDrawable(bg);
				realConvertView.setMinimumHeight(realConvertView.getHeight());

				TextView titleView = new TextView(context);
				titleView.setId(titleId);
			    titleView.setPadding(Screen.BUTTON_ID_4, Screen.BUTTON_ID_2 , Screen.BUTTON_ID_4, 0);

				ViewStyler.getInstance().applyStyle(titleView, "formlist.itemname");
				titleView.setTextColor(Colors.getInstance().getColor("formlist.itemname")) ;

				titleView.setMaxLines(1);
				titleView.setEllipsize(TruncateAt.END);		  

				//Container for the date label and the delete button
				TableLayout tableLayout = new TableLayout(context);
				tableLayout.setId(tableId);

				LayoutParams tableLayoutLP = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT );
				tableLayoutLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				tableLayoutLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				tableLayout.setPadding(0 , 0, Screen.BUTTON_ID_1, 0);
				tableLayout.setMinimumHeight(realConvertView.getHeight());

				TableRow row = new TableRow(context);
				row.setId(rowId);
				row.setMinimumHeight(tableLayout.getHeight());

				tableLayout.addView(row);
			   
				ImageView imageView = new ImageView(context);
				imageView.setId(imageId);
				imageView.setPadding(Screen.BUTTON_ID_8, Screen.BUTTON_ID_8, Screen.BUTTON_ID_4, 0);
				imageView.setImageResource(R.drawable.formdraft_icon);
				LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				realConvertView.addView(imageView, lp1);

				LayoutParams lp2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lp2.addRule(RelativeLayout.ALIGN_TOP);
				// The title is placed between the icon and the table, and both must already carry
				// ids for these rules to resolve.
				lp2.addRule(RelativeLayout.LEFT_OF, tableLayout.getId());
				lp2.addRule(RelativeLayout.RIGHT_OF, imageView.getId());

				realConvertView.addView(titleView, lp2);
				realConvertView.addView(tableLayout, tableLayoutLP);

				TextView descriptionView = new TextView(context);
				descriptionView.setId(descriptionId);
				descriptionView.setPadding(Screen.BUTTON_ID_4, 0, Screen.BUTTON_ID_4, 0);
				descriptionView.setMinLines(2);
				descriptionView.setMaxLines(2);
				descriptionView.setEllipsize(TruncateAt.END);

				ViewStyler.getInstance().applyStyle(descriptionView, "formlist.item.text");  	  
				descriptionView.setTextColor(Colors.getInstance().getColor("formlist.item.text")) ;

				LayoutParams lp3 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lp3.addRule(RelativeLayout.BELOW, titleView.getId());
				lp3.addRule(RelativeLayout.ALIGN_LEFT, titleView.getId());
				lp3.addRule(RelativeLayout.ALIGN_RIGHT, titleView.getId());

				realConvertView.addView(descriptionView, lp3);
			}

			// Content is taken from drafts on every call, so a recycled layout shows the draft of
			// the current position.
			FormDraftRecord formDraft = (FormDraftRecord)drafts.get(position);

			FormRecord form = (FormRecord) formDraft.get("FORM_METADATA");		
			TableLayout tl = (TableLayout) realConvertView.findViewById(tableId);
			TableRow tr = (TableRow) realConvertView.findViewById(rowId);
			// Emptying the row makes addDateLabel and addDeleteButton recreate their views for
			// this position. Both skip work when their view already exists, so a recycled row
			// would otherwise keep the previous date and click position.
			tr.removeAllViews();

			//Add the date time here
			addDateLabel(context, tr, formDraft.get("UPDATE_TIME"));

			String title = form.getString("TITLE");
			TextView titleTextView = (TextView) realConvertView.findViewById(titleId);
			titleTextView.setText(title);
			titleTextView.setHorizontallyScrolling(true);
			titleTextView.setEllipsize(TruncateAt.END);

			TextView descriptionTextView = (TextView) realConvertView.findViewById(descriptionId);

			String description = form.getString("DESCRIPTION");
			// An empty DESCRIPTION is replaced by a localized placeholder; a null one throws on
			// equals.
			description =   description.equals("") ?  Localizer.getInstance().getString("forms.description.unavailable") : description;
			 
			descriptionTextView.setText(description);
			realConvertView.setId(itemLayoutId);

			addDeleteButton(context, tr, position, realConvertView);	      

			return realConvertView;
		}
	}

}

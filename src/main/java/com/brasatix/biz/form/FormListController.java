/*
 * Shows the stored form definitions as a list sorted by title, with one sort option whose choice
 * is saved in user settings. createAdapter queries the records and hands them to the inner
 * adapter. The adapter draws each row in code: an icon, a one-line title, a two-line description
 * and a row of small icons picked from the record's flags. On touch devices a tab header links to
 * the saved drafts list and shows how many there are. Tapping a row reloads that record by id and
 * opens it in a FormController, or shows a notice when it is no longer stored; a sync that changes
 * forms or jobs refreshes the screen.
 */
package com.brasatix.biz.form;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.SyncTask.SyncStatus;
import com.brasatix.device.controller.ListController;
import com.brasatix.device.notification.NotificationHelper;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.MenuItem2;
import com.brasatix.device.ui.Screen;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.UserSettings;

import java.util.ArrayList;
import java.util.Comparator;

public class FormListController extends ListController {

    protected FormListAdapter formAdapter;
    private LinearLayout tabLayout;
    private Button draftTabButton;
    private Button savedFormsButton;
    private LayoutInflater inflater;
    /**
     * The only sort entry. onClick matches clicks against its view id and uses its key both as the
     * saved setting and as the sort index.
     */
    private MenuItem2 sortOption = new MenuItem2( 0, nextId(), "forms.sort.name", R.drawable.menu_sort_az, "forms.sort.name", R.drawable.menu_sort_za );

    public FormListController() {
        super("FormListController");
        addSortedItem(sortOption);
        restoreSortState();
        this.setContextMenuDisabled(true);
    }

    @Override
    public Comparator<? extends PersistentObject> createComparator( final MenuItem2 item, final boolean descending ) {

        if (null == item) {
            return null;
        }
        Comparator<FormRecord> comparator = null;
        // A comparator is built only when the requested item has the same label as the current
        // selection, ignoring case; any other item yields null.
        if (item.getLabel().equalsIgnoreCase(selectedItem.getLabel())) {
            comparator = new Comparator<FormRecord>() {
                public int compareRecords(FormRecord arg0, FormRecord arg1) {
                    // Descending order swaps the arguments rather than negating the result.
                    // Ascending, "apple" against "Banana" is negative, so apple sorts first;
                    // descending compares "Banana" against "apple", so Banana comes first.
                    if (descending) {
                        FormRecord temp = arg0;
                        arg0 = arg1;
                        arg1 = temp;
                    }

                    return (arg0.getString("TITLE")).compareToIgnoreCase (arg1.getString("TITLE"));
                }

                @Override
                public int compare(FormRecord arg0, FormRecord arg1) {
                    return compareRecords(arg0, arg1);
                }
            };
        }
        return comparator;
    }
    @Override
    public void onSyncComplete(SyncStatus status) {
        // Only changes to forms or jobs refresh the screen; other sync results leave it as it is.
        if ( status.isFormsChanged() || status.isJobsChanged() ) {
            DialogManager.getInstance().refresh();
        }
    }
    @Override
    public ArrayAdapter createAdapter( Context context ) {
        // Each call queries the store afresh, so the adapter is rebuilt from current records
        // rather than patched.
        SortableList formRecords = ServiceManager.getInstance().getPersistenceService().query(FormRecord.formDefinition, FormRecord.adHocFlag);

        // The old adapter is emptied before anything else, so an empty query result leaves no
        // stale rows behind.
        if (formAdapter != null)  formAdapter.clear();
        // Non-empty results replace the adapter and are sorted with the current selection and
        // direction. Empty results keep the cleared adapter; only the first empty call creates a
        // new empty one, so the same instance is returned across empty refreshes.
        if ( formRecords.size() > 0 ) {
        	formAdapter = new FormListAdapter(context, formRecords );
        	sortAdapter( selectedItem, formAdapter, sortDescending );
        } else if ( formAdapter == null ) formAdapter = new FormListAdapter( context, new ArrayList() );
        return formAdapter;
    }
    @Override
    protected View createHeaderView(Context context) {
    	// Only touch-screen devices get the tab header; other devices get null and no header.
    	if(NativeActivity.instance.isTouchScreenDevice()) {
    		if(inflater == null) inflater = LayoutInflater.from(context);
    		// The layout is inflated fresh on every call, so the button text read below is the
    		// layout's own label and the count is never appended twice; the inflater is created
    		// once and reused.
    		tabLayout = (LinearLayout) inflater.inflate(R.layout.tab_view_forms_layout, null);
    		draftTabButton = (Button) tabLayout.findViewById(R.id.forms_tabbutton);
    		savedFormsButton = (Button) tabLayout.findViewById(R.id.SavedForms_tabButton);
    		savedFormsButton.setOnClickListener(new Button.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				AnalyticsUtil.logEvent("FormsDraftList.Tab.Draft.Select.Tap");
    		        // Going back before pushing replaces this list with the drafts list rather
    		        // than stacking the two screens.
    		        DialogManager.getInstance().back();
    				DialogManager.getInstance().push(new DraftFormListController());
    			}
    		});
    		SortableList records = ServiceManager.getInstance().getPersistenceService().queryAll(FormDraftRecord.DESCRIPTOR);
    		// The label gains the count of all stored draft records in brackets; with 3 drafts, a
    		// label Saved becomes Saved(3).
    		String savedForms = savedFormsButton.getText()+"("+records.size()+")";
    		savedFormsButton.setText(savedForms);
    		return tabLayout;
    	}
    	return null;
    }
    @Override
    public String getTypeCode() {
        // The localized title is also the prefix of the settings key written in onClick, so that
        // key depends on the active language.
        return Localizer.getInstance().getText( "forms.title" );
    }

    @Override
    public String getEmptyMessage() {
        return Localizer.getInstance().getText( "forms.list.noformsitem" );
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void onShow() {
       super.onShow();
       NotificationHelper.cancel(3);
    }

    @Override
    public void onClick( View button ) {
		log.debug("ListController","Clicked view with id : "+button.getId());
        // Only the sort option's view is handled; clicks on any other view are just logged.
        if( button.getId() == sortOption.getViewId() )
        {
            AnalyticsUtil.logEvent( "FormsList.SortName.Tap" );
            // The key is saved under the type code plus ".sort.option" and then parsed as the sort
            // index, so it must be a decimal integer string or parseInt throws.
            UserSettings
                    .setString(getTypeCode() + ".sort.option", sortOption.getKey());
            setSortIndex( Integer.parseInt( sortOption.getKey() ) );
        }
    }

    @Override
    public void onItemClick( AdapterView<?> adapterView, View view, int position, long l ) {
        AnalyticsUtil.logEvent( "FormsList.Select.Tap" );
        // The row's record is reloaded by id instead of being used directly, so the opened form
        // reflects what is stored now; a null result means no record with that id is stored any
        // more.
        FormRecord entry = ( FormRecord ) ServiceManager.getInstance().getPersistenceService().load(FormRecord.formDefinition, Integer.valueOf(formAdapter.getItem(position).getId()));
        if (entry == null) {
            DialogInterface.OnClickListener okDialog = new DialogInterface.OnClickListener() {

                @Override
                public void onClick( DialogInterface dialog, int which ) {
                	dialog.dismiss();
                	DialogManager.getInstance().refresh();
                }

            };

            MessageDialog dialogConfig = new MessageDialog( "pleasewait.title", Localizer.getInstance().getText("forms.update.msg"), "confirm.ok", okDialog );
			dialogConfig.setQuiet(  true );
			dialogConfig.setBeepOnShow(  true );

			DialogManager.getInstance().showDialog(dialogConfig);
            return;
        }
        DialogManager.getInstance().push(new FormController(entry, null, null, null, false, false));
    }

    /**
     * Builds every row in code rather than from a layout file. The small integer ids below are
     * what the findViewById lookups use to reach the parts of a recycled row, so they must stay
     * distinct within a row.
     */
    private class FormListAdapter extends ArrayAdapter<FormRecord> {

        private int iconViewId = 1;
        private int titleViewId = 2;
        private int tableViewId = 3;
        private int descriptionViewId = 4;
        /**
         * Added to a drawable resource id to form the view id of a small icon.
         */
        private int idOffset = 10;
        private int rowViewId = 5;

        private FormListAdapter( Context context, ArrayList<FormRecord> formRecords ) {
            super(context, android.R.layout.simple_list_item_1, formRecords );
        }

        /**
         * Adds the icon only when the row has no view with the derived id yet, so one icon is
         * never added twice to the same row; for drawable id d the view id is d + 10.
         */
        void addIcon( Context context, int iconId, ViewGroup row ) {
            int id = idOffset + iconId;
            View view = row.findViewById( id );
            if( view == null )
            {
                ImageView icon = new ImageView( context );
                icon.setImageResource( iconId );
                icon.setPadding(Screen.BUTTON_ID_1, 0, Screen.BUTTON_ID_1, 0);
                icon.setId( id );
                row.addView( icon );
            }
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            Context context = getContext();
            RelativeLayout row;
            // A recycled view is taken to be a row built by this method, since it is cast straight
            // to RelativeLayout and searched by the fixed ids.
            if( convertView != null ) {
                row = (RelativeLayout) convertView;
            }
            else {

                // The background uses the system list selector when the row is selected or
                // pressed, and list_background for the remaining entry.
                StateListDrawable bg = new StateListDrawable();
                bg.addState(new int[] {android.R.attr.state_selected},
                		NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
                bg.addState(new int[] {android.R.attr.state_pressed},
                		NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
                bg.addState(new int[] { 0 }, NativeActivity.instance.getResources().getDrawable(R.drawable.list_background));

                Drawable db = context.getResources().getDrawable(R.drawable.list_background);
                row = new RelativeLayout( context );
                // Each row is at least as tall as the list background image.
                row.setMinimumHeight(db.getIntrinsicHeight());
                row.setBackgroundDrawable(bg);

                ImageView icon = new ImageView( context );
                icon.setId( iconViewId );
                icon.setPadding(Screen.BUTTON_ID_8, Screen.BUTTON_ID_8, Screen.BUTTON_ID_4, 0 );
                icon.setImageResource( R.drawable.forms_icon );
                // Layout: the form icon sits at the left, the icon table at the top right, the
                // title between them, and the description below the title, aligned to its left and
                // right edges.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
                params.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
                row.addView( icon, params );

                TextView title = new TextView(context);
                title.setId(titleViewId);
                title.setPadding(Screen.BUTTON_ID_4, Screen.BUTTON_ID_2, Screen.BUTTON_ID_4, 0);
                ViewStyler.getInstance().apply(title, "formlist.itemname");
                title.setTextColor(Colors.getInstance().getColor("formlist.itemname") );
                title.setMaxLines( 1 );
                title.setEllipsize( TruncateAt.END );

                TableLayout icons = new TableLayout(context);
                icons.setId(tableViewId);
                RelativeLayout.LayoutParams iconsParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
                iconsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP );
                iconsParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
                icons.setPadding(0, Screen.BUTTON_ID_5, Screen.BUTTON_ID_5, 0);
                TableRow iconRow = new TableRow(context);
                iconRow.setId( rowViewId );
                icons.addView(iconRow);

                params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
                params.addRule( RelativeLayout.ALIGN_TOP );
                params.addRule(RelativeLayout.LEFT_OF, icons.getId());
                params.addRule(RelativeLayout.RIGHT_OF, icon.getId());

                row.addView( title, params );
                row.addView( icons, iconsParams );

                TextView description = new TextView(context);
                description.setId(descriptionViewId);
                description.setPadding(Screen.BUTTON_ID_4, 0, Screen.BUTTON_ID_4, 0);
                description.setMinLines(2);
                // Setting both minimum and maximum to two lines keeps every description the same
                // height; longer text is cut with an ellipsis.
                description.setMaxLines(2);
                description.setEllipsize( TruncateAt.END );
                ViewStyler.getInstance().apply(description, "formlist.item.text");
                description.setTextColor(Colors.getInstance().getColor("formlist.item.text"));

                params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
                params.addRule( RelativeLayout.BELOW, title.getId() );
                params.addRule( RelativeLayout.ALIGN_LEFT, title.getId() );
                params.addRule( RelativeLayout.ALIGN_RIGHT, title.getId() );

                row.addView( description, params );

            }

            FormRecord record = getItem( position );
            TableRow iconRow = (TableRow) row.findViewById(rowViewId);
            // A recycled row may still hold the previous record's icons, so the icon row is
            // cleared before icons are chosen for this record.
            iconRow.removeAllViews();

            // Change icon visibility
            KeyStateFlags flags = record.getFieldList();
            // Without flags, the row is returned with no small icons.
            if( flags == null ) {
                return row;
            }

            // The picture icon also needs a camera on the device, and the signature icon further
            // down is hidden when the debug flag is set.
            if( flags.hasDataTypeA && DeviceUtils.hasCamera() ) {
                addIcon( context, R.drawable.formlist_picture, iconRow );
            }
            if( flags.hasDataTypeB ) {
                addIcon( context, R.drawable.formlist_creditcards, iconRow );
            }
            if( flags.hasDataTypeE ) {
                addIcon( context, R.drawable.formlist_odometer, iconRow );
            }
            if( flags.hasDataTypeD ) {
                addIcon( context, R.drawable.formlist_voice, iconRow );
            }
            if( flags.hasDataTypeC && !DeviceUtils.isDebugFlag()) {
                addIcon( context, R.drawable.formlist_signature, iconRow );
            }
            boolean hasDataTypeF = flags.hasDataTypeF;
            String formTitle = record.getString("TITLE");
            TextView title = (TextView) row.findViewById(titleViewId);
            title.setText(formTitle);
            title.setHorizontallyScrolling(true);
            title.setEllipsize(TruncateAt.END);
            TextView description = (TextView) row.findViewById(descriptionViewId);
            String des = record.getString("DESCRIPTION");
            // An empty description is replaced by a localized placeholder text.
            description.setText( des.equals( "" ) ? Localizer.getInstance().getText("forms.description.unavailable") : des );

            return row;
        }

    }

}

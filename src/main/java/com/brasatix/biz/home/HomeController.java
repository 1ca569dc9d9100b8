/*
 * Builds the home screen as a paged grid of menu tiles and keeps their order across runs.
 * registerItems fills the item list and registers the header tabs. rebuildPages drops hidden
 * items, sorts the rest by their saved position and splits them into pages of 9 in portrait or 8
 * in landscape. renderPages turns each page into a RecyclerView grid inside a PagedView. When an
 * adapter reports a reorder, assignPageIndexes writes new positions to UserSettings so that the
 * next rebuild yields the same order; pages are rebuilt on show, on orientation change and after a
 * sync completes while this screen is current.
 */
package com.brasatix.biz.home;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.streetsmart.feature.R;
import com.brasatix.biz.form.FormListController;
import com.brasatix.biz.form.FormRecord;
import com.brasatix.biz.invoice.InvoiceDetailsController;
import com.brasatix.biz.job.Job;
import com.brasatix.biz.job.JobsScreen;
import com.brasatix.biz.location.Location2;
import com.brasatix.biz.location.LocationListController;
import com.brasatix.biz.message.Message;
import com.brasatix.biz.message.MessageListController;
import com.brasatix.biz.mileage.TripController;
import com.brasatix.biz.poi.POIListController;
import com.brasatix.biz.search.SearchController;
import com.brasatix.biz.settings.OptionsController;
import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.biz.timecard.TimesheetController;
import com.brasatix.biz.vehicle.VehicleListController;
import com.brasatix.biz.workers.WorkerListController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.HeaderLayout;
import com.brasatix.device.ui.PagedView;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class HomeController extends AbstractViewController implements HomeControllerAdapter.OrderChangeListener, SyncTask.SyncCallback {
    protected final static Logger2 uiLog = Logger2.getLogger("UIInfo");
    /**
     * Set by updateGridSize: 3 by 3 in portrait and 4 by 2 in landscape, so one page fills exactly
     * one grid.
     */
    int columns, rows;

    /**
     * Every registered tile in registration order; visibleItems is refilled from it on each
     * rebuild, then filtered and sorted.
     */
    protected ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();

    protected ArrayList<MenuItem2> visibleItems = new ArrayList<MenuItem2>();

    /**
     * Each inner list is one screen of tiles, built by rebuildPages and rendered as one
     * RecyclerView per list.
     */
    ArrayList<ArrayList<MenuItem2>> pages = new ArrayList<ArrayList<MenuItem2>>();

    private PagedView layout;

    /**
     * One home tile: its target controller class, its localized title and count keys, its icon,
     * the UserSettings key that controls its visibility, and a tag string such as Jobs.Tap.
     */
    protected class MenuItem2 {
        public Class menuClass;
        public String titleKey, singularKey, pluralKey;
        int iconRes;
        String visibilityKey;
        public ObjectType countProvider;
        public RecordCondition countHelper;
        public String tag;

        protected MenuItem2(Class menuClass, String title, int icon, String visibilitySetting) {
            this(menuClass, title, null, null, icon, visibilitySetting, null, null, null);
        }

        protected MenuItem2(Class menuClass, String title, String singular, String plural, int icon, String visibilitySetting, ObjectType table, RecordCondition condition, String tag) {
            this.menuClass = menuClass;
            titleKey = title;
            singularKey = singular;
            pluralKey = plural;
            iconRes = icon;
            visibilityKey = visibilitySetting;
            countProvider = table;
            countHelper = condition;
            this.tag = tag;
        }


        public int getVisibility() {
            // visible is false only when a visibility key is set and that setting reads false,
            // with false as the default; for example, the jobs tile stays hidden until show.jobs
            // is stored as true.
            boolean visible = !(visibilityKey != null && !UserSettings.getBoolean(visibilityKey, false));

            if (!visible) {
                // rebuildPages removes only the items that return 2.
                return 2;
            } else {
                // While a logout is required, the timesheets, settings and exit tiles return 0 and
                // every other visible tile returns 1.
                if (TimecardActionManager.getInstance().isLogoutRequired()) {
                    return (titleKey.equals("timesheets.title") || titleKey.equals("settings.title") || titleKey.equals("exit.title")) && visible ? 0 : 1;
                }
            }
            return 0;
        }


        public void saveLocation(int loc) {
            // Positions are stored per title key, e.g. LOC_OF_jobs.title, so two items sharing a
            // title would share one slot.
            UserSettings.setLong(String.format("LOC_OF_%s", titleKey), loc);
        }
        public int loadLocation() {
            // An item that was never saved reads 0, the lowest value, and so sorts ahead of
            // positioned items.
            return UserSettings.getInt(String.format("LOC_OF_%s", titleKey), 0);
        }
    }



    public HomeController() {
        // registerItems runs first, so pages already exist when createView later renders them;
        // pageListener is what renderPages hands to each page adapter.
        super("HomeController");
        registerItems();
        pageListener = this;
    }


    private void rebuildPages() {
        pages.clear();
        visibleItems.clear();
        visibleItems.addAll(items);

        // 8 and 9 match the 4 by 2 and 3 by 3 grids that updateGridSize chooses for the same
        // orientation.
        int pageSize = (NativeActivity.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 8 : 9;
        Iterator<MenuItem2> iter = visibleItems.iterator();
        while (iter.hasNext()) {
            final MenuItem2 item = iter.next();
            if (item.getVisibility() == 2) {
                // Resetting a hidden item to 0 means that when it becomes visible again it sorts
                // to the front rather than back to its old slot.
                item.saveLocation(0);
                iter.remove();
            }
        }
        // Collections.sort is stable, so items with equal saved positions, such as several at 0,
        // keep their registration order.
        Collections.sort(visibleItems, new ItemOrderComparator());

        // Example: 11 visible items in portrait give pages of 9 and 2, and in landscape pages of 8
        // and 3. Each page is built from a copied slice, so later edits to a page list leave
        // visibleItems unchanged.
        for (int i = 0; i < visibleItems.size(); i += pageSize) {
            pages.add(new ArrayList<MenuItem2>(Arrays.asList(Arrays.copyOfRange(visibleItems.toArray(new MenuItem2[0]), i, Math.min(visibleItems.size(), i + pageSize)))));
        }
    }


    private void renderPages() {
        // Clears the old pages first, so repeated calls replace the views rather than append to
        // them.
        layout.removeAllViews();
        for (int i = 0; i < pages.size(); i++) {
            final View grid = LayoutInflater.from(NativeActivity.instance).inflate(R.layout.home_menu_layout, null);
            LinearLayout recyclerViewLayout =
                    (LinearLayout) grid.findViewById(R.id.recycler_linearlayout);

            RecyclerView recyclerView =
                    (RecyclerView) grid.findViewById(R.id.recycler_view);

            // Each RecyclerView gets its page index as its view id.
            recyclerView.setId(i);
            GridLayoutManager lm =
                    new GridLayoutManager(NativeActivity.instance, columns, GridLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(lm);

            HomeControllerAdapter pageAdapter =
                    new HomeControllerAdapter(NativeActivity.instance, pages.get(i), recyclerView, pageListener);
            recyclerView.setAdapter(pageAdapter);
            recyclerViewLayout.setFocusableInTouchMode(true);

            layout.addView(recyclerViewLayout);

        }
        BitmapDrawable background = (BitmapDrawable) NativeActivity.instance.getResources().getDrawable(R.drawable.home_background) ;
        // The home background bitmap is tiled in both directions instead of being stretched.
        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        layout.setBackgroundDrawable(background);

    }

    private void assignPageIndexes() {
        // Numbers run on across pages starting at 1; e.g. pages of 9 and 2 give positions 1 to 9,
        // then 10 and 11, so sorting by them restores this exact order.
        int counter = 0;
        for (int i = 0; i < pages.size(); i++) {
            ArrayList<MenuItem2> page = pages.get(i);
            for (int j = 0; j < page.size(); j++) {
                counter++;
                MenuItem2 item = page.get(j);
                item.saveLocation(counter);
            }
        }
    }

    @Override
    public View createView(Context context) {
        // Columns and rows must be set before the PagedView is built, since it takes them as
        // constructor arguments.
        updateGridSize();
        layout = new PagedView(context, columns, rows);
        renderPages();

        return layout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Pages are split with the new orientation's page size right away, but the grid size is
        // read and the views rebuilt only once the next layout pass runs.
        rebuildPages();

        DialogManager.getInstance().refresh();

        final ViewTreeObserver observer = layout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the grid is rendered once per
                // configuration change; the removal method has a different name before Jelly Bean,
                // hence the version check.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    observer.removeOnGlobalLayoutListener(this);
                } else {
                    observer.removeGlobalOnLayoutListener(this);
                }
                updateGridSize();
                renderPages();

            }
        });
    }

    /**
     * Set to this controller in the constructor and passed to every page adapter, so the adapters
     * report order changes to onOrderChanged.
     */
    HomeControllerAdapter.OrderChangeListener pageListener;
    @Override
    public void onSyncComplete(SyncTask.SyncStatus status) {
        // Only the screen on top of the DialogManager stack reacts; a home screen that is not
        // current gets rebuilt in onShow instead.
        if (DialogManager.getInstance().getCurrentScreen().equals(this)) {
            rebuildPages();
            DialogManager.getInstance().refresh();
        }
    }

    public void registerItems() {


        final String timecardAction = "Timecard.Tap";
        // Registration order is the tie-break order for tiles with equal saved positions.
        items.add(new MenuItem2(TimesheetController.class, "timesheets.title", null, null, R.drawable.timesheets_home, "show.timecard", null, null, timecardAction));

        final String pairingAction = "Vehicle.Pairing.Tap";
        items.add(new MenuItem2(VehicleListController.class, "vehicle.title", null, null, R.drawable.vehicle_home, "device.invehiclepairing", null, null, pairingAction));


        final String jobsAction = "Jobs.Tap";
        items.add(new MenuItem2(JobsScreen.class, "jobs.title", "jobs.singular", "jobs.plural", R.drawable.jobs_home, "show.jobs", Job.JOB_TABLE, Job.EMPTY_FILTER, jobsAction));


        final String messageAction = "Messages.Tap";
        items.add(new MenuItem2(MessageListController.class, "messages.title", "messages.singular", "messages.plural", R.drawable.messages_home, "show.messages", Message.TABLE, Message.deletedDateField, messageAction));


        final String formsAction = "Forms.Tap";
        items.add(new MenuItem2(FormListController.class, "forms.title", "forms.singular", "forms.plural", R.drawable.forms_home, "show.forms", FormRecord.formDefinition, FormRecord.adHocFlag, formsAction));


        final String tripAction = "Trips.Tap";
        items.add(new MenuItem2(TripController.class, "trip.title", null, null, R.drawable.trip_home, "show.trip", null, null, tripAction));


        final String locationsAction = "Locations.Tap";
        items.add(new MenuItem2(LocationListController.class, "locations.title", "locations.singular", "locations.plural", R.drawable.locations_home, "show.addresses", Location2.LOCATION_TYPE, Location2.DELETED_DATE_DEFAULT, locationsAction));


        final String supervisorAction = "Supervisor.Tap";
        items.add(new MenuItem2(WorkerListController.class, "supervisor.title", null, null, R.drawable.supervisor_home, "show.supervisor", null, null, supervisorAction));


        final String poiAction = "POI.Tap";
        items.add(new MenuItem2(POIListController.class, "poi.title", null, null, R.drawable.poi_home, "device.poi", null, null, poiAction));

        final String invoicesAction = "Invoices.Tap";
        items.add(new MenuItem2(InvoiceDetailsController.class,  "invoices.title", null, null, R.drawable.invoice_icon, "show.invoices", null, null, invoicesAction));

        final String settingAction = "Settings.Tap";
        items.add(new MenuItem2(OptionsController.class, "settings.title", null, null, R.drawable.settings_home, "show.settings", null, null, settingAction));

        // The exit tile has no controller class and uses the short constructor, so it has no count
        // keys and no tag.
        items.add(new MenuItem2(null, "exit.title", R.drawable.exit_home, "show.exit"));

        final HeaderLayout.ActionItem homeButton = new HeaderLayout.ActionItem() {
            public Drawable getBackground() {
                return null;
            }

            public Drawable getIcon() {
                StateListDrawable states = new StateListDrawable();
                states.addState(new int[]{android.R.attr.state_focused}, NativeActivity.instance.getResources().getDrawable(R.drawable.header_home_focused));
                states.addState(new int[]{android.R.attr.state_pressed}, NativeActivity.instance.getResources().getDrawable(R.drawable.header_home_focused));
                // A state set holding 0 matches any state, so it must be added last to act as the
                // default after the focused and pressed entries.
                states.addState(new int[]{0}, NativeActivity.instance.getResources().getDrawable(R.drawable.header_home));
                return states;
            }

            public boolean isEnabled() {
                return true;
            }

            public void onClick(View source) {
                HashMap<String, String> eventData = new HashMap<String, String>();
                String title = DialogManager.getInstance().getCurrentTitle();

                eventData.put("From", title);
                AnalyticsUtil.logEvent("Home.Pressed", eventData);
                // The tap counts as user activity before the stack is replaced.
                ServiceManager.getInstance().getCommunicationService().setLastUserActionTime(System.currentTimeMillis());
                // On the root screen the tap only logs the event and records activity; otherwise
                // the keyboard is hidden, the current screen destroyed, the whole stack cleared
                // and a fresh HomeController pushed.
                if (!DialogManager.getInstance().isRoot()) {
                    InputMethodManager imm = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(source.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    DialogManager.getInstance().getCurrentScreen().onDestroy();
                    DialogManager.getInstance().clearStack();
                    // The new HomeController runs registerItems again, which builds its own item
                    // list and registers the header tabs again.
                    DialogManager.getInstance().push(new HomeController());


                }
            }
        };
        DialogManager.getInstance().registerTab("home", homeButton);
            DialogManager.getInstance().registerTab("sync", SyncAppBarItem.getInstance());
            DialogManager.getInstance().registerTab("GPS", GpsStatusNotifier.getInstance());

            // The PTT tab is added only when show.device.ptt is true.
            if (UserSettings.getBoolean("show.device.ptt", false))
                DialogManager.getInstance().registerTab("PTT", PttLauncher.getInstance());


        // Renumbering right after the first build stores compact positions 1 to n for all visible
        // items.
        rebuildPages();
        assignPageIndexes();

    }


    /**
     * Orders tiles by saved position, lowest first.
     */
    class ItemOrderComparator implements Comparator {
        public int compareItems(final MenuItem2 a, final MenuItem2 b) {
            return a.loadLocation() - b.loadLocation();
        }

        public int compare(Object a, Object b) {
            return compareItems((MenuItem2) a, (MenuItem2) b);
        }
    }


    public void updateGridSize() {
        columns = 3;
        rows = 3;
        if (NativeActivity.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = 4;
            rows = 2;
        }

    }

    public void focusChildren(){
        // Requests focus on each page view in turn and skips null children.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View page = layout.getChildAt(i);
            if (page != null)
                page.requestFocus();
        }
    }

    @Override
    public void onOrderChanged() {
        // Persists the positions after a reorder, then returns focus to the pages.
        assignPageIndexes();
        focusChildren();
    }
    @Override
    public void onHide() {
        super.onHide();
        // Passes this controller, pairing with the notifySyncStart call made in onShow.
        ServiceManager.getInstance().getCommunicationService().notifySyncEnd(this);
    }

    @Override
    public void onShow() {
        super.onShow();
        rebuildPages();
        DialogManager.getInstance().refresh();
        // A pending launch item, with -1 meaning none, is opened through SearchController and then
        // cleared so that later onShow calls do not reopen it.
        if (NativeActivity.launchItemId != -1) {
            SearchController.openSearchResult(NativeActivity.launchItemId, NativeActivity.launchExtraData, true);
            NativeActivity.launchItemId = -1;
            NativeActivity.launchExtraData = null;
        }
        // With auto-suspend enabled and one of the three listed start types, the app moves itself
        // to the background; clearing invocationType limits this to the first show after that
        // start.
        if (UserSettings.getBoolean("device.autosuspend", false) && ("APP_START_TYPE_LOCAL_START".equals(NativeActivity.instance.invocationType) || "APP_START_TYPE_REMOTE_START".equals(NativeActivity.instance.invocationType) || "APP_START_TYPE_AUTO_LAUNCH_POWER_UP".equals(NativeActivity.instance.invocationType))) {
            NativeActivity.instance.moveTaskToBack(true);
            NativeActivity.instance.invocationType = null;
        }

        // Registers this controller as the SyncCallback, whose onSyncComplete rebuilds the pages
        // while this screen is current.
        ServiceManager.getInstance().getCommunicationService().notifySyncStart(this);


    }




}

/*
 * Abstract base screen that shows an adapter-backed list with an optional header, a sort bar and
 * an action bar. Subclasses supply the adapter, empty-list text, type code and comparators; sort
 * entries are registered per type code through addSortedItem. createView builds a vertical panel
 * and wraps it in a BottomBarLayout holding the sort MenuBar and the ActionBarView, each built
 * only when its conditions hold. selectedItem must be set, by restoreSortState or setSortIndex,
 * before createView builds a sort bar. setSortIndex sorts through sortAdapter and persists the
 * direction, and onShow and onHide add and remove this screen as a sync callback.
 */
package com.brasatix.device.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brasatix.biz.form.SwipeListener;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.ActionBarItem;
import com.brasatix.device.ui.ActionBarView;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.MenuBar;
import com.brasatix.device.ui.MenuItem2;
import com.brasatix.device.ui.Screen;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base screen that shows a sortable list with a header, a sort menu and an action bar.
 */
public abstract class ListController implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener,
      AdapterView.OnItemClickListener, SyncTask.SyncCallback, Screen {

   protected static final Logger2 log = Logger2.getLogger("UIInfo");

   public ListView listView;
   protected List<ActionBarItem> menuItems;
   TextView noItemsText;
   MenuBar sortMenu;
   ActionBarView contextMenu;
   /**
    * Index into the sort item list for the current type code; it starts at the first entry.
    */
   int sortIndex = 0;
   public ArrayAdapter adapter = null;
   protected SwipeListener touchListener = new SwipeListener();
   public boolean sortDescending = false;
   /**
    * Starts at 2, so the first nextId call returns 3.
    */
   protected int idCounter = 2;

   boolean menuDisabled = false;

   boolean contextMenuDisabled = false;
   boolean headerHidden = false;
   protected String title;
   /**
    * Currently selected sort item
    */
   public MenuItem2 selectedItem;
   /**
    * Keyed by getTypeCode(); addSortedItem appends to the list for that key.
    */
   public Map<String, List<MenuItem2>> sortedItems;
   protected Map<String, List<ActionBarItem>> itemsByKey;

   public ListController(String title) {
      this.title = title;
      this.sortedItems = new HashMap<String, List<MenuItem2>>();
      this.itemsByKey = new HashMap<String, List<ActionBarItem>>();

   }

   /**
    * Create translation animation for entering elements
    */
   protected static LayoutAnimationController createLayoutAnimation() {
      AnimationSet set = new AnimationSet(true);
      Animation fadeAnim = new AlphaAnimation(0.0f, 1.0f);
      fadeAnim.setDuration(100);
      set.addAnimation(fadeAnim);

      // Each row starts one parent height above its place and slides down to it.
      Animation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f);
      translate.setDuration(200);
      set.addAnimation(translate);

      // Only the translation is given to the controller; each child starts a quarter of its 200 ms
      // duration, 50 ms, after the previous one.
      LayoutAnimationController controller = new LayoutAnimationController(translate, 0.25f);
      return controller;
   }

   /**
    * Creates controller specific header view
    */
   protected View createHeaderView(final Context context) {
      return null;
   }

   /**
    * Creates the adapter backing the list view.
    */
   public abstract ArrayAdapter createAdapter(final Context context);

   public abstract String getEmptyMessage();

   @Override
   public View createView(final Context context) {

      LinearLayout panel = new LinearLayout(context);
      panel.setOrientation(LinearLayout.VERTICAL);

      // The adapter is created first because the menu decisions below depend on its item count.
      adapter = createAdapter(context);

      // Views are added in screen order: standard header, subclass header, empty text, then the
      // list.
      if (!headerHidden) {
         View header = new HeaderView(context, getTypeCode(), true);
         panel.addView(header);
      }
      View headerView = createHeaderView(context);
      if (headerView!=null) {
          panel.addView ( headerView );
      }

      listView = new ListView(context);
      noItemsText = new TextView(context);
      noItemsText.setText(getEmptyMessage());
      noItemsText.setTextColor(Colors.getInstance().getColor("listcontroller.noitem.text"));
      ViewStyler.getInstance().applyStyle(noItemsText, "listcontroller.noitem.text");
      noItemsText.setGravity(Gravity.CENTER_HORIZONTAL);
      noItemsText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
      panel.addView(noItemsText);
      // The list view hides itself and shows this text while the adapter is empty.
      listView.setEmptyView(noItemsText);
      listView.setAdapter(adapter);

      // With a null adapter the list view is never added to the panel, but the empty text still
      // is.
      if (adapter != null) {
         listView.setOnItemClickListener(this);
         listView.setOnFocusChangeListener(this);
         listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
         listView.setSelector(android.R.drawable.list_selector_background);
         listView.setDivider(null);
         listView.setOnTouchListener(touchListener);
         LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
               LinearLayout.LayoutParams.WRAP_CONTENT);
         panel.addView(listView, layoutParams);
      }

      if (!menuDisabled) {
         // A sort bar is built when the subclass reports a header menu or the list has items;
         // selectedItem must already be set or the next line throws NullPointerException.
         if (hasHeaderMenu() || (adapter!=null && adapter.getCount()>0)) {
            sortMenu = new MenuBar ( context , sortedItems.get ( getTypeCode () ) , this );
            sortMenu.setItemSelected(selectedItem.getViewId(), !sortDescending);
            listView.setNextFocusDownId(sortMenu.getFirstMenuId());
         } else {
            sortMenu = null;
         }
      }

      if (!contextMenuDisabled) {
         // The action bar appears only when the list has items; its entries come from
         // setMenuItems.
         if (adapter!=null && adapter.getCount()>0) {
            contextMenu = new ActionBarView ( context , menuItems , this , this );
         } else {
            contextMenu = null;
         }
      }

      // sortMenu and contextMenu may be null here when their conditions failed or they were
      // disabled.
      BottomBarLayout bottomBar = new BottomBarLayout(context, panel, sortMenu, contextMenu, LinearLayout.LayoutParams.WRAP_CONTENT);
      return bottomBar;
   }

   @Override
   public void setMode(int mode) {

   }

   @Override
   public void onConfigurationChanged(Configuration configuration) {
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

   }

   /**
    * Adds the item to sortable items
    */
   public void addSortedItem(MenuItem2 item) {
      // Items are grouped under the current type code, so they must be added after the subclass
      // can return it.
      String typecode = this.getTypeCode();
      if (this.sortedItems.containsKey(typecode)) {
         sortedItems.get(typecode).add(item);
      } else {
         List<MenuItem2> list = new ArrayList<MenuItem2>();
         list.add(item);
         sortedItems.put(typecode, list);
      }
   }

   /**
    * Sets the action button shown in the bottom bar of the ListController
    */
   public void setMenuItems(ActionBarItem menuItem) {
      // Replaces any earlier list, so the bar holds exactly one action.
      menuItems = new ArrayList<ActionBarItem>();
      menuItems.add(menuItem);
   }

   /**
    * Disables the sort menu
    */
   public void setMenuDisabled(boolean disable) {
      menuDisabled = disable;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      return true;
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      return false;
   }

   protected boolean sortAdapter(MenuItem2 sortItem, ArrayAdapter adapter, boolean descending) {

      // A null comparator returns false and leaves the adapter order unchanged.
      Comparator<? extends PersistentObject> comparator = this.createComparator(sortItem, descending);
      if (comparator == null) {
         return false;
      }

      adapter.sort(comparator);
      // 5003 is the view id of the sort menu bar
      MenuBar sortMenu = (MenuBar) NativeActivity.instance.findViewById(5003);
      if (sortMenu != null) {
         // The arrow state comes from the sortDescending field, not from the descending argument.
         sortMenu.setItemSelected(sortItem.getViewId(), !sortDescending);
      }
      return true;
   }

   /**
    * Create comparator for given submenuitem, this will be used to sort accordingly
    */
   public abstract Comparator<? extends PersistentObject> createComparator(final MenuItem2 subMenuItem,
      boolean descending);

   /**
    * Create id for elements in views
    */
   protected int nextId() {
      // Pre-increment, so successive calls return 3, 4, 5 and so on.
      idCounter+=1;
      return idCounter;
   }

   public void setContextMenuDisabled(boolean disabled) {
      this.contextMenuDisabled = disabled;
   }

   /**
    * Returns the controllers typecode for sorting data various objects are stored with different sorting in settings
    */
   public abstract String getTypeCode();

   /**
    * Sets the sort index and stores sort state
    */
   public void setSortIndex(int idx) {
      //reverse order or select new
      if (sortIndex==idx) {
         // Choosing the current index again flips the direction; with sortIndex 1, idx 1 toggles
         // while idx 2 switches to ascending on the third item.
         sortDescending = !sortDescending;
      } else {
         sortDescending = false;
         sortIndex = idx;
         // idx must be within the list for this type code, otherwise get throws
         // IndexOutOfBoundsException.
         selectedItem = sortedItems.get(getTypeCode()).get(idx);
      }
      //sort using new state
      sortAdapter(selectedItem, adapter, sortDescending);
      //persist state
      UserSettings.setLong(getTypeCode() + ".sort.descending", sortDescending?1:0);
   }

    /**
     * Sets the text shown when the list is empty
     */
    protected void setSubtitle(String subtitle) {
        // noItemsText exists only after createView has run.
        noItemsText.setText(subtitle);
    }

    public void setHeaderHidden(boolean hide) {
        this.headerHidden = hide;
    }

    /**
     * Shows and hides the sort menu
     */
    protected void setSortMenuVisible(boolean visible) {
      // sortMenu is null when it was not built, and then the call does nothing.
      if (sortMenu != null) {
          sortMenu.setVisibility( visible ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Shows and hides the context menu
    */
   protected void setContextMenuVisible(boolean visible) {
      if (contextMenu != null) {
          contextMenu.setVisibility( visible ? View.VISIBLE : View.GONE);
   }
   }

   @Override
   public void onFocusChange(View view, boolean flag) {

   }

   @Override
   public boolean onTouch(final View v, MotionEvent m) {
      return false;
   }

   @Override
   public void onDestroy() {
   }

   public void restoreSortState() {
      //get sorting from pref
      int pref = UserSettings.getInt(getTypeCode() + ".sort.option", -1);
      // The option index defaults to -1, meaning never stored, and the direction defaults to
      // ascending.
      int rev = UserSettings.getInt(getTypeCode() + ".sort.descending", 0);

      //by default select first option
      if (pref == -1) {
         // At least one sort item must be registered for this type code, or get(0) throws.
         List<MenuItem2> items = this.sortedItems.get(getTypeCode());
         selectedItem = items.get(0);
         sortIndex = 0;
      } else {
         List<MenuItem2> items = this.sortedItems.get(getTypeCode());
         //check if the object has been deleted
         try {
            // A stored index past the end, such as 5 with three items, throws and falls back to
            // the first item below.
            selectedItem = items.get(pref);
            sortIndex = pref;
         } catch (Exception e) {
            selectedItem = items.get(0);
            sortIndex = 0;
         }
      }
      //reverse back
      sortDescending = rev==1;
   }


   public boolean hasHeaderMenu() {
      return false;
   }

   @Override
   public void onHide() {
      log.debug ( "ListController" , this.getClass().getName() + " onHide" );
       // Removes the callback that onShow added, so a hidden screen stops receiving sync events.
       ServiceManager.getInstance().getCommunicationService().removeSyncCallback(this);
   }

   @Override
   public boolean isTabsVisible() {
      return true;
   }

   @Override
   public String getTitle() {
      return title;
   }

   @Override
   public void onResume() {
   }

   @Override
   public void onPause() {
   }

   @Override
   public void onShow() {
      log.debug ( "ListController" , this.getClass().getName() + " onShow" );
      ServiceManager.getInstance().getCommunicationService().addSyncCallback(this);
   }

   @Override
   public boolean prepareOptionsMenu() {
      // Toggles the sort bar with id 5003 using a slide animation; returns false when that view is
      // not on screen.
      View header = NativeActivity.instance.findViewById ( 5003 );
      if (header != null) {
         if (header.getVisibility()== View.VISIBLE) {
            header.setAnimation(DeviceUtils.createSlideOutAnimation());
            header.setVisibility(View.GONE);
         } else {
            header.setAnimation(DeviceUtils.createSlideInAnimation());
            header.setVisibility(View.VISIBLE);
         }
         return true;
      }
      return false;
   }

   protected TranslateAnimation createSlideAnimation(){
      // Slides in from 150 pixels to the left over 100 ms.
      TranslateAnimation translate = new TranslateAnimation(-150, 0, 0, 0);
      translate.setDuration(100);
      return translate;
   }

   @Override
   public void onBack() {
       // Back navigation is passed to DialogManager, while isBackAllowed reports false.
       DialogManager.getInstance().back();
   }

   @Override
   public boolean isBackAllowed() {
      return false;
   }

   @Override
   public void onRefresh() {

   }

}

/*
 * Shows the stored locations as a sortable list, each row giving the name, an address line and the
 * distance from the latest GPS fix. The controller loads locations through the persistence service
 * into a LocationListAdapter and sorts them with the comparators from createComparator. It
 * re-sorts on each new fix that arrives while the screen is shown and distance sorting is active.
 * On a touch device, tapping a row either toggles a slide-out with navigate and delete actions or
 * starts directions at once, depending on a user setting; other devices open an action screen. The
 * open row is tracked in the static selectedPosition and selectedItem, which every row checks when
 * it binds.
 */
package com.brasatix.biz.location;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.DeviceStatusTask;
import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.controller.ListController;
import com.brasatix.device.directions.DirectionsRequest;
import com.brasatix.device.gps.GpsFix;
import com.brasatix.device.gps.GpsFixCallback;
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
import com.brasatix.device.util.DistanceUtils;
import com.brasatix.device.util.UserSettings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class LocationListController extends ListController implements GpsFixCallback
{
   protected ArrayAdapter adapter;
   /**
    * Row whose slide-out is open, or -1 after clearSelection. It is static, so it is shared by all
    * instances and survives the controller being rebuilt; createAdapter checks it against
    * selectedItem.
    */
   private static int selectedPosition;
   /**
    * The location that was at selectedPosition when it was chosen, used to detect that a reload
    * moved a different location into that slot.
    */
   private static Location2 selectedItem;
   private MenuItem2 sortByDistance;
   private MenuItem2 sortByName;
   /**
    * Latest GPS fix used by distanceTo. It may be null, and then every distance shows as
    * unavailable.
    */
   protected GpsFix distanceProvider;

   public LocationListController()
   {
      super("LocationListController");
      // Each MenuItem2 carries a label and icon for ascending and for descending order; the
      // distance item has two labels, while the name item has one label and two icons.
      setContextMenuDisabled(true);
      sortByDistance = new MenuItem2(0, nextId(), "locations.sort.distance.asc",
            R.drawable.menu_distance, "locations.sort.distance.desc", R.drawable.menu_distance);
      sortByName = new MenuItem2(1, nextId(), "locations.sort.name", R.drawable.menu_sort_az,
            "locations.sort.name", R.drawable.menu_sort_za);

      addSortedItem(sortByDistance);
      addSortedItem(sortByName);

      // Seeds the distances from the last valid fix so rows show distances before onShow starts
      // receiving new fixes.
      distanceProvider = ServiceManager.getInstance().getGpsService().getLastValidFix();
      restoreSortState();
   }

   @Override
   public Comparator< ? extends PersistentObject> createComparator(MenuItem2 item,
         final boolean desc)
   {
      // The name and distance cases are told apart by label text, so the two menu items must keep
      // distinct labels or every request would get the name comparator.
      if (item == null)
      {
         return null;
      }
      else if (item.getLabel().equalsIgnoreCase(sortByName.getLabel()))
      {
         // Sorts by the NAME string, ignoring case; for descending order the arguments are swapped
         // rather than the result negated.
         return new Comparator()
         {
            public int compareItems(Location2 a, Location2 b)
            {
               if (desc)
               {
                  Location2 temp = a;
                  a = b;
                  b = temp;
               }
               return a.getString("NAME").compareToIgnoreCase(b.getString("NAME"));
            }

            @Override
            public int compare(Object a, Object b)
            {
               return compareItems((Location2) a, (Location2) b);
            }
         };
      }
      else if (item.getLabel().equalsIgnoreCase(sortByDistance.getLabel()))
      {
         // Sorts by distanceTo, swapping arguments for descending order. Locations without a
         // distance stay last in both directions because the null branches flip with desc as well
         // as with the swap.
         return new Comparator()
         {
            public int compareItems(Location2 a, Location2 b)
            {
               if (desc)
               {
                  Location2 temp = a;
                  a = b;
                  b = temp;
               }
               Double A = distanceTo(a);
               Double B = distanceTo(b);
               // Example ascending: an original a with no distance returns 1, so it goes after b.
               // Example descending: after the swap, an original b with no distance makes A null
               // and returns -1, so original a comes first and the null again ends up last.
               if (A == null && B == null)
               {
                  return 0;
               }
               else if (A == null)
               {
                  return desc ? -1 : 1;
               }
               else if (B == null)
               {
                  return desc ? 1 : -1;
               }
               return A.compareTo(B);
            }

            @Override
            public int compare(Object a, Object b)
            {
               return compareItems((Location2) a, (Location2) b);
            }
         };
      }
      return null;

   }

   /**
    * Resets the shared selection; the next bind of every row then removes any open slide-out.
    */
   private void clearSelection()
   {
      selectedPosition = -1;
      selectedItem = null;
   }

   /**
    * Tapping the open row again closes it. Otherwise the tapped row becomes the selection, and the
    * list is scrolled only when the row is not comfortably inside the visible range, so the
    * slide-out added under it on the next bind can be seen.
    */
   public void highlightItem(int position, Location2 item, View view)
   {
      if (selectedPosition == position)
      {
         clearSelection();
         return;
      }

      selectedPosition = position;
      selectedItem = item;

      if (position < listView.getLastVisiblePosition() - 1 && position != listView.getFirstVisiblePosition())
      {
         // Item is on the visible zone
      }
      else if (position == listView.getLastVisiblePosition())
      {
         // Item is the last item, we need to scroll the view to visualize the
         // slidout box
         adapter.notifyDataSetChanged();
         // For the last visible row, the row is placed about two row heights above the bottom of
         // the list, leaving room for the slide-out below it.
         listView.setSelectionFromTop(position, listView.getHeight() - (view.getHeight() * 2));
         view.requestRectangleOnScreen(new Rect(view.getLeft(), view.getTop(), view.getRight(),
               view.getBottom()));
      }
      else
      {
         // Item's first visiblity. Scroll a bit
         view.requestRectangleOnScreen(new Rect(view.getLeft(), view.getTop(), view.getRight(),
               view.getBottom()));
      }
   }

   /**
    * Errors from building or pushing the action screen are logged and swallowed, so a failed tap
    * leaves the list shown.
    */
   public void showNextPage(Location2 item)
   {
      try
      {    
         DialogManager.getInstance().push(new LocationActionController(item));
         
      } catch (Exception ex)
      {
         log.error("ListController", "Cannot show next page", ex);
      }
   }

   @Override
   public void onSyncComplete(SyncTask.SyncStatus status)
   {
      // Sync completed - refresh the screen
      DialogManager.getInstance().refresh();
   }

   /**
    * Receives new fixes while this controller is registered in onShow. The redraw is posted
    * through the wake provider, and a re-sort happens only if the superclass's selected sort item
    * is the distance item.
    */
   @Override
   public void onSyncComplete(GpsFix item)
   {
      this.distanceProvider = item;
      ServiceManager.getInstance().getWakeProvider().post(new Runnable()
      {
         @Override
         public void run()
         {
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
               // super.selectedItem is the superclass's current sort menu item, not this class's
               // static Location2 selectedItem, which hides it by name.
               if (LocationListController.super.selectedItem == sortByDistance)
               {
                  sortAdapter(LocationListController.super.selectedItem, adapter, sortDescending);
               }
            }
         }
      });
   }

   /**
    * Rebuilds the adapter from the stored locations each time it is called, clearing the old
    * adapter first. With no locations, an existing adapter is kept empty and only a missing one is
    * replaced by a new empty one.
    */
   @Override
   public ArrayAdapter createAdapter(Context context)
   {
      SortableList locations = ServiceManager.getInstance().getPersistenceService()
            .query(Location2.LOCATION_TYPE, Location2.DELETED_DATE_DEFAULT);
      if (adapter != null)
      {
         adapter.clear();
      }
      if (locations.size() > 0)
      {
         adapter= new LocationListAdapter(context, locations);
         // Applies the current sort at once, so a fresh adapter is never shown in query order.
         sortAdapter(super.selectedItem, adapter, sortDescending);
      }
      else if (adapter == null)
      {
         ArrayList<Location2> empty = new ArrayList<Location2>();
         adapter= new LocationListAdapter(context, empty);
      }

      // The saved selection is kept only if the same location is still at that index after the
      // reload. A different item, or an index beyond the list, clears it so a slide-out never
      // opens on the wrong row.
      if (selectedPosition >= 0)
      {
         try
         {
            Location2 sameIndex = (Location2) adapter.getItem(selectedPosition);
            if (!sameIndex.equals(selectedItem))
            {
               clearSelection();
            }
         }
         catch (Exception e)
         {
            clearSelection();
         }

      }
      return adapter;
   }

   /**
    * Returns null when there is no location, no fix, or the address has no coordinates; callers
    * show such entries as unavailable and the distance sort places them last. Otherwise it returns
    * the fix's compareDoubles value for the address coordinates, which bind formats as miles.
    */
   protected Double distanceTo(Location2 loc)
   {
      if (loc != null && distanceProvider != null
            && ((Address) loc.get("ADDRESS")).hasCoordinates())
      {
         return distanceProvider.compareDoubles(((Address) (loc.get("ADDRESS")))
               .getLatitude(), ((Address) (loc.get("ADDRESS"))).getLongitude());
      }
      return null;
   }

   @Override
   public String getTypeCode()
   {
      // The localized title also serves as the key for the stored sort option and for sortedItems,
      // so it must match what restoreSortState and addSortedItem used.
      return Localizer.getInstance().getString("locations.title");
   }

   @Override
   public String getEmptyMessage()
   {
      return Localizer.getInstance().getString("locations.list.nolocationsitem");
   }

   @Override
   public void onHide()
   {
      super.onHide();
      // Stops fix callbacks while hidden, matching the registration in onShow.
      ServiceManager.getInstance().getGpsService().setFixListener(null);
   }

   @Override
   public void onShow()
   {
      super.onShow();
      // Hears the GPS fixes while shown, for the distances.
      ServiceManager.getInstance().getGpsService().setFixListener(this);
      NotificationHelper.cancel(4);
   }

   @Override
   public void onClick(View view)
   {
      // Only the two sort buttons are handled; any other view id returns without changing state.
      log.debug("ListController", "Clicked view with id : " + view.getId());
      MenuItem2 selectedItem = null;
      if (view.getId() == sortByName.getViewId())
      {
         clearSelection();
         AnalyticsUtil.logEvent("LocationsList.SortName.Tap");
         // Stores the chosen sort under the type code plus ".sort.option", so the choice persists
         // across screens.
         UserSettings.setString(getTypeCode() + ".sort.option", sortByName.getKey());
         selectedItem = sortByName;
      } else if (view.getId() == sortByDistance.getViewId())
      {
         clearSelection();
         AnalyticsUtil.logEvent("LocationsList.SortDistance.Tap");
         UserSettings.setString(getTypeCode() + ".sort.option", sortByDistance.getKey());
         selectedItem = sortByDistance;
      }
      else
      {
         return;
      }

      // The index is looked up in the list that addSortedItem filled for this type code;
      // setSortIndex receives it along with the chosen item's label as the subtitle.
      setSortIndex(sortedItems.get(getTypeCode()).indexOf(selectedItem));
      setSubtitle(Localizer.getInstance().getString(selectedItem.getLabel()));
   }

   /**
    * Marks the location as viewed, then picks the action by device type and the
    * "device.location.delete" setting, which defaults to true. The final notifyDataSetChanged
    * rebinds visible rows, so the slide-out appears or disappears to match the new selection.
    */
   public void onItemClick(AdapterView< ? > adapter, View view, int position, long id)
   {
      Location2 item = (Location2) this.adapter.getItem(position);

      item.setBoolean("IS_VIEWED", true);

      if (NativeActivity.instance.isTouchScreenDevice())
      {
         Boolean slideout = (Boolean) UserSettings.getBoolean("device.location.delete", true);
         if (slideout)
         {
            // checking for slideout or simple selection
            highlightItem(position, item, view);
         }
         else
         {
            clearSelection();
            AnalyticsUtil.logEvent("LocationsList.Nav.Tap");
            // With the slide-out turned off, a tap goes straight to directions to this location
            // through the selected provider.
            DirectionsRequest departPoint = new DirectionsRequest(item.getName(),item.getAddress());
            ServiceManager.getInstance().getDirectionsService().selectProvider().dispatch(departPoint);
         }
      }
      else
      {
         showNextPage(item);
      }
      this.adapter.notifyDataSetChanged();
   }

   /**
    * Recycled views are rebound in place; new views bind in their constructor. Both pass whether
    * the position is the selected one.
    */
   private class LocationListAdapter extends ArrayAdapter<Location2>
   {
      private LocationListAdapter(Context context, ArrayList<Location2> values)
      {
         super(context, android.R.layout.simple_list_item_1, values);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         if (convertView == null)
         {
            return new LocationItemView(getContext(), position);
         }
         else
         {
            LocationItemView view = (LocationItemView) convertView;
            view.bind(position, selectedPosition == position);
            return view;
         }
      }
   }

   /**
    * One list row: a RelativeLayout holding the fixed row layout and, only while selected, a
    * slide-out placed below it.
    */
   private class LocationItemView extends RelativeLayout
   {
      private Location2 item;
      private RelativeLayout rowLayout;
      private LinearLayout slideOutLayout;

      public LocationItemView(Context context, int position)
      {
         super(context);

         // Reads the item from the controller's current adapter, so the row must be created while
         // that adapter is the one being displayed.
         item = ((LocationListAdapter) adapter).getItem(position);
         rowLayout = createRowLayout();

         StateListDrawable stateDrawable = new StateListDrawable();
         stateDrawable.addState(new int[]
            { android.R.attr.state_selected }, NativeActivity.instance.getResources().getDrawable(
               android.R.drawable.list_selector_background));
         stateDrawable.addState(new int[]
            { android.R.attr.state_pressed }, NativeActivity.instance.getResources().getDrawable(
               android.R.drawable.list_selector_background));
         // The state set holding 0 is the fallback, used when the row is neither selected nor
         // pressed.
         stateDrawable.addState(new int[]
            { 0 }, NativeActivity.instance.getResources().getDrawable(R.drawable.list_background));

         setBackgroundDrawable(stateDrawable);

         bind(position, selectedPosition == position);

         addView(rowLayout);
      }

      private ImageView createDivider(Context context)
      {
         ImageView divider = new ImageView(context);
         divider.setImageResource(R.drawable.common_divider_black);
         divider.setPadding(0, Screen.BUTTON_ID_2, 0, Screen.BUTTON_ID_2);
         return divider;
      }

      /**
       * Child ids 2 (title), 22 (distance) and 4 (address text) are looked up again in bind, so
       * changing them here breaks binding. Id 1111 lets the slide-out be placed below this layout.
       */
      private RelativeLayout createRowLayout()
      {
         Context context = getContext();

         StateListDrawable stateDrawable = new StateListDrawable();
         stateDrawable.addState(new int[]
            { android.R.attr.state_selected }, NativeActivity.instance.getResources().getDrawable(
               android.R.drawable.list_selector_background));
         stateDrawable.addState(new int[]
            { android.R.attr.state_pressed }, NativeActivity.instance.getResources().getDrawable(
               android.R.drawable.list_selector_background));
         stateDrawable.addState(new int[]
            { 0 }, NativeActivity.instance.getResources().getDrawable(R.drawable.list_background));

         RelativeLayout rowLayout = new RelativeLayout(context);
         rowLayout.setMinimumHeight(context.getResources().getDrawable(R.drawable.list_background)
               .getIntrinsicHeight());
         rowLayout.setBackgroundDrawable(stateDrawable);

         ImageView locationIcon = new ImageView(context);
         locationIcon.setId(1);
         locationIcon.setPadding(Screen.BUTTON_ID_8, Screen.BUTTON_ID_8, Screen.BUTTON_ID_8, 0);
         locationIcon.setImageResource(R.drawable.location_icon);
         LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
         params1.addRule(ALIGN_PARENT_LEFT);
         rowLayout.addView(locationIcon, params1);

         TextView title = new TextView(context);
         title.setId(2);
         title.setSingleLine(true);
         title.setEllipsize(TextUtils.TruncateAt.END);
         ViewStyler.getInstance().apply(title, "locationlist.item.title");
         title.setTextColor(Colors.getInstance().getColor("locationlist.item.title"));

         TableLayout distanceInfo = new TableLayout(context);
         distanceInfo.setId(3);

         LayoutParams params2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
         params2.addRule(ALIGN_PARENT_TOP);
         // The title sits between the icon and the distance column, so a long name ends in an
         // ellipsis instead of running under the distance.
         params2.addRule(LEFT_OF, distanceInfo.getId());
         params2.addRule(RIGHT_OF, locationIcon.getId());
         rowLayout.addView(title, params2);

         TextView text = new TextView(context);
         text.setId(4);
         ViewStyler.getInstance().apply(text, "locationlist.item.text");
         text.setTextColor(Colors.getInstance().getColor("locationlist.item.text"));

         LayoutParams params3 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
         params3.addRule(ALIGN_PARENT_BOTTOM);
         params3.addRule(BELOW, title.getId());
         params3.addRule(ALIGN_LEFT, title.getId());
         params3.addRule(ALIGN_RIGHT, title.getId());
         rowLayout.addView(text, params3);

         LayoutParams params5 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
         params5.addRule(CENTER_VERTICAL);
         params5.addRule(ALIGN_PARENT_RIGHT);
         rowLayout.addView(distanceInfo, params5);

         TableRow distanceRow = new TableRow(context);
         distanceRow.setId(20);

         ImageView distanceIcon = new ImageView(context);
         distanceIcon.setId(21);
         distanceIcon.setPadding(Screen.BUTTON_ID_8, Screen.BUTTON_ID_3, Screen.BUTTON_ID_8, Screen.BUTTON_ID_3);
         distanceIcon.setImageResource(R.drawable.common_distance);

         TextView distance = new TextView(context);
         distance.setId(22);
         distance.setGravity(Gravity.RIGHT);

         // The distance text is added before its icon, so the icon appears to the right of the
         // number.
         distanceRow.addView(distance);
         distanceRow.addView(distanceIcon);

         distanceInfo.addView(distanceRow);

         rowLayout.setId(1111);

         return rowLayout;
      }

      /**
       * Builds the navigate and delete buttons, each weighted 0.25 in a horizontal strip. The
       * strip is wrapped in a LinearLayout with a layout animation.
       */
      private LinearLayout createSlideOutLayout()
      {
         LinearLayout slideout = new LinearLayout(getContext());
         slideout.setOrientation(LinearLayout.HORIZONTAL);
         slideout.setBackgroundResource(R.drawable.common_orange_layer);
         slideout.setMinimumHeight(getContext().getResources().getDrawable(R.drawable.common_orange_layer).getIntrinsicHeight());
         slideout.setGravity(Gravity.CENTER);
         slideout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
               LayoutParams.WRAP_CONTENT));      

         LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
               LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.25f);
         
         // Navigation is offered when the address has coordinates or formats to something other
         // than the localized "no address" text.
         if (item.getAddress().hasCoordinates()
               || !Localizer.getInstance().getString("address.noaddress").equals(
                     item.getAddress().format(false)))
         {           
            TextView navigateText = new TextView(getContext());
            navigateText.setText(Localizer.getInstance().getString("navigation.title"));
            navigateText.setCompoundDrawablesWithIntrinsicBounds(0,
                  R.drawable.slidout_job_marker, 0, 0);
            navigateText.setPadding(0, Screen.BUTTON_ID_10, 0, Screen.BUTTON_ID_3);
            navigateText.setGravity(Gravity.CENTER);
            ViewStyler.getInstance().apply(navigateText, "locationlist.slidout.text");
            navigateText.setTextColor(Colors.getInstance().getColor("locationlist.slidout.text"));
            navigateText.setOnClickListener(new OnClickListener()
            {
               public void onClick(View v)
               {
                  AnalyticsUtil.logEvent("LocationsList.Nav.Tap");
                  DirectionsRequest departPoint = new DirectionsRequest(item.getName(),item.getAddress());
                  ServiceManager.getInstance().getDirectionsService().selectProvider().dispatch(departPoint);
               }
            });
            slideout.addView(navigateText, buttonLayoutParams);

         }

         // bind only builds a slide-out when this same setting is true, so in that path the delete
         // button is always added.
         Boolean slideout_visible = (Boolean) UserSettings.getBoolean("device.location.delete", true);
         if (slideout_visible)
         {
            slideout.addView(createDivider(getContext()));
            TextView deleteText = new TextView(getContext());
            deleteText.setText(Localizer.getInstance().getString("delete.title"));
            deleteText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.slidout_delete, 0, 0);
            deleteText.setPadding(0, Screen.BUTTON_ID_10, 0, 0);
            deleteText.setGravity(Gravity.CENTER);
            ViewStyler.getInstance().apply(deleteText, "locationlist.slidout.text");
            deleteText.setTextColor(Colors.getInstance().getColor("locationlist.slidout.text"));
            deleteText.setOnClickListener(new OnClickListener()
            {
               public void onClick(View view)
               {
                  AnalyticsUtil.logEvent("LocationsList.Delete.Tap");
                  // On confirmation, the location is stamped with DELETED_DATE and saved. A
                  // DeviceStatusTask is queued and the screen refreshed, which calls createAdapter
                  // again.
                  DialogInterface.OnClickListener yesClicked = new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // delete the item from local db, sync with server, and
                        // refresh this screen
                        item.setValue("DELETED_DATE", new Date());
                        ServiceManager.getInstance().getPersistenceService().save(item);
                        ServiceManager.getInstance().getCommunicationService().queueTask(new DeviceStatusTask(true));
                        DialogManager.getInstance().refresh();
                        dialog.dismiss();
                     }
                  };

                  DialogInterface.OnClickListener noClicked = new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // Close the alert dialog
                        dialog.dismiss();
                     }
                  };
                  MessageDialog config = new MessageDialog("locations.delete.title", Localizer
                        .getInstance().getString("locations.delete.message"), "confirm.yes",
                        "confirm.no", yesClicked, noClicked);
                  DialogManager.getInstance().showDialog(config);
               }
            });
            slideout.addView(deleteText, buttonLayoutParams);

         }

         LinearLayout layout = new LinearLayout(getContext());
         layout.addView(slideout);
         layout.setLayoutAnimation(createLayoutAnimation());
         return layout;
      }

      /**
       * Refreshes every text from the item now at this position, then adds or removes the
       * slide-out. Recycled views rely on this fully resetting their content.
       */
      public void bind(int position, boolean selected)
      {
         item = ((LocationListAdapter) adapter).getItem(position);
         
         String title = item.getString("NAME");
         TextView titleText = (TextView) rowLayout.findViewById(2);
         titleText.setText(title);

         TextView produceDistance = (TextView) rowLayout.findViewById(22);
         Double dist = distanceTo(item);
         String distanceValue;
         String val;
         if (dist == null)
         {
            distanceValue = Localizer.getInstance().getString("list.unavailable");
         }
         else
         {
            // The US symbols force a '.' decimal separator whatever the device locale.
            DecimalFormat decimalFormat = new DecimalFormat("0.0",
                  new DecimalFormatSymbols(Locale.US));
            val = decimalFormat.format(DeviceUtils.roundDouble(dist, 1));
            // Example: a distance of 3.456 gives "3.5 mi" when the "distance" setting is false
            // (the default). Otherwise the miles are converted to kilometres first, then rounded
            // and shown with " km".
            distanceValue=
               (Boolean) UserSettings.getBoolean("distance", false) == Boolean.FALSE ? val + " mi"
                     : decimalFormat.format(DeviceUtils.roundDouble((Double) (DistanceUtils
                           .milesToKilometers(dist)), 1))
                           + " km";           
         }
         produceDistance.setText(distanceValue);
         
         ViewStyler.getInstance().apply(produceDistance, "locationlist.subitem.text");
         produceDistance.setTextColor(Colors.getInstance().getColor("locationlist.subitem.text"));

         TextView clientText = (TextView) rowLayout.findViewById(4);
         // A real address is shown in full. Without one, the coordinates are shown. With neither,
         // the text is cleared.
         if (!Localizer.getInstance().getString("address.noaddress").equals(
               item.getAddress().format(false)))
         {
            val = ((Address) item.get("ADDRESS")).format(true);
            clientText.setText(val);
         }
         else if (item.getAddress().hasCoordinates())
         {
            val =
               Localizer.getInstance().getString("address.lat.lon") + " "
                     + item.getAddress().getLatitude() + " / "
                     + item.getAddress().getLongitude();
            clientText.setText(val);
         }
         else
         {
            clientText.setText("");
         }
         ViewStyler.getInstance().apply(clientText, "locationlist.item.text");
         clientText.setTextColor(Colors.getInstance().getColor("locationlist.item.text"));

         // Any previous slide-out is removed before a new one is built, so a row never holds more
         // than one, and the new one is created fresh with the current item.
         if (selected && (Boolean) UserSettings.getBoolean("device.location.delete", true))
         {
            if (slideOutLayout != null)
            {
               slideOutLayout.setVisibility(GONE);
               this.removeView(slideOutLayout);
               slideOutLayout = null;
            }
            slideOutLayout = createSlideOutLayout();
            slideOutLayout.setVisibility(VISIBLE);
            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(BELOW, rowLayout.getId());
            this.addView(slideOutLayout, params);
         }
         else
         {
            if (slideOutLayout != null)
            {
               slideOutLayout.setVisibility(GONE);
               this.removeView(slideOutLayout);
               slideOutLayout = null;
            }
         }
      }
   }
}

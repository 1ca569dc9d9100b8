package com.brasatix.biz.message;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.form.SwipeListener;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.controller.ListController;
import com.brasatix.device.notification.NotificationHelper;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.ActionBarItem;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.MenuBar;
import com.brasatix.device.ui.MenuItem2;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.Screen;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DateFormatter;
import com.brasatix.device.util.DateUtils2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class MessageListController extends ListController implements Filter.FilterListener {

	private static String FILTER_ALL = "all";
	private static String FILTER_UNREAD = "unread";
	private static String FILTER_LATEST = "latest";
	private static String FILTER_READ = "read";
	int selectedPosition = -1;
	boolean rowExpanded = false;
	boolean rowToggled  = true;

	private Context context;

	private String currentFilter = FILTER_ALL;
	protected MessageListAdapter adapter7;
	private int tableId = 6;
	private int dateId = 10;
	private int deleteButtonId = 12;
	private int itemId = 13;
	private int rowId = 7;

	private MenuItem2 allFilterItem = new MenuItem2(0, nextId(),
			"messages.all", R.drawable.menu_all_messages);
	private MenuItem2 unreadFilterItem = new MenuItem2(1, nextId(),
			"messages.unread", R.drawable.menu_unread);
	private MenuItem2 latestFilterItem = new MenuItem2(2, nextId(),
			"messages.latest", R.drawable.menu_schedule);
	private MenuItem2 readFilterItem = new MenuItem2(3, nextId(), "messages.read",
			R.drawable.menu_read);

	private ActionBarItem clearAllItem;

	SortableList<Message> messages;

	private View selectedView;

	public MessageListController() {
		super("MessageListController");
		addSortedItem(allFilterItem);
		addSortedItem(unreadFilterItem);
		addSortedItem(readFilterItem);
		addSortedItem(latestFilterItem);
		clearAllItem = new ActionBarItem(nextId(), "messages.clearall", 0);
		setMenuItems(clearAllItem);

		restoreSortState();
	}

	@Override
	public ArrayAdapter createAdapter(final Context context) {
		// Each call reads the message table again from the data store, so a refresh after a delete
		// shows the current rows.
		messages = ServiceManager.getInstance().getPersistenceService()
				.query(Message.TABLE, Message.deletedDateField);
		this.context = context;
		if (adapter7 != null) {
			adapter7.clear();
		}

		if (messages.size() > 0) {
			adapter7 = new MessageListAdapter(context, messages);

			// The filter is applied again after every reload so the list keeps the filter picked
			// before the refresh.
			sortAdapter(selectedItem, adapter7, sortDescending);
			adapter7.getFilter().filter(currentFilter, this);
		} else if (adapter7 == null) {
			adapter7 = new MessageListAdapter(context, new ArrayList<Message>());
		}
		return adapter7;
	}

	@Override
	public String getTypeCode() {
		return Localizer.getInstance().get("messages.title");
	}

	@Override
	public String getEmptyMessage() {
		return Localizer.getInstance().get("messages.list.nomessagesitem");
	}

	public void showDeleteConfirmation() {
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Deletes the messages the active filter shows.
				SortableList<Message> shown = new SortableList<Message>();
				for (int i = 0; adapter7 != null && i < adapter7.getCount(); i++) {
					shown.add(adapter7.getItem(i));
				}
				DeleteMessagesTask deleteMessagesTask = new DeleteMessagesTask(shown, new DeleteMessagesTask.DeleteCallback() {

					@Override
					public void onDeleted() {
						AnalyticsUtil.logEvent("MessagesList.ClearAll.Tap");
						DialogManager.getInstance().refresh();
					}
				});

				ServiceManager.getInstance().getWakeProvider().enqueue(deleteMessagesTask);

			}
		};

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		MessageDialog dialogConfig = null;
		// The dialog text follows the active filter, and the confirm action deletes the messages
		// that filter shows.
		if (currentFilter.equals(FILTER_ALL)) {
			dialogConfig = new MessageDialog("messages.delete.title", Localizer.getInstance().get(
					"messages.delete.allmessage"), "confirm.yes", "confirm.no", confirmListener, cancelListener);
		} else if (currentFilter.equals(FILTER_UNREAD)) {

			dialogConfig = new MessageDialog("messages.delete.title", Localizer.getInstance().get(
					"messages.delete.unreadmessage"), "confirm.yes", "confirm.no", confirmListener, cancelListener);
		} else if (currentFilter.equals(FILTER_READ)) {
			dialogConfig = new MessageDialog("messages.delete.title", Localizer.getInstance().get(
					"messages.delete.readmessage"), "confirm.yes", "confirm.no", confirmListener, cancelListener);
		} else if (currentFilter.equals(FILTER_LATEST)) {
			dialogConfig = new MessageDialog("messages.delete.title", Localizer.getInstance().get(
					"messages.delete.latestmessage"), "confirm.yes", "confirm.no", confirmListener, cancelListener);
		}

		DialogManager.getInstance().showDialog(dialogConfig);
	}

	@Override
	public void onHide() {
		super.onHide();
	}

	@Override
	public void onShow() {
		super.onShow();
		// Entering the list clears the message notification shown with id 2.
		NotificationHelper.cancel(2);
	}

	@Override
	public void onClick(View view) {
		com.brasatix.device.util.Logger2.log("ListController", "Clicked view with id : " + view.getId());

		boolean process = false;

		if (view.getId() == allFilterItem.getViewId()) {
			AnalyticsUtil.logEvent("MessagesList.FilterAll.Tap");
			currentFilter = FILTER_ALL;
			process = true;
			selectedItem = allFilterItem;
		} else if (view.getId() == unreadFilterItem.getViewId()) {
			AnalyticsUtil.logEvent("MessagesList.FilterUnread.Tap");
			currentFilter = FILTER_UNREAD;
			process = true;
			selectedItem = unreadFilterItem;
		} else if (view.getId() == latestFilterItem.getViewId()) {
			AnalyticsUtil.logEvent("MessagesList.FilterLatest.Tap");
			currentFilter = FILTER_LATEST;
			process = true;
			selectedItem = latestFilterItem;
		} else if (view.getId() == readFilterItem.getViewId()) {
			AnalyticsUtil.logEvent("MessagesList.FilterRead.Tap");
			currentFilter = FILTER_READ;
			process = true;
			selectedItem = readFilterItem;
		} else if (view.getId() == clearAllItem.getId()) {
			showDeleteConfirmation();
		}

		if (process) {
			// The filter reports back through onFilterComplete, which sets the empty subtitle for
			// that filter and shows or hides the context menu.
			adapter7.getFilter().filter(currentFilter, this);
			((MenuBar) NativeActivity.instance.findViewById(5003)).setItemSelected(view.getId(),
					true);
		}
	}

	@Override
	public void onFilterComplete(int count) {
		// An empty result picks a subtitle that names the active filter; "all" and any unknown
		// filter share the no-messages text.
		if (count == 0) {
			setContextMenuVisible(false);

			String message;

			if (currentFilter.equals(FILTER_UNREAD)) {
				message = Localizer.getInstance().get("messages.list.empty.unread");
			} else if (currentFilter.equals(FILTER_LATEST)) {
				message = Localizer.getInstance().get("messages.list.empty.latest");
			} else if (currentFilter.equals(FILTER_READ)) {
				message = Localizer.getInstance().get("messages.list.empty.read");
			} else {
				message = Localizer.getInstance().get("messages.list.nomessagesitem");
			}
			setSubtitle(message);
		} else {
			setContextMenuVisible(true);
		}
	}

	private class MessageListAdapter extends ArrayAdapter<Message> {
		/**
		 * A private copy of the messages, kept apart from the list the ArrayAdapter shows;
		 * publishResults clears the shown list, so filtering must always read from this copy or
		 * every later filter would see only the last result.
		 */
		public ArrayList<Message> items = new ArrayList();
		private MessageFilter filter;

		public MessageListAdapter(Context context, ArrayList<Message> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			// Copying here keeps items whole when clear() and add() in publishResults rewrite the
			// list passed to super.
			this.items.addAll(items);
			this.filter = new MessageFilter();
		}

		@Override
		public Filter getFilter() {
			if (this.filter == null) {
				this.filter = new MessageFilter();
			}

			return this.filter;
		}

		private class MessageFilter extends Filter {

			private RecordCondition parseFilter(String s) {
				RecordCondition condition = Message.deletedDateField;
				if (s.equals(FILTER_ALL)) {
					condition = Message.deletedDateField;
				} else if (s.equals(FILTER_UNREAD)) {
					condition = Message.isViewedField;
				} else if (s.equals(FILTER_LATEST)) {
					condition = Message.createdDateField();
				} else if (s.equals(FILTER_READ)) {
					condition = Message.isViewedChangedField;
				}
				return condition;
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// The filter's text is lowercased before matching, so the FILTER_* keys must stay
				// lowercase; a constraint that matches no key falls back to the deleted-date
				// condition, the same as "all".
				constraint = constraint.toString().toLowerCase();
				FilterResults result = new FilterResults();
				// An empty constraint skips the conditions and returns the whole unfiltered copy
				// held in items.
				if (constraint != null && constraint.toString().length() > 0) {
					RecordCondition condition = parseFilter(constraint.toString());

					ArrayList<Message> filt = new ArrayList<Message>();

					Message message;
					int arrSize = MessageListAdapter.this.items.size();

					for (int i = 0; i < arrSize; i++) {
						message = MessageListAdapter.this.items.get(i);

						if (condition.matches(message)) {
							filt.add(message);
						}
					}
					result.count = filt.size();
					result.values = filt;
				} else {
					synchronized (this) {
						result.values = MessageListAdapter.this.items;
						result.count = MessageListAdapter.this.items.size();
					}
				}
				return result;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults result) {
				// Runs on the UI thread after performFiltering; the adapter's shown list is
				// cleared and refilled from the result, while items is left as it was.
				ArrayList<Message> filtered = (ArrayList<Message>) result.values;
				MessageListAdapter.this.notifyDataSetChanged();
				MessageListAdapter.this.clear();
				int arrLength = filtered.size();
				for (int i = 0, l = arrLength; i < l; i++) {
					MessageListAdapter.this.add(filtered.get(i));
				}
				MessageListAdapter.this.notifyDataSetChanged();
			}

		}

		public int getDeleteButtonWidth(Context context) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			DisplayMetrics met = new DisplayMetrics();
			disp.getMetrics(met);
			int scrWidth = met.widthPixels;
			// The delete button takes 27% of the screen width, for example 1080 px wide gives 1080
			// * 27 / 100 = 291 px; integer division drops the fraction.
			return scrWidth * 27 / 100;
		}

		RelativeLayout.LayoutParams createBelowParams(TextView above) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, above.getId());

			params.addRule(RelativeLayout.ALIGN_LEFT, above.getId());
			params.addRule(RelativeLayout.ALIGN_RIGHT, above.getId());
			return params;
		}

		void addDeleteButton(Context context, final ViewGroup above, final int position, final ViewGroup parent,
				final MessageListAdapter adapter) {

			// Rows are reused through convertView, so the button is added only once per row; a
			// second add would put two views with the same id in the row.
			if (above.findViewById(deleteButtonId) == null) {
				Button delete = new Button(context);
				delete.setText("Delete");
				delete.setVisibility(View.GONE);
				delete.setPadding(Screen.BUTTON_ID_20, 0, Screen.BUTTON_ID_20, 0);
				delete.setId(deleteButtonId);

				delete.setGravity(Gravity.CENTER);
				ViewStyler.getInstance().apply((TextView) delete, "formlist.itemname");

				delete.setBackgroundColor(Color.RED);
				delete.setTextColor(Color.WHITE);

				delete.setWidth(getDeleteButtonWidth(context));
				delete.setHeight(android.widget.RelativeLayout.LayoutParams.FILL_PARENT);
				delete.setMinimumHeight(parent.getHeight());

				delete.setFocusableInTouchMode(true);
				delete.setFocusable(false);
				delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						deleteItem(parent, position, adapter, arg0);
					}

				});
				above.addView(delete);
			}

		}

		public void deleteItem(final ViewGroup parent, final int position, final MessageListAdapter adapter,
				final View view) {
			
			Message message = adapter.getItem(position);
			SortableList<Message> list = new SortableList<>();
			list.add(message);
			DeleteMessagesTask deleteMessagesTask = new DeleteMessagesTask(list, new DeleteMessagesTask.DeleteCallback() {

				@Override
				public void onDeleted() {
					AnalyticsUtil.logEvent("MessageDetails.Delete");
					DialogManager.getInstance().refresh();
				}
			});

			ServiceManager.getInstance().getWakeProvider().enqueue(deleteMessagesTask);

		}

		void addDateText(Context context, ViewGroup above, Object dateObj, TextView toBeBelowedView) {
			// The date view is looked up by id so a reused row keeps its view and only its text,
			// padding and style are refreshed below.
			TextView dateView = (TextView) above.findViewById(dateId);
			if (dateView == null) {

				dateView = new TextView(context);

				if (NativeActivity.instance.isTouchScreenDevice()) {

					dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.jobs_schedule, 0);

					above.addView(dateView);

				} else {

					above.addView(dateView, createBelowParams(toBeBelowedView));

				}
			}

			Date date = (Date) dateObj;

			if (date.getTime() >= DateUtils2.startOfToday()) {
				dateView.setText(Localizer.getInstance().get("messages.date.today") + DateFormatter.formatTime(date));
			} else if (date.getTime() < (DateUtils2.startOfToday() - 86400000L)) {
				dateView.setText(DateFormatter.formatDate(date) + " " + DateFormatter.formatTime(date));
			} else {
				dateView.setText(Localizer.getInstance().get("messages.date.yesterday") + DateFormatter.formatTime(date));
			}

			dateView.setPadding(Screen.BUTTON_ID_1, Screen.BUTTON_ID_3, Screen.BUTTON_ID_1, 0);
			dateView.setId(dateId);
			dateView.setVisibility(View.VISIBLE);
			ViewStyler.getInstance().apply(dateView, "formlist.item.text");
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			RelativeLayout rowView;
			TextView dateView = null, titleView = null, textView = null;
			ImageView icon = null;
			if (convertView != null) {
				rowView = (RelativeLayout) convertView;
			} else {
				Context context = getContext();

				StateListDrawable stateList = new StateListDrawable();
				stateList.addState(new int[] { android.R.attr.state_selected }, NativeActivity.instance.getResources()
						.getDrawable(android.R.drawable.list_selector_background));
				stateList.addState(new int[] { android.R.attr.state_pressed }, NativeActivity.instance.getResources()
						.getDrawable(android.R.drawable.list_selector_background));
				stateList.addState(new int[] { 0 }, NativeActivity.instance.getResources().getDrawable(
						R.drawable.list_background));

				rowView = new RelativeLayout(context);
				rowView.setMinimumHeight(context.getResources().getDrawable(R.drawable.list_background)
						.getIntrinsicHeight());
				rowView.setBackgroundDrawable(stateList);

				titleView = new TextView(context);
				titleView.setId(4);
				titleView.setMaxLines(1);
				titleView.setPadding(Screen.BUTTON_ID_4, Screen.BUTTON_ID_2, Screen.BUTTON_ID_4, 0);
				ViewStyler.getInstance().apply(titleView, "messagelist.item.title");
				titleView.setEllipsize(TextUtils.TruncateAt.END);

				TableLayout tll = new TableLayout(context);
				tll.setId(tableId);
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				tll.setPadding(0, 0, Screen.BUTTON_ID_1, 0);
				tll.setMinimumHeight(rowView.getHeight());

				TableRow tableRow = new TableRow(context);
				tableRow.setId(rowId);
				tableRow.setMinimumHeight(tll.getHeight());
				tll.addView(tableRow);

				icon = new ImageView(context);
				icon.setPadding(Screen.BUTTON_ID_8, Screen.BUTTON_ID_5, Screen.BUTTON_ID_8, 0);
				icon.setId(1);
				RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rowView.addView(icon, iconParams);

				RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params3.addRule(RelativeLayout.ALIGN_TOP);
				params3.addRule(RelativeLayout.LEFT_OF, tll.getId());
				params3.addRule(RelativeLayout.RIGHT_OF, icon.getId());
				rowView.addView(titleView, params3);

				rowView.addView(tll, params2);

				textView = new TextView(context);
				textView.setId(5);
				textView.setMaxLines(2);
				textView.setPadding(0, 0, 0, Screen.BUTTON_ID_10);
				ViewStyler.getInstance().apply(textView, "messagelist.item.text");
				textView.setEllipsize(TextUtils.TruncateAt.END);

				RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params4.addRule(RelativeLayout.BELOW, titleView.getId());
				params4.addRule(RelativeLayout.ALIGN_LEFT, titleView.getId());
				params4.addRule(RelativeLayout.ALIGN_RIGHT, titleView.getId());
				rowView.addView(textView, params4);

			}

			Message message = getItem(position);
			Date createdDate = message.getDate("CREATED_DATE");
			boolean isRead;
			if (message != null) {

				isRead = message.getBoolean("IS_VIEWED");
				icon = (ImageView) rowView.findViewById(1);
				icon.setImageResource(isRead == true ? R.drawable.message_read : R.drawable.message_unread);
				rowView.setId(itemId);

				TableLayout tll = (TableLayout) rowView.findViewById(tableId);
				TableRow tableRow = (TableRow) rowView.findViewById(rowId);
				// The table row is emptied on every bind, which drops both the date and the delete
				// button, so both are built again for the current position; this also hides a
				// delete button left showing from an earlier swipe.
				tableRow.removeAllViews();
				// On touch screens the date sits in the right-hand table row beside the delete
				// button; otherwise it goes under the title in the row itself.
				if (NativeActivity.instance.isTouchScreenDevice()) {
					addDateText(context, tableRow, createdDate, (TextView) rowView.findViewById(4));
				} else {
					addDateText(context, rowView, createdDate, (TextView) rowView.findViewById(4));
				}

				// The delete listener holds this position, so it has to be set again on every bind
				// for the row to delete the message it now shows.
				addDeleteButton(context, tableRow, position, rowView, adapter7);
				titleView = (TextView) rowView.findViewById(4);
				titleView.setText(message.getString("SUBJECT"));
				textView = (TextView) rowView.findViewById(5);
				textView.setText(message.getString("TEXT"));
				dateView = (TextView) rowView.findViewById(dateId);
				if (isRead) {
					titleView.setTextColor(Colors.getInstance().get("messagelist.item.read.title"));
					textView.setTextColor(Colors.getInstance().get("messagelist.item.read.text"));
					dateView.setTextColor(Colors.getInstance().get("messagelist.subitem.read.text"));
				} else {
					titleView.setTextColor(Colors.getInstance().get("messagelist.item.unread.title"));
					textView.setTextColor(Colors.getInstance().get("messagelist.item.unread.text"));
					dateView.setTextColor(Colors.getInstance().get("messagelist.subitem.unread.text"));
				}
			}

			// On non-touch devices the icon is hidden and the body text is placed under the date,
			// which was placed under the title, giving a column of title, date and text.
			if (!NativeActivity.instance.isTouchScreenDevice()) {
				icon.setVisibility(View.GONE);
				textView.setLayoutParams(createBelowParams(dateView));
				titleView.setPadding(Screen.BUTTON_ID_10, Screen.BUTTON_ID_2, Screen.BUTTON_ID_4, 0);
				dateView.setPadding(Screen.BUTTON_ID_10, Screen.BUTTON_ID_3, Screen.BUTTON_ID_1, 0);
				textView.setPadding(Screen.BUTTON_ID_10, 0, Screen.BUTTON_ID_10, Screen.BUTTON_ID_10);
			}

			return rowView;

		}
	}

	@Override
	public Comparator<? extends PersistentObject> createComparator(MenuItem2 sortItem, boolean sortDescending) {
		// No comparator is given, so the list keeps the order the data store returned.
		return null;
	}

	public void selectItem(View view, int position) {
		
		// A right-to-left swipe shows the delete button in place of the date; any other swipe or a
		// plain tap hides a button that is showing.
		if (touchListener.isSwiping()) {

			if (touchListener.getGesture() == SwipeListener.Gesture.RL) {
				RelativeLayout clickedView = (RelativeLayout) view;
				clickedView.setAnimation(createSlideAnimation());
				clickedView.setVisibility(View.VISIBLE);

				TableRow tr = null;

				if (clickedView.findViewById(tableId) != null) {

					TableLayout tl = (TableLayout) clickedView.findViewById(tableId);

					tr = (TableRow) tl.findViewById(rowId);

					if (tl.findViewById(rowId).findViewById(deleteButtonId) != null) {

						tr = (TableRow) tl.findViewById(rowId);

						tr.findViewById(deleteButtonId)
								.setMinimumHeight(clickedView.findViewById(itemId).getHeight());

						if (tr.findViewById(dateId) != null) {

							tr.findViewById(dateId).setVisibility(View.GONE);

						}

						tr.findViewById(deleteButtonId).setVisibility(View.VISIBLE);

						rowExpanded = true;

					}
				}

				// A row was swiped before: collapse it when another row is swiped, else toggle this one
				if (selectedView != null && selectedView.findViewById(deleteButtonId) != null) {

					if (selectedPosition != position) {
						selectedView.findViewById(deleteButtonId).setVisibility(View.GONE);
						if (selectedView.findViewById(dateId) != null) {
							selectedView.findViewById(dateId).setVisibility(View.VISIBLE);
						}

						tr.findViewById(deleteButtonId).setVisibility(View.VISIBLE);
						tr.findViewById(deleteButtonId)
								.setMinimumHeight(clickedView.findViewById(itemId).getHeight());
						if (tr.findViewById(dateId) != null) {
							tr.findViewById(dateId).setVisibility(View.GONE);
						}

						rowExpanded = true;
						rowToggled = true;

					} else if (rowToggled) {

						tr.findViewById(deleteButtonId).setVisibility(View.GONE);

						if (tr.findViewById(dateId) != null) {

							tr.findViewById(dateId).setVisibility(View.VISIBLE);

						}
						rowExpanded = false;
						rowToggled = false;
					} else {

						tr.findViewById(deleteButtonId).setVisibility(View.VISIBLE);
						tr.findViewById(deleteButtonId)
								.setMinimumHeight(clickedView.findViewById(itemId).getHeight());
						if (tr.findViewById(dateId) != null) {
							tr.findViewById(dateId).setVisibility(View.GONE);
						}

						rowExpanded = true;
						rowToggled = true;

					}

				}

				if (selectedPosition != position) {
					selectedPosition = position;
				}

				// selectedView keeps the table row of the last swipe, not the whole row, so later
				// lookups for the button and date search inside that table row.
				selectedView = tr;

			} else {

				if (selectedView != null && selectedView.findViewById(deleteButtonId) != null) {
					selectedView.findViewById(deleteButtonId).setVisibility(View.GONE);
					if (selectedView.findViewById(dateId) != null) {

						selectedView.findViewById(dateId).setVisibility(View.VISIBLE);

					}
				}

				if (rowExpanded) {
					rowToggled = false;
					rowExpanded = false;
				}

			}
		} else {

			if (selectedView != null && selectedView.findViewById(deleteButtonId) != null) {
				selectedView.findViewById(deleteButtonId).setVisibility(View.GONE);
				if (selectedView.findViewById(dateId) != null) {
					selectedView.findViewById(dateId).setVisibility(View.VISIBLE);
				}
			}

			// A tap while a delete button is open only closes it; the details screen opens only
			// when no row is expanded.
			if (rowExpanded) {
				rowToggled = false;
				rowExpanded = false;
			} else {
				AnalyticsUtil.logEvent("MessagesList.Select.Tap");

				Message message = adapter7.getItem(position);

				MessageDetailsController messageDetailsController = new MessageDetailsController(message);
				DialogManager.getInstance().push(messageDetailsController);

			}

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectItem(view, position);
	}

	@Override
	public void onSyncComplete(SyncTask.SyncStatus syncStatus) {
		// Only message changes trigger a refresh here.
		if (syncStatus.isMessagesChanged()) {
			DialogManager.getInstance().refresh();
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Focus moving down from any view goes to clear-all, and from clear-all back to the "all"
		// filter, so focus cycles on keypad devices.
		view.setNextFocusDownId(clearAllItem.getId());
		if (view.getId() == clearAllItem.getId()) {
			view.setNextFocusDownId(allFilterItem.getViewId());
		}
	}

}

/*
 * Backs the home screen's grid of menu items, held in a shared list of MenuItem2. It binds each
 * item to an icon and a localized label and sends taps to the screen the item names. A long press
 * starts a shake animation and, through the attached ItemTouchHelper, a drag. During the drag,
 * rows move only on screen; the list itself is reordered once, when the row is dropped, and then
 * the listener is told. Items whose visibility is not 0 are drawn dimmed and ignore taps. Cell
 * sizes come from the parent's measured size when each holder is created.
 */
package com.brasatix.biz.home;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.auth.ExitController;
import com.brasatix.biz.mileage.Trip;
import com.brasatix.biz.mileage.TripController;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.Screen;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.AbstractViewController.ViewOrigin;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;

import java.util.List;

public class HomeControllerAdapter extends RecyclerView.Adapter {

	protected static final Logger2 logger = Logger2.getLogger("UIInfo");
	private LayoutInflater inflater;
	private List<HomeController.MenuItem2> items;
	/**
	 * Lets the anonymous drag callback reach this adapter, since `this` inside that callback
	 * refers to the callback.
	 */
	private HomeControllerAdapter selfAdapter;
	public ItemTouchHelper touchHelper;
	/**
	 * Set by the most recent tap on any row; all holders share it.
	 */
	private HomeController.MenuItem2 selectedItem;
	/**
	 * Shared by every bound label: set on ACTION_DOWN and cleared by other actions such as cancel,
	 * and by every focus change.
	 */
	private boolean touching;
	
	/**
	 *  Listener notified when the order of the items is changed by drag and drop.
	 */
	private OrderChangeListener listener;

	/**
	 * The list reference is stored as is, so a drop reorders the caller's list directly.
	 * dragCallback is already set here because field initializers run before the constructor body.
	 */
	HomeControllerAdapter(Context context, List<HomeController.MenuItem2> items, RecyclerView featureRecyclerView, OrderChangeListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		selfAdapter = this;
		touchHelper = new ItemTouchHelper(dragCallback);
		touchHelper.attachToRecyclerView(featureRecyclerView);
		this.listener = listener;
	}

	/**
	 * Adapter position where the current drag began, or -1 when no drag is in progress. It is set
	 * on the first onMove and reset after the drop is applied.
	 */
	int dragStartPosition = -1;


	/**
	 * Drives drag-to-reorder. fromPosition tracks where the dragged row sits on screen and stays
	 * -1 until the first move, which lets clearView tell a drag from a plain long press.
	 */
	public ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.Callback() {
		int fromPosition = -1;
		int toPosition = -1;

		@Override
		public boolean isLongPressDragEnabled() {
			return true;
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			// Drag is allowed in all four directions for the grid. The swipe flags are 0, so
			// swiping is off and onSwiped has nothing to do.
			return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
		}

		@Override
		public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			// The first move of a drag records the starting slot; later moves only advance
			// fromPosition.
			if (fromPosition == -1) {
				dragStartPosition = viewHolder.getAdapterPosition();
			}
			fromPosition = viewHolder.getAdapterPosition();
			toPosition = target.getAdapterPosition();
			// Animation only: the backing list is not touched while dragging, so list positions
			// and screen positions differ until clearView.
			moveItem(fromPosition, toPosition, true);
			// The row now sits at the target, so the next onMove starts from there.
			fromPosition = toPosition;
			toPosition = -1;
			return true;
		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			super.clearView(recyclerView, viewHolder);

			// A long press with no move stops the shake animation started in onLongClick. The
			// animation is cleared on the held row's own view.
			if (fromPosition == -1) {
				viewHolder.itemView.clearAnimation();
			}
			// Applies the whole drag as one list change: the item still at dragStartPosition in
			// the list moves to where the row was dropped. Example: with [A,B,C,D] and A dragged
			// 0→1→2, fromPosition ends at 2 and the list becomes [B,C,A,D].
			if (fromPosition != -1) {
				moveItem(fromPosition, dragStartPosition, false);
				// Rebinds every row so the views match the list after the screen-only moves.
				selfAdapter.notifyDataSetChanged();
				dragStartPosition = -1;
			}
			fromPosition =toPosition= -1;
		}
	};

	/**
	 * With isOnlyAnimation true, only the on-screen move is announced. Otherwise the item at
	 * toPosition is removed, reinserted at fromPosition, and the listener is notified. clearView
	 * passes (drop slot, start slot), so the item lands at the drop slot.
	 */
	private void moveItem(int fromPosition, int toPosition, boolean isOnlyAnimation) {

		if (isOnlyAnimation == false) {
			HomeController.MenuItem2 remItem = items.get(toPosition);
			items.remove(toPosition);
			items.add(fromPosition, remItem);
			listener.onOrderChanged();
		}
		notifyItemMoved(fromPosition, toPosition);
	}


	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

		ItemHolder holder = (ItemHolder) viewHolder;
		bindItem(holder, position);
	}


	/**
	 * Interface to update event for order change done on views
	 */
	public interface OrderChangeListener {
		public void onOrderChanged();
	}

	/**
	 * Row view holder; the row view uses it as its click, long-click and touch listener.
	 */
	public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

		ImageView icon;
		TextView title;
		RelativeLayout menuButton;

		ItemHolder(View view) {
			super(view);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
			view.setOnTouchListener(this);
			icon = (ImageView) view.findViewById(R.id.menu_item_icon);
			title = (TextView) view.findViewById(R.id.menu_item_title);
			menuButton = (RelativeLayout) view.findViewById(R.id.menu_button);
		}

		@Override
		public void onClick(View view) {
			// Looks up the item by the holder's current adapter position, so a tap maps to the
			// item after a reorder.
			selectedItem = items.get(getAdapterPosition());
			// Only items with visibility 0 act on a tap; bindItem shows the others dimmed.
			if (selectedItem.getVisibility() == 0) {
				
				// Records the tap as user activity before opening anything.
				ServiceManager.getInstance().getCommunicationService().setLastUserActionTime(System.currentTimeMillis());
				
				if (selectedItem.menuClass == null) {
					// An item with no screen class is acted on only when it is the exit entry.
					if (selectedItem.titleKey.equals("exit.title")) {
						/* need to get the current location */
						logger.debug("HomeControllerAdapter", "gps for exit called................");
						// Starts GPS for the exit flow unless polling is already enabled in
						// settings.
						if(!UserSettings.getBoolean("device.gpspolling", false)) {
							ServiceManager.getInstance().setGpsStarted(true);
						}
						SyncAppBarItem.getInstance().resetAnimation();

						ExitController exitController = new ExitController();
						exitController.showExitConfirm();
					}

				}else {
					/* First check if trip is open */
					if (selectedItem.menuClass.equals(TripController.class)) {
						/* lets get the first open trip */
						SortableList openTripsList = ServiceManager.getInstance().getPersistenceService().query(Trip.tripType, new RecordCondition(
								"END_TIME", 1, RecordCondition.MISSING));
						// Trips with no END_TIME are open. If any exists, the first one is
						// reopened in TripController, and the fresh screen and its analytics event
						// are skipped.
						if (openTripsList.size() > 0) {
							logger.debug("HomeControllerAdapter", "Found a open trip lets show trip end view.....................");
							DialogManager.getInstance().push(new TripController(((Trip) openTripsList.get(0)).getClientId(), ViewOrigin.ISFROM_HOME));
							
							return;
						}
					}
					try {
						// Creates the screen through its no-argument constructor. Any failure,
						// including a class that is not a Screen, is caught and logged, and
						// nothing is pushed.
						Screen newarc = (Screen) selectedItem.menuClass.newInstance();
						DialogManager.getInstance().push(newarc);
						// The analytics event is sent only after the screen has been pushed.
						if (selectedItem.tag != null) {
							AnalyticsUtil.logEvent(selectedItem.tag);
						}
					} catch (Exception e) {
						logger.error("HomeControllerAdapter", "Cannot show next page", e);
					}
				}
				
			}
		}

		@Override
		public boolean onLongClick(View view) {
			// Visual cue for the long press. ItemTouchHelper starts the drag from the same press,
			// and clearView stops this animation if no move follows.
			Animation anim = AnimationUtils.loadAnimation(NativeActivity.instance, R.anim.shake);
			view.startAnimation(anim);
			// Returning true consumes the long press, so no click fires after it.
			return true;
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Dims the row to 0.4 alpha while it is pressed and restores it on release or cancel.
			switch (motionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				view.setFocusable(true);
				view.setAlpha((float) 0.4);
				view.requestFocus();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				view.setFocusable(false);
				view.setAlpha((float) 1.0);
				break;
			}

			// Returns false so click, long-click and drag detection still receive the event.
			return false;
		}
	}

	/**
	 * Fills a reused holder for the item at position. The label starts as the localized title and
	 * is replaced by a count when the item has a count provider.
	 */
	public void bindItem(final ItemHolder holder, int position) {
		holder.icon.setImageResource(items.get(position).iconRes);
		holder.title.setText(Localizer.getInstance().getString(items.get(position).titleKey));
		final RelativeLayout menuButton = holder.menuButton;
		final TextView title = holder.title;
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		title.setPadding(2, 2, 2, 2);
		ViewStyler.getInstance().applyStyle(title, "home.item.label");
		Drawable dr = NativeActivity.instance.getResources().getDrawable(items.get(position).iconRes);

		// Makes the label exactly as wide as the icon's intrinsic width so it lines up under the
		// icon; marquee ellipsizing handles longer text.
		title.setWidth(dr.getIntrinsicWidth());
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setTextColor(Color.WHITE);

		// A failing count is logged and leaves count at 0, which keeps the plain title.
		if (items.get(position).countProvider != null) {
			int count = 0;
			try {
				count = ServiceManager.getInstance().getPersistenceService().count(items.get(position).countProvider, items.get(position).countHelper);
			} catch (Exception e) {
				logger.error("HomeControllerAdapter", "Exception while counting the items.....", e);
			}

			// Example: a count of 3 shows "3 " followed by the plural string; 1 uses the singular
			// string; 0 leaves the title unchanged.
			if (count == 1) {
				title.setText("" + count + " " + Localizer.getInstance().getString(items.get(position).singularKey));
			} else if (count > 1) {
				title.setText("" + count + " " + Localizer.getInstance().getString(items.get(position).pluralKey));
			}

		}
		if (items.get(position).getVisibility() == 0) {

			holder.icon.setAlpha(255);
			title.setTextColor(Colors.getInstance().getColor("home.item.label"));

			// Eight radii give each of the four corners a 6 px x and y radius; this shape is the
			// highlighted background.
			ShapeDrawable sd1 = new ShapeDrawable(new RoundRectShape(new float[] { 6, 6, 6, 6, 6, 6, 6, 6 }, null, null));

			sd1.getPaint().setColor(Colors.getInstance().getColor("home.selected.item.background"));

			ShapeDrawable sd = new ShapeDrawable(new RoundRectShape(new float[] { 6, 6, 6, 6, 6, 6, 6, 6 }, null, null));

			sd.getPaint().setColor(Colors.getInstance().getColor("home.item.background"));

			// Focused or pressed labels use the highlighted shape; the last entry carries the
			// normal background.
			StateListDrawable bgDraw = new StateListDrawable();
			bgDraw.addState(new int[] { android.R.attr.state_focused }, sd1);
			bgDraw.addState(new int[] { android.R.attr.state_pressed }, sd1);
			bgDraw.addState(new int[] { 0 }, sd);
			title.setBackgroundDrawable(bgDraw);

			// Because the label is focusable in touch mode, the first tap may only move focus to
			// it instead of clicking. The touch and focus listeners below turn that into a click.
			title.setFocusableInTouchMode(true);

			// Label taps are forwarded as clicks on the row's menu button.
			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuButton.performClick();
				}
			});

			title.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {

					// touching is set on press, kept through move and up, and cleared by any other
					// action such as cancel.
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						touching = true;
					} else if (touching) {
						if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
						} else {

							touching = false;
						}
					}
					return false;
				}
			});

			title.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// Clicks only when focus was gained during a touch that began on a label, not
					// through keys.
					if (hasFocus && view.isInTouchMode() && touching) {
						menuButton.performClick();
					}
					touching = false;

				}
			});

		} else {
			
			// Views are reused, so the active branch resets this alpha and the label colour.
			holder.icon.setAlpha(96);
			title.setTextColor(Colors.getInstance().getColor("home.deactive.item.label"));
			ShapeDrawable sd = new ShapeDrawable(new RoundRectShape(new float[] { 6, 6, 6, 6, 6, 6, 6, 6 }, null, null));
			sd.getPaint().setColor(Colors.getInstance().getColor("home.deactive.item.background"));

			title.setBackgroundDrawable(sd);
		}

	}


	/**
	 * Builds one grid cell whose minimum size fills a fraction of the parent.
	 */
	public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
		View recyclerLayout = inflater.inflate(R.layout.recyclerview_item, parent, false);

		int desiredHeight;
		int desiredWidth;
		//Depends on the orientation of the device we are setting the height and width to the views
		if (NativeActivity.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape fits four columns by two rows; portrait fits three by three. Example: a
			// portrait parent of 1080×1500 gives cells at least 360×500. A parent not yet measured
			// reports 0, giving no minimum.
			desiredHeight =  parent.getMeasuredHeight()/2;
			desiredWidth =  parent.getMeasuredWidth()/4;
		}
		else {
			desiredHeight =  parent.getMeasuredHeight()/3;
			desiredWidth =  parent.getMeasuredWidth()/3;
		}
		recyclerLayout.setMinimumWidth(desiredWidth);
		recyclerLayout.setMinimumHeight(desiredHeight);
		return new ItemHolder(recyclerLayout);
		
	}
	
}

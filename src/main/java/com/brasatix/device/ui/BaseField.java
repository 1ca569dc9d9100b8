/*
 * Builds a form field that collects camera media items and shows them as a row with an icon, a
 * text label and, once items exist, a count badge that opens a batch viewer. Items are held in two
 * maps keyed by each item's multimedia time. batchItems holds what the field currently has, and
 * savedItems holds items recorded through saveItem, so an item with the same time replaces the
 * earlier entry. buildView must first run with update false to create the layout; later calls with
 * update true only add, refresh or hide the badge. collectItems turns batchItems into a
 * time-ordered list, and syncItems, removeStaleItems and onDetach reconcile media files between
 * the two maps.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.form.MultiMediaMessage;
import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.ItemComparator;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.camera.CameraService;
import com.brasatix.device.camera.ImageListener;
import com.brasatix.device.communication.GpsStitchData;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;

import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

/**
 * Subclasses supply the click action, the icon and the label text. Later lookups find the parts by
 * the view ids set here: 11 icon, 12 caption, 13 badge container, 14 count, 15 label and 16 badge
 * button.
 */
public abstract class BaseField extends InputField2 {
	protected static final Logger2 log = Logger2.getLogger("UIInfo");
	protected LinearLayout layout;
	protected ImageView iconView;
	RelativeLayout fieldLayout;
	/**
	 * Set by a touch-down on the icon and cleared by any focus change or other touch action, so
	 * the focus listener can tell a tap-driven focus from a key-driven or programmatic one.
	 */
	private boolean touchStarted = false;
	protected EnumerableHashMap<Date, MultiMediaMessage> savedItems = new EnumerableHashMap<Date, MultiMediaMessage>();
	/**
	 * Remembered from the last buildView so refresh and the rebuild after a deletion reuse it, and
	 * passed on to the batch viewer.
	 */
	private boolean allowMultiple = false;
	protected EnumerableHashMap<Date, MultiMediaMessage> batchItems = new EnumerableHashMap<Date, MultiMediaMessage>();

	public BaseField(int id, String label) {
		super(id, label);
	}

	public SortableList<MultiMediaMessage> collectItems(final int formVersionId,
			Date submissionTime, boolean assignSequence) {
		// Returns null rather than an empty list when nothing is held, so callers such as getItems
		// must handle null.
		if (batchItems == null || batchItems.size() == 0) {
			return null;
		}

		SortableList<MultiMediaMessage> items = new SortableList<MultiMediaMessage>(
				batchItems.size());
		Enumeration<MultiMediaMessage> itemEnumeration = batchItems.valueElements();
		while (itemEnumeration.hasMoreElements()) {
			MultiMediaMessage mediaMessage = itemEnumeration.nextElement();
			// A non-positive version id and a null time both mean "leave unchanged"; getItems
			// passes -1 and null so it only reads the items.
			if(formVersionId > 0) {
				mediaMessage.setFormVersionId(formVersionId);
			}
			if (submissionTime != null) {
				mediaMessage.setFormSubmissionTime(submissionTime);
			}
			items.add(mediaMessage);
		}

		// Orders ascending by multimedia time, e.g. items taken at 10:02, 10:00 and 10:01 come out
		// as 10:00, 10:01, 10:02.
		SortableList<MultiMediaMessage> sorted = items
				.sorted(new ItemComparator() {
					public int compareItems(MultiMediaMessage lhs, MultiMediaMessage rhs) {
						return lhs.getMultimediaTime().compareTo(
								rhs.getMultimediaTime());
					}

					@Override
					public int compare(Object lhs, Object rhs) {
						return compareItems((MultiMediaMessage) lhs,
								(MultiMediaMessage) rhs);
					}
				});
		// Without sequencing the sorted list is returned as is, and its items keep whatever
		// sequence they already had.
		if (!assignSequence || sorted.size() <= 0) {
			return sorted;
		}
		SortableList<MultiMediaMessage> sequencedItems = new SortableList<MultiMediaMessage>(
				sorted.size());
		// Numbers are 1-based in time order, so the example above gets 1, 2, 3; the same objects
		// are stamped, not copies.
		int seq = 1;
		for (MultiMediaMessage mediaMessage : sorted) {
			mediaMessage.setSequence(seq);
			sequencedItems.add(mediaMessage);
			seq++;
		}
		return sequencedItems;
	}

	protected void buildView(Context context, boolean update,
			boolean allowMultiple) {
		// views is emptied and the layout re-added at the end, so after every call it holds
		// exactly that one layout.
		views.clear();
		this.allowMultiple = allowMultiple;

		// Only the first build creates the hierarchy; an update call relies on layout and
		// fieldLayout already existing.
		if (!update) {
			layout = new LinearLayout(context);
			layout.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.setOrientation(LinearLayout.VERTICAL);

			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setId(12);
			tv.setText(label);
			tv.setTextColor(labelColor);
			ViewStyler.getInstance().applyStyle(tv, "inputfield.label");
			tv.setHorizontallyScrolling(false);
			layout.addView(tv);
			layout.setFocusable(true);

			fieldLayout = new RelativeLayout(context);
			fieldLayout.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			fieldLayout.setClickable(true);
			// Touch screens take the click on the field row, while other devices get it on the
			// outer layout further down, together with a background.
			if (NativeActivity.instance.isTouchScreenDevice()) {
				fieldLayout.setOnClickListener(getClickListener());
			}

			// image
			iconView = new ImageView(context);
			iconView.setId(11);
			// Because the icon is focusable in touch mode, Android turns the first tap into a
			// focus change rather than a click; the touch and focus listeners below turn that
			// focus into a click.
			iconView.setFocusableInTouchMode(true);

			iconView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returns false throughout so the icon's normal touch handling, including
					// taking focus, still runs.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						touchStarted = true;
						return false;
					} else if (touchStarted) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							// keep touchStarted so the following focus change performs the click
							return false;
						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
							return false;
						}
					}
					// Any other action, such as a cancel, ends the tap.
					touchStarted = false;
					return false;
				}
			});

			iconView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Only a focus gained in touch mode right after a touch-down clicks; focus
					// from keys or from clear() does not.
					if (hasFocus && v.isInTouchMode() && touchStarted) {
						iconView.performClick();
					}

					touchStarted = false;

					// Passes icon focus changes on to whatever listener an owner set on the outer
					// layout.
					if (layout.getOnFocusChangeListener() != null) {
						layout.getOnFocusChangeListener().onFocusChange(layout,
								hasFocus);
					}

				}
			});

			// createIcon is called a second time when the first result is non-null, so it must
			// produce a usable drawable on each call.
			if (createIcon(context) != null) {
				iconView.setImageDrawable(createIcon(context));
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.setMargins(5, 0, 5, 0);
			fieldLayout.addView(iconView, params);

			// Added while no badge exists, so the label gets no left-of-badge rule here.
			addLabelView(context);

			layout.addView(fieldLayout);

			if (!NativeActivity.instance.isTouchScreenDevice()) {
				layout.setOnClickListener(getClickListener());
				layout.setBackgroundResource(R.drawable.generic_background);
			}
		}

		// Shows the badge whenever items are held. It creates the badge the first time; after that
		// it only reveals it and, on updates, refreshes the count.
		if (batchItems != null && batchItems.size() > 0) {
			View v = layout.findViewById(13);
			if (v != null) {
				// On the first creation createBatchView already writes the count, so only updates
				// rewrite it.
				if (update) {
					((TextView) layout
							.findViewById(14))
							.setText(" " + batchItems.size() + " ");
				}
				v.setVisibility(View.VISIBLE);
			} else {
				// The label is removed and added again after the badge so addLabelView finds id 13
				// and places the label to its left instead of under it.
				fieldLayout.removeView(fieldLayout
						.findViewById(15));
				RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				btnParams.addRule(RelativeLayout.CENTER_VERTICAL);
				btnParams.setMargins(0, 0, 5, 0);
				fieldLayout.addView(createBatchView(context), btnParams);
				addLabelView(context);
			}
		} else {
			// When an update finds no items, the badge is hidden but kept, so a later item shows
			// it again through the branch above.
			if (update) {
				View v = layout.findViewById(13);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
		}
		views.add(layout);
	}

	@Override
	public void setHint(String text) {
	}

	protected View createBatchView(Context context) {
		RelativeLayout layout = new RelativeLayout(context);
		layout.setClickable(true);
		layout.setId(13);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		ImageView button_image = new ImageView(context);
		button_image.setId(16);
		button_image.setFocusable(true);

		TextView tv = new TextView(context);
		tv.setId(14);
		tv.setPadding(2, 2, 2, 2);
		tv.setTextColor(Colors.getInstance().getColor(
				"home.item.batch.text"));
		ViewStyler.getInstance().applyStyle(tv, "home.item.batch.text");
		// The count is padded with spaces, e.g. 3 items show " 3 ", to widen the oval background.
		tv.setText(" " + batchItems.size() + " ");
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The count sits at the top, right-aligned with the button image (id 16), which is placed
		// below it.
		params2.addRule(RelativeLayout.ALIGN_RIGHT,
				16);
		params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
		drawable.getPaint().setColor(
				Colors.getInstance().getColor(
						"home.item.batch.background"));
		tv.setBackgroundDrawable(drawable);
		layout.addView(tv, params2);
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The viewer starts at the first item of the time-sorted list from getItems.
				BatchNavigator.resetIndex();
				BatchNavigator.open(getDescription(),
						NativeActivity.instance, getItems(), allowMultiple,
						new ImageListener() {
							@Override
							public void onImageDeleted(
									MultiMediaMessage item) {
								if (item != null) {
									// Removes by time key; a deleted item leaves batchItems
									// immediately.
									batchItems
											.remove(item.getMultimediaTime());
									// The media file is kept only when the field is read-only and
									// the item is one of the saved ones; otherwise it is deleted,
									// e.g. in an editable field even a saved item's file goes.
									if (!readOnly
											|| !savedItems
													.containsKey(item
															.getMultimediaTime())) {
										getCameraService().deleteMedia(
												item.getMediaPath());
									}
									item.remove();
									// Rebuilding with update true refreshes the count, or hides
									// the badge when the last item is gone.
									buildView(BaseField.this.layout.getContext(), true,
											allowMultiple);
									BaseField.this.layout.invalidate();
								}
							}

							@Override
							public void onImageChanged(
									MultiMediaMessage item) {
								if (item != null) {
									// Re-puts the edited item under its time key, replacing the
									// held entry.
									batchItems.put(
											item.getMultimediaTime(), item);
								}
							}
						});
			}
		};

		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_focused },
				context.getResources().getDrawable(
						R.drawable.field_attach_selected));
		sld.addState(new int[] { android.R.attr.state_pressed }, context
				.getResources().getDrawable(
						R.drawable.field_attach_pressed));
		sld.addState(new int[] { 0 },
				context.getResources().getDrawable(
						R.drawable.field_attach_default));
		button_image.setImageDrawable(sld);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, tv.getId());
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.addView(button_image, params);

		// On touch screens the whole badge takes the click; otherwise only the focusable button
		// image does, so keys can reach it.
		if (NativeActivity.instance.isTouchScreenDevice()) {
			layout.setOnClickListener(l);
		} else {
			button_image.setOnClickListener(l);
		}
		return layout;
	}

	@Override
	public String getTitle() {
		// When nothing is held it returns an empty string while focused and the literal "404"
		// otherwise; with items it returns the count, e.g. "3".
		if (batchItems == null || batchItems.size() == 0) {
			if (focused) {
				return "";
			} else {
				return "404";
			}
		} else {
			return batchItems.size() + "";
		}
	}

	public void addItem(MultiMediaMessage item) {
		// Items with the same multimedia time replace each other.
		batchItems.put(item.getMultimediaTime(), item);
	}

	@Override
	public void setLabelText(String text) {
		// Requires buildView to have run, since layout is null before that.
		TextView tv = (TextView) layout.findViewById(12);
		tv.setText(text);
	}

	public void saveItem(MultiMediaMessage item) {
		savedItems.put(item.getMultimediaTime(), item);
	}

	protected void prepareItem(MultiMediaMessage mediaMessage) {
		// Marks the item as not ready to send before persisting it, then persists its GPS data
		// when that entry holds a GpsStitchData.
		mediaMessage.setValue("READY_TO_SEND", Boolean.FALSE);
		ServiceManager.getInstance().getPersistenceService().save(mediaMessage);
		Object mediaData = mediaMessage.get("MEDIA_GPS");
		if (mediaData != null && mediaData instanceof GpsStitchData) {
			GpsStitchData gpsStitchData = (GpsStitchData) mediaData;
			ServiceManager.getInstance().getPersistenceService()
					.save(gpsStitchData);
		}
	}

	protected abstract View.OnClickListener getClickListener();

	protected abstract StateListDrawable createIcon(Context context);

	protected abstract String getLabelText();

	private void addLabelView(Context context) {
		TextView labelView = new TextView(context);
		labelView.setId(15);
		labelView.setGravity(Gravity.CENTER_VERTICAL);
		labelView.setEnabled(false);
		labelView.setHorizontallyScrolling(false);
		labelView.setEllipsize(TextUtils.TruncateAt.END);
		labelView.setMaxLines(2);
		// This private IME option is set only for non-touch devices.
		if (!NativeActivity.instance.isTouchScreenDevice())
			labelView
					.setPrivateImeOptions("KC_IME_MULTILINE_HAS_NEXT_FOCUSABLE:true");
		ViewStyler.getInstance().applyStyle(labelView, "inputfield.label");
		labelView.setText(getLabelText());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF, 11);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		// When the badge exists, the label also stops left of it so long text ellipsizes instead
		// of overlapping.
		if (fieldLayout.findViewById(13) != null) {
			params.addRule(RelativeLayout.LEFT_OF,
					13);
		}
		params.setMargins(0, 0, 5, 0);
		fieldLayout.addView(labelView, params);
	}

	@Override
	public void clear() {
		// Only moves focus to the icon; with touchStarted false this does not click, and no items
		// are removed.
		iconView.requestFocus();
	}

	@Override
	public void onDetach() {
		// Deletes the media file of every held item and removes each message, dropping what the
		// field collected; the map entries themselves stay.
		if (batchItems != null && batchItems.size() > 0) {
			Enumeration<MultiMediaMessage> itemEnumeration = batchItems
					.valueElements();
			while (itemEnumeration.hasMoreElements()) {
				MultiMediaMessage mediaMessage = itemEnumeration
						.nextElement();
				getCameraService().deleteMedia(mediaMessage.getMediaPath());
				mediaMessage.remove();
			}
		}
	}

	public SortableList<MultiMediaMessage> getItems() {
		// Returns the held items sorted by time, without stamping them or changing their sequence;
		// null when empty.
		return collectItems(-1, null, false);
	}

	protected CameraService getCameraService() {
		return ServiceManager.getInstance().getCameraService();
	}

	public ImageView getIconView() {
		return iconView;
	}

	public void refresh() {
		// Does nothing until buildView has created the icon, and reuses its context for the
		// rebuild.
		if (iconView != null) {
			this.buildView(iconView.getContext(), true, allowMultiple);
		}
	}

	public void syncItems() {
		// Saved items no longer held are persisted again as not ready to send, and files of held
		// items that were never saved are deleted.
		for (Map.Entry<Date, MultiMediaMessage> entry : savedItems.entrySet()) {
			if (!batchItems.containsKey(entry.getKey())) {
				prepareItem(entry.getValue());
			}
		}
		for (Map.Entry<Date, MultiMediaMessage> entry : batchItems.entrySet()) {
			if (!savedItems.containsKey(entry.getKey())) {
				getCameraService().deleteMedia(
						entry.getValue().getMediaPath());
			}
		}
	}

	public void removeStaleItems() {
		// Deletes the files of saved items that are no longer held; both maps are left unchanged.
		for (Map.Entry<Date, MultiMediaMessage> entry : savedItems.entrySet()) {
			if (!batchItems.containsKey(entry.getKey())) {
				getCameraService().deleteMedia(
						entry.getValue().getMediaPath());
			}
		}

	}

}

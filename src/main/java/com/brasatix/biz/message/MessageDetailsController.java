/*
 * Shows one message on a screen built in code. On its first opening the message is marked viewed.
 * The screen lays out sender, sent time, subject and body above a bottom bar whose read-aloud
 * button swaps with a stop button; non-touch devices also get a delete button. The cached button
 * fields and buttonBar, which createView assigns, are shared by the speech callbacks, the stop
 * click and the lifecycle listener that onShow registers, and each of these puts the read-aloud
 * button back. Delete passes through a confirmation dialog and a queued DeleteMessagesTask whose
 * callback navigates back.
 */
package com.brasatix.biz.message;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.DeviceStatusTask;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.speech.AndroidTTSController;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DateFormatter;
import com.brasatix.device.util.DeviceUtils;

import java.util.Date;

public class MessageDetailsController extends AbstractViewController {
	private Message message;
	private Button textToSpeechButton;
	private Button stopButton;
	/**
	 * Set only in createView. The speech, stop and lifecycle callbacks swap buttons inside it, and
	 * onResume uses it without a null check, so createView must run first.
	 */
	private LinearLayout buttonBar;

	/**
	 * Lets callbacks find the stop button in buttonBar with findViewById, which returns null while
	 * the read-aloud button is showing instead.
	 */
	private static final int STOP_BUTTON_ID = 1025;
	/**
	 * Created in onShow and removed in onHide, so it stays null until the screen is first shown.
	 */
	private Application.LifecycleListener speechListener = null;

	// Scaled spacing of the detail views
	private final int padding = DeviceUtils.scaleInt(5);
	private final int topMargin = DeviceUtils.scaleInt(10);
	private final int bottomMargin = DeviceUtils.scaleInt(10);
	private final int sidePadding = DeviceUtils.scaleInt(10);

	public MessageDetailsController(Message message) {
		super("MessageDetailsController");
		this.message = message;
	}

	/**
	 * Adds the sender, sent time, subject and body views to a vertical column, then attaches the
	 * column to rootLayout either directly or inside a ScrollView, depending on the device's input
	 * type.
	 */
	private void buildDetailsLayout(Context context,ViewGroup rootLayout) {
		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		Date createdDate = this.message.getDate("CREATED_DATE");

		TextView sender = new TextView(context);
		sender.setText(Localizer.getInstance().translate("message.details.sender") + " " + this.message.getString("AUTHOR"));
		sender.setMovementMethod(new ScrollingMovementMethod());
		sender.setPadding(padding, padding, padding, padding);
		ViewStyler.getInstance().applyStyle(sender, "message.sender");
		sender.setBackgroundDrawable(createBackground());

		// The sender and date views share this one LayoutParams object, so changing it moves both.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(padding, topMargin, padding, bottomMargin);
		contentLayout.addView(sender, params);

		TextView date = new TextView(context);
		String dateStr = DateFormatter.formatDate(createdDate) + " " + DateFormatter.formatTime(createdDate);
		date.setText(Localizer.getInstance().translate("message.details.sent.time") + " " + dateStr);
		date.setMovementMethod(new ScrollingMovementMethod());
		ViewStyler.getInstance().applyStyle(date, "message.date");
		date.setPadding(padding, padding, padding, padding);
		date.setBackgroundDrawable(createBackground());
		contentLayout.addView(date, params);


		TextView subjectempty = new TextView(context);
		subjectempty.setText(Localizer.getInstance().translate("message.details.subject") + " " +
				this.message.getSubject());

		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params3.setMargins(padding, padding, padding, padding);

		TextView subject = new TextView(context);
		ViewStyler.getInstance().applyStyle(subject, "message.subject");
		Display display = NativeActivity.instance.getWindowManager()
				.getDefaultDisplay();
		// subjectempty is never added to the layout; it only measures the label and subject joined
		// by a space, using its own unstyled paint. If that width is under the display width, the
		// subject follows the label on one line; otherwise two newlines push it below. For
		// example, 300 px of text on a 480 px display keeps the space.
		String space = subjectempty.getPaint().measureText(subjectempty.getText().toString()) < display.getWidth() ? " " : "\n\n";
		subject.setText(Localizer.getInstance().translate("message.details.subject") + space +
				this.message.getSubject());

		subject.setMaxLines(4);
		subject.setMovementMethod(new ScrollingMovementMethod());
		subject.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		subject.setVerticalScrollBarEnabled(true);
		subject.setBackgroundDrawable(createBackground());
		subject.setPadding(padding + sidePadding, padding, padding + sidePadding,
				padding);
		contentLayout.addView(subject, params3);

		TextView message = new TextView(context);
		message.setText(this.message.getString("TEXT"));
		message.setMovementMethod(new ScrollingMovementMethod());
		ViewStyler.getInstance().applyStyle(message, "message.text");
		message.setBackgroundDrawable(createBackground());
		message.setPadding(padding, padding, padding, padding);

		// On non-touch devices the body gets a fixed height of half the display, for example 400
		// px on an 800 px screen, and the whole column is wrapped in a ScrollView.
		if (!NativeActivity.instance.isTouchScreenDevice()) {
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, display.getHeight() / 2);
			params2.setMargins(padding, topMargin, padding, padding);
			contentLayout.addView(message, params2);
			ScrollView layout = new ScrollView(context);
			layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			layout.addView(contentLayout);
			rootLayout.addView(layout);
		} else {
			// Touch devices skip the ScrollView; the body fills the space left below the other
			// views and scrolls by itself through its movement method.
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params2.setMargins(padding, topMargin, padding, padding);
			contentLayout.addView(message, params2);
			rootLayout.addView(contentLayout);
		}
	}

	/**
	 * Both speech buttons are created here, so later swaps reuse them, but only the read-aloud
	 * button is added; the stop button waits until speech starts.
	 */
	private LinearLayout buildBottomBar(Context context) {
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		
		LinearLayout bottomBar = new LinearLayout(context);
		bottomBar.setBackgroundResource(android.R.drawable.bottom_bar);
		bottomBar.setOrientation(LinearLayout.HORIZONTAL);
		bottomBar.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		textToSpeechButton = createTextToSpeechButton(context);
		stopButton = createStopButton(context);
		bottomBar.addView(textToSpeechButton);

		if (!NativeActivity.instance.isTouchScreenDevice()) {
			// delete button
			Button deleteButton = new Button(context);
			deleteButton.setLayoutParams(buttonParams);
			deleteButton.setText(Localizer.getInstance().translate("messages.delete"));
			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
					confirmDelete();
				}
			});
			deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, NativeActivity.instance.getResources().getDimension(R.dimen.trip_list_items_size_feature));
			ViewStyler.getInstance().applyStyle((TextView) deleteButton, "messagelist.item.text");
			bottomBar.addView(deleteButton);
		}

		return bottomBar;
	}
	
	/**
	 * Builds the read-aloud button once and caches it in textToSpeechButton; later calls,
	 * including swaps back from the stop button, return the same instance.
	 */
	private Button createTextToSpeechButton(Context context) {
		if (textToSpeechButton == null) {
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			Button speechButton = new Button(context);
			speechButton.setLayoutParams(buttonParams);
			speechButton.setText(Localizer.getInstance().translate("messages.text.to.speech"));
			ViewStyler.getInstance().applyStyle((TextView) speechButton, "messagelist.item.text");
			speechButton.setMinWidth(DeviceUtils.scaleInt(150));
			
			speechButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// The listener is set before any speak call so that completion and error
						// callbacks for this sequence reach this screen; the four parts are queued
						// in order, and sendEndMarker closes the sequence.
						AndroidTTSController.getInstance().setListener(createSpeechOutputCallback());
						AndroidTTSController.getInstance().checkTtsData();
						AndroidTTSController.getInstance().speak("From " + message.getString("AUTHOR"));
						String dateStr = DateFormatter.formatDate(message.getDate("CREATED_DATE")) + " " + DateFormatter.formatTime(message.getDate("CREATED_DATE"));
						AndroidTTSController.getInstance().speak("Received at " + dateStr);
						AndroidTTSController.getInstance().speak("Subject is " + message.getSubject());
						AndroidTTSController.getInstance().speak("Message is " + message.getString("TEXT"));
						AndroidTTSController.getInstance().sendEndMarker();
						
						// Puts the stop button at index 0, the slot the read-aloud button held.
						// These steps sit inside the try block, so if a TTS call throws, the
						// button stays and only a log entry is written.
						buttonBar.removeView(v);
						buttonBar.addView(createStopButton(context), 0);
						buttonBar.forceLayout();
					} catch (Exception e) {
						LOG.error("MessageDetailsController", "Error in starting the TTS engine.", e);
					}
				}
			});
			textToSpeechButton =  speechButton;
		}
		return textToSpeechButton;
	}
		
	/**
	 * Works like createTextToSpeechButton: the button is cached in stopButton and tagged with
	 * STOP_BUTTON_ID so callbacks can locate it.
	 */
	private Button createStopButton(final Context context) {
		if (stopButton == null) {
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			Button speechButton = new Button(context);
			speechButton.setLayoutParams(buttonParams);
			speechButton.setText(Localizer.getInstance().translate("service.stop"));
			ViewStyler.getInstance().applyStyle((TextView) speechButton, "messagelist.item.text");
			speechButton.setMinWidth(DeviceUtils.scaleInt(150));
			speechButton.setId(STOP_BUTTON_ID);
			
			speechButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Stopping goes through shutdown, as onPause and onHide do; the next
					// read-aloud press sets the listener and calls checkTtsData again before
					// speaking.
					AndroidTTSController.getInstance().shutdown();
					
					buttonBar.removeView(v);
					buttonBar.addView(createTextToSpeechButton(context), 0);
					buttonBar.forceLayout();
				}
			});
			stopButton =  speechButton;
		}
		return stopButton;
	}
	
	/*
	 *  Light gray rounded background with an orange outline when focused.
	 */   
	private StateListDrawable createBackground() {
		// Eight radii of 6 px give each of the four corners equal x and y rounding; the null inset
		// and inner radii make a solid shape.
		StrokedShapeDrawable buttonDefault = new StrokedShapeDrawable(new RoundRectShape(new float[] { 6, 6, 6, 6, 6,
				6, 6, 6 }, null, null));
		buttonDefault.getPaint().setColor(Color.parseColor("#E8E8E8"));

		StrokedShapeDrawable buttonFocused = new StrokedShapeDrawable(new RoundRectShape(new float[] { 6, 6, 6, 6, 6,
				6, 6, 6 }, null, null));
		buttonFocused.getPaint().setColor(Color.parseColor("#E8E8E8"));
		// Only the focused state sets a stroke colour and width; the default drawable keeps its
		// stroke paint as constructed.
		buttonFocused.getStrokePaint().setColor(Color.parseColor("#FF6600")); // for
																				// border
																				// color
																				// around
																				// button
		buttonFocused.getStrokePaint().setStrokeWidth(2);

		StateListDrawable buttonBackground = new StateListDrawable();
		// Entries are matched in order and the first match wins, so the focused entry must come
		// before the catch-all {0} entry.
		buttonBackground.addState(new int[] { android.R.attr.state_focused }, buttonFocused);
		buttonBackground.addState(new int[] { 0 }, buttonDefault);

		return buttonBackground;
	}
	
	/**
	 * Draws its shape twice, fill first and outline second, so the stroke lies on top of the fill;
	 * the stroke paint is anti-aliased and set to STROKE style when constructed.
	 */
	private class StrokedShapeDrawable extends ShapeDrawable {
		private Paint mStrokePaint;

		public StrokedShapeDrawable(Shape s) {
			super(s);
			mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mStrokePaint.setStyle(Paint.Style.STROKE);
		}

		public Paint getStrokePaint() {
			return mStrokePaint;
		}

		@Override
		protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
			shape.draw(canvas, paint);
			shape.draw(canvas, mStrokePaint);
		}
	}
	
	/**
	 * onSpeechCompleted restores the read-aloud button only while the stop button is still in
	 * buttonBar, and onSpeechError shows a dialog that uses the utterance id as its message
	 * argument.
	 */
	private AndroidTTSController.TtsListener createSpeechOutputCallback() {
		return new AndroidTTSController.TtsListener() {
			@Override
			public void onSpeechCompleted() {
				if (buttonBar != null) {
					final Button stopView = (Button) buttonBar.findViewById(STOP_BUTTON_ID);
					if (stopView != null) {
						// The swap is posted to the wake provider rather than done inside the
						// callback. The parent check in the runnable skips the swap if a stop
						// click or onResume removed the button in the meantime.
						ServiceManager.getInstance().getWakeProvider().post(new Runnable() {
							@Override
							public void run() {
								if (stopView.getParent() != buttonBar) {
									return;
								}
								buttonBar.removeView(stopView);
								buttonBar.addView(createTextToSpeechButton(stopView.getContext()), 0);
								buttonBar.forceLayout();
							}
						});
					}
				}
			}
			
			public void onSpeechError(String utteranceId) {
				
				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				};
				
				// Show the error dialog
				MessageDialog dialog = new MessageDialog("error.title", utteranceId, "confirm.ok", confirmListener);
				DialogManager.getInstance().showDialog(dialog);
			}
		};
	}
	
	/**
	 * onPause shuts the engine down. onResume then resets the bar to the read-aloud button if the
	 * stop button is still showing, so the bar matches the stopped engine.
	 */
	private Application.LifecycleListener createSpeechListener() {
		return new Application.LifecycleListener() {
			@Override
			public void onPause() {
				AndroidTTSController.getInstance().shutdown();
			}
			@Override
			public void onResume() {
				Button stopView = (Button) buttonBar.findViewById(STOP_BUTTON_ID);
				if (stopView != null) {
					buttonBar.removeView(stopView);
					buttonBar.addView(createTextToSpeechButton(stopView.getContext()), 0);
					buttonBar.forceLayout();
				}
			}
		};
	}
	
	@Override
	public View createView(Context context) {	
		
		// Runs only on the first opening: once VIEWED_DATE is set, later createView calls skip the
		// save and the status task.
		if (this.message.getDate("VIEWED_DATE") == null){
			this.message.setBoolean("IS_VIEWED", true);
			this.message.setValue("VIEWED_DATE", (Object) new Date());
			this.message.save();
			ServiceManager.getInstance().getCommunicationService().queueTask(new DeviceStatusTask(true));
		}
	
		
		LinearLayout detailsLayout = new LinearLayout(context);
		detailsLayout.setOrientation(LinearLayout.VERTICAL);

		detailsLayout.addView(new HeaderView(context, Localizer.getInstance().translate("messages.singular")));
		this.buildDetailsLayout(context, detailsLayout);

		// Must be assigned before the view is returned, since every button swap and the lifecycle
		// listener act on this field.
		this.buttonBar = this.buildBottomBar(context);

		/** Bottom bar layout keeps the navbar at the bottom of the screen. */
		BottomBarLayout layout = new BottomBarLayout(context, detailsLayout, this.buttonBar);

		return layout;
	}

	public void confirmDelete() {
		// Held in a final local so the anonymous listener and the delete callback refer to this
		// message.
		final Message me = this.message;
		// Create the listener for the Yes button.
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {
				dialog.dismiss();
				// The delete runs as a task queued on the wake provider. Back navigation and
				// refresh wait for its callback.
				ServiceManager.getInstance().getWakeProvider().enqueue(new DeleteMessagesTask(me, new DeleteMessagesTask.DeleteCallback() {

					@Override
					public void onDeleted() {
						// Runs at the end of DeleteMessagesTask.doWork, after the deletion date is
						// saved and the status task is queued.
						AnalyticsUtil.logEvent("MessageDetails.Delete");
						DialogManager.getInstance().back();
						DialogManager.getInstance().refresh();
						dialog.dismiss();
					}
				}));
			}
		};
		
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		
		// Show the confirmation dialog
		MessageDialog dialog = new MessageDialog("messages.delete.title", Localizer.getInstance().translate("messages.delete.message.alert"), "confirm.yes", "confirm.no",
				confirmListener, cancelListener);
		DialogManager.getInstance().showDialog(dialog);
	}

	/**
	 * Reverses onShow: removes the lifecycle listener and shuts the engine down even if speech
	 * never started.
	 */
	@Override
	public void onHide() {
		if (speechListener != null) {
			Application.getInstance().removeListener(speechListener);
		}
		
		AndroidTTSController.getInstance().shutdown();
	}

	/**
	 * Registers a new lifecycle listener on every show, but onHide removes only the stored one, so
	 * shows and hides must alternate for none to be left registered.
	 */
	@Override
	public void onShow() {
		AndroidTTSController.getInstance().checkTtsData();
		
		speechListener = createSpeechListener();
		Application.getInstance().addListener(speechListener);
	}

}

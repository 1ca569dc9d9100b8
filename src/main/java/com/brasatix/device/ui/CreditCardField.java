/*
 * Turns a form field into a card-swipe input instead of a typed one. A press on the field starts
 * the card reader service, which the constructor fetches, and registers this field as its
 * listener. The reader's onReady, onCardRead and onError callbacks move readerState and post
 * status text into the input view on the UI thread. A parsed track is kept in cardTrack, shown as
 * holder;masked number;expiry, and shown again when focus leaves. readerState goes 3 to 2 on
 * start, to 1 on onReady and back to 3 on stop, and startReader acts only from 3.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.brasatix.biz.form.FormField;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.cardreader.CardReadListener;
import com.brasatix.device.cardreader.CardTrackData;
import com.brasatix.device.cardreader.MagneticCardService;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;

public class CreditCardField extends InputField2 implements CardReadListener {
	protected static final Logger2 LOG = Logger2.getLogger("UIInfo");
	
	protected TextView labelView = null;
	protected EditText inputView = null;
	
	// 3 = not started, 2 = starting, 1 = ready to scan
	private int readerState;
	/**
	 * Fetched once in the constructor; startReader and stopReader check it for null before use.
	 */
	private MagneticCardService cardReader;
	/**
	 * Last track whose parse succeeded; startReader clears it, and getTitle returns its toString
	 * as the field's value.
	 */
	private CardTrackData cardTrack;
	
	
	public CreditCardField(NativeActivity ctx, FormField field) {
		super(field.getInt("ID"), field.getString("NAME"));
		
		cardReader = ServiceManager.getInstance().getCardReaderService();
		
		labelView = new TextView(ctx);
		labelView.setText(field.getString("NAME") + ":");
		labelView.setPadding(2, 0, 0, 0);
		labelView.setGravity(Gravity.CENTER_VERTICAL);
		labelView.setTextColor(labelColor);
		ViewStyler.getInstance().applyStyle(labelView, "inputfield.label");
		views.add(labelView);
		
		inputView = new EditText(ctx);
		inputView.setEnabled(true);
		// No keyboard entry: the text changes only through setHint, which carries status messages
		// and the card summary.
		inputView.setInputType(InputType.TYPE_NULL);
		inputView.setTextColor(textColor);
		
		// Kept so the focus handler can hide the soft keyboard when the field gains focus.
		final InputMethodManager inputManager = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		inputView.setOnFocusChangeListener(new View.OnFocusChangeListener () {
			public void onFocusChange(View v, boolean hasFocus) {
				handleFocusChange(hasFocus, inputManager);
			}
		});
		
		inputView.setOnClickListener(createClickListener());
		inputView.setLongClickable(false);
		views.add(inputView);
		
		// Starts in the not-started state so the first press can start the reader.
		readerState = 3;
	}
	
	/**
	 * Gaining focus hides the keyboard and prompts for a press. Losing focus stops the reader and,
	 * if a track was read, shows its summary again and returns. Otherwise it falls through with
	 * fieldState still null.
	 */
	private void handleFocusChange(boolean hasFocus, InputMethodManager inputManager) {
		String fieldState = null;
		
		if (hasFocus) {
			inputManager.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
			fieldState = "ccfield.state.pressoktoscan";
		} else {
			stopReader();
			
			if (cardTrack != null) {
				sendCardTrack(cardTrack);
				return;
			}
		}
		
		showMessage(fieldState);
	}
	
	/**
	 * Masks every byte but the last four, so an account "12345678" shows as "XXXX5678". A number
	 * of four or fewer bytes is left as it is, because the loop never runs.
	 */
	private void sendCardTrack(CardTrackData ct) {
		final String owner = ct.getHolderName();
		final String expiry = ct.getExpiryMonth() + "/" + ct.getExpiryYear();
		byte[] ba = ct.getAccountNumber().getBytes();
		for (int i = 0; i < ba.length - 4; i++) {
			ba[i] = 'X';
		}
		final String maskedCard = new String(ba);
		
		// View.post runs the update on the UI thread, so reader callbacks on other threads can
		// call this.
		inputView.post(new Runnable() {
			public void run() {
				setHint(owner + ';' + maskedCard + ';' + expiry);
			}
		});
	}
	
	/**
	 * The key is localized inside the posted runnable, when it runs on the UI thread.
	 */
	private void showMessage(final String message) {
		inputView.post(new Runnable() {
			public void run() {
				setHint(Localizer.getInstance().localize(message));
			}
		});
	}
	
	/**
	 * Synchronized with stopReader and onReady so readerState changes don't interleave. The
	 * listener is set before wakeUp so that callbacks reach this field. State 2 is set only if
	 * wakeUp doesn't throw, and a throw goes through onError with the connection error key.
	 */
	private synchronized void startReader() {
		if (cardReader != null) {
			if (readerState == 3) {
				try {
					LOG.debug("CreditCardField", "starting MCR Service");
					cardTrack = null;
					cardReader.setListener(this);
					cardReader.wakeUp();
					readerState = 2;
					showMessage("ccfield.state.initialize");
				} catch (Exception e) {
					onError("mcr.error.connectionerror");
					LOG.error("CreditCardField", "Error connecting to magnetic card reader", e);
				}
			} else {
				// In state 2 or 1 a repeated press only logs, so the reader is not woken twice.
				LOG.warn("CreditCardField", "mcr is already starting");
			}
		} else {
			LOG.error("CreditCardField", "could not start mcr service since it is null");
		}
	}
	
	/**
	 * Detaching the listener keeps later reader callbacks away from this field. State 3 lets the
	 * next press start again.
	 */
	private synchronized void stopReader() {
		if (cardReader != null) {
			cardReader.setListener(null);
		}
		readerState = 3;
	}
	
	// CardReadListener implementation
	
	@Override
	public synchronized void onReady() {
		readerState = 1;
		showMessage("ccfield.state.startscan");
	}
	
	@Override
	public void onCardRead(CardTrackData ct) {
		LOG.debug("CreditCardField", "received card track");
		
		if (ct.parse()) {
			cardTrack = ct;
			sendCardTrack(ct);
			stopReader();
		} else {
			showMessage("mcr.error.badRead");
		}
	}
	
	@Override
	public void onError(String code) {
		try {
			showMessage(code);
			// After showing the error the reader is asked to go on working; if that throws, it is
			// stopped. With no reader available it is stopped at once: asking again would only
			// report the same error again, so a later press starts it anew.
			if ("mcr.error.not_enabled".equals(code)) {
				stopReader();
			} else {
				cardReader.doWork();
			}
		} catch (Exception e) {
			// Any exception, from showMessage or doWork, replaces the message with the
			// unknown-error key and stops the reader.
			showMessage("mcr.error.unknownerror");
			LOG.error("CreditCardField","Exception occurred when calling mcrService.work in cardReadError message", e);
			ThrowableExtension.printStackTrace(e);
			stopReader();
		}
	}
	
	// InputField2 implementation
	
	@Override
	public void setHint(String hint) {
		// Sets the visible text, not an Android hint, because the status lines and card summary
		// are the field's display.
		inputView.setText(hint);
	}
	
	@Override
	public String getTitle() {
		// Empty until a track parses. The value is the track's own string form, not the masked
		// text on screen.
		if (cardTrack == null) {
			return "";
		}
		
		return cardTrack.toString();
	}
	
	@Override
	public void setLabelText(String text) {
		labelView.setText(text);
	}
	
	@Override
	public void clear() {
		// Only moves focus; cardTrack is kept, and the focus handler then shows the press prompt.
		inputView.requestFocus();
	}
	
	/**
	 * Protected so that a subclass can change what a press does.
	 */
	protected View.OnClickListener createClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				CreditCardField.this.startReader();
			}
		};
	}
	
	@Override
	public void onDetach() {
		// Stops the reader when the field is detached, so callbacks no longer reach it.
		stopReader();
	}
	
}

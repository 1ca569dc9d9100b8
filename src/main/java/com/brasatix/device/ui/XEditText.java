/*
 * Extends EditText for form fields that take typed, barcode or NFC input. setFieldType switches
 * between plain text and digit-only or decimal key listeners, and setLengthFilter or setMaxSize
 * sets the length that applyBarcode later checks. registerScanListener starts a picture scan whose
 * result goes through applyBarcode. applyBarcode rejects data that is too long, or not numeric for
 * a numeric field, shows its errors as dialogs through DialogManager, and runs scanCallback on
 * success. onTouchEvent keeps a scrolling parent from taking touches away from a focused field.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.barcode.BarcodeListener;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

public class XEditText extends EditText {

    public interface ScanCallback {

        void onScan();
    }

    /**
     * Accepted characters for the digit-only listener, so no sign, point or space can be typed.
     */
    protected static final char[] DIGITS = "0123456789".toCharArray();

    public ScanCallback scanCallback;
    /**
     * Stays 0 until setLengthFilter or setMaxSize runs; while it is 0, applyBarcode counts any
     * non-empty data as too long, e.g. 0 < 5 for a five-character code.
     */
    private int maxLength;
    private int fieldType;
    private boolean scanEnabled;

    public XEditText(Context ctx, boolean scanEnabled) {
        super(ctx);
        this.setGravity(Gravity.TOP | Gravity.LEFT);
        this.scanEnabled = scanEnabled;
    }

    private void showNonNumericAlert(String msg) {
        int code = getInputType();
        // Runs only for an exact TYPE_CLASS_PHONE input type, which both numeric key listeners
        // here report, and only when the data holds a non-digit.
        if ((code == InputType.TYPE_CLASS_PHONE)
                && !(msg.matches("\\d+"))) 
        {
        	com.brasatix.device.util.Logger2.getLogger("UIInfo").error("FormController", "FieldType is numeric but scanned Barcode data is not numeric...");
  
        	DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener() 
        	{
        		@Override
        		public void onClick(DialogInterface dialog, int which) 
        		{
        			dialog.dismiss();
        		}
        	};
        		
        	MessageDialog dialogNumeric = new MessageDialog("nfc.alert.title", Localizer.getInstance().getString("nfc.alert.message"), "confirm.ok", buttonClick);
            
        	dialogNumeric.setCancelable(true);
        	DialogManager.getInstance().showDialog(dialogNumeric);
        }
    }

    private void showNonAlphaAlert(String errMsg) {
        DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                dialog.dismiss();
            }
        };

        MessageDialog nonalphaDlg = new MessageDialog("barcode.error.nonalpha.title", errMsg, "confirm.ok", buttonClick);
        nonalphaDlg.useErrorIcon();
        nonalphaDlg.setQuiet(true);

        DialogManager.getInstance().showDialog(nonalphaDlg);
    }

    /**
     * Creates a key listener for decimal input that limits the number of digits after the decimal point.
     *
     * @param maxDecimals maximum digits after the point, or -1 for no limit
     */
    protected DigitsKeyListener createDigitsKeyListener(final int maxDecimals) {
        // The false, true arguments allow a decimal point but no sign.
        return new DigitsKeyListener(false, true) {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (maxDecimals == -1) {
                    return source;  // no filtering
                }

                String destText = dest.toString();

                // Input that StringUtils.isDecimal rejects is dropped by returning an empty
                // string; accepted input is checked against the text it would produce.
                if (source != null && StringUtils.isDecimal(source.toString())) {
                    if (start == 0 && end == 0) {
                        return source;
                    }

                    String textBeforeSelection = destText.substring(0, dstart);
                    String textAfterSelection = (destText.substring(dend, destText.length()));
                    // newText is the field content as it would read once source replaces the
                    // dstart to dend range of dest.
                    String newText = textBeforeSelection + source + textAfterSelection;

                    if (newText.contains(".")) {
                        int first = newText.indexOf(".");
                        int last = newText.indexOf(".", first + 1);
                        // A second point anywhere is refused, e.g. typing a point into 1.5 gives
                        // 1.5. with two points and is dropped.
                        if (last != -1) {
                            source = "";  // disallow, cannot have two or more .'s
                        } else { // one .

                            // Counts the digits after the point: with maxDecimals 2, typing 4 into
                            // 12.3 gives 12.34, two digits, and is kept; a further 5 would make
                            // 12.345, three digits, and is dropped.
                            int length = newText.length() - newText.indexOf('.') - 1;
                            if ((length) > maxDecimals) {
                                source = "";
                            }
                        }
                    }

                    return source;
                } else {
                    return "";
                }
            }

            @Override
            public int getInputType() {
                // setKeyListener takes its input type from this, so a numeric field reports
                // TYPE_CLASS_PHONE, which applyBarcode and showNonNumericAlert test for.
                return InputType.TYPE_CLASS_PHONE;
            }
        };
    }

    /**
     * Type 1 is free text and type 2 is numeric. Any other value is stored but leaves the input
     * setup unchanged; applyBarcode checks type 2 as well.
     */
    public void setFieldType(int fieldType, int maxDecimals) {
        this.fieldType = fieldType;

        switch (fieldType) {
            case 1:
                setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case 2:
                // A positive maxDecimals selects the decimal listener; 0 or less gives digits
                // only, e.g. setFieldType(2, 0) accepts 123 but not 1.5.
                if (maxDecimals > 0) {
                    KeyListener listener = createDigitsKeyListener(maxDecimals);
                    setKeyListener(listener);
                } else {
                    setKeyListener(getNumericKeyListener());
                }
                break;
        }
    }

    public void setLengthFilter(int maxSize, InputFilter filter) {
        this.maxLength = maxSize;
        // The length filter runs first and the extra filter after it; a later setMaxSize call
        // replaces both.
        setFilters(
                new InputFilter[]{
                    new InputFilter.LengthFilter(maxSize), filter
        });
    }

    public boolean canScan() {
        // Needs scanning enabled on this field and a barcode service that both has a picture
        // scanner and has barcodes enabled.
        return scanEnabled && ServiceManager.getInstance().getBarcodeService().hasPictureScanner()
                && ServiceManager.getInstance().getBarcodeService().isBarcodeEnabled();
    }

    /**
     * Puts scanned barcode data into the field, or shows an error when it does not fit the field.
     *
     * @return true if the data was accepted
     */
    public boolean applyBarcode(String data) {
        if (data != null) {    
        	
        	String errMsgKey = null;

            // The length check comes first, so data that is both too long and non-numeric reports
            // only the length error.
            if (this.maxLength < data.length()) {
            	com.brasatix.device.util.Logger2.getLogger("UIInfo").error("XEditText", "Barcode length is more than the field length..");
            	errMsgKey = "barcode.error.toolong.message";
            } else if ((fieldType == 2)
                    && !(StringUtils.isNumeric(data))) {
               
               	com.brasatix.device.util.Logger2.getLogger("UIInfo").error("XEditText", "FieldType is numeric but scanned barcode is not numeric...");
               	errMsgKey = "barcode.error.nonalpha.message";
            }
            
            if(errMsgKey == null)
            {
            	setText(data);    
            	
            	// After the text is set, a phone-type field still clears data holding any
            	// non-digit, such as 12.5, and shows the numeric alert; that path returns true and
            	// skips scanCallback.
            	if ((getInputType() == InputType.TYPE_CLASS_PHONE)
                        && !(data.matches("\\d+"))) {
            		
                	setText("");
                    showNonNumericAlert(data);
                    return true;
                }

                // scanCallback is only called when the debug flag is off; Create job's fields scan with none set.
                if (!DeviceUtils.isDebugFlag() && scanCallback != null) {
                    scanCallback.onScan();
                }
                
                return true;
            }
            else
            {
            	// The stored key is localized into the dialog message; false tells the caller the
            	// data was refused.
            	showNonAlphaAlert(Localizer.getInstance().getString(errMsgKey));
            	return false;
            }
            
        }
        // Null data is refused without a dialog.
        return false;
    }

    public boolean hasNfc() {
        NfcManager manager = (NfcManager) NativeActivity.instance.getSystemService(Context.NFC_SERVICE);
        // getDefaultAdapter is null on devices without NFC; the user setting device.nfc defaults
        // to false, so NFC stays off until it is turned on.
        NfcAdapter adapter = manager.getDefaultAdapter();
        return scanEnabled && UserSettings.getBoolean("device.nfc", false) && adapter != null;
    }

    public void registerScanListener() {
    	// Starts a picture scan; its result is applied to this field.
    	ServiceManager.getInstance().getBarcodeService().scanPicture(new BarcodeListener() 
    	{

    		@Override
    		public boolean onBarcodeScanned(String data) {
                // The scanner gets applyBarcode's result as its answer.
                return applyBarcode(data);
            }

        });
    }

    protected NumberKeyListener getNumericKeyListener() {
        return new NumberKeyListener() {

            @Override
            protected char[] getAcceptedChars() {
                return DIGITS;
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_PHONE;
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once the field is focused, keep the scrolling parent from intercepting its touch events
        // until the touch ends.
        boolean forceFocus = !(isFocusable() && isEnabled() && (!isFocused() || !isFocusable() || !isEnabled()));
        if (event.getAction() == MotionEvent.ACTION_DOWN &&  forceFocus) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // On release the parent may intercept touches again.
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return super.onTouchEvent(event);
    }
    
    public void setMaxSize(int maxSize) {
        // Unlike setLengthFilter, this replaces every filter with the length limit alone, dropping
        // any extra filter set before.
        this.maxLength = maxSize;
        setFilters(
                new InputFilter[]{
                    new InputFilter.LengthFilter(maxSize)
        });
    }
}

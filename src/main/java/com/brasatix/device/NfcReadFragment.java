/*
 * Dialog fragment that shows a localized scan prompt. When handed an NDEF tag, it reads the first
 * record of the tag's message and passes the decoded text to the public listener field, which is
 * separate from the host that receives the attach and detach calls. Text records are decoded from
 * the payload after the status byte and language code; other record types become a string in the
 * platform default charset.
 */
package com.brasatix.device;

import android.app.DialogFragment;
import android.content.Context;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.streetsmart.feature.R;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.util.Logger2;

import java.io.IOException;

public class NfcReadFragment extends DialogFragment {

    public static final String logTag = "e";

    private NfcCallback host;
    public NfcCallback listener;
    private static final Logger2 uiLogger = Logger2.getLogger("UIInfo");
    /**
     * Replaced by each new construction; getInstance throws until one exists.
     */
    protected static NfcReadFragment instance;

    public NfcReadFragment() {
        NfcReadFragment.instance = this;
    }

    public static NfcReadFragment getInstance() {
        if (instance == null) {
            throw new RuntimeException("NFCReadFragment has not been instantiated!");
        }

        return instance;
    }

    public void onTagDiscovered(Ndef ndef) {
        readTag(ndef);
    }

    /**
     * Exceptions after the message is read, such as a message with no records, are logged as
     * warnings and nothing reaches the listener; connect and read failures only print a stack
     * trace.
     */
    public void readTag(Ndef ndef) {
        try {
            ndef.connect();
            final NdefMessage ndefMsg = ndef.getNdefMessage();
            try {
                NdefRecord ndefRecord_0 = ndefMsg.getRecords()[0];
                String resultMsg;
                if (new String(ndefRecord_0.getType()).equals("T")) {

                    // Text record: the status byte holds the encoding flag and the language code length
                    final byte[] payload = ndefMsg.getRecords()[0].getPayload();

                    // 1 when bit 7 of the status byte is clear, which selects UTF-8; otherwise
                    // UTF-16 is used.
                    final int languageCodeLength = (payload[0] & (byte) 0200) == 0 ? 1 : 0;
                    final int languageCodeOffset = (payload[0] & (byte) 077);

                    // For the payload 0x02, 'e', 'n', 'H', 'i', decoding starts at index 3 for 5 -
                    // 1 - 2 = 2 bytes, giving Hi in UTF-8.
                    resultMsg =
                            new String(payload, languageCodeOffset + 1, payload.length - 1 - languageCodeOffset,
                                    languageCodeLength != 0 ? "UTF-8" : "UTF-16");
                } else {
                    resultMsg = new String(ndefMsg.getRecords()[0].getPayload());
                }

                Log.d(logTag, "Message read from NFC Tag: " + resultMsg);
                ndef.close();
                listener.onTagRead(resultMsg, this);
            } catch (Exception e) {
                uiLogger.warn("NFCReadFragment", "Error in reading data from NFC Tag.", e);
            }
        } catch (IOException | FormatException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The attaching context must be a NativeActivity; any other context throws
        // ClassCastException.
        host = (NativeActivity) context;
        host.onAttached();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View viewInflated = inflater.inflate(R.layout.fragment_read, container, false);
        final TextView textView = (TextView) viewInflated.findViewById(R.id.scan_title);
        final String locErMsg = Localizer.getInstance().getString("nfc.scan.message");
        textView.setText(locErMsg);
        return viewInflated;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host.onDetached();
    }

}

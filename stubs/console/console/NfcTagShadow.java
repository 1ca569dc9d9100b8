/*
 * Part of the STAND-IN device (stubs/console): an NFC tag held against the reader (Host.nfc). Robolectric's tag
 * technologies have no radio behind them; with these shadows a tag is always in reach and reading its NDEF
 * message gives the one the tag carries. Named in robolectric.properties.
 */
package console;

import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class NfcTagShadow {

	/**
	 * Empty; the platform's connect() reaches the tag and throws IOException if it has left.
	 */
	@Implementation
	protected void connect() {
	}

	@Implementation
	protected void close() {
	}

	/** Reading the NDEF message gives the one the tag carries. */
	@Implements(Ndef.class)
	public static class NdefShadow extends NfcTagShadow {
		@RealObject
		Ndef real;

		@Implementation
		protected NdefMessage getNdefMessage() {
			return real.getCachedNdefMessage();
		}
	}
}

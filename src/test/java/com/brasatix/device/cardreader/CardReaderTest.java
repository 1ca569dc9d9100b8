package com.brasatix.device.cardreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;

import com.brasatix.AppTestBase;
import com.brasatix.device.system.service.ServiceManager;

import console.Host;

public class CardReaderTest extends AppTestBase {

	/** The link the app opened to the paired reader (a serial socket on Robolectric's Bluetooth). */
	private static BluetoothSocket readerSocket() throws Exception {
		PrintekCardReader reader = (PrintekCardReader) ServiceManager.getInstance().getCardReaderService().reader;
		Field f = reader.connection.getClass().getDeclaredField("socket");
		f.setAccessible(true);
		return (BluetoothSocket) f.get(reader.connection);
	}

	@Test
	public void aSwipeFillsTheCreditCardField() throws Exception {
		serverSetting("device.mcr", "1");
		// a Printek reader paired with the device
		BluetoothDevice printek = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		Shadows.shadowOf(printek).setName("Printek MtP");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(adapter).setEnabled(true);
		Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(printek));

		startAndLogIn("1111");
		tap("2 Forms");
		tap("Site survey");
		View label = Host.find("Card:");
		ViewGroup row = (ViewGroup) label.getParent();
		row.getChildAt(row.indexOfChild(label) + 1).performClick(); // the field after the label
		await("reader ready", () -> onScreen("Swipe the card now"));
		// the reader sends the swiped track
		Shadows.shadowOf(readerSocket()).getInputStreamFeeder().write("%/1/B4111111111111111^LEE/ANN^2712101?\n".getBytes(StandardCharsets.US_ASCII));
		await("card in the field", () -> onScreen("LEE/ANN;XXXXXXXXXXXXX1111;12/27"));
	}
}

/*
 * Opens the form with every field type and is first refused for a blank required field. It then
 * fills text, numbers, a fee by key presses, a list pick, a multi-select, a check box and a
 * two-level cascade, submits, and inspects the single WATID='602' event the bridge received.
 */
package com.brasatix.biz.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brasatix.AppTestBase;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.InputField2;

import console.Host;

/** Forms list -> "Site survey" (every field type) -> required field refused -> filled in -> sent (synchronous form). */
public class FormSubmitTest extends AppTestBase {

	@Test
	public void fieldsAreFilledInAndTheValuesReachTheServer() throws Exception {
		startAndLogIn("1111");
		tap("2 Forms");
		assertTrue(onScreen("\"Safety check\"") && onScreen("\"Every field type\""));
		tap("Site survey");
		assertTrue(onScreen("\"This field is not supported.\""));

		tap("Submit");
		await("required field refused", () -> onScreen("-  Site Please correct the marked field."));
		tap("OK");

		type("field1", "Depot");
		type("field2", "3");
		type("field3", "2.5");
		// The fee keys go to the field's second view one key event at a time, and reach the server
		// as 6025=1250.
		views("Fee").get(1).requestFocus();
		for (int key : new int[] { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_0 }) Host.key(key);
		assertTrue(onScreen("field \"7.50\""));
		assertTrue(Host.pick("Condition:", "Fair"));
		// Clicking the second view opens the choice list, and idling lets it appear before Water
		// is tapped.
		views("Checks").get(1).performClick();
		Host.idle(0.5);
		tap("Water");
		tap("OK");
		assertTrue(onScreen("\"1 selected\""));
		tap("Safe to work");
		// the cascade list: Make, then Model from the rows MDM2027 brought
		assertTrue(Host.pick("Make:", "Ford"));
		assertTrue(Host.pick("Model:", "Transit"));
		assertTrue(onScreen("field \"$12.50\""));

		tap("Submit");
		await("back on the list", () -> onScreen("\"Every field type\""));
		List<String> events = server.bridge().events();
		// Only WATID='602' events are kept, and exactly one must remain, so a duplicate submission
		// fails the test.
		events.removeIf(e -> !e.contains("WATID='602'"));
		assertEquals(1, events.size());
		String sent = events.get(0).replace('\u007f', '|');
		for (String v : new String[] { "VID=3|", "6021=Depot|", "6022=3|", "6024=7.50|", "6025=1250|", "6028=Fair|", "6030=1|", "6037=|", "6013=Make:Ford, Model:Transit|" }) {
			assertTrue(v + " in " + sent, sent.contains(v));
		}
		// The multi-select value may carry a <SECRET> prefix before Water, and the pattern allows
		// both.
		assertTrue(sent, sent.matches("(?s).*6029=(<SECRET>)?Water.*"));
	}

	/** The views of the form field with this label. */
	private static List<View> views(String label) {
		// Reads the live form, so this works only while the form is the current screen. It fails
		// the test when no field has the label.
		FormController form = (FormController) DialogManager.getInstance().getCurrentScreen();
		for (InputField2 f : form.fields) {
			if (label.equals(f.getDescription())) return f.getViews();
		}
		throw new AssertionError("no field " + label);
	}
}

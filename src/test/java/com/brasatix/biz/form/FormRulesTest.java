/*
 * Builds form fields straight under Robolectric, with no login or server, to check
 * calculated-field results and the messages ValidateFormTask reports. A FormController made with
 * null parts gets its field vector set by hand, then recalculateField computes the calculated
 * field from the others. ValidateFormTask reports each outcome through its callback.
 */
package com.brasatix.biz.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Locale;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.brasatix.device.barcode.BarcodeScanner;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.InputField2;
import com.brasatix.device.ui.TextInputField;

/** The rules form entry rests on: formula substitution by whole $id$ markers, and the required-field check. */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void noScanner() {
		// Each test starts with an empty barcode scanner array in the service manager.
		ServiceManager.getInstance().setBarcodeScanners(new BarcodeScanner[0]);
	}

	private TextInputField text(int id, String label, String value) {
		TextInputField f = new TextInputField(ctx, id, label, 3, 10, 0, 1, 1);
		f.setHint(value);
		return f;
	}

	/** A form of the inputs and the calculated field, with the field computed from them. */
	private static FormController calculate(CalculatedField field, InputField2... inputs) {
		FormController form = new FormController(null, null, null, null, false, false);
		// The calculated field goes last, after every input its formula refers to.
		form.fields = new Vector<InputField2>(java.util.Arrays.asList(inputs));
		form.fields.add(field);
		form.recalculateField(field);
		return form;
	}

	@Test
	public void aFormulaReplacesWholeMarkersSoOneDoesNotTouchTwelve() {
		CalculatedField sum = new CalculatedField(ctx, 13, "Sum", 130, 10, 0, 1, 1, "$1$+$12$*2");
		calculate(sum, text(1, "A", "3"), text(12, "B", "10"));
		// 3 + 10*2 = 23, shown with two decimals. If $1$ were replaced inside $12$, the formula
		// would read different numbers.
		assertEquals("23.00", sum.getTitle());
	}

	@Test
	public void aResultIsRoundedOnADeviceWithADecimalComma() {
		Locale before = Locale.getDefault();
		// The old default locale is restored in finally, so a failure here cannot leave later
		// tests on a decimal comma.
		Locale.setDefault(Locale.GERMANY);
		try {
			CalculatedField third = new CalculatedField(ctx, 13, "Third", 130, 10, 0, 1, 1, "$1$/3");
			calculate(third, text(1, "A", "10"));
			// 10/3 comes out with a dot and eight decimals even under a German default locale.
			assertEquals("3.33333333", third.getTitle());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void aFormulaThatCannotBeComputedKeepsItsWholeTextAndIsRefused() {
		CalculatedField rate = new CalculatedField(ctx, 13, "Rate", 130, 10, 0, 1, 1, "$1$/$12$");
		FormController form = calculate(rate, text(1, "Pay", "30"), text(12, "Hours", "0"));
		// 30/0 cannot be computed, so the field's title becomes the missing-value message, and
		// validation then refuses the whole form.
		assertEquals("A required value is missing.", rate.getTitle());
		String[] result = new String[1];
		new ValidateFormTask(new Vector<Object>(form.fields), (message, index) -> result[0] = message).doWork();
		assertEquals("Some values are not valid.", result[0]);
	}

	@Test
	public void aBlankRequiredFieldIsRefusedWithItsLabelAndAFilledOneIsNot() {
		TextInputField site = text(1, "Site", "");
		site.setRequired(true);
		Vector<Object> views = new Vector<Object>();
		views.add(site);
		views.add(text(2, "Units", ""));
		String[] result = new String[1];
		new ValidateFormTask(views, (message, index) -> result[0] = message + "@" + index).doWork();
		// The refusal names the required field's label and gives index 0. The blank, unrequired
		// Units field adds nothing.
		assertEquals("-  Site Please correct the marked field.@0", result[0]);

		site.setHint("Depot");
		new ValidateFormTask(views, (message, index) -> result[0] = message).doWork();
		// result still holds the first run's message, so this passes only if the callback runs
		// again on success with a null message.
		assertNull(result[0]);
	}
}

/*
 * Opens the job's invoice and adds a part found by quick search with quantity two. It edits the
 * part down to one, then deletes it, checking the totals and the stored part count after each
 * step.
 */
package com.brasatix.biz.invoice;

import static com.brasatix.biz.invoice.InvoiceSteps.field;
import static com.brasatix.biz.invoice.InvoiceSteps.openInvoiceFor;
import static com.brasatix.biz.invoice.InvoiceSteps.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.widget.AutoCompleteTextView;

import com.brasatix.AppTestBase;

import console.Host;

/** A part found by quick search is added (quantity 2), edited (quantity 1) and deleted; the list and totals follow. */
public class InvoicePartTest extends AppTestBase {

	@Test
	public void addEditAndDeleteAPartWithTheTotals() throws Exception {
		startAndLogIn("1111");
		openInvoiceFor("Boiler repair");
		tap("Add part");
		type("#invoice_addPart_quickSearch", "air");
		AutoCompleteTextView search = (AutoCompleteTextView) Host.find("#invoice_addPart_quickSearch");
		assertEquals("Air filter", search.getAdapter().getItem(0));
		// The listener is called directly for the first suggestion, as a tap on the dropdown would
		// be.
		search.getOnItemClickListener().onItemClick(null, null, 0, 0);
		Host.idle(0.5);
		assertEquals("$12.50", field("#invoice_addPart_unitPrice"));
		assertEquals("8.000%", field("#invoice_addPart_taxRate_value"));
		// + raises the quantity from one to two.
		tap("+");
		tap("Add");

		await("the part row", () -> onScreen("\"2x\""));
		assertTrue(onScreen("\"Air filter\"") && onScreen("\"$12.50/unit\""));
		// 2 × 12.50 = 25.00 for parts, 8% of that is 2.00 tax, and 27.00 in all.
		assertEquals("$25.00", field("#invoice_details_totalPartsCost_value"));
		assertEquals("$2.00", field("#invoice_details_totalTax_value"));
		assertEquals("$27.00", field("#invoice_details_totalCosts_value"));

		tap("Air filter");
		await("edit screen", () -> onScreen("\"Edit part\""));
		tap("-");
		tap("Update");
		await("the edited row", () -> onScreen("\"1x\""));
		// One part: 12.50 plus 1.00 tax gives 13.50.
		assertEquals("$13.50", field("#invoice_details_totalCosts_value"));
		assertEquals(1, stored(true));

		tap("#part_row_deletePartButton");
		assertTrue(onScreen("No parts added"));
		assertEquals("$0.00", field("#invoice_details_totalCosts_value"));
		// Deleting leaves no row, a zero total and no stored part.
		assertEquals(0, stored(true));
	}
}

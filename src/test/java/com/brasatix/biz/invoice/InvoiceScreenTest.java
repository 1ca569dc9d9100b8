/*
 * Opens Invoices with no job chosen, then picks one through the jobs list. It checks the invoice
 * is stored once with that job's id, then reopens it from home without a second copy.
 */
package com.brasatix.biz.invoice;

import static com.brasatix.biz.invoice.InvoiceSteps.pickJob;
import static com.brasatix.biz.invoice.InvoiceSteps.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.biz.invoice2.Invoice;
import com.brasatix.device.system.service.ServiceManager;

import console.Host;

/** Invoices tile -> related job picked through the jobs list -> the job's invoice, created once and loaded again. */
public class InvoiceScreenTest extends AppTestBase {

	@Test
	public void pickingAJobCreatesItsInvoiceAndReopeningLoadsIt() throws Exception {
		startAndLogIn("1111");
		tap("Invoices");
		assertFalse("no job yet: no parts", Host.find("Add part").isEnabled());
		pickJob("Boiler repair");
		assertTrue(onScreen("No parts added"));
		assertTrue(Host.find("Add part").isEnabled());
		assertTrue("job.invoice.comment is on", Host.find("#invoice_details_comment_value").isEnabled());
		assertEquals(1, stored(false));
		Invoice invoice = (Invoice) ServiceManager.getInstance().getPersistenceService().queryAll(Invoice.INVOICE_TABLE).get(0);
		// 9001 is the id of the job picked, Boiler repair.
		assertEquals(9001, invoice.getRelatedJobId());

		tap("#5004");
		tap("Invoices");
		await("the same job's invoice", () -> onScreen("button \"Boiler repair\""));
		// Still one stored invoice, so reopening loaded the existing one rather than creating
		// another.
		assertEquals(1, stored(false));
	}
}

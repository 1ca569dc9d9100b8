/*
 * Static UI helpers the invoice tests chain together. openInvoiceFor taps Invoices and then calls
 * pickJob, which taps the related-job button, waits with a limit of 15 for the job to be listed,
 * taps it, and waits until the button shows that job's name. Every tap goes through step, so a
 * missing target fails the test with the screen dump attached. field reads a text view by id, and
 * stored counts invoice rows or invoice-part rows in the persistence service.
 */
package com.brasatix.biz.invoice;

import static org.junit.Assert.assertTrue;

import com.brasatix.biz.invoice2.Invoice;
import com.brasatix.biz.invoice2.InvoicePart;
import com.brasatix.device.system.service.ServiceManager;

import console.Host;

/** Steps the invoice tests share: from home to a job's invoice, and a part added from the category and part lists. */
final class InvoiceSteps {

	static void openInvoiceFor(String job) {
		step("Invoices");
		pickJob(job);
	}

	/** On the invoice screen: the related-job button, the job in the jobs list, back with it. */
	static void pickJob(String job) {
		step("#invoice_details_relatedJob");
		assertTrue(Host.screen(), Host.until(15, () -> Host.find(job) != null));
		step(job);
		// Waits on the button's text and not just on its presence, so the pick has been applied
		// before the caller's next step runs.
		assertTrue(Host.screen(), Host.until(15, () -> Host.find("#invoice_details_relatedJob") != null
				&& job.equals(String.valueOf(((android.widget.Button) Host.find("#invoice_details_relatedJob")).getText()))));
	}

	/** On the invoice screen: Add part, a category and a part picked from their lists, Add. */
	static void addPart(String category, String part) {
		step("Add part");
		step("#invoice_addPart_selectCategory");
		step(category);
		step("#invoice_addPart_selectPart");
		step(part);
		step("Add");
	}

	static void step(String what) {
		assertTrue("on screen: " + what + "\n" + Host.screen(), Host.tap(what));
	}

	static String field(String id) {
		return String.valueOf(((android.widget.TextView) Host.find(id)).getText());
	}

	static int stored(boolean parts) {
		return ServiceManager.getInstance().getPersistenceService().queryAll(parts ? InvoicePart.INVOICE_PART_TABLE : Invoice.INVOICE_TABLE).size();
	}

	private InvoiceSteps() {
	}
}

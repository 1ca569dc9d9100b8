/*
 * Runs one scripted path from a barcode scan to a submitted invoice. The barcode setting and the
 * scanner install happen before login, and then the job's invoice is opened. An unknown code must
 * raise the not-found box, which is dismissed before the known code fills in the part's name and
 * price. After Submit the test waits for home, then for exactly one invoice at the server carrying
 * the job id, comment, total and part fields, and last for both local tables to be empty.
 */
package com.brasatix.biz.invoice;

import static com.brasatix.biz.invoice.InvoiceSteps.openInvoiceFor;
import static com.brasatix.biz.invoice.InvoiceSteps.stored;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

/**
 * A part found by its barcode (the scanner app answering the app's scan intent; an unknown one is told so), then Submit: MDM2043 carries the
 * job, totals, comment and parts, and the server's accepting reply removes the local invoice.
 */
public class InvoiceSubmitTest extends AppTestBase {

	@Test
	public void aScannedPartIsSubmittedAndTheAcceptedInvoiceLeavesTheDevice() throws Exception {
		serverSetting("device.barcode", "1");
		Host.installScanner();
		startAndLogIn("1111");
		openInvoiceFor("Boiler repair");
		tap("Add part");
		Host.find("#invoice_addPart_quickSearch").requestFocus();
		tap("Scan barcode");
		assertTrue(Host.scan("0099999999999"));
		assertTrue("an unknown barcode", onScreen("\"No part found for this barcode.\""));
		tap("OK");
		tap("Scan barcode");
		assertTrue(Host.scan("0012345678912"));
		assertTrue(onScreen("\"Oil filter\"") && onScreen("\"$8.75\""));
		tap("Add");

		await("the part row", () -> onScreen("\"Oil filter\""));
		type("#invoice_details_comment_value", "Filter replaced");
		tap("#invoice_details_submitInvoice");
		await("home", () -> onScreen("\"Invoices\""));
		await("the invoice at the server", () -> server.bridge().invoices().size() == 1);
		String sent = server.bridge().invoices().get(0);
		assertTrue(sent, sent.contains("JID='9001'") && sent.contains("COMM='Filter replaced'") && sent.contains("TC='9.45'")
				&& sent.contains("PCID='7102'"));
		// Removal follows the server's reply asynchronously, so the test polls until both the
		// invoice table and the part table are empty.
		await("the local invoice and its part removed", () -> stored(false) == 0 && stored(true) == 0);
	}
}

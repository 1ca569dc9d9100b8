/*
 * Adds a part to the job's invoice, deletes that job at the bridge and submits. It waits until no
 * dispatch message is left. The bridge must then hold no invoice, while the device keeps both its
 * stored counts at one.
 */
package com.brasatix.biz.invoice;

import static com.brasatix.biz.invoice.InvoiceSteps.addPart;
import static com.brasatix.biz.invoice.InvoiceSteps.openInvoiceFor;
import static com.brasatix.biz.invoice.InvoiceSteps.stored;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.system.service.ServiceManager;

import console.Host;

/** A refused invoice (its job was deleted at the server) stays on the device with its part. */
public class InvoiceRefusedTest extends AppTestBase {

	@Test
	public void aRefusedInvoiceIsKept() throws Exception {
		startAndLogIn("1111");
		openInvoiceFor("Boiler repair");
		addPart("Filters", "Air filter");
		await("the part row", () -> onScreen("\"Air filter\""));
		// Deleting the related job before submit is what makes the server refuse the invoice.
		server.bridge().deleteRecord("J", "9001");
		tap("#invoice_details_submitInvoice");
		await("home", () -> onScreen("\"Invoices\""));
		Host.idle(2);
		// An empty dispatch table shows the reply has been handled, so the stored counts checked
		// next are final.
		await("the reply handled", () -> ServiceManager.getInstance().getPersistenceService().queryAll(DispatchMessage.SCHEMA).isEmpty());
		assertEquals(0, server.bridge().invoices().size());
		assertEquals(1, stored(false));
		assertEquals(1, stored(true));
	}
}

/*
 * Submits one invoice and its parts to the server as a persistable task. writeRequest sends
 * totals, comments, the server job id and one PI child per part queried from storage.
 * parseResponse treats a non-blank DTM attribute as acceptance and deletes the invoice and the
 * parts listed during writeRequest; otherwise it logs and keeps them. Only the invoice is
 * persisted in the task state, and its parts are queried again whenever the request is written.
 */
package com.brasatix.device.communication.task;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.biz.invoice2.Invoice;
import com.brasatix.biz.invoice2.InvoicePart;
import com.brasatix.biz.job.JobReference;
import com.brasatix.device.Application;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class SubmitInvoiceRequest extends PersistableCommTask
{
	private static final Logger2	log		= Logger2.getLogger("NetworkIO");

	/**
	 * Filled only by addPartItems during writeRequest; parseResponse deletes exactly these parts,
	 * and none if writeRequest has not run in this instance.
	 */
	private SortableList			invoiceItems;
	private Invoice					invoice;

	public SubmitInvoiceRequest(DispatchMessage msg)
	{
		super("SubmitInvoiceTask", "MDM2043", "MDM2044", msg);
	}

	public SubmitInvoiceRequest(Date timestamp, Invoice invoice)
	{
		super("SubmitInvoiceTask", "MDM2043", "MDM2044", timestamp);
		this.invoice = invoice;
	}

	/**
	 * Queries the parts by invoice id and adds one PI node per part, with LBR as "1" for labour
	 * parts and "0" otherwise.
	 */
	private void addPartItems(XmlTagNode thisNode)
	{
		invoiceItems = ServiceManager.getInstance().getPersistenceService().query(InvoicePart.INVOICE_PART_TABLE,
				new RecordCondition("INVOICE_ID", 1, new Integer(invoice.getInvoiceId())));

		if (invoiceItems != null)
		{
			for (int i = 0, j = invoiceItems.size(); i < j; i++)
			{
				InvoicePart part = (InvoicePart) invoiceItems.get(i);

				XmlTagNode node = new XmlTagNode("PI");
				node.addAttribute("PCID", part.getInt("PARTS_CATALOG_ID"));
				node.addAttribute("QUN", part.getDouble(" QUANTITY"));
				node.addAttribute("UC", part.getString(" UNIT_PRICE"));
				node.addAttribute("TR", part.getString("TAX_RATE"));
				node.addAttribute("LBR", part.isLabourPart() ? "1" : "0");

				thisNode.addChild(node);
			}
		}
	}

	@Override
	protected void readState(DataInputStream in, int version) throws IOException
	{
		invoice = (Invoice) PersistentObject.readObject(in, version);
	}

	@Override
	protected void writeState(DataOutputStream out) throws IOException
	{
		PersistentObject.writeObject(invoice, out);
	}

	@Override
	protected void parseResponse(InputStream in) throws IOException
	{
		EnumerableHashMap ret = readResponse(in).getAttributes();

		if (!StringUtils.isBlank((String) ret.get("DTM")))
		{
			// remove invoice and all parts since submitted
			ServiceManager.getInstance().getPersistenceService().remove(invoice);

			if (invoiceItems != null)
			{
				for (int i = 0, j = invoiceItems.size(); i < j; i++)
				{
					ServiceManager.getInstance().getPersistenceService().remove((InvoicePart) invoiceItems.get(i));
				}
			}
		}
		else
		{
			log.error("SubmitInvoiceTask", "The server refused invoice " + invoice.getInvoiceId() + "; it stays on the device");
		}

		super.parseResponse(in);
	}

	@Override
	protected void writeRequest(OutputStream out)
	{
		Application app = Application.getInstance();

		XmlTagNode thisNode = new XmlTagNode("MDM2043");

		thisNode.addAttribute("U", app.getUserSettings().getWorkId());
		thisNode.addAttribute("DID", app.getEngine().getDeviceId());
		thisNode.addAttribute("DTM", DateUtils2.toCompactString(timestamp));

		thisNode.addAttribute("LC", invoice.getString("LABOUR_COST"));
		thisNode.addAttribute("TTAX", invoice.getString("TOTAL_TAX"));
		thisNode.addAttribute("TPC", invoice.expandExponent(invoice.getString("TOTAL_PARTS_COST")));

		String str = String.valueOf(invoice.getTotal());
		thisNode.addAttribute("TC", invoice.expandExponent(str));

		thisNode.addAttribute("COMM", invoice.getComments());

		// convert CLIENT_JOB_ID to JOB_ID for server inserts

		StringBuffer buff = new StringBuffer("CLIENT_JOB_ID").append(" = ").append(
				invoice.getRelatedJobId());

		SortableList ret = ServiceManager.getInstance().getPersistenceService().queryWhere(JobReference.TYPE,
				buff.toString(), null);

		if (ret.size() > 0)
		{
			JobReference jobRef = (JobReference) ret.get(0);

			if (jobRef.getServerJobId() > 0)
			{
				invoice.setInt("RELATED_JOB_ID", jobRef.getServerJobId());
			}
		}

		thisNode.addAttribute("JID", invoice.getInt("RELATED_JOB_ID"));

		// add part items array here
		addPartItems(thisNode);

		log.debug("SubmitInvoiceTask", "Invoice MDM : " + thisNode.toString());

		try
		{
			thisNode.write(out);
		}
		catch (IOException ioe)
		{
			// Write failures are only logged and are not rethrown.
			log.error("SubmitInvoiceTask", "caught IOException when writing to output stream: " + ioe.getMessage());
		}
	}

	@Override
	public boolean requiresPersistence()
	{
		return true;
	}
}

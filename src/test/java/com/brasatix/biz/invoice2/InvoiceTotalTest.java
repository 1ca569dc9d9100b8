/*
 * Checks Invoice.getTotal on hand-set cost fields, and expandExponent on a double whose string
 * form uses an exponent.
 */
package com.brasatix.biz.invoice2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The total an invoice is submitted with (MDM2043 TC): parts, labour and tax, rounded half up to cents. */
public class InvoiceTotalTest {

	@Test
	public void totalIsPartsLabourAndTaxRoundedHalfUp() {
		Invoice invoice = new Invoice(1, 9001);
		invoice.setDouble("TOTAL_PARTS_COST", 10.00);
		invoice.setDouble("LABOUR_COST", 5.25);
		invoice.setDouble("TOTAL_TAX", 0.125);
		// 10.00 + 5.25 + 0.125 = 15.375, which rounds up at the third decimal to 15.38; the delta
		// of 0.0 demands that exact double.
		assertEquals(15.38, invoice.getTotal(), 0.0);
		// String.valueOf(12345678.9) gives 1.23456789E7, because Java switches to exponent form
		// from 10^7 up, so expandExponent must write it out with two decimals.
		assertEquals("12345678.90", invoice.expandExponent(String.valueOf(12345678.9)));
	}
}

/*
 * Checks XmlReader on byte streams: reading tags past a comment, unescaped attributes, entities
 * decoded once, and a UTF-8 character split across reads. Also checks XmlTagNode writing a
 * surrogate pair whole.
 */
package com.brasatix.device.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class XmlReaderTest {

	private static XmlReader reader(String xml) {
		return new XmlReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void readsTagsAndUnescapedAttributesOfAReply() throws Exception {
		XmlReader r = reader("<!-- reply --><ETMDMP V=\"2.0.1\"><MDM57 N=\"a &amp; b\" DTM=\"20260101000000000\"/></ETMDMP>");
		assertEquals("ETMDMP", r.readTagIgnoringDeclarations());
		assertEquals("MDM57", r.readTag());
		assertEquals("a & b", r.getAttributes().get("N"));
		assertEquals("20260101000000000", r.getAttributes().get("DTM"));
		// MDM57 closes itself with '/>', which isEndTag reports.
		assertTrue(r.isEndTag());
	}

	@Test
	public void entitiesAreDecodedOnce() {
		// Decoding is one pass only: &amp;lt; yields &lt;, not <.
		assertEquals("&lt;", XmlReader.unescape("&amp;lt;"));
		assertEquals("<\"'>", XmlReader.unescape("&lt;&quot;&apos;&gt;"));
	}

	@Test
	public void aReadEndingInsideACharacterReadsOn() throws Exception {
		byte[] xml = "<!-- café --><ETMDMP><M N=\"café\"/></ETMDMP>".getBytes(StandardCharsets.UTF_8);
		XmlReader r = new XmlReader(new ByteArrayInputStream(xml) {
			@Override
			public int read(byte[] b) {
				// Each read(byte[]) gives one byte, so both bytes of é, in the comment and in the
				// attribute, arrive in separate reads.
				return read(b, 0, 1);
			}
		});
		assertEquals("ETMDMP", r.readTagIgnoringDeclarations());
		assertEquals("M", r.readTag());
		assertEquals("café", r.getAttributes().get("N"));
	}

	@Test
	public void anAttributeOutsideTheBasicPlaneIsWrittenWhole() throws Exception {
		XmlTagNode node = new XmlTagNode("M");
		node.addAttribute("N", "ok \uD83D\uDE00");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		node.write(out);
		assertTrue(out.toString("UTF-8").contains("ok \uD83D\uDE00"));
	}
}

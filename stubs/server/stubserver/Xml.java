/*
 * Part of the STAND-IN server (see StubServer): reading the app's requests and writing replies the way
 * the app's XmlReader reads them (double quotes, data in attributes, entities &lt; &gt; &quot; &amp; &apos;).
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class Xml {

	static final char DEL = '\u007f';

	private Xml() {
	}

	/** The request element inside <ETMDMP>. Control characters the app may leave in CDATA are dropped. */
	static Element parseRequest(String body) throws Exception {
		StringBuilder clean = new StringBuilder(body.length());
		for (char c : body.toCharArray()) {
			if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') clean.append(c);
		}
		Element root = parse(clean.toString());
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) return (Element) n;
		}
		throw new IllegalArgumentException("no request element");
	}

	static Element parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setCoalescing(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement();
	}

	static List<Element> children(Element e) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) list.add((Element) n);
		}
		return list;
	}

	static List<Element> children(Element e, String tag) {
		List<Element> list = new ArrayList<>();
		for (Element c : children(e)) {
			if (c.getTagName().equals(tag)) list.add(c);
		}
		return list;
	}

	static Element child(Element e, String tag) {
		List<Element> list = children(e, tag);
		return list.isEmpty() ? null : list.get(0);
	}

	static String attr(Element e, String name) {
		return e != null && e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length() + 8);
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&apos;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	/** A tag with attributes given as name/value pairs (null values left out); self-closing unless inner is given. */
	static String tag(String name, String inner, Object... pairs) {
		StringBuilder b = new StringBuilder("<").append(name);
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (pairs[i + 1] != null) b.append(' ').append(pairs[i]).append("=\"").append(escape(String.valueOf(pairs[i + 1]))).append('"');
		}
		return inner == null ? b.append("/>").toString() : b.append('>').append(inner).append("</").append(name).append('>').toString();
	}

	/** Writes a stored record back out, with its children; a record with children gets real open and close tags. */
	static String write(Element e) {
		StringBuilder b = new StringBuilder("<").append(e.getTagName());
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++) {
			Node n = a.item(i);
			b.append(' ').append(n.getNodeName()).append("=\"").append(escape(n.getNodeValue())).append('"');
		}
		List<Element> kids = children(e);
		if (kids.isEmpty() && !"J".equals(e.getTagName()) && !"JT".equals(e.getTagName()) && !"FM".equals(e.getTagName())) {
			return b.append("/>").toString();
		}
		b.append('>');
		for (Element k : kids) b.append(write(k));
		return b.append("</").append(e.getTagName()).append('>').toString();
	}

	static String error(String tag, String title, String message, String code) {
		return tag(tag, null, "N", title, "ERR", message, "ERRCODE", code);
	}

	static String compact(Date d) {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(d);
	}

	static long parseCompact(String s) {
		if (s == null || s.length() < 14) return 0;
		try {
			return new SimpleDateFormat("yyyyMMddHHmmssSSS").parse((s + "000").substring(0, 17)).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}

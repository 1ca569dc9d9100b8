/*
 * Part of the STAND-IN server (see StubServer): its state and one handler per request tag.
 * State comes from the data file (re-read when the file changes; records gone from it are sent as deleted)
 * and from what the app sends: devices, workers' passwords, created jobs, events, trips, invoices,
 * media, pairings. Replies follow from that state, never from fixed answers.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class Bridge {

	/** Records the sync reply carries; the value is the attribute holding their id. */
	static final Map<String, String> SYNCED = new LinkedHashMap<>();
	/** Header attribute that lists deleted ids, per record tag. */
	static final Map<String, String> DELETED = new HashMap<>();
	/** Reply timestamp the app sends back on its next sync, per record tag ("SDTM" for the rest). */
	static final Map<String, String> SINCE = new HashMap<>();
	static {
		String[][] t = { { "P", "N", null, "PST" }, { "JT", "ID", "DJTID", "JTIST" }, { "J", "D", "DJ", "JIST" },
				{ "M", "D", null, "MIST" }, { "L", "G", "DLID", null }, { "FM", "ID", null, "FST" }, { "MW", "WID", null, null },
				{ "TC", "ID", "DTCID", null }, { "TP", "ID", "DTPID", null }, { "PCAT", "PCATID", "DPCID", null },
				{ "PCL", "PCID", "DPID", null }, { "UC", "AID", null, null } };
		for (String[] r : t) {
			SYNCED.put(r[0], r[1]);
			if (r[2] != null) DELETED.put(r[0], r[2]);
			SINCE.put(r[0], r[3] == null ? "SDTM" : r[3]);
		}
	}

	static class Rec {
		Element e;
		String xml;
		/** The record as the data file writes it, before its times are filled in: a re-read changes it only when this does. */
		String source;
		long stamp;
		boolean deleted;
	}

	static class Device {
		String did, serial, worker, fcm, plate, vehicle;
		boolean active = true;
	}

	private final File dataFile;
	private final File out;
	private long dataModified = -1;
	private Element data;
	private final Map<String, Rec> records = new LinkedHashMap<>();
	private final Map<String, Device> devices = new HashMap<>();
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, Long> passwordExpiry = new HashMap<>();
	private final Map<String, List<String>> notifications = new HashMap<>();
	private final List<String[]> timecard = new ArrayList<>();
	private final Map<String, Map<Integer, String>> media = new HashMap<>();
	private final List<String> invoices = new ArrayList<>();
	private final List<String> events = new ArrayList<>();
	private int nextDevice = 1000, nextJob = 5000, nextTrip = 700;

	public Bridge(File dataFile, File out) throws Exception {
		this.dataFile = dataFile;
		this.out = out;
		reloadIfChanged();
	}

	// ---- state from the data file -------------------------------------------------------------

	synchronized void reloadIfChanged() throws Exception {
		if (dataFile.lastModified() == dataModified) return;
		dataModified = dataFile.lastModified();
		String raw = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
		data = Xml.parse(expandTimes(raw));
		List<Element> sources = Xml.children(Xml.parse(raw));
		long now = System.currentTimeMillis();
		Map<String, Rec> seen = new HashMap<>();
		int i = -1;
		for (Element e : Xml.children(data)) {
			String source = Xml.write(sources.get(++i));
			if (!SYNCED.containsKey(e.getTagName())) continue;
			delToDel(e);
			String key = key(e);
			Rec r = records.get(key);
			if (r == null) {
				r = new Rec();
				records.put(key, r);
			}
			if (r.source == null || !r.source.equals(source) || r.deleted) {
				r.e = e;
				r.xml = Xml.write(e);
				r.source = source;
				r.stamp = now;
				r.deleted = false;
			}
			seen.put(key, r);
		}
		for (Map.Entry<String, Rec> en : records.entrySet()) {
			Rec r = en.getValue();
			if (!seen.containsKey(en.getKey()) && !r.deleted && r.e.getAttribute("fromApp").isEmpty()) {
				r.deleted = true;
				r.stamp = now;
			}
		}
		for (Element w : Xml.children(data, "WORKER")) {
			String pin = w.getAttribute("PIN");
			if (!passwords.containsKey(pin) && w.hasAttribute("PW")) passwords.put(pin, w.getAttribute("PW"));
			if (!passwordExpiry.containsKey(pin) && w.hasAttribute("PEDTM")) passwordExpiry.put(pin, Xml.parseCompact(w.getAttribute("PEDTM")));
		}
		for (Element n : Xml.children(data, "NOTIFY")) {
			notifications.computeIfAbsent("*", k -> new ArrayList<>()).add(n.getAttribute("V"));
		}
	}

	/** "{now}", "{now+2h}", "{now-3d}" become compact dates; "{ms:now+1h}" milliseconds. */
	static String expandTimes(String text) {
		Matcher m = Pattern.compile("\\{(ms:)?now(?:([+-]\\d+)([mhd]))?\\}").matcher(text);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			long t = System.currentTimeMillis();
			if (m.group(2) != null) {
				long unit = m.group(3).equals("m") ? 60000L : m.group(3).equals("h") ? 3600000L : 86400000L;
				t += Long.parseLong(m.group(2)) * unit;
			}
			m.appendReplacement(b, m.group(1) != null ? String.valueOf(t) : Xml.compact(new Date(t)));
		}
		m.appendTail(b);
		return b.toString();
	}

	/** The data file writes DEL-separated lists with '|'. */
	private static void delToDel(Element e) {
		for (String a : new String[] { "D", "COLS", "V", "C", "Q" }) {
			if (e.hasAttribute(a) && !"P".equals(e.getTagName())) e.setAttribute(a, e.getAttribute(a).replace('|', Xml.DEL));
		}
		for (Element c : Xml.children(e)) delToDel(c);
	}

	private static String key(Element e) {
		String id = e.getAttribute(SYNCED.get(e.getTagName()));
		int del = id.indexOf(Xml.DEL);
		return e.getTagName() + ":" + (del >= 0 ? id.substring(0, del) : id);
	}

	private static String id(String key) {
		return key.substring(key.indexOf(':') + 1);
	}

	private List<Element> data(String tag) {
		return Xml.children(data, tag);
	}

	private Element worker(String attr, String value) {
		for (Element w : data("WORKER")) {
			if (value != null && value.equals(w.getAttribute(attr))) return w;
		}
		return null;
	}

	private String settings(String tag) {
		StringBuilder b = new StringBuilder();
		for (Element p : data(tag)) b.append(Xml.tag("P", null, "N", p.getAttribute("N"), "V", p.getAttribute("V")));
		return b.toString();
	}

	// ---- what a caller in the same process may do ------------------------------------------------

	/** Adds or replaces a synced record (e.g. a new job), as if an office worker entered it. */
	public synchronized void putRecord(String xml) throws Exception {
		Element e = Xml.parse(xml);
		delToDel(e);
		Rec r = records.computeIfAbsent(key(e), k -> new Rec());
		r.e = e;
		r.xml = Xml.write(e);
		r.stamp = System.currentTimeMillis();
		r.deleted = false;
	}

	public synchronized void deleteRecord(String tag, String id) {
		Rec r = records.get(tag + ":" + id);
		if (r != null) {
			r.deleted = true;
			r.stamp = System.currentTimeMillis();
		}
	}

	public synchronized boolean hasRecord(String tag, String id) {
		Rec r = records.get(tag + ":" + id);
		return r != null && !r.deleted;
	}

	/** Queues a notification (e.g. "sync") for the polling devices. */
	public synchronized void notifyDevices(String payload) {
		notifications.computeIfAbsent("*", k -> new ArrayList<>()).add(payload);
	}

	/** The MDM1013 events (form submissions, actions) as the app sent them. */
	public synchronized List<String> events() {
		return new ArrayList<>(events);
	}

	public synchronized List<String> invoices() {
		return new ArrayList<>(invoices);
	}

	public synchronized List<String[]> timecardActions() {
		return new ArrayList<>(timecard);
	}

	public synchronized Device device(String did) {
		return devices.get(did);
	}

	public File mediaFolder() {
		return new File(out, "media");
	}

	// ---- the protocol ---------------------------------------------------------------------------

	String answer(Element req, String raw) throws Exception {
		reloadIfChanged();
		String tag = req.getTagName();
		String did = Xml.attr(req, "DID");
		System.out.println(">> " + tag + " " + summary(req));
		Device dev = did == null ? null : devices.get(did);
		if (dev != null && !dev.active && !"MDM2020".equals(tag)) {
			return Xml.error("MDM51", "Device", "This device has been deactivated", "-1");
		}
		String now = Xml.compact(new Date());
		switch (tag) {
		case "MDM2020": return activate(req, now);
		case "MDM2053": return pinCheck(req);
		case "MDM2000": return login(req, dev, now);
		case "MDM2051": return password(req);
		case "MDM666":
			if (dev != null) dev.active = false;
			return Xml.tag("MDM77", null, "DTM", now);
		case "MDM2005": return sync(req, dev, now);
		case "MDM1013": events.add(raw); return event(req, dev);
		case "MDM2012": return createJob(req);
		case "MDM1016": return deviceStatus(req);
		case "MDM2041": return Xml.tag("MDM2042", null, "DTM", now);
		case "MDM2014": return Xml.tag("MDM18", null);
		case "MDM2017": return Xml.tag("MDM2018", settings("DPROP"), "S", "1", "DTM", now);
		case "MDM2027": return cascade(req);
		case "MDM2037":
			if (dev != null) dev.fcm = "1".equals(Xml.attr(req, "UNREG")) ? null : Xml.attr(req, "GCM_REG");
			return Xml.tag("MDM2038", null, "DTM", now);
		case "MDM2039": return Xml.tag("MDM2040", null, "DTM", now);
		case "MDM2034": return poll(did, now);
		case "MDM2025": return poi(req);
		case "MDM2010": return Xml.tag("MDM2011", null, "DTM", now);
		case "MDM2043": return invoice(req, raw, now);
		case "MDM2049": return timesheet(req, now);
		case "MDM2021": return plates(dev, now);
		case "MDM2023": return pairPlate(req, dev);
		case "MDM2045": return vehicles(req, dev, now);
		case "MDM2047": return pairVehicle(req);
		case "MDM2032": return mediaChunk(req);
		case "MDM2055": return Xml.tag("MDM2056", null, "DTM", now);
		case "MDM1007": return directions(req, now);
		default:
			return Xml.error("ERR", "Unsupported", "The stand-in server does not know " + tag, "-1");
		}
	}

	private static String summary(Element req) {
		StringBuilder b = new StringBuilder();
		for (String a : new String[] { "U", "DID", "P", "PW", "UID", "JNAME", "FFID", "LPN", "VUID", "CI", "TC", "JID", "T" }) {
			String v = Xml.attr(req, a);
			if (v != null) b.append(a).append('=').append(v).append(' ');
		}
		for (Element c : Xml.children(req)) b.append('<').append(c.getTagName()).append(Xml.attr(c, "WATID") != null ? " WATID=" + Xml.attr(c, "WATID") : "").append("> ");
		return b.toString().trim();
	}

	private String activate(Element req, String now) {
		String code = Xml.attr(req, "P");
		for (Element a : data("ACT")) {
			if (a.getAttribute("P").equals(code)) {
				Device d = new Device();
				d.did = String.valueOf(nextDevice++);
				d.serial = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
				devices.put(d.did, d);
				String pin = a.hasAttribute("U") ? a.getAttribute("U") : null;
				return Xml.tag("MDM50", settings("P"), "DID", d.did, "S", d.serial, "DTM", now, "U", pin);
			}
		}
		return Xml.error("MDM2", "Activation", "Unknown activation code", "2");
	}

	private String pinCheck(Element req) {
		Element w = worker("PIN", Xml.attr(req, "P"));
		if (w == null) return Xml.error("MDM2", "Login", "Unknown PIN", "15");
		String pin = w.getAttribute("PIN");
		return Xml.tag("MDM2054", null, "UID", w.getAttribute("U"), "PEDTM", passwords.containsKey(pin) ? expiry(pin) : "0");
	}

	private String expiry(String pin) {
		Long t = passwordExpiry.get(pin);
		return t == null ? "0" : Xml.compact(new Date(t));
	}

	private String login(Element req, Device dev, String now) {
		Element w = worker("PIN", Xml.attr(req, "U"));
		if (w == null) return Xml.error("MDM2", "Login", "Unknown PIN", "1");
		String pin = w.getAttribute("PIN");
		String pw = passwords.get(pin);
		if (pw != null) {
			if (!pw.equals(Xml.attr(req, "PW"))) return Xml.error("MDM2", "Login", "Password required or wrong", "8");
			Long exp = passwordExpiry.get(pin);
			if (exp != null && exp < System.currentTimeMillis()) return Xml.error("MDM2", "Login", "Password expired", "9");
		}
		if (dev != null) dev.worker = w.getAttribute("U");
		Element l = Xml.child(data, "LOGIN");
		return Xml.tag("MDM1", settings("P"), "U", w.getAttribute("U"), "CID", w.getAttribute("CID"), "CN", w.getAttribute("CN"),
				"WFN", w.getAttribute("WFN"), "WLN", w.getAttribute("WLN"), "WPN", w.getAttribute("WPN"),
				"PEDTM", pw == null ? "0" : expiry(pin), "DTM", now, "ET", Xml.attr(l, "ET"), "FDE", Xml.attr(l, "FDE"));
	}

	private String password(Element req) {
		Element w = worker("U", Xml.attr(req, "U"));
		if (w == null) return Xml.error("MDM2", "Password", "Unknown worker", "-1");
		String pin = w.getAttribute("PIN");
		String current = Xml.attr(req, "CP");
		if (current != null && !current.equals(passwords.get(pin))) {
			return Xml.error("MDM2051", "Password", "The current password is wrong", "10");
		}
		passwords.put(pin, Xml.attr(req, "NP"));
		passwordExpiry.put(pin, System.currentTimeMillis() + 90L * 86400000L);
		return Xml.tag("MDM2052", null, "PEDTM", expiry(pin));
	}

	private String sync(Element req, Device dev, String now) {
		StringBuilder kids = new StringBuilder();
		Map<String, StringBuilder> deleted = new HashMap<>();
		for (Map.Entry<String, Rec> en : records.entrySet()) {
			Rec r = en.getValue();
			String tag = r.e.getTagName();
			long since = Xml.parseCompact(Xml.attr(req, SINCE.get(tag)));
			if (r.stamp <= since) continue;
			if (!r.deleted) {
				kids.append(r.xml);
			} else if (DELETED.containsKey(tag)) {
				StringBuilder b = deleted.computeIfAbsent(DELETED.get(tag), k -> new StringBuilder());
				if (b.length() > 0) b.append(Xml.DEL);
				b.append(id(en.getKey()));
			} else if ("FM".equals(tag)) {
				kids.append(Xml.tag("FM", "", "ID", id(en.getKey()), "DL", "1"));
			}
		}
		List<Object> head = new ArrayList<>(List.of("DTM", now, "JIST", now, "MIST", now, "FST", now, "TIST", now, "JTIST", now,
				"OFF", "0", "RJI", "0", "RLI", "0", "RMI", "0"));
		for (Map.Entry<String, StringBuilder> d : deleted.entrySet()) {
			head.add(d.getKey());
			head.add(d.getValue().toString());
		}
		if (dev != null && dev.plate != null) {
			head.add("LPN");
			head.add(dev.plate);
		}
		return Xml.tag("MDM57", kids.toString(), head.toArray());
	}

	private String event(Element req, Device dev) throws IOException {
		Element wa = Xml.child(req, "WA");
		String tsid = null;
		if (wa != null) {
			String action = wa.getAttribute("WATID");
			String worker = wa.getAttribute("PID");
			if (action.matches("[1-4]")) {
				String wil = wa.getAttribute("WIL");
				String[] who = "-1".equals(worker) && !wil.isEmpty() ? wil.split(String.valueOf(Xml.DEL))
						: new String[] { "-1".equals(worker) || worker.isEmpty() ? Xml.attr(req, "U") : worker };
				for (String w : who) timecard.add(new String[] { w, action, wa.getAttribute("DTM") });
			}
			Element trp = Xml.child(wa, "TRP");
			if (trp == null) trp = Xml.child(req, "TRP");
			if (trp != null && ("".equals(trp.getAttribute("TSID")) || "-1".equals(trp.getAttribute("TSID")) || "0".equals(trp.getAttribute("TSID")))) {
				tsid = String.valueOf(nextTrip++);
			} else if (trp != null) {
				tsid = trp.getAttribute("TSID");
			}
		}
		String m = null;
		for (Element em : data("EVENTMSG")) {
			if (wa != null && em.getAttribute("WATID").equals(wa.getAttribute("WATID"))) m = em.getAttribute("M");
		}
		return Xml.tag("MDM17", null, "TSID", tsid, "M", m);
	}

	private String createJob(Element req) throws Exception {
		String jsid = String.valueOf(nextJob++);
		String ref = Xml.attr(req, "JREFN");
		String serverRef = ref == null || ref.isEmpty() ? "J" + jsid : ref;
		String sched = Xml.attr(req, "SST") == null ? "" : String.valueOf(Xml.parseCompact(Xml.attr(req, "SST")));
		String pri = Xml.attr(req, "PRI") == null ? "2" : Xml.attr(req, "PRI");
		StringBuilder inner = new StringBuilder();
		Element adr = Xml.child(req, "JADR");
		inner.append(Xml.tag("AD", null, "N", Xml.attr(req, "N"), "P", Xml.attr(req, "P"), "STR", Xml.attr(adr, "L"), "APT", Xml.attr(adr, "APT"),
				"C", Xml.attr(adr, "C"), "S", Xml.attr(adr, "S"), "Z", Xml.attr(adr, "Z")));
		Element jt = Xml.child(req, "JT");
		if (jt != null) for (Element c : Xml.children(jt)) inner.append(Xml.write(c));
		String d = String.join(String.valueOf(Xml.DEL), jsid, serverRef, Xml.attr(req, "JNAME"), pri, "", sched, "", "");
		putRecord(Xml.tag("J", inner.toString(), "D", d, "fromApp", "1", "SOID", jt == null ? null : jt.getAttribute("ID")));
		return Xml.tag("MDM2013", null, "JSID", jsid, "JREFN", ref == null ? "" : ref, "NJREFN", serverRef);
	}

	private String deviceStatus(Element req) {
		Element msg = Xml.child(req, "MSG");
		if (msg != null && !msg.getAttribute("D").isEmpty()) {
			for (String id : msg.getAttribute("D").split(",")) records.remove("M:" + id.trim());
		}
		Element la = Xml.child(req, "LA");
		if (la != null && !la.getAttribute("D").isEmpty()) {
			for (String id : la.getAttribute("D").split(",")) deleteRecord("L", id.trim());
		}
		return Xml.tag("MDM6", null);
	}

	private String cascade(Element req) {
		for (Element c : data("CASCADE")) {
			if (c.getAttribute("FFID").equals(Xml.attr(req, "FFID"))) {
				StringBuilder rows = new StringBuilder();
				for (Element r : Xml.children(c, "ROW")) rows.append("<R ").append(Xml.escape(r.getAttribute("V").replace('|', Xml.DEL))).append("/>");
				return Xml.tag("MDM2028", rows.toString(), "FV", c.getAttribute("FV"), "COLS", c.getAttribute("COLS").replace('|', Xml.DEL));
			}
		}
		return Xml.error("ERR", "Cascade", "No cascade list for field " + Xml.attr(req, "FFID"), "-1");
	}

	private String poll(String did, String now) {
		List<String> all = new ArrayList<>(notifications.getOrDefault("*", List.of()));
		List<String> mine = notifications.remove(did);
		if (mine != null) all.addAll(mine);
		notifications.remove("*");
		return Xml.tag("MDM2035", null, "DTM", now, "NR", all.isEmpty() ? null : String.join(String.valueOf(Xml.DEL), all));
	}

	private String poi(Element req) {
		String lat = Xml.attr(req, "LAT"), lon = Xml.attr(req, "LON");
		double rad = Xml.attr(req, "RAD") == null ? Double.MAX_VALUE : Double.parseDouble(Xml.attr(req, "RAD"));
		StringBuilder b = new StringBuilder();
		for (Element p : data("POI")) {
			if (lat == null || lon == null || miles(Double.parseDouble(lat), Double.parseDouble(lon),
					Double.parseDouble(p.getAttribute("LAT")), Double.parseDouble(p.getAttribute("LON"))) <= rad) {
				b.append(Xml.write(p));
			}
		}
		return Xml.tag("MDM2026", b.toString());
	}

	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private String invoice(Element req, String raw, String now) {
		String job = Xml.attr(req, "JID");
		boolean known = job != null && hasRecord("J", job); // a job deleted on the server is no longer known
		if (!known) {
			System.out.println("   invoice refused: unknown job " + job);
			return Xml.tag("MDM2044", null, "DTM", "");
		}
		invoices.add(raw);
		return Xml.tag("MDM2044", null, "DTM", now);
	}

	private String timesheet(Element req, String now) {
		String worker = Xml.attr(req, "U");
		StringBuilder days = new StringBuilder();
		long weekWork = 0, weekBreak = 0;
		Map<String, List<String[]>> byDay = new LinkedHashMap<>();
		for (String[] a : timecard) {
			if (a[0].equals(worker) && a[2].length() >= 8) byDay.computeIfAbsent(a[2].substring(0, 8), k -> new ArrayList<>()).add(a);
		}
		for (List<String[]> day : byDay.values()) {
			long work = 0, brk = 0, shiftStart = -1, breakStart = -1;
			StringBuilder actions = new StringBuilder();
			for (String[] a : day) {
				long t = Xml.parseCompact(a[2]);
				switch (a[1]) {
				case "1": shiftStart = t; break;
				case "2": breakStart = t; break;
				case "3": if (breakStart >= 0) brk += t - breakStart; breakStart = -1; break;
				case "4": if (shiftStart >= 0) work += t - shiftStart; shiftStart = -1; break;
				default:
				}
				actions.append(Xml.tag("ACTN", null, "AGUID", UUID.nameUUIDFromBytes((a[0] + a[1] + a[2]).getBytes()).toString(), "ANID", a[1], "ADTM", a[2]));
			}
			work = (work - brk) / 60000;
			brk /= 60000;
			weekWork += work;
			weekBreak += brk;
			days.append(Xml.tag("DLY", Xml.tag("SFT", actions.toString(), "SH", work, "BH", brk), "SFTDTM", day.get(0)[2]));
		}
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		String start = Xml.compact(c.getTime());
		c.add(Calendar.DAY_OF_MONTH, 7);
		c.add(Calendar.MILLISECOND, -1);
		return Xml.tag("MDM2050", Xml.tag("WLY", null, "SDTM", start, "EDTM", Xml.compact(c.getTime()), "WWH", weekWork, "WBH", weekBreak) + days, "DTM", now);
	}

	private String plates(Device dev, String now) {
		StringBuilder b = new StringBuilder();
		for (Element p : data("LP")) {
			String lpn = p.getAttribute("LPN");
			b.append(Xml.tag("LP", null, "LPN", lpn, "P", dev != null && lpn.equals(dev.plate) ? "1" : "0", "LPD", p.getAttribute("LPD")));
		}
		return Xml.tag("MDM2022", b.toString(), "DTM", now, "DLPL", "");
	}

	private String pairPlate(Element req, Device dev) {
		String lpn = Xml.attr(req, "LPN");
		boolean pair = "1".equals(Xml.attr(req, "P"));
		for (Device other : devices.values()) {
			if (pair && other != dev && lpn.equals(other.plate)) return Xml.tag("MDM2024", null, "RC", "1");
		}
		if (dev != null) dev.plate = pair ? lpn : null;
		return Xml.tag("MDM2024", null, "RC", "0");
	}

	private final Map<String, String> vehicleHolder = new HashMap<>();

	private String vehicles(Element req, Device dev, String now) {
		String me = Xml.attr(req, "U");
		StringBuilder b = new StringBuilder();
		String mine = null;
		for (Element v : data("VHCL")) {
			String id = v.getAttribute("VUID");
			String holder = vehicleHolder.get(id);
			if (me != null && me.equals(holder)) mine = id;
			Element w = holder == null ? null : worker("U", holder);
			boolean out = "1".equals(v.getAttribute("OUT"));
			b.append(Xml.tag("VHCL", null, "VUID", id, "VN", v.getAttribute("VN"), "VS", out ? "1" : "0",
					"MWN", w == null ? null : w.getAttribute("WFN") + " " + w.getAttribute("WLN")));
		}
		return Xml.tag("MDM2046", b.toString(), "DTM", now, "DVUID", "", "PVUID", mine);
	}

	private String pairVehicle(Element req) {
		String id = Xml.attr(req, "VUID"), me = Xml.attr(req, "U");
		String holder = vehicleHolder.get(id);
		if (holder != null && !holder.equals(me)) return Xml.tag("MDM2048", null, "RC", "-3");
		if ("true".equals(Xml.attr(req, "P"))) {
			vehicleHolder.values().remove(me);
			vehicleHolder.put(id, me);
		} else {
			vehicleHolder.remove(id);
		}
		return Xml.tag("MDM2048", null, "RC", "0", "ST", "1");
	}

	private String mediaChunk(Element req) throws IOException {
		String key = (Xml.attr(req, "FVID") + "-" + Xml.attr(req, "FFID") + "-" + Xml.attr(req, "FDTM") + "-" + Xml.attr(req, "TID")).replace("null", "");
		int ci = Integer.parseInt(Xml.attr(req, "CI"));
		Element md = Xml.child(req, "MD");
		String text = md == null ? "" : java.net.URLDecoder.decode(md.getTextContent().replace("+", "%2B"), "UTF-8");
		Map<Integer, String> chunks = media.computeIfAbsent(key, k -> new HashMap<>());
		chunks.put(ci, text);
		if (Xml.attr(req, "TC") != null) chunks.put(0, Xml.attr(req, "TC"));
		if (chunks.containsKey(0) && chunks.size() - 1 >= Integer.parseInt(chunks.get(0))) {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			for (int i = 1; i < chunks.size(); i++) bytes.write(decodeSegments(chunks.get(i)));
			mediaFolder().mkdirs();
			Files.write(new File(mediaFolder(), key + ".bin").toPath(), bytes.toByteArray());
			System.out.println("   media " + key + " complete: " + bytes.size() + " bytes");
		}
		return Xml.tag("MDM2033", null, "CI", String.valueOf(ci));
	}

	/** Base64 segments, each padded on its own, one after the other. */
	static byte[] decodeSegments(String text) throws IOException {
		String s = text.replaceAll("\\s", "");
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		int start = 0;
		for (int i = 0; i < s.length(); i += 4) {
			if (i + 4 <= s.length() && s.charAt(i + 3) == '=') {
				b.write(Base64.getDecoder().decode(s.substring(start, i + 4)));
				start = i + 4;
			}
		}
		if (start < s.length()) b.write(Base64.getDecoder().decode(s.substring(start)));
		return b.toByteArray();
	}

	private String directions(Element req, String now) {
		Element o = Xml.child(req, "OGPS"), d = Xml.child(req, "DADR");
		String to = String.join(", ", List.of(String.valueOf(Xml.attr(d, "L")), String.valueOf(Xml.attr(d, "C")),
				String.valueOf(Xml.attr(d, "S")))).replace("null, ", "").replace(", null", "");
		List<String> steps = new ArrayList<>();
		steps.add("Start at " + Xml.attr(o, "CLAT") + ", " + Xml.attr(o, "CLON"));
		if (Xml.attr(d, "LAT") != null && Xml.attr(o, "CLAT") != null) {
			double m = miles(Double.parseDouble(Xml.attr(o, "CLAT")), Double.parseDouble(Xml.attr(o, "CLON")),
					Double.parseDouble(Xml.attr(d, "LAT")), Double.parseDouble(Xml.attr(d, "LON")));
			steps.add(String.format("Drive %.1f miles toward %s", m, to));
		} else {
			steps.add("Drive toward " + to);
		}
		steps.add("Arrive at " + to);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < steps.size(); i++) b.append(Xml.tag("DIR", null, "SN", i + 1, "TXT", steps.get(i)));
		return Xml.tag("MDM9", b.toString(), "DTM", now);
	}
}

package backend;

/*
 * Stand-in for the app's backend servers www.cloudstore.example (cloud.php),
 * www.app-backend.example (3D4UIDneu.php), www.consent-service.example (3D4UIDcancel.php),
 * www.app.example (basics.php) and www.projects.example (project.php, bodiesray.php, points.php,
 * fazes.php, corners.php, unlock.php, blockraz.php): one HTTPS server on 127.0.0.1:443 that keeps
 * its state in memory and answers in the shapes the app's clients parse. Test code only; the host
 * names reach it through stubs/hosts, the certificate is the keystore the build makes.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend {
	static final String SEP = "@#€";
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	// Fields of a project row as project.php sends it
	static final int NAME = 0, MAIL = 1, NUM = 2, READ = 3, SAVE = 4, SIZE = 5, VERIFIED = 6, DELETED = 7, FIRST = 8, SAVES = 9, LOCKED = 10, UNUSED = 11, OPEN = 12;
	// Markers of a getBodies record, in order: num, typ, mask, nr0, nr1, col06 to col20
	static final String[] MARKERS = {"&num[]=", "&typ[]=", "&mask[]=", "&nr0[]=", "&nr1[]=", "&col06[]=", "&col07[]=", "&col08[]=", "&col09[]=",
		"&col10[]=", "&col11[]=", "&col12[]=", "&col13[]=", "&col14[]=", "&col15[]=", "&col16[]=", "&col17[]=", "&col18[]=", "&col19[]=", "&col20[]="};

	// Robolectric loads this class once per sandbox, so the state is kept once per JVM in the
	// system properties, where every copy of the class finds the same maps.
	/** AID -> the date (yyyy-MM-dd HH:mm:ss) the device was first seen; tests may date a device back here. */
	public static final Map<String, String> firstSeen = shared("firstSeen", new ConcurrentHashMap<String, String>());
	/** AID -> country, policy, playID, geraet, gpuID, device, as last sent to 3D4UIDneu.php. */
	static final Map<String, String[]> devices = shared("devices", new ConcurrentHashMap<String, String[]>());
	/** e-mail + "\n" + project name -> the 13 fields of its project.php row. */
	static final Map<String, String[]> projects = shared("projects", new ConcurrentHashMap<String, String[]>());
	/** project number + "/" + typ (1 bodies, 2 points, 3 faces, 4 corners) -> rows in setElements' field order. */
	static final Map<String, List<String[]>> elements = shared("elements", new ConcurrentHashMap<String, List<String[]>>());
	/** basics.php records (theme, action, message, value), read from stubs/server/basics.txt at the start. */
	public static final List<String[]> popups = shared("popups", new CopyOnWriteArrayList<String[]>());

	@SuppressWarnings("unchecked")
	static <T> T shared(final String name, final T fresh) {
		final Object kept = System.getProperties().putIfAbsent("backend." + name, fresh);
		return kept == null ? fresh : (T) kept;
	}

	/** Starts the server once per JVM; later calls, from any sandbox, return at once. */
	public static void start() {
		if(System.getProperties().putIfAbsent("backend.started", "true") != null) return;
		try {
			for(final String line : Files.readAllLines(Paths.get("stubs/server/basics.txt"), UTF_8))
				if(!line.isEmpty() && !line.startsWith("#"))
					popups.add(line.split("\t"));
			// The build makes one keystore, which the app's JVM also takes as its trust store.
			final char[] password = "changeit".toCharArray();
			final KeyStore store = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore", "target/server.jks")), password);
			final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password);
			final SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			// One engine made now sets up the provider's tables while the providers are as they are:
			// the JDK's cannot set them up once Robolectric has put Conscrypt first.
			ssl.createSSLEngine();
			final HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("backend.host", "127.0.0.1"), 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", Backend::handle);
			// Requests are handled one at a time on the dispatcher thread, which takes its daemon
			// flag from the thread that starts it.
			final Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch(final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void handle(final HttpExchange exchange) throws java.io.IOException {
		final Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		final String answer;
		switch(exchange.getRequestURI().getPath()) {
			case "/cloud.php": answer = cloud(q); break;
			case "/3D4UIDneu.php": answer = consent(q); break;
			case "/3D4UIDcancel.php": answer = cancel(q); break;
			case "/basics.php": answer = basics(q); break;
			case "/project.php": answer = project(q); break;
			case "/bodiesray.php": answer = elements(q.get("num"), 1); break;
			case "/points.php": answer = elements(q.get("num"), 2); break;
			case "/fazes.php": answer = elements(q.get("num"), 3); break;
			case "/corners.php": answer = elements(q.get("num"), 4); break;
			case "/unlock.php": answer = unlock(q); break;
			// the app writes the records with writeBytes, one byte a character
			case "/blockraz.php": answer = block(new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1)); break;
			default: answer = null;
		}
		final byte[] bytes = answer == null ? new byte[0] : answer.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	static Map<String, String> query(final String raw) {
		final Map<String, String> q = new HashMap<>();
		if(raw != null)
			for(final String pair : raw.split("&")) {
				final int eq = pair.indexOf('=');
				// Only %XX is decoded: the app sends a plus sign as it is.
				q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), UTF_8));
			}
		return q;
	}

	/** Each field preceded by the separator. */
	static String row(final String... fields) {
		final StringBuilder row = new StringBuilder();
		for(final String field : fields)
			row.append(SEP).append(field);
		return row.toString();
	}

	/** The device's record, made with the present time as first seen when the AID is new. */
	static String[] device(final String aid) {
		firstSeen.putIfAbsent(aid, LocalDateTime.now().format(DATE));
		return devices.computeIfAbsent(aid, k -> new String[] {"", "0", "0", "0", "", "null"});
	}

	/**
	 * cloud.php: rows of seven fields. Row 0 the device (field 2 first seen), then one row per
	 * project of the account (field 2 name, 3 e-mail, 5 bytes), then the account row (0 GPUID or
	 * GPUID_switched_off while the device shares none, 3 bytes used, 5 devices).
	 */
	static String cloud(final Map<String, String> q) {
		final String aid = q.get("AID"), account = q.get("GPUID");
		final String[] d = device(aid);
		final StringBuilder answer = new StringBuilder(row(aid, d[0], firstSeen.get(aid), d[1], d[2], d[3], ""));
		if(account.isEmpty() || !d[2].equals("1"))
			return answer.append(row("GPUID_switched_off", "", "", "0", "", "0", "")).toString();
		long bytes = 0;
		for(final String[] p : projectsOf(account))
			if(p[DELETED].equals("0")) {
				answer.append(row(p[NUM], p[OPEN], p[NAME], p[MAIL], p[SAVES], p[SIZE], ""));
				bytes += Long.parseLong(p[SIZE]);
			}
		int count = 0;
		for(final String[] device : devices.values())
			if(device[4].equals(account)) count++;
		return answer.append(row(account, "", "", String.valueOf(bytes), "", String.valueOf(count), "")).toString();
	}

	/**
	 * 3D4UIDneu.php: modes 0 and 2 store what was sent, every mode answers the stored record: 0 mode,
	 * 1 AID, 2 first seen, 3 rating, 4 gpuID, 5 country, 6 policy, 7 playID, 8 geraet, 9 removal
	 * entry, 10 device.
	 */
	static String consent(final Map<String, String> q) {
		final String aid = q.get("AID");
		String[] d = device(aid);
		if(q.get("mode").equals("0") || q.get("mode").equals("2"))
			devices.put(aid, d = new String[] {q.get("country"), q.get("policy"), q.get("playID"), q.get("geraet"), q.get("gpuID"), q.get("device")});
		// The rating is 16 for each full week since the device was first seen, up to 64.
		final long weeks = Duration.between(LocalDateTime.parse(firstSeen.get(aid), DATE), LocalDateTime.now()).toDays() / 7;
		// The removal entry is the account a consenting device shares.
		return String.join(SEP, q.get("mode"), aid, firstSeen.get(aid), String.valueOf(16 * Math.min(weeks, 4)), d[4], d[0], d[1], d[2], d[3],
			d[2].equals("1") ? d[4] : "", d[5]);
	}

	/**
	 * 3D4UIDcancel.php: 0 mode, 1 AID, 2 the account's devices, 3 its projects, 4 their bodies.
	 * Mode 2 then removes the projects and the account from its devices.
	 */
	static String cancel(final Map<String, String> q) {
		final String account = q.get("gpuID");
		final boolean remove = q.get("mode").equals("2");
		int count = 0, projectCount = 0, bodies = 0;
		for(final String[] d : devices.values())
			if(!account.isEmpty() && d[4].equals(account)) {
				count++;
				if(remove) { d[2] = "0"; d[4] = ""; }
			}
		for(final Iterator<String[]> it = projects.values().iterator(); it.hasNext(); ) {
			final String[] p = it.next();
			if(!p[MAIL].equals(account)) continue;
			if(p[DELETED].equals("0")) projectCount++;
			bodies += elements.getOrDefault(p[NUM] + "/1", List.of()).size();
			if(remove) {
				clearElements(p[NUM]);
				it.remove();
			}
		}
		return String.join(SEP, q.get("mode"), q.get("AID"), String.valueOf(count), String.valueOf(projectCount), String.valueOf(bodies));
	}

	/** basics.php: the records whose theme starts with the theme asked for, rows ended by <br>. */
	static String basics(final Map<String, String> q) {
		final StringBuilder answer = new StringBuilder();
		for(final String[] record : popups)
			if(record[0].startsWith(q.get("theme")))
				answer.append(String.join(SEP, record)).append("<br>");
		return answer.toString();
	}

	/**
	 * project.php: rows of 13 fields and one more, or a status key. Mode 0 lists the e-mail's
	 * projects (the read password only of open ones); 1 reads, 2 saves, 3 deletes, 4 frees one
	 * project, after its passwords. Reads and saves lock the project until unlock.php; a locked
	 * project is answered as it is, and so is a deleted one. A row carries only passwords that the
	 * request gave.
	 */
	static String project(final Map<String, String> q) {
		final String mode = q.get("mode"), mail = q.get("email");
		if(mode.equals("0")) {
			final StringBuilder answer = new StringBuilder();
			for(final String[] p : projectsOf(mail)) {
				final String[] listed = p.clone();
				listed[READ] = p[OPEN].equals("1") ? p[READ] : "";
				listed[SAVE] = "";
				answer.append(row(listed)).append(SEP);
			}
			return answer.length() == 0 ? "none" : answer.toString();
		}
		final String key = mail + "\n" + q.get("project");
		String[] p = projects.get(key);
		if(mode.equals("2") && (p == null || p[DELETED].equals("1"))) {
			int number = 0;
			for(final String[] other : projects.values())
				number = Math.max(number, Integer.parseInt(other[NUM]));
			p = new String[] {q.get("project"), mail, String.valueOf(number + 1), q.get("read"), q.get("save"), "0",
				mail.equals(q.get("GPUID")) ? "1" : "0", "0", "1", "0", "0", "0", "0"};
			projects.put(key, p);
		}
		if(p == null) return "none";
		if(!p[READ].equals(q.get("read"))) return "wrread";
		if(!mode.equals("1") && !p[SAVE].equals(q.get("save"))) return "wrsave";
		if(p[DELETED].equals("1")) return row(p) + SEP;
		if(p[LOCKED].equals("1")) return row(p) + SEP;
		switch(mode) {
			case "2":
				p[SIZE] = q.get("size");
				p[OPEN] = q.get("open");
				p[SAVES] = String.valueOf(Integer.parseInt(p[SAVES]) + 1);
				clearElements(p[NUM]);
				break;
			case "3":
				p[DELETED] = "1";
				clearElements(p[NUM]);
				break;
		}
		final String answer = row(p) + SEP;
		if(mode.equals("1") || mode.equals("2")) p[LOCKED] = "1";
		return answer;
	}

	/**
	 * unlock.php: frees the project numbered key. The app runs its tasks one after another, so
	 * the transfers before it are done and sleep need not be waited.
	 */
	static String unlock(final Map<String, String> q) {
		for(final String[] p : projects.values())
			if(p[NUM].equals(q.get("key"))) {
				p[LOCKED] = "0";
				return "unlocked";
			}
		return "unlock";
	}

	/** bodiesray.php, points.php, fazes.php, corners.php: the stored rows as setElements reads them, in LocalDialog's order. */
	static String elements(final String num, final int typ) {
		final List<String[]> rows = new ArrayList<>(elements.getOrDefault(num + "/" + typ, List.of()));
		// bodies by body; points by body, point; faces by body, face; corners by body, face, ecke
		final int keys = typ == 1 ? 1 : typ == 4 ? 3 : 2;
		rows.sort(new Comparator<String[]>() {
			public int compare(final String[] a, final String[] b) {
				for(int i = 0; i < keys; i++) {
					final int c = Double.compare(Double.parseDouble(a[i]), Double.parseDouble(b[i]));
					if(c != 0) return c;
				}
				return 0;
			}
		});
		final StringBuilder answer = new StringBuilder();
		for(final String[] r : rows)
			answer.append('@').append(String.join("@", r)).append("@<br>");
		return answer.toString();
	}

	/**
	 * blockraz.php: getBodies records turned into element rows with LocalDialog.saveBodies' field
	 * mapping; "1" when all were stored, "0" when one names no project.
	 */
	static String block(final String body) {
		for(final String record : body.split("(?=&num\\[\\]=)")) {
			if(!record.startsWith(MARKERS[0])) continue;
			final String[] f = new String[MARKERS.length];
			for(int i = 0; i < MARKERS.length; i++)
				f[i] = record.substring(record.indexOf(MARKERS[i]) + MARKERS[i].length(), i + 1 < MARKERS.length ? record.indexOf(MARKERS[i + 1]) : record.length());
			boolean known = false;
			for(final String[] p : projects.values())
				if(p[NUM].equals(f[0])) known = true;
			if(!known) return "0";
			final int typ;
			final String[] r;
			switch(f[1]) {
				case "K": // body=nr0, parent=nr1, name=col06, mask, color to refract = col07 to col20
					typ = 1;
					r = new String[18];
					r[0] = f[3]; r[1] = f[4]; r[2] = f[5]; r[3] = f[2];
					System.arraycopy(f, 6, r, 4, 14);
					break;
				case "P": // body=nr1, point=nr0, mask, basx, basy, basz = col06 to col08
					typ = 2;
					r = new String[] {f[4], f[3], f[2], f[5], f[6], f[7]};
					break;
				case "F": // body=nr1, face=nr0, mask, color=col06, paramet=col07
					typ = 3;
					r = new String[] {f[4], f[3], f[2], f[5], f[6]};
					break;
				case "E": // body=col06, face=col07, ecke=nr0, point=nr1, mask
					typ = 4;
					r = new String[] {f[5], f[6], f[3], f[4], f[2]};
					break;
				default:
					continue;
			}
			elements.computeIfAbsent(f[0] + "/" + typ, k -> new CopyOnWriteArrayList<String[]>()).add(r);
		}
		return "1";
	}

	static void clearElements(final String num) {
		for(int typ = 1; typ < 5; typ++)
			elements.remove(num + "/" + typ);
	}

	/** The projects stored for an e-mail, by number. */
	static List<String[]> projectsOf(final String mail) {
		final List<String[]> list = new ArrayList<>();
		for(final String[] p : projects.values())
			if(p[MAIL].equals(mail)) list.add(p);
		list.sort(Comparator.comparingInt(p -> Integer.parseInt(p[NUM])));
		return list;
	}
}

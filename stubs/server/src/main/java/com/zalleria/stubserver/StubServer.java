/*
 * Stand-in for the company's servers, written from the app's own calls (WenoteService, Wenote,
 * PollClient, WenoteConverter, HttpFileUpload, GlobalApps): the HTTP API (/v1/), the "www" web API
 * (signup, profile, bill, invite ...), the poll server (poll/...), file upload and download, the
 * document converter (/xlation/...: a plain stand-in that makes a PDF from the upload with OpenPDF)
 * and, through StubRelay, the room and voice socket.io 0.9 relays. Everything listens on 127.0.0.1
 * only and keeps its state in memory; start() begins with an empty state (one category list).
 * The same API also answers HTTPS on 127.0.0.1:443 for the fixed host names of the store flavours
 * (NAMES): the JVM maps them to 127.0.0.1 (-Djdk.net.hosts.file) and trusts the self-signed
 * certificate made here for them, which start() writes to -Djavax.net.ssl.trustStore.
 */
package com.zalleria.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	public static final String HOST = "127.0.0.1";
	public static final int HTTP_PORT = 80;
	public static final int ROOM_PORT = 8002;   // GlobalApps.getRoomServer() always dials 8002
	public static final int VOICE_PORT = 8003;
	public static final int HTTPS_PORT = 443;
	/** The fixed host names the store flavours call (GlobalApps, WenoteService, voice fallback, avatars, KakaoLink). */
	public static final String[] NAMES = { "api.sampleapp.example", "www.sampleapp.example", "betafile.sampleapp.example",
			"converter.sampleapp.example", "api.notes.example", "www.notes.example", "voice.server.example", "api.service.example",
			"api.app-backend.example" };
	/** The app's own AES key and IV (GlobalApps.aesKey / aesIv), used to read auth and pwd. */
	static final String AES_KEY = "YOUR_AES_KEY_16B";
	static final String AES_IV = "YOUR_AES_IV_16B_";

	static final Object LOCK = new Object();
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
	static final String BASE = "http://" + HOST + ":" + HTTP_PORT;

	static class User { String no, id, name, pw; byte[] picture; }
	static class Group { String no, id, name, enddate, display; Set<String> members = new LinkedHashSet<>(), admins = new LinkedHashSet<>(); Map<String, Object> options = defaultOptions(); }
	static class RoomUser { String no, id, name; int creator, guest, status, online, ord; }
	static class Room { String id, title, passwd, secret, groupno, type, category, chatopt, dcodeopt, creator, deviceid, cdate, udate; Map<String, RoomUser> users = new LinkedHashMap<>(); }
	static class FileRec { int no; String roomid, name, hash; long size; }
	static class Invite { int no; String to, roomid, from; boolean attended, read; String cdate; }
	static class PollItem { String no; int idx; String name, regdate; Set<String> answered = new LinkedHashSet<>(); }
	static class Poll { String no, key, type, start, end, userkey, usernm, title, svctype, guesttype, groupno; int allowcnt; List<PollItem> items = new ArrayList<>(); Set<String> answered = new LinkedHashSet<>(); }

	static final Map<String, User> users = new LinkedHashMap<>();
	static final Map<String, Group> groups = new LinkedHashMap<>();
	static final List<String[]> categories = new ArrayList<>();
	static final Map<String, Room> rooms = new LinkedHashMap<>();
	static final Map<String, Room> ended = new HashMap<>();           // deleted rooms: their minutes can still be sent
	static final Map<Integer, FileRec> files = new LinkedHashMap<>();
	static final Map<String, byte[]> blobs = new HashMap<>();          // md5 hex -> bytes
	static final Map<String, String> conversions = new HashMap<>();    // source md5 -> pdf md5
	static final Map<Integer, Invite> invites = new LinkedHashMap<>();
	static final Map<String, Poll> polls = new LinkedHashMap<>();
	static final Map<String, String> sessions = new HashMap<>();       // WCS cookie -> userno
	static final Map<String, String> devices = new HashMap<>();        // deviceid -> install query
	static final Map<String, Map<String, String>> billLogs = new HashMap<>(); // token -> bill/log/add form
	static final List<String> mails = new ArrayList<>();
	static int seq = 0;
	static KeyPair billKey;

	private HttpServer http, https;
	private ExecutorService pool;
	private StubRelay relay;
	private static StubServer running;

	// ------------------------------------------------------------------ start / stop

	/** Starts the HTTP server and both relays with an empty state; returns the running one if already started. */
	public static synchronized StubServer start() {
		if (running != null) return running;
		synchronized (LOCK) {
			users.clear(); groups.clear(); categories.clear(); rooms.clear(); files.clear(); blobs.clear();
			conversions.clear(); invites.clear(); polls.clear(); sessions.clear(); devices.clear();
			billLogs.clear(); mails.clear(); seq = 0; billKey = null;
			categories.add(new String[] { "01", "General" });   // public notes need one category
		}
		StubServer s = new StubServer();
		try {
			s.http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 50);
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on " + HOST + ":" + HTTP_PORT, e);
		}
		s.pool = Executors.newCachedThreadPool();
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::handle);
		s.http.start();
		try {
			s.https = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 50);
			((HttpsServer) s.https).setHttpsConfigurator(new HttpsConfigurator(tls()));
		} catch (Exception e) {
			throw new IllegalStateException("cannot listen on " + HOST + ":" + HTTPS_PORT, e);
		}
		s.https.setExecutor(s.pool);
		s.https.createContext("/", s::handle);
		s.https.start();
		s.relay = new StubRelay().start(HOST, ROOM_PORT, VOICE_PORT);
		running = s;
		return s;
	}

	public synchronized void stop() {
		synchronized (StubServer.class) {
			if (running == this) running = null;
		}
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		if (pool != null) pool.shutdownNow();
		if (relay != null) relay.stop();
		http = https = null;
		pool = null;
		relay = null;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("StubServer: http://" + HOST + ":" + HTTP_PORT + "/v1/ , room socket.io :" + ROOM_PORT + " , voice socket.io :" + VOICE_PORT);
		Thread.currentThread().join();
	}

	/**
	 * The TLS context for NAMES: a key pair and a self-signed certificate naming them, kept in the
	 * PKCS12 file javax.net.ssl.trustStore names (default target/stub-truststore.p12), which is the
	 * trust store of the JVM that runs the app. Made once per JVM, then read back from the file.
	 */
	static SSLContext tls() throws Exception {
		String path = System.getProperty("javax.net.ssl.trustStore", "target/stub-truststore.p12");
		char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "stubserver").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		if (path.equals(System.getProperty("stubserver.tls")) && new File(path).exists()) {
			try (FileInputStream in = new FileInputStream(path)) { ks.load(in, pw); }
		} else {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			KeyPair kp = g.generateKeyPair();
			ks.load(null, pw);
			Certificate cert = selfSigned(kp);
			ks.setKeyEntry("stubserver", kp.getPrivate(), pw, new Certificate[] { cert });
			ks.setCertificateEntry("stubserver-ca", cert);
			File f = new File(path).getAbsoluteFile();
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) { ks.store(out, pw); }
			System.setProperty("stubserver.tls", path);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pw);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), null, null);
		// Robolectric puts Conscrypt first among the providers only when a test starts; the JDK's TLS
		// classes must be set up before that (Conscrypt's EC parameters fail their static set-up).
		c.createSSLEngine();
		return c;
	}

	static Certificate selfSigned(KeyPair kp) throws Exception {
		X500Name name = new X500Name("CN=" + NAMES[0]);
		AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
		V3TBSCertificateGenerator t = new V3TBSCertificateGenerator();
		t.setSerialNumber(new ASN1Integer(System.currentTimeMillis()));
		t.setIssuer(name);
		t.setSubject(name);
		t.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
		t.setEndDate(new Time(new Date(System.currentTimeMillis() + 365 * 86400000L)));
		t.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
		t.setSignature(alg);
		GeneralName[] sans = new GeneralName[NAMES.length];
		for (int i = 0; i < NAMES.length; i++) sans[i] = new GeneralName(GeneralName.dNSName, NAMES[i]);
		ExtensionsGenerator x = new ExtensionsGenerator();
		x.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(sans));
		t.setExtensions(x.generate());
		TBSCertificate tbs = t.generateTBSCertificate();
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(kp.getPrivate());
		sig.update(tbs.getEncoded(ASN1Encoding.DER));
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(alg);
		v.add(new DERBitString(sig.sign()));
		byte[] der = new DERSequence(v).getEncoded(ASN1Encoding.DER);
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	// ------------------------------------------------------------------ seeding helpers for tests

	/** Adds a user (e-mail is the login id; one user per e-mail, a known one is updated); returns its userno. */
	public static String addUser(String email, String name, String password) {
		synchronized (LOCK) {
			User u = byEmail(email);
			if (u == null) {
				u = new User();
				u.no = String.valueOf(++seq);
			}
			u.id = email; u.name = name; u.pw = password;
			users.put(u.no, u);
			return u.no;
		}
	}

	/** Adds a group that ends on endDate (yyyyMMdd); returns the new groupno. */
	public static String addGroup(String groupId, String name, String endDate) {
		synchronized (LOCK) {
			Group g = new Group();
			g.no = String.valueOf(++seq);
			g.id = groupId; g.name = name; g.display = name; g.enddate = endDate;
			groups.put(g.no, g);
			return g.no;
		}
	}

	public static void addMember(String groupNo, String userNo, boolean admin) {
		synchronized (LOCK) {
			Group g = groups.get(groupNo);
			g.members.add(userNo);
			if (admin) g.admins.add(userNo);
		}
	}

	public static void addCategory(String code, String name) {
		synchronized (LOCK) { categories.add(new String[] { code, name }); }
	}

	/** Sets one getMyOptions value of a group (e.g. "voice_use", "1"). */
	public static void setOption(String groupNo, String key, Object value) {
		synchronized (LOCK) { groups.get(groupNo).options.put(key, value); }
	}

	/** Creates a room as createRoom.json would for ownerNo; returns its roomid. */
	public static String addRoom(String ownerNo, String groupNo, String title, String passwd, String type, String category) {
		synchronized (LOCK) {
			Room r = newRoom(UUID.randomUUID().toString(), users.get(ownerNo), title, passwd, "0", groupNo, type, category, "0", "0", "");
			return r.id;
		}
	}

	/** Turns a room's group chat on or off (its chatopt "1" / "0"), as the owner's room settings would. */
	public static void setRoomChat(String roomId, boolean on) {
		synchronized (LOCK) { rooms.get(roomId).chatopt = on ? "1" : "0"; }
	}

	/** Adds a file's bytes to a room as uploadFile.json would; returns its fileno. */
	public static int addRoomFile(String roomId, File file) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		synchronized (LOCK) { return attach(roomId, file.getName(), store(data)).no; }
	}

	/** Invites a user to a room as inviteUserToRoom.json would; returns the inviteno. */
	public static int addInvitation(String roomId, String fromNo, String toNo) {
		synchronized (LOCK) { return invite(rooms.get(roomId), fromNo, toNo).no; }
	}

	/** The files of a room, each "name\thash" (md5 hex). */
	public static List<String> roomFiles(String roomId) {
		List<String> l = new ArrayList<>();
		synchronized (LOCK) { for (FileRec f : files.values()) if (f.roomid.equals(roomId)) l.add(f.name + "\t" + f.hash); }
		return l;
	}

	/** Mails the server would have sent, each "to\tsubject\tbody". */
	public static List<String> mails() {
		synchronized (LOCK) { return new ArrayList<>(mails); }
	}

	/** Signs a purchase JSON with the key bill/pk/get hands out, as the store would. */
	public static String signReceipt(String json) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(billKey().getPrivate());
		s.update(json.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(s.sign());
	}

	// ------------------------------------------------------------------ HTTP plumbing

	static class Reply {
		int status = 200; String type = "application/json; charset=UTF-8"; byte[] data; List<String> cookies = new ArrayList<>();
		Reply(Object json) { data = GSON.toJson(json).getBytes(StandardCharsets.UTF_8); }
		Reply(int status, String type, byte[] data) { this.status = status; this.type = type; this.data = data; }
	}

	static class Part { String filename; byte[] data; }

	static class Req {
		HttpExchange ex; String path; Map<String, String> q = new HashMap<>(); Map<String, Part> files = new HashMap<>(); Map<String, String> cookies = new HashMap<>();
		String p(String k) { String v = q.get(k); return v == null ? "" : v; }
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			Req q = new Req();
			q.ex = ex;
			java.net.URI uri = ex.getRequestURI();
			// a base URL ending in "/" plus a path starting with "/" gives "//poll/...", which parses as an authority
			q.path = ((uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "") + uri.getRawPath()).replaceAll("/+", "/");
			parseForm(ex.getRequestURI().getRawQuery(), q.q);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.toLowerCase().startsWith("multipart/")) multipart(body, ct, q);
			else if (body.length > 0) parseForm(new String(body, StandardCharsets.ISO_8859_1), q.q);
			String ck = ex.getRequestHeaders().getFirst("Cookie");
			if (ck != null) for (String c : ck.split(";")) {
				int i = c.indexOf('=');
				if (i > 0) q.cookies.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
			}
			synchronized (LOCK) { r = route(q); }
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		for (String c : r.cookies) ex.getResponseHeaders().add("Set-Cookie", c);
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.status, r.data.length == 0 ? -1 : r.data.length);
		try (OutputStream o = ex.getResponseBody()) { o.write(r.data); }
	}

	static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			into.put(dec(k), dec(v));
		}
	}

	static String dec(String s) {
		try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
	}

	static void multipart(byte[] body, String ct, Req q) {
		String b = ct.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
		byte[] bb = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, bb, 0);
		while (pos >= 0) {
			int start = pos + bb.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2;
			int next = indexOf(body, bb, start), hEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
			if (next < 0 || hEnd < 0) break;
			String headers = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
			String name = headers.replaceAll("(?is).*?\\bname=\"([^\"]*)\".*", "$1");
			byte[] data = Arrays.copyOfRange(body, hEnd + 4, Math.max(hEnd + 4, next - 2));
			if (headers.matches("(?is).*filename=\"[^\"]*\".*")) {
				Part p = new Part();
				p.filename = headers.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1");
				p.data = data;
				q.files.put(name, p);
			} else {
				q.q.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Reply ok() { return new Reply(m("result", "0", "resulttype", "resultonly")); }
	static Reply okMap(Object map) { return new Reply(m("result", "0", "resulttype", "map", "map", map)); }
	static Reply okList(Object list) { return new Reply(m("result", "0", "resulttype", "list", "list", list)); }
	static Reply err(int code) { return new Reply(m("result", String.valueOf(code), "resulttype", "resultonly")); }
	static Reply www(int code, String msg, Object... extra) {
		Map<String, Object> r = m("result", code, "msg", msg);
		r.putAll(m(extra));
		return new Reply(r);
	}
	static Reply notFound() { return new Reply(404, "text/plain", "not found".getBytes()); }

	static String now() { return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()); }

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) { throw new IllegalStateException(e); }
	}

	static List<String> split(String list) {
		List<String> r = new ArrayList<>();
		for (String s : list.split("\\|")) if (!s.trim().isEmpty()) r.add(s.trim());
		return r;
	}

	static boolean isEmail(String s) { return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

	static User byEmail(String email) {
		for (User u : users.values()) if (u.id.equalsIgnoreCase(email)) return u;
		return null;
	}

	/** The logged-in user from the WMC/WCS cookies auth.json set, or null. */
	static User me(Req q) { return cookieCheck(q) == 0 ? users.get(sessions.get(q.cookies.get("WCS"))) : null; }

	static int cookieCheck(Req q) {
		String cs = q.cookies.get("WCS"), mc = q.cookies.get("WMC");
		if (cs == null || mc == null) return -8012;
		String no = sessions.get(cs);
		if (no == null || users.get(no) == null) return -8014;
		return no.equals(mc) ? 0 : -8013;
	}

	static String aesDecrypt(String hex) {
		try {
			byte[] in = new byte[hex.length() / 2];
			for (int i = 0; i < in.length; i++) in[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(), "AES"), new IvParameterSpec(AES_IV.getBytes()));
			return new String(c.doFinal(in), StandardCharsets.UTF_8);
		} catch (Exception e) { return ""; }
	}

	/** Text between key and the next of the given markers (auth values are not URL-encoded). */
	static String field(String s, String key, String next) {
		int i = s.indexOf(key);
		if (i < 0) return null;
		i += key.length();
		int j = next == null ? -1 : s.lastIndexOf(next);
		return j < i ? s.substring(i) : s.substring(i, j);
	}

	// ------------------------------------------------------------------ routing

	static Reply route(Req q) throws Exception {
		String p = q.path.startsWith("/") ? q.path.substring(1) : q.path;
		while (p.startsWith("v1/") || p.startsWith("api/")) p = p.substring(p.indexOf('/') + 1);
		if (p.startsWith("xlation/")) return converter(p, q);
		if (p.startsWith("file/")) return download(p);
		if (p.startsWith("poll/")) return poll(p, q);
		User me = me(q);
		switch (p) {
		case "getServerInfo.json": return okMap(serverInfo());
		case "install.json": devices.put(q.p("deviceid"), q.ex.getRequestURI().getRawQuery()); return ok();
		case "auth.json": return auth(q);
		case "login.json": {
			int c = cookieCheck(q);
			return c != 0 ? err(c) : okMap(userMap(me, q.cookies.get("WCS"), q));
		}
		case "logout.json": sessions.remove(q.cookies.get("WCS")); return ok();
		case "getServerTime.json": return okMap(m("timestamp", System.currentTimeMillis() / 1000));
		case "getMyGroupList.json": {
			if (me == null) return err(-103);
			List<Object> l = new ArrayList<>();
			for (Group g : groups.values()) if (g.members.contains(me.no))
				l.add(m("groupno", g.no, "groupid", g.id, "groupnm", g.name, "enddate", g.enddate, "displaynm", g.display, "adminflag", g.admins.contains(me.no) ? "1" : "0"));
			return okList(l);
		}
		case "getCategoryList.json": {
			List<Object> l = new ArrayList<>();
			for (String[] c : categories) l.add(m("code", c[0], "name", c[1]));
			return okList(l);
		}
		case "getMyOptions.json": {
			Group g = groups.get(q.p("groupno"));
			return okMap(g == null ? defaultOptions() : g.options);
		}
		case "getPermissions.json": {
			Group g = groups.get(q.p("groupno"));
			String f = me != null && g != null && g.admins.contains(me.no) ? "1" : "0";
			return okMap(m("public_note_delete", f, "conference_delete", f));
		}
		case "getUserList.json": {
			if (me == null) return err(-103);
			Group g = groups.get(q.p("groupno"));
			List<Object> l = new ArrayList<>();
			int ord = 0;
			if (g != null) for (String no : g.members) {
				User u = users.get(no);
				l.add(m("userno", u.no, "userid", u.id, "usernm", u.name, "ord", ord++));
			}
			return okList(l);
		}
		case "getRoomList.json": return roomList(q, me);
		case "getRoomInfoByConnectCode.json": {
			String code = q.p("connectCode").trim().toLowerCase();
			List<Object> l = new ArrayList<>();
			for (Room r : rooms.values())
				if (!code.isEmpty() && (r.id.toLowerCase().equals(code) || r.id.length() >= 8 && r.id.substring(0, 8).toLowerCase().equals(code))) l.add(roomInfo(r));
			return l.isEmpty() ? err(-201) : okList(l);
		}
		case "getRoomServerPort.json": {
			Room r = rooms.get(q.p("roomid"));
			if (r == null) return err(-201);
			boolean creator = me != null && me.no.equals(r.creator);
			if (!creator && !r.passwd.isEmpty() && !r.passwd.equalsIgnoreCase(q.p("passwd").replace(" ", ""))) return err(-102);
			enter(r, me, q.p("deviceid"));
			attended(r, me);
			return okMap(m("protocol", "http", "svrip", HOST, "portno", String.valueOf(ROOM_PORT)));
		}
		case "getVoiceServer.json": {
			if (rooms.get(q.p("roomid")) == null) return err(-201);
			return okMap(m("protocol", "http", "svrip", HOST, "portno", String.valueOf(VOICE_PORT)));
		}
		case "getRoomFileList.json": {
			List<Object> l = new ArrayList<>();
			for (FileRec f : files.values()) if (f.roomid.equals(q.p("roomid"))) l.add(fileInfo(f));
			return okList(l);
		}
		case "getRoomUserList.json": {
			Room r = rooms.get(q.p("roomid"));
			if (r == null) return err(-201);
			List<Object> l = new ArrayList<>();
			for (RoomUser u : r.users.values())
				l.add(m("userno", u.no, "usernm", u.name, "userid", u.id, "master", u.creator, "creator", u.creator, "online", u.online > 0 ? 1 : 0, "guest", u.guest, "status", u.status, "ord", u.ord));
			return okList(l);
		}
		case "createRoom.json": {
			if (me == null) return err(-103);
			String id = q.p("roomid");
			if (id.isEmpty() || q.p("title").isEmpty()) return err(-8001);
			if (rooms.containsKey(id)) return err(-203);
			Room r = newRoom(id, me, q.p("title"), q.p("passwd"), q.q.getOrDefault("secretfile", "0"), q.p("groupno").isEmpty() ? "0" : q.p("groupno"),
					q.q.getOrDefault("type", "0"), q.p("category"), q.q.getOrDefault("chatopt", "0"), q.q.getOrDefault("dcodeopt", "0"), q.p("deviceid"));
			for (String no : split(q.p("usernolist"))) if (users.containsKey(no) && !no.equals(me.no)) invite(r, me.no, no);
			for (String fno : split(q.p("filenolist"))) {
				FileRec f = files.get(Integer.valueOf(fno));
				if (f != null && !f.roomid.equals(id)) attach(id, f.name, f.hash);
			}
			return okMap(m("roomid", r.id, "svrip", HOST, "portno", String.valueOf(ROOM_PORT), "protocol", "http"));
		}
		case "createRoomFile.json": {
			String hash = q.p("hash").toLowerCase();
			if (!blobs.containsKey(hash)) return okMap(m("fileno", 0, "dnloadurl", ""));
			return okMap(fileNo(attach(q.p("roomid"), q.p("filename"), hash)));
		}
		case "uploadFile.json": {
			Part f = q.files.get("file");
			if (f == null || q.p("roomid").isEmpty()) return err(-8001);
			String hash = md5(f.data);
			if (!q.p("hash").isEmpty() && !q.p("hash").equalsIgnoreCase(hash)) return err(-901);
			return okMap(fileNo(attach(q.p("roomid"), f.filename, store(f.data))));
		}
		case "deleteRoom.json": {
			Room r = rooms.get(q.p("roomid"));
			if (r == null) return err(-201);
			Group g = groups.get(r.groupno);
			if (me == null || !me.no.equals(r.creator) && (g == null || !g.admins.contains(me.no))) return err(-103);
			ended.put(r.id, rooms.remove(r.id));
			files.values().removeIf(f -> f.roomid.equals(r.id));
			invites.values().removeIf(i -> i.roomid.equals(r.id));
			return ok();
		}
		case "inviteUserToRoom.json":
		case "inviteUser.json": {
			if (me == null) return err(-103);
			Room r = rooms.get(q.p("roomid"));
			if (r == null) return err(-201);
			List<String> to = split(q.p("usernolist"));
			String email = q.p("email").trim();
			User byMail = email.isEmpty() ? null : byEmail(email);
			if (byMail != null) to.add(byMail.no);
			else if (isEmail(email)) mail(email, me.name + " invites you to " + r.title, "Connect code: " + r.id.substring(0, 8));
			for (String no : to) if (users.containsKey(no)) invite(r, me.no, no);
			return ok();
		}
		case "getInvitedList.json": {
			if (me == null) return err(-103);
			List<Object> l = new ArrayList<>();
			for (Invite i : invites.values()) if (i.to.equals(me.no)) {
				Room r = rooms.get(i.roomid);
				User f = users.get(i.from);
				l.add(0, m("inviteno", String.valueOf(i.no), "roomid", i.roomid, "roomtitle", r.title, "fromuserid", f.id, "fromusernm", f.name,
						"connectcode", r.id.substring(0, Math.min(8, r.id.length())), "attended", i.attended ? "1" : "0", "cdatetime", i.cdate));
				i.read = true;
			}
			return okList(l);
		}
		case "getInvitedCount.json": {
			if (me == null) return err(-103);
			int total = 0, unread = 0;
			for (Invite i : invites.values()) if (i.to.equals(me.no)) { total++; if (!i.read) unread++; }
			return okMap(m("total", String.valueOf(total), "unread", String.valueOf(unread)));
		}
		case "deleteInvitedMessage.json": {
			if (me == null) return err(-103);
			for (String no : split(q.p("invitenolist"))) {
				Invite i = invites.get(Integer.valueOf(no));
				if (i != null && i.to.equals(me.no)) invites.remove(i.no);
			}
			return ok();
		}
		case "setMyRoomStatus.json": {
			if (me == null) return err(-103);
			Room r = rooms.get(q.p("roomid"));
			if (r == null) return err(-201);
			enter(r, me, "").status = Integer.parseInt(q.p("status"));
			return ok();
		}
		case "updateUserName.json": {
			if (me == null) return err(-103);
			if (q.p("usernm").trim().isEmpty()) return err(-8001);
			me.name = q.p("usernm").trim();
			return ok();
		}
		case "setMyPasswd.json": {
			if (me == null) return err(-103);
			Map<String, String> f = new HashMap<>();
			parseForm(aesDecrypt(q.p("pwd")), f);
			if (f.get("newpasswd") == null || f.get("newpasswd").isEmpty()) return err(-8001);
			if (!me.pw.equals(f.get("curpasswd"))) return err(-102);
			me.pw = f.get("newpasswd");
			return ok();
		}
		case "picture.json": {
			User u = users.get(q.p("userno"));
			return u == null || u.picture == null ? notFound() : new Reply(200, imageType(u.picture), u.picture);
		}
		case "banner.json": {
			Room r = rooms.get(q.p("roomid"));
			if (r != null) for (FileRec f : files.values())
				if (f.roomid.equals(r.id) && !imageType(blobs.get(f.hash)).isEmpty()) return new Reply(200, imageType(blobs.get(f.hash)), blobs.get(f.hash));
			return notFound();
		}
		default: return www(p, q);
		}
	}

	static Map<String, Object> serverInfo() {
		Map<String, Object> m = new LinkedHashMap<>();
		String[][] servers = { { "api_poll", "80", "" }, { "api_init", "80", "/v1" }, { "api_main", "80", "/v1" }, { "api_extra", "80", "/api" },
				{ "room", String.valueOf(ROOM_PORT), "" }, { "file", "80", "/v1" }, { "voice", String.valueOf(VOICE_PORT), "" } };
		for (String[] s : servers) {
			m.put("server_" + s[0] + "_protocol", "http");
			m.put("server_" + s[0] + "_addr", HOST);
			m.put("server_" + s[0] + "_port", Integer.parseInt(s[1].equals("80") ? String.valueOf(HTTP_PORT) : s[1]));
			m.put("server_" + s[0] + "_baseurl", s[2]);
		}
		return m;
	}

	static Reply auth(Req q) {
		String enc = q.p("auth");
		if (enc.isEmpty()) {
			int c = cookieCheck(q);
			return c != 0 ? err(c) : okMap(userMap(me(q), q.cookies.get("WCS"), q));
		}
		String plain = aesDecrypt(enc);
		String id = field(plain, "userid=", "&passwd="), pw = field(plain, "&passwd=", "&ts=");
		if (id == null || pw == null) return err(-8001);
		User u = byEmail(id);
		if (u == null) return err(-101);
		if (!u.pw.equals(pw)) return err(-102);
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, u.no);
		Reply r = okMap(userMap(u, token, q));
		r.cookies.add("WMC=" + u.no + "; Path=/");
		r.cookies.add("WCS=" + token + "; Path=/");
		return r;
	}

	static Map<String, Object> userMap(User u, String token, Req q) {
		return m("update", "0", "usernm", u.name, "wmc", u.no, "userno", u.no, "wcs", token, "ip", q.ex.getRemoteAddress().getAddress().getHostAddress(),
				"email", u.id, "avpersonal", "0", "updateurl", "", "filesizelimit", String.valueOf(50L * 1024 * 1024));
	}

	static Map<String, Object> defaultOptions() {
		return m("room_default_auth_type", "2", "wait_time_request_master", "3000", "max_room_files", "15", "max_room_filesize_pdf", "50",
				"max_room_filesize_others", "10", "max_room_files_image_wpm", "10", "chat_option", "0", "direct_code_option", "0", "immediate_record", "0",
				"voice_use", "1", "voice_defaults_use", "1", "voice_defaults_attendee_mic", "1", "voice_use_v1", "0",
				"voice_defaults_sampling_rate", 22050, "voice_defaults_bitrate", 16000);
	}

	// ------------------------------------------------------------------ rooms, files, invitations

	static Room newRoom(String id, User owner, String title, String passwd, String secret, String groupno, String type, String category, String chatopt, String dcodeopt, String deviceid) {
		Room r = new Room();
		r.id = id; r.title = title; r.passwd = passwd == null ? "" : passwd; r.secret = secret; r.groupno = groupno; r.type = type;
		r.category = category == null ? "" : category; r.chatopt = chatopt; r.dcodeopt = dcodeopt; r.deviceid = deviceid;
		r.creator = owner.no; r.cdate = r.udate = now();
		rooms.put(id, r);
		enter(r, owner, deviceid).creator = 1;
		return r;
	}

	static RoomUser enter(Room r, User u, String deviceid) {
		String no = u != null ? u.no : deviceid;
		RoomUser ru = r.users.get(no);
		if (ru == null) {
			ru = new RoomUser();
			ru.no = no; ru.id = u != null ? u.id : deviceid; ru.name = u != null ? u.name : "Guest"; ru.guest = u == null ? 1 : 0; ru.ord = r.users.size();
			r.users.put(no, ru);
		}
		return ru;
	}

	static void attended(Room r, User u) {
		if (u != null) for (Invite i : invites.values()) if (i.roomid.equals(r.id) && i.to.equals(u.no)) i.attended = true;
	}

	/** Called by the room relay when a member joins (online) or leaves. */
	static void roomPresence(String roomid, String userno, String userid, String name, boolean guest, boolean online) {
		synchronized (LOCK) {
			Room r = rooms.get(roomid);
			if (r == null || userno == null) return;
			RoomUser ru = enter(r, guest ? null : users.get(userno), userno);
			if (online) attended(r, users.get(userno));
			if (guest && name != null) ru.name = name;
			ru.online = Math.max(0, ru.online + (online ? 1 : -1));
		}
	}

	/** A room's new title, password and chat option, from the room relay's updateroominfo. */
	static void roomInfo(String roomid, String title, String passwd, String chatopt) {
		synchronized (LOCK) {
			Room r = rooms.get(roomid);
			if (r == null) return;
			r.title = title; r.passwd = passwd; r.chatopt = chatopt;
		}
	}

	static Invite invite(Room r, String fromNo, String toNo) {
		Invite i = new Invite();
		i.no = ++seq; i.to = toNo; i.roomid = r.id; i.from = fromNo; i.cdate = now();
		invites.put(i.no, i);
		User u = users.get(toNo);
		if (u != null) enter(r, u, "");
		return i;
	}

	static String store(byte[] data) {
		String h = md5(data);
		blobs.put(h, data);
		return h;
	}

	static FileRec attach(String roomid, String name, String hash) {
		for (FileRec f : files.values()) if (f.roomid.equals(roomid) && f.hash.equals(hash) && f.name.equals(name)) return f;
		FileRec f = new FileRec();
		f.no = ++seq; f.roomid = roomid; f.name = name; f.hash = hash; f.size = blobs.get(hash).length;
		files.put(f.no, f);
		Room r = rooms.get(roomid);
		if (r != null) r.udate = now();
		return f;
	}

	static String dnloadUrl(FileRec f) {
		try { return BASE + "/v1/file/" + f.no + "/" + URLEncoder.encode(f.name, "UTF-8").replace("+", "%20"); }
		catch (Exception e) { throw new IllegalStateException(e); }
	}

	static Map<String, Object> fileNo(FileRec f) { return m("fileno", f.no, "dnloadurl", dnloadUrl(f)); }

	static Map<String, Object> fileInfo(FileRec f) {
		return m("filename", f.name, "filesize", (int) f.size, "filehash", f.hash, "dnloadurl", dnloadUrl(f), "fileno", f.no);
	}

	static Reply download(String p) {
		String[] s = p.split("/");
		FileRec f = s.length > 1 && s[1].matches("\\d+") ? files.get(Integer.valueOf(s[1])) : null;
		return f == null ? notFound() : new Reply(200, "application/octet-stream", blobs.get(f.hash));
	}

	static Reply roomList(Req q, User me) {
		String type = q.q.get("type"), cat = q.p("category"), group = q.p("groupno").isEmpty() ? "0" : q.p("groupno");
		List<Object> l = new ArrayList<>();
		for (Room r : rooms.values()) {
			if (!r.groupno.equals(group)) continue;
			if (type == null) {
				// the caller's own meetings: made by, invited to or entered by the caller
				if (me == null || !r.type.equals("0") || !r.users.containsKey(me.no)) continue;
			} else if (!r.type.equals(type) || !cat.isEmpty() && !cat.equals(r.category)) {
				continue;
			}
			l.add(0, roomInfo(r));
		}
		int off = Math.min(l.size(), Integer.parseInt(q.q.getOrDefault("offset", "0"))), cnt = Integer.parseInt(q.q.getOrDefault("count", "1000"));
		return okList(l.subList(off, Math.min(l.size(), off + cnt)));
	}

	static Map<String, Object> roomInfo(Room r) {
		User c = users.get(r.creator);
		return m("roomid", r.id, "svrip", HOST, "portno", ROOM_PORT, "userid", c.id, "userno", c.no, "usernm", c.name, "title", r.title,
				"category", r.category, "type", r.type, "cdatetime", r.cdate, "udatetime", r.udate, "passwdreq", r.passwd.isEmpty() ? "0" : "1",
				"secretfile", r.secret, "thumbnail", BASE + "/v1/banner.json?roomid=" + r.id, "deviceinfo", r.deviceid, "protocol", "http",
				"chatopt", r.chatopt, "dcodeopt", r.dcodeopt, "picture", BASE + "/v1/picture.json?userno=" + c.no, "groupno", r.groupno);
	}

	static String imageType(byte[] d) {
		if (d == null || d.length < 4) return "";
		if ((d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "image/jpeg";
		if ((d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
		if (d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
		if (d[0] == 'B' && d[1] == 'M') return "image/bmp";
		return "";
	}

	static void mail(String to, String subject, String body) { mails.add(to + "\t" + subject + "\t" + body); }

	// ------------------------------------------------------------------ the "www" web API

	static Reply www(String p, Req q) throws Exception {
		User u = users.get(q.p("userno"));
		switch (p) {
		case "signup.json": {
			String id = q.p("userid").trim();
			if (!isEmail(id) || q.p("usernm").trim().isEmpty() || q.p("passwd").isEmpty()) return www(-101, "invalid parameters");
			if (byEmail(id) != null) return www(-105, "email already in use");
			addUser(id, q.p("usernm").trim(), q.p("passwd"));
			mail(id, "Welcome", "Your account " + id + " is ready.");
			return www(0, "");
		}
		case "signup/check.json": {
			String id = q.p("userid").trim();
			if (id.isEmpty()) return www(-101, "invalid parameters");
			if (!isEmail(id)) return www(-112, "not email format");
			return byEmail(id) != null ? www(-105, "email already in use") : www(0, "");
		}
		case "passwd/send.json": {
			User m = byEmail(q.p("email").trim());
			if (m == null) return www(-102, "not a member");
			m.pw = UUID.randomUUID().toString().substring(0, 8);   // a temporary password, sent by mail
			mail(m.id, "Password", "Your temporary password: " + m.pw);
			return www(0, "");
		}
		case "pwd/update.json": {
			if (u == null || q.p("newpasswd").isEmpty()) return www(-101, "invalid parameters");
			if (!u.pw.equals(q.p("passwd"))) return www(-106, "wrong password");
			u.pw = q.p("newpasswd");
			return www(0, "");
		}
		case "profile/check.json":
			if (u == null) return www(-102, "wrong user number");
			return u.picture != null ? www(-105, "profile exists") : www(0, "");
		case "profile/update.json": {
			Part f = q.files.get("file");
			if (u == null || f == null) return www(-101, "invalid parameters");
			if (imageType(f.data).isEmpty()) return www(-303, "not supported file");
			if (f.data.length > 5 * 1024 * 1024) return www(-304, "file too large");
			u.picture = f.data;
			return www(0, "");
		}
		case "profile/remove.json":
			if (u == null) return www(-101, "invalid parameters");
			u.picture = null;
			return www(0, "");
		case "roomlog/send.json": {
			Room r = rooms.containsKey(q.p("roomid")) ? rooms.get(q.p("roomid")) : ended.get(q.p("roomid"));
			if (r == null) return www(-101, "invalid parameters");
			StringBuilder log = new StringBuilder("Meeting: " + r.title + "\nFiles:");
			for (FileRec f : files.values()) if (f.roomid.equals(r.id)) log.append("\n  ").append(f.name);
			log.append("\nParticipants:");
			for (RoomUser ru : r.users.values()) log.append("\n  ").append(ru.name);
			for (RoomUser ru : r.users.values()) if (ru.guest == 0 && isEmail(ru.id)) mail(ru.id, "Minutes: " + r.title, log.toString());
			return www(0, "");
		}
		case "bill/pk/get.json":
			if (u == null) return www(-101, "no such user");
			return www(0, "", "key", Base64.getEncoder().encodeToString(billKey().getPublic().getEncoded()));
		case "bill/groupid/check.json": {
			String gid = q.p("groupid").trim();
			if (!gid.matches("[A-Za-z0-9_]{4,20}")) return www(-401, "group id policy");
			for (Group g : groups.values()) if (g.id.equalsIgnoreCase(gid)) return www(-104, "exists");
			return www(0, "");
		}
		case "bill/log/add.json": {
			if (u == null) return www(-101, "no such user");
			String token = UUID.randomUUID().toString().replace("-", "");
			billLogs.put(token, new HashMap<>(q.q));
			return www(0, "", "token", token);
		}
		case "bill/add.json": return billAdd(q);
		case "user/invite.json":
		case "invite.json": {
			String email = q.p("email").trim();
			if (email.isEmpty()) return www(-101, "invalid parameters");
			if (!isEmail(email)) return www(-112, "not email format");
			mail(email, "Invitation" + (q.p("usernm").isEmpty() ? "" : " to " + q.p("usernm")), q.p("msg"));
			return www(0, "");
		}
		default: return notFound();
		}
	}

	static KeyPair billKey() throws Exception {
		synchronized (LOCK) {
			if (billKey == null) {
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(2048);
				billKey = g.generateKeyPair();
			}
			return billKey;
		}
	}

	/** Confirms a purchase: the receipt must carry the store's signature; then the buyer's group runs a month or a year longer. */
	static Reply billAdd(Req q) throws Exception {
		Map<String, String> log = billLogs.get(q.p("token"));
		if (log == null) return www(-101, "unknown token");
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(billKey().getPublic());
		s.update(q.p("receiptdata").getBytes(StandardCharsets.UTF_8));
		boolean valid;
		try { valid = !q.p("signature").isEmpty() && s.verify(Base64.getDecoder().decode(q.p("signature"))); } catch (Exception e) { valid = false; }
		if (!valid) return www(-504, "invalid receipt");
		billLogs.remove(q.p("token"));
		String buyer = log.get("userno");
		Group g = null;
		for (Group x : groups.values()) if (x.admins.contains(buyer)) g = x;
		if (g == null) {
			String name = log.getOrDefault("corpname", "").isEmpty() ? users.get(buyer).name : log.get("corpname");
			g = groups.get(addGroup(name, name, new SimpleDateFormat("yyyyMMdd").format(new Date())));
			addMember(g.no, buyer, true);
		}
		Calendar c = Calendar.getInstance();
		Date end = new SimpleDateFormat("yyyyMMdd").parse(g.enddate);
		if (end.after(c.getTime())) c.setTime(end);
		c.add("A".equals(log.get("period")) ? Calendar.MONTH : Calendar.YEAR, 1);
		g.enddate = new SimpleDateFormat("yyyyMMdd").format(c.getTime());
		return www(0, "");
	}

	// ------------------------------------------------------------------ poll server

	static Reply poll(String p, Req q) {
		Date now = new Date();
		switch (p) {
		case "poll/add.json": {
			List<String> items = split(q.p("items"));
			if (q.p("pollkey").isEmpty() || items.isEmpty() || q.p("enddatetime").isEmpty()) return www(-101, "invalid parameters");
			Poll o = new Poll();
			o.no = String.valueOf(++seq); o.key = q.p("pollkey"); o.type = q.p("polltype"); o.start = q.p("startdatetime"); o.end = q.p("enddatetime");
			o.userkey = q.p("userkey"); o.usernm = q.p("usernm"); o.title = q.p("title"); o.svctype = q.p("svctype"); o.guesttype = q.p("guesttype");
			o.groupno = q.p("pollgroupno");
			o.allowcnt = q.p("allowcnt").matches("\\d+") ? Integer.parseInt(q.p("allowcnt")) : 1;
			for (String name : items) {
				PollItem i = new PollItem();
				i.no = String.valueOf(++seq); i.idx = o.items.size() + 1; i.name = name; i.regdate = now();
				o.items.add(i);
			}
			polls.put(o.no, o);
			return www(0, "", "pollno", o.no);
		}
		case "poll/get.json": {
			Poll o = polls.get(q.p("pollno"));
			return o == null ? www(-101, "invalid parameters") : www(0, "", "map", pollMap(o));
		}
		case "poll/answer/add.json": {
			Poll o = polls.get(q.p("pollno"));
			List<String> chosen = split(q.p("pollitemno"));
			if (o == null || q.p("userkey").isEmpty() || chosen.isEmpty() || o.allowcnt > 0 && chosen.size() > o.allowcnt) return www(-101, "invalid parameters");
			if (ended(o, now)) return www(-102, "poll ended");
			if (o.answered.contains(q.p("userkey"))) return www(-131, "already answered");
			for (String no : chosen) {
				PollItem i = null;
				for (PollItem x : o.items) if (x.no.equals(no)) i = x;
				if (i == null) return www(-101, "invalid parameters");
			}
			for (PollItem x : o.items) if (chosen.contains(x.no)) x.answered.add(q.p("userkey"));
			o.answered.add(q.p("userkey"));
			return www(0, "");
		}
		case "poll/active/list.json": {
			List<Object> l = new ArrayList<>();
			for (Poll o : polls.values())
				if (o.key.equals(q.p("pollkey")) && !ended(o, now) && !o.answered.contains(q.p("userkey"))) l.add(pollMap(o));
			return www(0, "", "list", l);
		}
		default: return notFound();
		}
	}

	static boolean ended(Poll o, Date now) {
		try { return new SimpleDateFormat("yyyyMMddHHmmss").parse(o.end).before(now); } catch (Exception e) { return false; }
	}

	static Map<String, Object> pollMap(Poll o) {
		List<Object> items = new ArrayList<>();
		int total = 0;
		for (PollItem i : o.items) {
			total += i.answered.size();
			items.add(m("pollitemno", i.no, "itemdesc", "", "pollno", o.no, "itemidx", i.idx, "regdatetime", i.regdate, "answercnt", i.answered.size(), "updatetime", i.regdate, "itemnm", i.name));
		}
		return m("pollno", o.no, "polluserno", o.userkey, "title", o.title, "polltype", o.type, "allowcnt", o.allowcnt, "startdatetime", o.start,
				"enddatetime", o.end, "answerusercnt", o.answered.size(), "answertotalcnt", total, "pollkey", o.key, "userkey", o.userkey,
				"usernm", o.usernm, "svctype", o.svctype, "guesttype", o.guesttype, "pollgroupno", o.groupno, "itemlist", items);
	}

	// ------------------------------------------------------------------ document converter (plain stand-in)

	static Reply converter(String p, Req q) throws Exception {
		if (p.equals("xlation/check_hash_existance")) {
			String pdf = conversions.get(q.p("hash").toLowerCase());
			return pdf == null ? new Reply(m("Result", -1, "PdfLink", "", "HashOfPdf", "")) : new Reply(m("Result", 0, "PdfLink", pdfLink(pdf), "HashOfPdf", pdf));
		}
		if (p.equals("xlation/convert_pdf")) {
			Part f = q.files.get("upfile");
			if (f == null && !q.files.isEmpty()) f = q.files.values().iterator().next();
			if (f == null) return new Reply(m("Result", -101, "PdfLink", "", "HashOfPdf", ""));
			String pdf = store(toPdf(f.filename, f.data));
			conversions.put(md5(f.data), pdf);
			return new Reply(m("Result", 0, "PdfLink", pdfLink(pdf), "HashOfPdf", pdf));
		}
		if (p.startsWith("xlation/pdf/")) {
			byte[] d = blobs.get(p.substring("xlation/pdf/".length()).replace(".pdf", ""));
			return d == null ? notFound() : new Reply(200, "application/pdf", d);
		}
		return notFound();
	}

	static String pdfLink(String hash) { return "/xlation/pdf/" + hash + ".pdf"; }

	/** A PDF made from the upload: the image itself, the text of a text file, else a page naming the file. */
	static byte[] toPdf(String name, byte[] data) throws Exception {
		if (data.length > 4 && new String(data, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) return data;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document doc = new Document(PageSize.A4);
		PdfWriter.getInstance(doc, out);
		doc.open();
		Image img = null;
		if (!imageType(data).isEmpty()) {
			try { img = Image.getInstance(data); } catch (Exception e) { img = null; }
		}
		if (img != null) {
			img.scaleToFit(PageSize.A4.getWidth() - 72, PageSize.A4.getHeight() - 72);
			doc.add(img);
		} else {
			doc.add(new Paragraph(name));
			boolean text = true;
			for (int i = 0; i < Math.min(data.length, 4096); i++) if (data[i] == 0) text = false;
			doc.add(new Paragraph(text ? new String(data, 0, Math.min(data.length, 100000), StandardCharsets.UTF_8) : "(" + data.length + " bytes)"));
		}
		doc.close();
		return out.toByteArray();
	}
}

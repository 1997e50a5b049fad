// Stand-in for the app's backend: an in-memory server (JDK com.sun.net.httpserver) on 127.0.0.1
// that does the work of every server function the app calls. The app reaches it through an HTTP
// proxy setting, so requests carry absolute URIs; only the path is used for routing:
//   /app/invoke.action       {"function":name,"request":{...}} → {"code","msg","response"}
//   /app/Invoke?function=…&request=…   the same dispatcher (query form)
//   /notify/invoke.action    the push host's registerDevice
//   /app/upload.action       multipart part "upload" → stored image, reply its URL
//   /app/images/<name>       the stored image
//   /app/alipayNotify.action the payment provider's notice (form-encoded), reply "success"
// Areas: Accounts (users, codes, profile, money, messages), Lines (publish, search, price),
// Orders (booking, payment, the driver's and passenger's views).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class StandInServer {
	static final String OK = "000000";

	/** A refused request: its code and the Chinese message the screen shows. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Fail(String msg) {
			this("000001", msg);
		}

		Fail(String code, String msg) {
			super(msg, null, false, false);
			this.code = code;
		}
	}

	/** A reply sent as it is, without the usual envelope (getToken). */
	record Raw(Map<String, Object> body) {
	}

	// ---- state (all of it in the instance) ----
	final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
	final Map<Long, Map<String, Object>> lines = new LinkedHashMap<>();
	final Map<Long, Map<String, Object>> orders = new LinkedHashMap<>();
	final List<Map<String, Object>> records = new ArrayList<>();
	final List<Map<String, Object>> messages = new ArrayList<>();
	final List<Map<String, Object>> advices = new ArrayList<>();
	final List<Map<String, Object>> devices = new ArrayList<>();
	final Map<String, byte[]> images = new HashMap<>();
	final Map<String, String> lastCodes = new HashMap<>();
	final Map<String, String> tokens = new HashMap<>();
	final Set<String> tradeNos = new HashSet<>();
	final Map<String, Object> version = new LinkedHashMap<>();
	private long nextId = 1;
	private String host = "api.example";

	private final Map<String, Function<Map<String, Object>, Object>> functions = new HashMap<>();
	final Accounts accounts;
	final Lines lineArea;
	final Orders orderArea;
	private HttpServer http;
	private ExecutorService pool;

	StandInServer() {
		version.put("app", 1);
		version.put("cversion", "1");
		version.put("des", "包拼车安卓版");
		version.put("id", 1);
		version.put("platform", 1);
		version.put("version", "1");
		version.put("versiondes", "包拼车第一版");
		version.put("downurl", "http://api.example/app/download/powpicker.apk");
		accounts = new Accounts(this);
		lineArea = new Lines(this);
		orderArea = new Orders(this);
	}

	void fn(String name, Function<Map<String, Object>, Object> f) {
		functions.put(name, f);
	}

	// ---- start and stop ----

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		StandInServer s = start(port);
		System.out.println("stand-in server listening on 127.0.0.1:" + s.port());
		Thread.currentThread().join();
	}

	public static StandInServer start(int port) {
		StandInServer s = new StandInServer();
		try {
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::serve);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	// ---- the Java API for tests ----

	public synchronized String lastCode(String phone) {
		return lastCodes.get(phone);
	}

	public synchronized List<Map<String, Object>> devices() {
		return copies(devices);
	}

	public synchronized Map<String, Object> userByPhone(String phone) {
		Map<String, Object> u = accounts.byPhone(phone);
		return u == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(u));
	}

	public synchronized List<Map<String, Object>> lines() {
		return copies(lines.values());
	}

	public synchronized List<Map<String, Object>> orders() {
		orderArea.expireUnpaid();
		return copies(orders.values());
	}

	public synchronized List<Map<String, Object>> advices() {
		return copies(advices);
	}

	public synchronized List<Map<String, Object>> messages(String iuId) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> m : messages) {
			if (m.get("iuId").equals(iuId)) {
				l.add(m);
			}
		}
		return copies(l);
	}

	public synchronized long balance(String iuId) {
		Map<String, Object> u = users.get(iuId);
		return u == null ? 0 : (Long) u.get("balance");
	}

	/** The version object of systemConfiguration (tests raise it to see the update prompt). */
	public synchronized void setLatestVersion(String latest, String downurl, String versiondes) {
		version.put("version", latest);
		version.put("downurl", downurl);
		version.put("versiondes", versiondes);
	}

	/** The lowest version still usable (cversion); above the app's own, the update is forced. */
	public synchronized void setCompatibleVersion(String cversion) {
		version.put("cversion", cversion);
	}

	private static List<Map<String, Object>> copies(Iterable<Map<String, Object>> items) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> m : items) {
			l.add(Collections.unmodifiableMap(new LinkedHashMap<>(m)));
		}
		return Collections.unmodifiableList(l);
	}

	// ---- HTTP ----

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String h = ex.getRequestHeaders().getFirst("Host");
			if (path.equals("/app/invoke.action") || path.equals("/notify/invoke.action")) {
				Map<String, Object> call = asMap(Json.parse(new String(body, StandardCharsets.UTF_8)));
				String from = path.startsWith("/app/") ? h : null; // images are served by the app host
				send(ex, 200, "application/json;charset=UTF-8", invoke(from, str(call.get("function")), call.get("request")));
			} else if (path.equals("/app/Invoke")) {
				Map<String, String> q = form(ex.getRequestURI().getRawQuery());
				q.putAll(form(new String(body, StandardCharsets.UTF_8)));
				Object request = q.containsKey("request") ? Json.parse(q.get("request")) : null;
				send(ex, 200, "application/json;charset=UTF-8", invoke(h, q.get("function"), request));
			} else if (path.equals("/app/upload.action")) {
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				send(ex, 200, "application/json;charset=UTF-8", upload(h, ct, body));
			} else if (path.startsWith("/app/images/")) {
				byte[] img = image(path.substring("/app/images/".length()));
				if (img == null) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, imageType(path), img);
				}
			} else if (path.equals("/app/alipayNotify.action")) {
				String reply = alipayNotify(form(new String(body, StandardCharsets.UTF_8)));
				send(ex, 200, "text/plain;charset=UTF-8", reply);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 400, "application/json;charset=UTF-8", Json.write(envelope("999998", "请求格式错误", null)));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> form(String text) {
		Map<String, String> m = new LinkedHashMap<>();
		if (text == null || text.isEmpty()) {
			return m;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	private static Map<String, Object> envelope(String code, String msg, Object response) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("code", code);
		m.put("msg", msg);
		m.put("response", response);
		return m;
	}

	/** One function call: the reply text. */
	synchronized String invoke(String hostHeader, String function, Object request) {
		if (hostHeader != null && !hostHeader.isEmpty()) {
			host = hostHeader;
		}
		Map<String, Object> reply;
		Function<Map<String, Object>, Object> f = functions.get(function);
		if (f == null) {
			reply = envelope("999999", "未知的功能", null);
		} else {
			try {
				orderArea.expireUnpaid();
				Object r = f.apply(request instanceof Map ? asMap(request) : new LinkedHashMap<>());
				reply = r instanceof Raw raw ? raw.body() : envelope(OK, "SUCCESS", r);
			} catch (Fail e) {
				reply = envelope(e.code, e.getMessage(), null);
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply = envelope("999998", "服务器内部错误", null);
			}
		}
		System.out.println("stand-in " + function + " -> " + reply.get("code") + " " + reply.get("msg"));
		return Json.write(reply);
	}

	// ---- images ----

	private synchronized String upload(String hostHeader, String contentType, byte[] body) {
		if (hostHeader != null && !hostHeader.isEmpty()) {
			host = hostHeader;
		}
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) {
			return Json.write(envelope("000001", "上传格式错误", null));
		}
		String boundary = "--" + contentType.substring(b + 9).replace("\"", "").trim();
		String latin = new String(body, StandardCharsets.ISO_8859_1);
		int at = 0;
		while ((at = latin.indexOf(boundary, at)) >= 0) {
			int headStart = at + boundary.length() + 2;
			int headEnd = latin.indexOf("\r\n\r\n", headStart);
			if (headEnd < 0) {
				break;
			}
			String head = latin.substring(headStart, headEnd);
			int dataEnd = latin.indexOf("\r\n" + boundary, headEnd + 4);
			if (dataEnd < 0) {
				break;
			}
			if (head.matches("(?is).*name=\"upload\".*")) {
				String file = head.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1");
				String ext = file.equals(head) || file.lastIndexOf('.') < 0 ? ".png"
						: file.substring(file.lastIndexOf('.')).toLowerCase();
				String name = "img" + nextId() + "_" + Long.toHexString(System.nanoTime()) + ext;
				byte[] data = new byte[dataEnd - headEnd - 4];
				System.arraycopy(body, headEnd + 4, data, 0, data.length);
				images.put(name, data);
				String text = Json.write(envelope(OK, "SUCCESS", imageBase() + name));
				System.out.println("stand-in upload " + file + " (" + data.length + " bytes) -> " + text);
				return text;
			}
			at = dataEnd;
		}
		return Json.write(envelope("000001", "没有上传的图片", null));
	}

	private synchronized byte[] image(String name) {
		return images.get(name);
	}

	private static String imageType(String path) {
		String p = path.toLowerCase();
		if (p.endsWith(".png")) {
			return "image/png";
		}
		if (p.endsWith(".jpg") || p.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		return p.endsWith(".gif") ? "image/gif" : "application/octet-stream";
	}

	/** The address images are served under, by the host the app asked for. */
	String imageBase() {
		return "http://" + host + "/app/images/";
	}

	/** The stored image's name in an image address (full or relative), or null if not stored. */
	String storedImage(String url) {
		if (url == null) {
			return null;
		}
		int k = url.lastIndexOf("/app/images/");
		String name = k >= 0 ? url.substring(k + "/app/images/".length()) : url;
		return images.containsKey(name) ? name : null;
	}

	// ---- payment notice ----

	private synchronized String alipayNotify(Map<String, String> f) {
		String tradeNo = f.getOrDefault("out_trade_no", "");
		String status = f.getOrDefault("trade_status", "");
		System.out.println("stand-in alipayNotify " + f);
		if (!status.equals("TRADE_SUCCESS") && !status.equals("TRADE_FINISHED")) {
			return "success";
		}
		if (tradeNos.contains(tradeNo)) {
			return "success";
		}
		double fee;
		try {
			fee = Double.parseDouble(f.getOrDefault("total_fee", ""));
		} catch (NumberFormatException e) {
			return "fail";
		}
		int cut = tradeNo.lastIndexOf('_');
		if (tradeNo.length() < 2 || cut < 2 || fee <= 0) {
			return "fail";
		}
		String ref = tradeNo.substring(1, cut);
		long coins = Math.round(fee * zxbrate());
		try {
			if (tradeNo.charAt(0) == 'R') {
				accounts.credit(ref, coins, "支付宝充值" + f.get("total_fee") + "元", "1");
			} else if (tradeNo.charAt(0) == 'O') {
				orderArea.paidByAlipay(ref.split("-"), coins);
			} else {
				return "fail";
			}
		} catch (Fail e) {
			System.out.println("stand-in alipayNotify refused: " + e.getMessage());
			return "fail";
		}
		tradeNos.add(tradeNo);
		return "success";
	}

	// ---- shared helpers ----

	synchronized long nextId() {
		return nextId++;
	}

	long now() {
		return System.currentTimeMillis();
	}

	long zxbrate() {
		return 10;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> asMap(Object o) {
		if (o instanceof Map) {
			return (Map<String, Object>) o;
		}
		throw new Fail("000002", "参数错误");
	}

	static List<Object> asList(Object o) {
		if (o instanceof List<?> l) {
			return new ArrayList<>(l);
		}
		if (o == null || str(o).isEmpty()) {
			return new ArrayList<>();
		}
		List<Object> l = new ArrayList<>();
		l.add(o);
		return l;
	}

	/** The text of a value; integral doubles lose their ".0", null gives "". */
	static String str(Object o) {
		if (o == null) {
			return "";
		}
		if (o instanceof Double d && d == Math.rint(d) && Math.abs(d) < 1e15) {
			return Long.toString(d.longValue());
		}
		return o.toString().trim();
	}

	static long lng(Object o, long def) {
		try {
			return Math.round(Double.parseDouble(str(o)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static double dbl(Object o, double def) {
		try {
			return Double.parseDouble(str(o));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** A required text parameter. */
	static String need(Map<String, Object> req, String key, String msg) {
		String v = str(req.get(key));
		if (v.isEmpty()) {
			throw new Fail(msg);
		}
		return v;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2) {
			m.put((String) kv[k], kv[k + 1]);
		}
		return m;
	}

	static String format(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/** Items [from, from+size) of page pageNum (1-based). */
	static <T> List<T> page(List<T> all, Object pageNum, Object pageSize, int defSize) {
		int n = (int) Math.max(1, lng(pageNum, 1));
		int size = (int) Math.max(1, lng(pageSize, defSize));
		int from = (n - 1) * size;
		return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
	}
}

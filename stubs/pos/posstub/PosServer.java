/*
 * Replacement of the POS web service for running and testing the app, in-memory.
 *
 * The real service cannot be had. This small server answers every request the app makes, at the
 * same paths, with the XML elements the app reads, and does the work on its own data: users with
 * an account and terminals, a menu of groups and services, verification codes and purchases that
 * debit the balance. Each started instance has its own freshly seeded data; nothing is kept on disk.
 *
 * Run alone:  java stubs/pos/posstub/PosServer.java [port]     (default port 8089)
 * In tests:   PosServer server = PosServer.start(0); ... server.port() ... server.stop();
 */
package posstub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PosServer {

	static class User {
		String id, username, password, email, phone, name, code, status, account;
		BigDecimal balance;
	}

	static class Terminal {
		String id, retailer, password;
		User owner;
	}

	record Field(String id, String name, int chars, String type) {}

	record Service(String id, String name, String provider, String providerId, String group,
			String cost, int mode, int type, String commission, String fxRate, String fxMin,
			String fxMax, boolean pin, Field... fields) {}

	record Group(String id, String name, String logo, String top) {}

	/** One service of a purchase; error is set when the service could not be sold. */
	static class Item {
		Service service;
		BigDecimal amount;
		String error;
		Map<String, String> fields = new LinkedHashMap<>();
		List<String[]> pins = new ArrayList<>();
	}

	static class Txn {
		String id, date;
		Terminal terminal;
		BigDecimal prev;
		List<Item> items;
	}

	/** A refusal; the reply carries its message as description (or errors and prompt). */
	static class Fail extends RuntimeException {
		Fail(String message) {
			super(message);
		}
	}

	private final List<User> users = new ArrayList<>();
	private final Map<String, Terminal> terminals = new LinkedHashMap<>();
	private final List<Group> groups = new ArrayList<>();
	private final Map<String, Service> services = new LinkedHashMap<>();
	private final Map<String, String> phoneCodes = new HashMap<>();
	private final Map<String, Txn> txns = new LinkedHashMap<>();
	private final Random random = new Random();
	private int userSeq = 1002;
	private int txnSeq = 1000;
	private HttpServer server;
	private ExecutorService pool;

	private PosServer() {
		User ada = user("1001", "retailer1", "pass123", "retailer1@example.com", "+2348000000001",
				"Ada Retailer", "123456", "ACTIVE", "AC1001", "50000.00");
		terminal("TR01", "RT01", "term123", ada);
		terminal("TR02", "RT01", "term456", ada);
		User ben = user("1002", "blocked1", "pass123", "blocked1@example.com", "+2348000000002",
				"Ben Blocked", "654321", "DISABLED", "AC1002", "1000.00");
		terminal("TR03", "RT02", "term789", ben);

		groups.add(new Group("1", "Airtime", "/logos/airtime.png", "0"));
		groups.add(new Group("2", "Bills", "/logos/bills.png", "0"));
		groups.add(new Group("3", "Forex", "/logos/forex.png", "0"));
		groups.add(new Group("21", "Electricity", "", "2"));
		groups.add(new Group("22", "TV", "", "2"));
		groups.add(new Group("221", "Cable", "", "22"));
		groups.add(new Group("222", "Satellite", "", "22"));

		Field phone = new Field("25", "Phone Number", 11, "integer");
		Field customer = new Field("60", "Customer Name", 30, "character");
		service(new Service("390", "Airtime Topup", "AirNet", "11", "1", "", 1, 2, "", "", "", "", false, phone));
		service(new Service("391", "AirNet PIN", "AirNet", "11", "1", "N1,000", 0, 1, "", "", "", "", true,
				new Field("30", "Quantity", 2, "integer"), phone));
		service(new Service("392", "TelcoOne Topup", "TelcoOne", "12", "1", "", 2, 2, "", "", "", "", false, phone));
		service(new Service("401", "Prepaid Meter", "City Power", "21", "21", "", 1, 2, "", "", "", "", false,
				new Field("13", "Meter Number", 11, "integer")));
		service(new Service("402", "Postpaid Bill", "City Power", "21", "21", "", 1, 2, "", "", "", "", false,
				new Field("41", "Account Number", 10, "integer"), new Field("40", "Billing Date", 10, "dateTime")));
		service(new Service("501", "Cable Monthly", "CableCo", "31", "221", "N2,500", 0, 1, "", "", "", "", false,
				new Field("50", "Smartcard Number", 10, "integer")));
		service(new Service("502", "Satellite Monthly", "SkyView", "32", "222", "3000", 0, 1, "", "", "", "", false,
				new Field("51", "Decoder Number", 12, "character")));
		service(new Service("601", "BUY USD", "FX Desk", "41", "3", "", 1, 4, "5", "1.5", "10", "1000", false, customer));
		service(new Service("602", "BUY EUR", "FX Desk", "41", "3", "", 2, 4, "2", "1.6", "10", "500", false, customer));
	}

	// ---------------------------------------------------------------- lifecycle

	/** Starts a freshly seeded server on 127.0.0.1:port (0 picks a free port). */
	public static PosServer start(int port) {
		PosServer pos = new PosServer();
		try {
			pos.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		pos.pool = Executors.newCachedThreadPool();
		pos.server.setExecutor(pos.pool);
		pos.server.createContext("/", pos::handle);
		pos.server.start();
		return pos;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		PosServer pos = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		String url = "http://127.0.0.1:" + pos.port();
		System.out.println("POS web service replacement listening on " + url);
		System.out.println("Run the app with -Dchitbox.server=" + url);
		System.out.println("Login retailer1 / pass123, secure code 123456, account AC1001 (balance 50000.00),");
		System.out.println("  terminals TR01 (retailer RT01, password term123) and TR02 (RT01, term456)");
		System.out.println("Login blocked1 / pass123, secure code 654321, DISABLED, terminal TR03 (RT02, term789)");
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int at = contentType.indexOf("charset=");
		byte[] raw = ex.getRequestBody().readAllBytes();
		String body = new String(raw, at < 0 ? StandardCharsets.ISO_8859_1 : Charset.forName(contentType.substring(at + 8).trim()));
		Map<String, String> p = new HashMap<>();
		form(ex.getRequestURI().getRawQuery(), p);
		String xml = null;
		if (body.trim().startsWith("<")) {
			xml = body.trim();
		} else {
			form(body, p);
			for (String v : p.values()) {
				if (v.trim().startsWith("<")) {
					xml = v.trim();
				}
			}
		}
		boolean statusFamily = path.matches(".*/api/(transaction3|gettransactions|gettransdetails)/?");
		String out;
		int code = 200;
		try {
			synchronized (this) {
				out = route(path.replaceAll("/+$", ""), p, xml, ex.getRequestHeaders());
			}
			if (out == null) {
				code = 404;
				out = reply("404", "Not found: " + path, "");
			}
		} catch (RuntimeException e) {
			String message = e instanceof Fail ? e.getMessage() : "Invalid request";
			out = statusFamily ? failed(message) : reply("101", message, "");
		}
		byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private String route(String path, Map<String, String> p, String xml, Headers h) {
		switch (path) {
		case "/pos/index.php/apiv2":
		case "/pos/index.php/apiv2_1":
			return apiv2(xml);
		case "/pos/desktop/terminal_service2.php":
			return terminalService(p);
		case "/pos/index.php/api/getmenu":
			return getMenu();
		case "/pos/index.php/api/getservice":
			return getService(v(p, "group_id"), v(p, "service_id"));
		case "/pos/index.php/api/balance":
			Terminal t = auth(p, h);
			return ok("Balance retrieved", el("terminal_id", t.id) + el("retailer_id", t.retailer)
					+ el("balance", money(t.owner.balance)));
		case "/pos/index.php/api/transaction3":
			return transaction3(p, h);
		case "/pos/index.php/api/gettransactions":
			return transactions(p, h);
		case "/pos/index.php/api/gettransdetails":
			return transactionDetails(p, h);
		case "/pos/index.php/api/createaccount":
			return createAccount(p);
		case "/pos/index.php/api/verifyphone":
			return sendCode(v(p, "phone"));
		case "/pos/index.php/api/resendcode":
			return sendCode(userById(v(p, "user_id")).phone);
		case "/pos/index.php/api/verifycode":
			User u = userById(v(p, "user_id"));
			if (!v(p, "code").equals(phoneCodes.get(u.phone))) {
				throw new Fail("Invalid verification code");
			}
			phoneCodes.remove(u.phone);
			return ok("Phone number verified", "");
		case "/pos/index.php/api/confirmaccount":
			return ok("Account status", el("terminal_status", userById(v(p, "user_id")).status));
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- apiv2 (XML requests)

	private String apiv2(String xml) {
		Element req;
		try {
			req = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new Fail("Invalid request");
		}
		String username = text(req, "username"), password = text(req, "password");
		String email = text(req, "email"), phone = text(req, "phone");
		switch (req.getAttribute("method")) {
		case "user.get2":
			User u = login(username, password);
			StringBuilder s = new StringBuilder("<user>").append(el("user_id", u.id)).append(el("username", u.username))
					.append(el("full_name", u.name)).append(el("email", u.email)).append(el("phone", u.phone))
					.append(el("status", u.status)).append("</user><accounts><account>").append(el("account_id", u.account))
					.append(el("balance", money(u.balance))).append("</account></accounts><terminals>");
			for (Terminal t : terminals.values()) {
				if (t.owner == u) {
					s.append("<terminal>").append(el("terminal_id", t.id)).append(el("retailer_id", t.retailer)).append("</terminal>");
				}
			}
			return ok("Login successful", s.append("</terminals>").toString());
		case "user.resetPassword":
			for (User r : users) {
				if (r.username.equals(username) && r.email.equalsIgnoreCase(email)) {
					return ok("Password reset instructions sent to " + r.email, "");
				}
			}
			throw new Fail("Username and email do not match");
		case "account.getBalance":
			User a = login(username, password);
			if (!a.account.equals(text(req, "account_no"))) {
				throw new Fail("Account not found");
			}
			return ok("Balance retrieved", el("account_no", a.account) + el("balance", money(a.balance)));
		case "user.checkAvailability":
			if (!phone.isEmpty()) {
				if (users.stream().anyMatch(x -> x.phone.equals(phone))) {
					throw new Fail("Phone number already registered");
				}
				return ok("Phone number is available", "");
			}
			if (!email.isEmpty()) {
				if (users.stream().anyMatch(x -> x.email.equalsIgnoreCase(email))) {
					throw new Fail("Email already registered");
				}
				return ok("Email is available", "");
			}
			throw new Fail("Phone number or email required");
		default:
			throw new Fail("Unknown method " + req.getAttribute("method"));
		}
	}

	/** A user may sign in with the username, email, phone or full name and the password. */
	private User login(String name, String password) {
		for (User u : users) {
			if (u.password.equals(password) && (u.username.equals(name) || u.email.equalsIgnoreCase(name)
					|| u.phone.equals(name) || u.name.equals(name))) {
				return u;
			}
		}
		throw new Fail("Invalid username or password");
	}

	// ---------------------------------------------------------------- sign up and terminals

	private String createAccount(Map<String, String> p) {
		String name = v(p, "fullname"), email = v(p, "email"), password = v(p, "password"), code = v(p, "code");
		String phone = v(p, "c_code") + v(p, "phone");
		if (name.isEmpty() || email.isEmpty() || password.isEmpty() || v(p, "phone").isEmpty()) {
			throw new Fail("All fields are required");
		}
		if (!code.matches("\\d{6}")) {
			throw new Fail("Secure code must be 6 digits");
		}
		if (users.stream().anyMatch(x -> x.phone.equals(phone))) {
			throw new Fail("Phone number already registered");
		}
		if (users.stream().anyMatch(x -> x.email.equalsIgnoreCase(email))) {
			throw new Fail("Email already registered");
		}
		String id = String.valueOf(++userSeq);
		User u = user(id, email, password, email, phone, name, code, "ACTIVE", "AC" + id, "0.00");
		Terminal t = terminal("TR" + id, "RT" + id, password, u);
		return ok("Account created", el("user_id", u.id) + el("account_no", u.account)
				+ el("retailer_id", t.retailer) + el("terminal_id", t.id));
	}

	private String sendCode(String phone) {
		if (phone.isEmpty()) {
			throw new Fail("Phone number required");
		}
		String code = digits(6);
		phoneCodes.put(phone, code);
		return ok("Verification code sent to " + phone, el("validate_code", code));
	}

	private String terminalService(Map<String, String> p) {
		Terminal t = terminals.get(v(p, "terminal_id"));
		if (t == null || !t.retailer.equals(v(p, "retailer_id")) || !t.owner.account.equals(v(p, "account"))) {
			throw new Fail("Terminal does not belong to this account");
		}
		if (!t.password.equals(v(p, "terminal_password"))) {
			throw new Fail("Invalid terminal password");
		}
		return ok("Terminal registered", el("terminal_id", t.id) + el("retailer_id", t.retailer) + el("account", t.owner.account));
	}

	/** Terminal credentials of the /api calls: the owner's login password and secure code. */
	private Terminal auth(Map<String, String> p, Headers h) {
		Terminal t = terminals.get(p.getOrDefault("terminal_id", String.valueOf(h.getFirst("X_ASCCPE_USERNAME"))));
		if (t == null) {
			throw new Fail("Unknown terminal");
		}
		if (!v(p, "retailer_id").isEmpty() && !t.retailer.equals(v(p, "retailer_id"))) {
			throw new Fail("Terminal does not belong to this retailer");
		}
		if (!t.owner.password.equals(p.getOrDefault("password", h.getFirst("X_ASCCPE_PASSWORD")))) {
			throw new Fail("Invalid username or password");
		}
		if (!"ACTIVE".equals(t.owner.status)) {
			throw new Fail("Account disabled");
		}
		if (!t.owner.code.equals(v(p, "code"))) {
			throw new Fail("Invalid secure code");
		}
		return t;
	}

	// ---------------------------------------------------------------- menu

	private String getMenu() {
		StringBuilder s = new StringBuilder();
		for (Group g : groups) {
			boolean top = g.top().equals("0");
			String tag = top ? "group" : "subgroup";
			s.append('<').append(tag).append('>').append(el("id", g.id())).append(el("name", g.name()))
					.append(top ? el("logo", g.logo()) : "").append(el("top", g.top())).append(el("type", "group"))
					.append("</").append(tag).append('>');
		}
		return ok("Menu", s.toString());
	}

	private String getService(String groupId, String serviceId) {
		if (!serviceId.isEmpty()) {
			Service s = services.get(serviceId);
			if (s == null) {
				throw new Fail("Unknown service");
			}
			StringBuilder f = new StringBuilder();
			for (Field x : s.fields()) {
				f.append("<field>").append(el("field_id", x.id())).append(el("field_name", x.name()))
						.append(el("char_count", String.valueOf(x.chars()))).append(el("field_type", x.type())).append("</field>");
			}
			return ok("Service", "<service>" + summary(s) + el("cost", s.cost()) + el("mode", String.valueOf(s.mode()))
					+ el("type", String.valueOf(s.type())) + el("commission", s.commission()) + el("FX_rate", s.fxRate())
					+ el("FX_min_amt", s.fxMin()) + el("FX_max_amt", s.fxMax()) + "<fields>" + f + "</fields></service>");
		}
		if (groups.stream().noneMatch(g -> g.id().equals(groupId))) {
			throw new Fail("Unknown group");
		}
		StringBuilder s = new StringBuilder();
		for (Service x : services.values()) {
			if (x.group().equals(groupId)) {
				s.append("<service>").append(summary(x)).append("</service>");
			}
		}
		return ok("Services", s.toString());
	}

	private static String summary(Service s) {
		return el("service_id", s.id()) + el("service_name", s.name()) + el("provider_name", s.provider())
				+ el("provider_id", s.providerId()) + el("provider_group", s.group());
	}

	// ---------------------------------------------------------------- purchases

	private String transaction3(Map<String, String> p, Headers h) {
		Terminal t = auth(p, h);
		boolean multiple = "true".equals(p.get("multiple"));
		int count = multiple ? Integer.parseInt(p.getOrDefault("total", "0")) : 1;
		List<Item> items = new ArrayList<>(), sold = new ArrayList<>();
		BigDecimal total = BigDecimal.ZERO;
		for (int i = 0; i < count; i++) {
			Item it = item(p, multiple ? "_" + i : "");
			items.add(it);
			if (it.error == null) {
				sold.add(it);
				total = total.add(it.amount);
			}
		}
		if (sold.isEmpty()) {
			throw new Fail(items.isEmpty() ? "No items" : items.get(0).error);
		}
		if (total.compareTo(t.owner.balance) > 0) {
			throw new Fail("Insufficient balance");
		}
		Txn x = new Txn();
		x.id = "T" + (++txnSeq);
		x.date = LocalDate.now().toString();
		x.terminal = t;
		x.prev = t.owner.balance;
		x.items = sold;
		t.owner.balance = t.owner.balance.subtract(total);
		txns.put(x.id, x);

		StringBuilder s = new StringBuilder("<transaction>").append(el("transaction_id", x.id)).append(el("date", x.date))
				.append(el("amount", money(total))).append(el("balance", money(t.owner.balance))).append("</transaction>");
		StringBuilder pins = new StringBuilder("<pin_details>"), qr = new StringBuilder();
		for (Item it : items) {
			if (it.error != null) {
				s.append("<service>").append(el("trans_status", "Failed"))
						.append(el("prompt", it.error)).append("</service>");
				continue;
			}
			s.append("<service>").append(el("id", it.service.id())).append(el("name", it.service.name()))
					.append(el("cost", money(it.amount))).append(el("trans_status", "Successful"))
					.append(el("prompt", it.service.name() + " purchased for N" + money(it.amount))).append("<fields>");
			it.fields.forEach((k, val) -> s.append("<field>").append(el("name", k)).append(el("value", val)).append("</field>"));
			s.append("</fields></service>");
			if (it.service.pin()) {
				for (int i = 0; i < quantity(it); i++) {
					it.pins.add(new String[] {digits(4) + " " + digits(4) + " " + digits(4) + " " + digits(4),
							"SN" + digits(8), "B" + digits(6)});
				}
				for (String[] pin : it.pins) {
					pins.append("<pin>").append(el("pin_no", pin[0])).append(el("pin_serial", pin[1]))
							.append(el("pin_batch", pin[2])).append(el("service_name", it.service.name())).append("</pin>");
				}
				qr.append("<qr_code>").append(el("pin", it.pins.get(0)[0])).append(el("user_code", "U" + digits(5))).append("</qr_code>");
			}
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>SUCCESSFUL</status>" + s + pins
				+ "</pin_details>" + qr + "</response>";
	}

	/** Reads one cart item (suffix "" or "_i") and checks it against its service. */
	private Item item(Map<String, String> p, String suffix) {
		Item it = new Item();
		it.service = services.get(v(p, "service_id" + suffix));
		if (it.service == null) {
			it.error = "Unknown service";
			return it;
		}
		for (Field f : it.service.fields()) {
			String value = v(p, "field_" + f.id() + suffix);
			if (value.isEmpty()) {
				it.error = "Missing " + f.name();
				return it;
			}
			it.fields.put(f.name(), value);
		}
		try {
			it.amount = new BigDecimal(v(p, "amount" + suffix).trim()).setScale(2, RoundingMode.HALF_UP);
			if (it.service.type() == 1) {
				BigDecimal cost = new BigDecimal(it.service.cost().replace("N", "").replace(",", ""));
				if (cost.multiply(BigDecimal.valueOf(quantity(it))).compareTo(it.amount) != 0) {
					it.error = "Amount does not match the cost of " + it.service.name();
				}
			}
		} catch (NumberFormatException e) {
			it.error = "Invalid amount";
		}
		if (it.error == null && it.amount.signum() <= 0) {
			it.error = "Invalid amount";
		}
		return it;
	}

	private static int quantity(Item it) {
		return Integer.parseInt(it.fields.getOrDefault("Quantity", "1").trim());
	}

	private String transactions(Map<String, String> p, Headers h) {
		Terminal t = auth(p, h);
		String date = v(p, "date");
		StringBuilder s = new StringBuilder();
		for (Txn x : txns.values()) {
			if (x.terminal == t && x.date.equals(date)) {
				BigDecimal total = x.items.stream().map(i -> i.amount).reduce(BigDecimal.ZERO, BigDecimal::add);
				s.append("<transaction>").append(el("trans_id", x.id)).append(el("date", x.date))
						.append(el("amount", money(total))).append("</transaction>");
			}
		}
		if (s.length() == 0) {
			throw new Fail("No transactions found for " + date);
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>SUCCESSFUL</status>" + s + "</response>";
	}

	private String transactionDetails(Map<String, String> p, Headers h) {
		Terminal t = auth(p, h);
		Txn x = txns.get(v(p, "trans_id"));
		if (x == null || x.terminal != t) {
			throw new Fail("Transaction not found");
		}
		StringBuilder tr = new StringBuilder(), sv = new StringBuilder("<services>");
		BigDecimal balance = x.prev;
		for (Item it : x.items) {
			String name = it.service.name();
			tr.append("<transaction>").append(el("trans_id", x.id)).append(el("service", name)).append(el("credit", "0.00"))
					.append(el("debit", money(it.amount))).append(el("prev_bal", money(balance)))
					.append(el("curr_bal", money(balance = balance.subtract(it.amount)))).append(el("date", x.date)).append("</transaction>");
			sv.append("<service>").append(el("name", name));
			it.fields.forEach((k, val) -> sv.append("<fields>").append(el("name", k)).append(el("value", val)).append("</fields>"));
			sv.append("<pins>");
			for (String[] pin : it.pins) {
				sv.append("<pin>").append(el("pin_no", pin[0])).append(el("pin_serial", pin[1])).append(el("pin_batch", pin[2]))
						.append(el("amount", money(it.amount.divide(BigDecimal.valueOf(it.pins.size()), 2, RoundingMode.HALF_UP))))
						.append("</pin>");
			}
			sv.append("</pins></service>");
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>SUCCESSFUL</status>" + tr + sv
				+ "</services></response>";
	}

	// ---------------------------------------------------------------- helpers

	private User user(String id, String username, String password, String email, String phone, String name,
			String code, String status, String account, String balance) {
		User u = new User();
		u.id = id;
		u.username = username;
		u.password = password;
		u.email = email;
		u.phone = phone;
		u.name = name;
		u.code = code;
		u.status = status;
		u.account = account;
		u.balance = new BigDecimal(balance);
		users.add(u);
		return u;
	}

	private Terminal terminal(String id, String retailer, String password, User owner) {
		Terminal t = new Terminal();
		t.id = id;
		t.retailer = retailer;
		t.password = password;
		t.owner = owner;
		terminals.put(id, t);
		return t;
	}

	private void service(Service s) {
		services.put(s.id(), s);
	}

	private User userById(String id) {
		return users.stream().filter(u -> u.id.equals(id)).findFirst().orElseThrow(() -> new Fail("Unknown user"));
	}

	private String digits(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			s.append(random.nextInt(10));
		}
		return s.toString();
	}

	private static String money(BigDecimal b) {
		return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String v(Map<String, String> p, String name) {
		return p.getOrDefault(name, "");
	}

	/** Decodes a query string or an ISO-8859-1 form body into p. */
	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.ISO_8859_1),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
		}
	}

	private static String text(Element e, String tag) {
		NodeList nodes = e.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static String el(String tag, String value) {
		String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + tag + ">" + escaped + "</" + tag + ">";
	}

	private static String reply(String code, String description, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + el("response_code", code)
				+ el("description", description) + body + "</response>";
	}

	private static String ok(String description, String body) {
		return reply("100", description, body);
	}

	private static String failed(String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>FAILED</status>" + el("errors", message)
				+ el("prompt", message) + "</response>";
	}
}

// Stand-in for the app's web backend (every http(s)://www.*.example URL the app uses, and the push activity content): a small server keeping its state in memory.
package com.renreto.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * One server answers every path the app uses, whatever host the app names (the afinal stand-in's
 * afinal.baseUrl points them all here). Start: main [port] (or -Dbackend.port), default 8089.
 */
public class AppBackend implements HttpHandler {
	public static final int DEFAULT_PORT = 8089;
	/** The push activity rows are read from MySQL through this JDBC URL (system property backend.jdbcUrl). */
	public static final String DEFAULT_JDBC_URL = "jdbc:mysql://127.0.0.1:3306/push?user=pushUser&password=YOUR_DB_PASSWORD"
			+ "&useUnicode=true&characterEncoding=utf8&connectTimeout=2000";
	private static final int PAGE_SIZE = 10;

	static class User {
		String uniqueId, imei, nickname = "", gender = "", birthday = "", height = "0", weight = "0", email = "";
		int lastSeenPost;
		final List<Record> records = new ArrayList<Record>();
	}

	static class Account {
		String email, password, owner;
		Date paidUntil;
	}

	/** A WeChat order: the account it pays for and the account's paid term when it was made. */
	static class Order {
		String loginname;
		Date paidUntil;
	}

	static class Record {
		Date time;
		int figure;
		String word;
	}

	static class Post {
		int id;
		String owner, content, figure;
		Date time;
		final Set<String> praise = new HashSet<String>(), comfort = new HashSet<String>();
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final List<Post> posts = new ArrayList<Post>();
	private final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
	private final Set<String> servedPushes = new HashSet<String>();
	private final Map<String, Order> orders = new HashMap<String, Order>();
	private String appVersion = "1.0", appVersionContent = "", appDownUrl = "/download/xqapp.apk";
	private final SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private final SimpleDateFormat second = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0])
				: Integer.getInteger("backend.port", DEFAULT_PORT);
		AppBackend backend = start(port);
		System.out.println("AppBackend listening on http://127.0.0.1:" + backend.getPort());
	}

	/** Starts a backend on 127.0.0.1 (port 0 picks a free one). */
	public static AppBackend start(int port) throws IOException {
		AppBackend backend = new AppBackend();
		backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		backend.server.createContext("/", backend);
		backend.server.start();
		return backend;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The newest app version getAppVision announces. */
	public synchronized void setAppVersion(String versionNo, String content) {
		appVersion = versionNo;
		appVersionContent = content;
	}

	/** Only tests call this: no request and no setting of the server pays an account. */
	public synchronized void setPaidUntil(String loginname, Date end) {
		accounts.get(loginname).paidUntil = end;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
		String path = ex.getRequestURI().getPath();
		Object answer;
		synchronized (this) {
			answer = route(path, p);
		}
		byte[] body = (answer == null ? "not found" : answer.toString()).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type",
				(answer instanceof JSONObject ? "application/json" : "text/html") + "; charset=utf-8");
		ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private Object route(String path, Map<String, String> p) {
		switch (path) {
		case "/users/initUniqueId.jhtml":
			return initUniqueId(p.get("imei"));
		case "/users/updateUserInfo.jhtml":
			return updateUserInfo(p);
		case "/moodRecords/addMoodRecord.jhtml":
			return addMoodRecord(users.get(p.get("uniqueId")), p.get("data"));
		case "/adWelcome/getAppVision.json":
			return json("1", "success").fluentPut("appVisonNo", appVersion)
					.fluentPut("appVisonContent", appVersionContent).fluentPut("appDownUrl", appDownUrl);
		case "/usersXinyu/list.jhtml":
			return list(users.get(p.get("userid")), p.get("pageNo"), "2".equals(p.get("type")));
		case "/usersXinyu/doPraise.jhtml":
			return doPraise(p);
		case "/usersXinyu/boundEmail.jhtml":
			return boundEmail(user(p), p.get("email"), p.get("password"));
		case "/usersXinyu/login.jhtml":
			return bindLogin(user(p), p.get("email"), p.get("password"));
		case "/usersXinyu/changeUserInfo.jhtml":
			return changeUserInfo(user(p), p.get("email"), p.get("type"));
		case "/usersXinyu/findPass.jhtml":
			return findPass(p.get("email"));
		case "/usersRegist/findPass.jhtml":
			return findPass(p.get("loginname"));
		case "/usersXinyu/save.jhtml":
			return save(users.get(p.get("userid")), p.get("content"));
		case "/usersRegist/regist.jhtml":
			return regist(p.get("loginname"), p.get("password"));
		case "/usersRegist/login.jhtml":
			return payLogin(p.get("loginname"), p.get("password"), byImei(p.get("imei")));
		case "/usersRegist/aboutUser.json":
			User u = byImei(p.get("imei"));
			return u == null ? json("0", "用户不存在") : account(u, accounts.get(u.email));
		case "/feedbacks/addFeedBack.jhtml":
			return addFeedBack(p);
		case "/weixin/wxPrepay.jhtml":
			return prepay(p.get("loginname"));
		case "/weixin/wxQueryOrder.jhtml":
			return queryOrder(p.get("out_trade_no"));
		case "/web/xq_mood.html":
			return moodPage(users.get(p.get("uniqueId")));
		case "/web/xq_personal.html":
			return personalPage(users.get(p.get("uniqueId")));
		case "/web/xq_mzsm.html":
			return page("免责声明", "<p>本应用的测试结果仅供参考，不能作为医疗诊断的依据。身体不适请及时就医。</p>", null);
		case "/activity":
			return activity(p);
		default:
			return null;
		}
	}

	private JSONObject initUniqueId(String imei) {
		if (blank(imei)) {
			return json("0", "缺少imei");
		}
		User u = byImei(imei);
		if (u == null) {
			u = new User();
			u.uniqueId = UUID.randomUUID().toString().replace("-", "");
			u.imei = imei;
			users.put(u.uniqueId, u);
		}
		JSONObject user = new JSONObject(true).fluentPut("boundloginemail", u.email).fluentPut("nickname", u.nickname)
				.fluentPut("gender", u.gender).fluentPut("birthday", u.birthday).fluentPut("height", u.height)
				.fluentPut("weight", u.weight);
		return json("1", "success").fluentPut("uniqueId", u.uniqueId).fluentPut("user", user);
	}

	private JSONObject updateUserInfo(Map<String, String> p) {
		User u = users.get(p.get("uniqueId"));
		if (u == null) {
			return json("0", "用户不存在");
		}
		u.nickname = orEmpty(p.get("nickname"));
		u.height = orEmpty(p.get("height"));
		u.weight = orEmpty(p.get("weight"));
		u.birthday = orEmpty(p.get("birthday"));
		u.gender = orEmpty(p.get("gender"));
		return json("1", "success");
	}

	private JSONObject addMoodRecord(User u, String data) {
		if (u == null) {
			return json("0", "用户不存在");
		}
		double[] v;
		try {
			v = values(data);
		} catch (NumberFormatException e) {
			return json("0", "测试数据有误");
		}
		if (v.length < 3) {
			return json("0", "没有测试数据");
		}
		Record r = new Record();
		r.time = new Date();
		r.figure = pulse(v);
		r.word = r.figure < 60 ? "低落" : r.figure <= 100 ? "平静" : "紧张";
		u.records.add(r);
		return json("1", "success").fluentPut("figure", String.valueOf(r.figure)).fluentPut("mood", r.word);
	}

	private static double[] values(String data) {
		List<Double> list = new ArrayList<Double>();
		for (String s : orEmpty(data).split(",")) {
			if (!s.trim().isEmpty()) {
				list.add(Double.valueOf(s.trim()));
			}
		}
		double[] v = new double[list.size()];
		for (int i = 0; i < v.length; i++) {
			v[i] = list.get(i);
		}
		return v;
	}

	/**
	 * The stand-in's own mood figure: the pulse in beats a minute, counted as upward crossings of
	 * the mean of the red channel (the first of three values a frame) at 30 frames a second.
	 */
	static int pulse(double[] v) {
		int frames = v.length / 3;
		double mean = 0;
		for (int i = 0; i < frames; i++) {
			mean += v[3 * i] / frames;
		}
		int beats = 0;
		for (int i = 1; i < frames; i++) {
			if (v[3 * (i - 1)] < mean && v[3 * i] >= mean) {
				beats++;
			}
		}
		return (int) Math.round(beats * 60.0 * 30 / frames);
	}

	private JSONObject list(User u, String pageNo, boolean newer) {
		List<Post> page = new ArrayList<Post>();
		int newest = posts.isEmpty() ? 0 : posts.get(posts.size() - 1).id;
		if (newer) {
			for (int i = posts.size() - 1; i >= 0 && u != null && posts.get(i).id > u.lastSeenPost; i--) {
				page.add(posts.get(i));
			}
		} else {
			int n = Math.max(1, parseInt(pageNo, 1));
			for (int i = posts.size() - 1 - (n - 1) * PAGE_SIZE; i >= 0 && page.size() < PAGE_SIZE; i--) {
				page.add(posts.get(i));
			}
		}
		if (u != null && (newer || parseInt(pageNo, 1) <= 1)) {
			u.lastSeenPost = newest;
		}
		JSONArray items = new JSONArray();
		for (Post post : page) {
			User owner = users.get(post.owner);
			items.add(new JSONObject(true).fluentPut("id", String.valueOf(post.id)).fluentPut("nickname", owner.nickname)
					.fluentPut("content", post.content).fluentPut("figure", post.figure)
					.fluentPut("createtime", minute.format(post.time))
					.fluentPut("comfortnum", String.valueOf(post.comfort.size()))
					.fluentPut("praisenum", String.valueOf(post.praise.size()))
					.fluentPut("if_comfort_ok", u != null && post.comfort.contains(u.uniqueId))
					.fluentPut("if_dianzan_ok", u != null && post.praise.contains(u.uniqueId)));
		}
		int praise = 0, comfort = 0;
		for (Post post : posts) {
			if (u != null && post.owner.equals(u.uniqueId)) {
				praise += post.praise.size();
				comfort += post.comfort.size();
			}
		}
		return json("1", "success").fluentPut("nickname", u == null ? "" : u.nickname)
				.fluentPut("gender", u == null ? "" : u.gender).fluentPut("sumPraiseNum", String.valueOf(praise))
				.fluentPut("sumComfortNum", String.valueOf(comfort)).fluentPut("list", items);
	}

	/** type 1 praise, 2 comfort; the app sends iscancel "true" to give one and "false" to take it back. */
	private JSONObject doPraise(Map<String, String> p) {
		User u = users.get(p.get("userid"));
		Post post = null;
		for (Post each : posts) {
			if (String.valueOf(each.id).equals(p.get("recordid"))) {
				post = each;
			}
		}
		if (u == null || post == null) {
			return json("0", "心语不存在");
		}
		Set<String> set = "2".equals(p.get("type")) ? post.comfort : post.praise;
		if ("true".equals(p.get("iscancel"))) {
			set.add(u.uniqueId);
		} else {
			set.remove(u.uniqueId);
		}
		return json("1", "success").fluentPut("praisenum", String.valueOf(post.praise.size()))
				.fluentPut("comfortnum", String.valueOf(post.comfort.size()));
	}

	private JSONObject boundEmail(User u, String email, String password) {
		if (u == null || blank(email) || blank(password)) {
			return json("-1", "绑定失败");
		}
		if (accounts.containsKey(email)) {
			return json("3", "当前邮箱被占用");
		}
		return bind(u, newAccount(email, password));
	}

	/** Logs in with a bound email: the device's own account binds, another device's account asks for an exchange. */
	private JSONObject bindLogin(User u, String email, String password) {
		Account a = accounts.get(email);
		if (u == null || a == null || !a.password.equals(password)) {
			return json("-1", "登录失败");
		}
		if (a.owner != null && !a.owner.equals(u.uniqueId) && users.containsKey(a.owner)) {
			return json("2", "该账户属于其他设备");
		}
		return bind(u, a);
	}

	/** type "2" keeps this device's profile for the account, type "1" takes the account's profile to this device. */
	private JSONObject changeUserInfo(User u, String email, String type) {
		Account a = accounts.get(email);
		if (u == null || a == null) {
			return json("-1", "请求失败");
		}
		User old = a.owner == null ? null : users.get(a.owner);
		if (old != null && old != u && "1".equals(type)) {
			u.nickname = old.nickname;
			u.gender = old.gender;
			u.birthday = old.birthday;
			u.height = old.height;
			u.weight = old.weight;
		}
		return bind(u, a);
	}

	private JSONObject bind(User u, Account a) {
		User old = a.owner == null ? null : users.get(a.owner);
		if (old != null && old != u) {
			old.email = "";
		}
		Account previous = accounts.get(u.email);
		if (previous != null && previous != a) {
			previous.owner = null;
		}
		a.owner = u.uniqueId;
		u.email = a.email;
		return json("1", "success").fluentPut("email", a.email).fluentPut("nickname", u.nickname)
				.fluentPut("gender", u.gender);
	}

	/** No mail leaves this machine: an existing account is answered as sent. */
	private JSONObject findPass(String email) {
		return accounts.containsKey(email) ? json("1", "密码已经发到您的邮箱") : json("0", "该邮箱未注册");
	}

	private JSONObject save(User u, String content) {
		if (u == null) {
			return json("0", "用户不存在");
		}
		if (blank(content)) {
			return json("0", "内容不能为空");
		}
		Post post = new Post();
		post.id = posts.isEmpty() ? 1 : posts.get(posts.size() - 1).id + 1;
		post.owner = u.uniqueId;
		post.content = content;
		post.figure = u.records.isEmpty() ? "" : String.valueOf(u.records.get(u.records.size() - 1).figure);
		post.time = new Date();
		posts.add(post);
		return json("1", "success").fluentPut("id", String.valueOf(post.id));
	}

	private Account newAccount(String email, String password) {
		Account a = new Account();
		a.email = email;
		a.password = password;
		accounts.put(email, a);
		return a;
	}

	private JSONObject regist(String loginname, String password) {
		if (blank(loginname) || blank(password)) {
			return json("0", "请输入邮箱和密码");
		}
		if (accounts.containsKey(loginname)) {
			return json("0", "该邮箱已注册");
		}
		newAccount(loginname, password);
		return json("1", "success");
	}

	private JSONObject payLogin(String loginname, String password, User device) {
		Account a = accounts.get(loginname);
		if (a == null || !a.password.equals(password)) {
			return json("0", "用户名或密码错误");
		}
		if (device != null) {
			bind(device, a);
		}
		return account(device, a);
	}

	/** The account state: status 1 not paid, 2 paid until endtime, 3 expired. */
	private static String status(Account a) {
		return a == null || a.paidUntil == null ? "1" : a.paidUntil.after(new Date()) ? "2" : "3";
	}

	private JSONObject account(User u, Account a) {
		String status = status(a);
		String nickname = u != null ? u.nickname : a != null && users.containsKey(a.owner) ? users.get(a.owner).nickname : "";
		return json("1", "success").fluentPut("status", status).fluentPut("loginname", a == null ? "" : a.email)
				.fluentPut("nickname", nickname)
				.fluentPut("endtime", a == null || a.paidUntil == null ? "" : second.format(a.paidUntil))
				.fluentPut("endtimestr", a == null || a.paidUntil == null ? "" : day.format(a.paidUntil))
				.fluentPut("paymentmode", "").fluentPut("paymenttype", "");
	}

	/** Makes an order for the account, with what the app hands to WeChat's PayReq. */
	private JSONObject prepay(String loginname) {
		Account a = accounts.get(loginname);
		if (a == null) {
			return json("0", "用户不存在");
		}
		Order o = new Order();
		o.loginname = loginname;
		o.paidUntil = a.paidUntil;
		// The prepay id is made here from the trade number rather than returned by WeChat Pay's
		// unified order API. The sign below is the hex MD5 of prepayid, noncestr and timestamp
		// joined. WeChat Pay instead signs all the request fields, sorted by name, with the
		// merchant key appended, and upper-cases the digest.
		String tradeNo = UUID.randomUUID().toString().replace("-", ""), prepayId = "wx" + tradeNo.substring(0, 16);
		String nonce = UUID.randomUUID().toString().replace("-", ""), time = String.valueOf(System.currentTimeMillis() / 1000);
		orders.put(tradeNo, o);
		try {
			return json("1", "success").fluentPut("out_trade_no", tradeNo).fluentPut("appid", "YOUR_WECHAT_APP_ID")
					.fluentPut("partnerid", "YOUR_PARTNER_ID").fluentPut("prepayid", prepayId).fluentPut("noncestr", nonce)
					.fluentPut("timestamp", time).fluentPut("package", "Sign=WXPay").fluentPut("sign", md5(prepayId + nonce + time));
		} catch (Exception e) {
			return json("0", "服务器错误");
		}
	}

	/**
	 * No payment service stands behind this backend: an order counts as paid only when its account's
	 * paid term was extended after the order was made, which setPaidUntil (tests alone) does.
	 */
	private JSONObject queryOrder(String tradeNo) {
		Order o = orders.get(tradeNo);
		Date now = accounts.containsKey(o == null ? null : o.loginname) ? accounts.get(o.loginname).paidUntil : null;
		boolean paid = now != null && now.after(new Date()) && (o.paidUntil == null || now.after(o.paidUntil));
		return json(paid ? "1" : "0", paid ? "支付成功" : "未支付").fluentPut("out_trade_no", tradeNo);
	}

	private JSONObject addFeedBack(Map<String, String> p) {
		if (!users.containsKey(p.get("uniqueId"))) {
			return json("0", "用户不存在");
		}
		if (blank(p.get("content"))) {
			return json("0", "反馈内容不能为空");
		}
		feedbacks.add(p);
		return json("1", "success");
	}

	/** The mood page; a device whose account is not paid gets a link to the app's paid login (HomeFragment). */
	private String moodPage(User u) {
		String login = u != null && "2".equals(status(accounts.get(u.email))) ? ""
				: "<p><a href=\"javascript:demo.clickOnAndroid('login', '', '')\">高级用户登录</a></p>";
		if (u == null || u.records.isEmpty()) {
			return page("我的心情", "<p>还没有测试记录，先测一测吧。</p>" + login, null);
		}
		Record r = u.records.get(u.records.size() - 1);
		return page("我的心情", "<p>" + esc(u.nickname) + " 最近一次测试（" + minute.format(r.time) + "）</p><h2>"
				+ r.figure + " 次/分 · " + r.word + "</h2><p>共测试 " + u.records.size() + " 次</p>" + login, r);
	}

	private String personalPage(User u) {
		if (u == null) {
			return page("个人中心", "<p>用户不存在</p>", null);
		}
		StringBuilder sb = new StringBuilder("<p>" + esc(u.nickname) + " · " + ("1".equals(u.gender) ? "男" : "0".equals(u.gender) ? "女" : "")
				+ " · " + esc(u.birthday) + " · 身高 " + esc(u.height) + " 体重 " + esc(u.weight) + "</p><table>");
		for (int i = u.records.size() - 1; i >= 0; i--) {
			Record r = u.records.get(i);
			sb.append("<tr><td>").append(minute.format(r.time)).append("</td><td>").append(r.figure)
					.append("</td><td>").append(r.word).append("</td></tr>");
		}
		return page("个人中心", sb.append("</table>").toString(),
				u.records.isEmpty() ? null : u.records.get(u.records.size() - 1));
	}

	/** A page whose script hands the latest mood and its figure (HomeFragment's myMood, myMY) to the app's JavaScript interface "demo". */
	private static String page(String title, String body, Record r) {
		String script = r == null ? "" : "<script>if (window.demo) { demo.clickOnAndroid('mood', '" + r.word + "', '"
				+ r.figure + "'); }</script>";
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>" + body + script + "</body></html>";
	}

	/** The push activity content, from the activity's row in MySQL; each device gets a task once. */
	private JSONObject activity(Map<String, String> p) {
		String md5 = orEmpty(p.get("md5")), taskid = orEmpty(p.get("taskid")), key1 = orEmpty(p.get("key1"));
		JSONObject o = new JSONObject(true).fluentPut("md5", md5).fluentPut("aid", orEmpty(p.get("aid")))
				.fluentPut("key1", key1).fluentPut("key2", orEmpty(p.get("key2"))).fluentPut("taskid", taskid);
		try (Connection c = DriverManager.getConnection(System.getProperty("backend.jdbcUrl", DEFAULT_JDBC_URL))) {
			String secret = null;
			try (PreparedStatement st = c.prepareStatement("select DEV_CERTIFICATE_PASSWORD from DP_APP_INFO where APP_KEY = ?")) {
				st.setString(1, p.get("key2"));
				ResultSet rs = st.executeQuery();
				secret = rs.next() ? rs.getString(1) : null;
			}
			if (secret == null || !md5(secret + taskid + key1).equals(md5)) {
				return o.fluentPut("msg", "校验失败");
			}
			try (PreparedStatement st = c.prepareStatement("select NAME, TYPE, CONTENT, URL from DP_ACT_ACTIVITY where ID = ?")) {
				st.setLong(1, parseInt(p.get("aid"), -1));
				ResultSet rs = st.executeQuery();
				if (!rs.next()) {
					return o.fluentPut("msg", "活动不存在");
				}
				if (!servedPushes.add(md5)) {
					return o.fluentPut("msg", "重复请求");
				}
				return o.fluentPut("msg", "").fluentPut("content", new JSONObject(true)
						.fluentPut("type", String.valueOf(rs.getInt(2))).fluentPut("desc", orEmpty(rs.getString(3)))
						.fluentPut("icon", "").fluentPut("href", orEmpty(rs.getString(4)))
						.fluentPut("title", orEmpty(rs.getString(1))));
			}
		} catch (Exception e) {
			return o.fluentPut("msg", "服务器错误：" + e.getMessage());
		}
	}

	private User user(Map<String, String> p) {
		User u = users.get(p.get("userid"));
		return u != null ? u : byImei(p.get("imei"));
	}

	private User byImei(String imei) {
		for (User u : users.values()) {
			if (u.imei.equals(imei)) {
				return u;
			}
		}
		return null;
	}

	private static JSONObject json(String msgType, String msgInfo) {
		return new JSONObject(true).fluentPut("msgType", msgType).fluentPut("msgInfo", msgInfo);
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static void parse(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	private static int parseInt(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	private static String esc(String s) {
		return orEmpty(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

// Stand-in for the app's backend: accounts. SMS codes (printed as "SMS <phone> <code>", its SMS
// gateway stand-in), registration, login, tokens, passwords, the profile and its identity and car
// verification, the balance and its records, pay passwords, messages, feedback, push devices and
// the system configuration.
package standin;

import static standin.StandInServer.format;
import static standin.StandInServer.lng;
import static standin.StandInServer.map;
import static standin.StandInServer.need;
import static standin.StandInServer.page;
import static standin.StandInServer.str;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import standin.StandInServer.Fail;
import standin.StandInServer.Raw;

final class Accounts {
	private static final long CODE_LIFE = 10 * 60 * 1000L;
	private static final String[] PROFILE = { "iuId", "iuUsername", "nickName", "ieSex", "birthday", "qq", "weixin",
			"email", "ieAddress", "sign", "ieContact", "imgAddress", "vipStatus", "isAuthentic", "ieName", "idCard",
			"idURL", "carAuthentic", "plateNumber", "frameNumber", "plateColor", "carModel", "carSeries", "carColor",
			"carSeat", "habit", "maritialStatus", "company", "department" };
	private static final String PROVINCES = "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼";

	private static final class Code {
		final String code;
		final long time;
		boolean verified;

		Code(String code, long time) {
			this.code = code;
			this.time = time;
		}
	}

	private final StandInServer s;
	private final Map<String, Code> codes = new HashMap<>();
	private final Random random = new Random();

	Accounts(StandInServer s) {
		this.s = s;
		s.fn("systemConfiguration", r -> configuration());
		s.fn("sendVerifyCode", r -> sendCode(r, "reg"));
		s.fn("checkVerifyCode", r -> checkCode(r, "reg"));
		s.fn("regist", this::regist);
		s.fn("login", this::login);
		s.fn("getToken", this::getToken);
		s.fn("sendVerifyCodeForResetPassword", r -> sendCode(r, "pwd"));
		s.fn("checkVerifyCodeForResetPassword", r -> checkCode(r, "pwd"));
		s.fn("resetPassword", this::resetPassword);
		s.fn("updatePassword", this::updatePassword);
		s.fn("queryUserByIuId", r -> profile(user(r.get("iuId"))));
		s.fn("updateUser", this::updateUser);
		s.fn("idVerify", this::idVerify);
		s.fn("vehicleVerify", this::vehicleVerify);
		s.fn("queryAccountBalance", r -> map("balance", user(r.get("iuId")).get("balance")));
		s.fn("pageQueryAccountDetail", this::accountDetail);
		s.fn("updatePayPassword", this::updatePayPassword);
		s.fn("SendVerifyCodeForResetPayPwd", r -> sendCode(r, "pay"));
		s.fn("resetPayPassword", this::resetPayPassword);
		s.fn("getAllMessage", this::getAllMessage);
		s.fn("readMessage", this::readMessage);
		s.fn("deleteMesssage", this::deleteMessages);
		s.fn("advice", this::advice);
		s.fn("registerDevice", this::registerDevice);
	}

	private Object configuration() {
		return map("inspricerate", "0.9", "inspricelongdistance", "20", "inspriceshortdistance", "10", "rate", "0.2",
				"zxbrate", String.valueOf(s.zxbrate()), "version", new LinkedHashMap<>(s.version));
	}

	// ---- users ----

	Map<String, Object> user(Object iuId) {
		Map<String, Object> u = s.users.get(str(iuId));
		if (u == null) {
			throw new Fail(str(iuId).isEmpty() ? "请先登录" : "用户不存在");
		}
		return u;
	}

	/** The user whose login name or bound phone is this number, or null. */
	Map<String, Object> byPhone(String phone) {
		for (Map<String, Object> u : s.users.values()) {
			if (u.get("iuUsername").equals(phone)) {
				return u;
			}
		}
		for (Map<String, Object> u : s.users.values()) {
			if (u.get("ieContact").equals(phone)) {
				return u;
			}
		}
		return null;
	}

	private static String phone(Map<String, Object> r, String key) {
		String p = need(r, key, "手机号码不能为空");
		if (!p.matches("1\\d{10}")) {
			throw new Fail("手机号格式不正确");
		}
		return p;
	}

	private static String password(Map<String, Object> r, String key, String what) {
		String p = need(r, key, what + "不能为空");
		if (p.length() < 6 || p.length() > 20) {
			throw new Fail(what + "为6-20位数字或字母");
		}
		return p;
	}

	// ---- SMS codes ----

	private Object sendCode(Map<String, Object> r, String purpose) {
		String phone = phone(r, "telephone");
		Map<String, Object> u = byPhone(phone);
		if (purpose.equals("reg") && u != null) {
			throw new Fail("该手机号已注册");
		}
		if (!purpose.equals("reg") && u == null) {
			throw new Fail("该手机号未注册");
		}
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(purpose + ":" + phone, new Code(code, s.now()));
		s.lastCodes.put(phone, code);
		System.out.println("SMS " + phone + " " + code);
		return map();
	}

	/** The code sent to the phone for the purpose, checked against the given one. */
	private Code code(String purpose, String phone, String given) {
		Code c = codes.get(purpose + ":" + phone);
		if (c == null) {
			throw new Fail("请先获取验证码");
		}
		if (s.now() - c.time > CODE_LIFE) {
			throw new Fail("验证码已过期");
		}
		if (!c.code.equals(given)) {
			throw new Fail("验证码错误");
		}
		return c;
	}

	private Object checkCode(Map<String, Object> r, String purpose) {
		String phone = phone(r, "telephone");
		code(purpose, phone, need(r, "verifyCode", "验证码不能为空")).verified = true;
		return map();
	}

	/** Takes the verified registration code of a phone, or refuses. */
	private void takeVerified(String phone) {
		Code c = codes.get("reg:" + phone);
		if (c == null || !c.verified || s.now() - c.time > CODE_LIFE) {
			throw new Fail("请先验证手机号");
		}
		codes.remove("reg:" + phone);
	}

	// ---- registration, login, passwords ----

	private Object regist(Map<String, Object> r) {
		String phone = phone(r, "iuUsername");
		String pwd = password(r, "iuPassword", "密码");
		String nick = need(r, "nickName", "昵称不能为空");
		String contact = str(r.get("ieContact")).isEmpty() ? phone : str(r.get("ieContact"));
		if (byPhone(phone) != null || byPhone(contact) != null) {
			throw new Fail("该手机号已注册");
		}
		takeVerified(phone);
		String id = String.valueOf(s.nextId());
		Map<String, Object> u = map("iuId", id, "iuUsername", phone, "iuPassword", pwd, "ieContact", contact,
				"nickName", nick, "payPassword", "", "balance", 0L, "isAuthentic", "0", "vipStatus", "0",
				"carAuthentic", "0", "ieName", "", "idCard", "", "idURL", "", "ieSex", "", "birthday", null, "qq", "",
				"weixin", "", "email", "", "ieAddress", "", "sign", "", "imgAddress", "", "plateNumber", "",
				"frameNumber", "", "plateColor", "", "carModel", "", "carSeries", "", "carColor", "", "carSeat", "",
				"carImgURL", "", "habit", new ArrayList<>(List.of(1L, 4L, 9L)), "maritialStatus", "0", "company", "",
				"department", "", "createTime", s.now());
		s.users.put(id, u);
		return map("iuId", id);
	}

	private Map<String, Object> checkLogin(Map<String, Object> r) {
		Map<String, Object> u = byPhone(need(r, "userName", "用户名不能为空"));
		if (u == null) {
			throw new Fail("用户不存在");
		}
		if (!u.get("iuPassword").equals(str(r.get("password")))) {
			throw new Fail("密码错误");
		}
		return u;
	}

	private Object login(Map<String, Object> r) {
		Map<String, Object> u = checkLogin(r);
		return map("iuUsername", u.get("iuUsername"), "ieContact", u.get("ieContact"), "iuId", u.get("iuId"),
				"isSetPayPwd", str(u.get("payPassword")).isEmpty() ? "0" : "1", "isAuthentic", u.get("isAuthentic"),
				"vipStatus", u.get("vipStatus"), "ieName", u.get("ieName"), "idCard", u.get("idCard"), "nickName",
				u.get("nickName"));
	}

	private Object getToken(Map<String, Object> r) {
		try {
			Map<String, Object> u = checkLogin(r);
			String token = UUID.randomUUID().toString().replace("-", "");
			s.tokens.put(token, (String) u.get("iuId"));
			return new Raw(map("code", "1", "msg", "SUCCESS", "obj", map("token", token)));
		} catch (Fail e) {
			return new Raw(map("code", "0", "msg", e.getMessage(), "obj", null));
		}
	}

	private Object resetPassword(Map<String, Object> r) {
		String phone = phone(r, "telephone");
		Map<String, Object> u = byPhone(phone);
		if (u == null) {
			throw new Fail("该手机号未注册");
		}
		String pwd = password(r, "newPassword", "密码");
		code("pwd", phone, need(r, "verifyCode", "验证码不能为空"));
		codes.remove("pwd:" + phone);
		u.put("iuPassword", pwd);
		return map();
	}

	private Object updatePassword(Map<String, Object> r) {
		Map<String, Object> u = user(r.get("iuId"));
		if (!u.get("iuPassword").equals(str(r.get("oldPassword")))) {
			throw new Fail("原密码错误");
		}
		u.put("iuPassword", password(r, "newPassword", "新密码"));
		return map();
	}

	// ---- profile ----

	Map<String, Object> profile(Map<String, Object> u) {
		Map<String, Object> p = new LinkedHashMap<>();
		for (String k : PROFILE) {
			p.put(k, u.get(k));
		}
		String img = str(u.get("imgAddress"));
		p.put("headImgURL", img.isEmpty() ? "" : s.imageBase() + img);
		p.put("birthday", u.get("birthday") == null ? "" : u.get("birthday"));
		p.put("habit", new ArrayList<>((List<?>) u.get("habit")));
		p.put("isSetPayPwd", str(u.get("payPassword")).isEmpty() ? "0" : "1");
		return p;
	}

	private Object updateUser(Map<String, Object> r) {
		Map<String, Object> u = user(r.get("iuId"));
		Map<String, Object> change = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : r.entrySet()) {
			String v = str(e.getValue());
			switch (e.getKey()) {
			case "weixin", "ieAddress", "sign", "company", "department" -> change.put(e.getKey(), v);
			case "nickName" -> change.put("nickName", need(r, "nickName", "昵称不能为空"));
			case "qq" -> {
				if (!v.matches("\\d{5,12}")) {
					throw new Fail("QQ号格式不正确");
				}
				change.put("qq", v);
			}
			case "email" -> {
				if (!v.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) {
					throw new Fail("邮箱格式不正确");
				}
				change.put("email", v);
			}
			case "ieSex" -> {
				if (!v.equals("1") && !v.equals("2")) {
					throw new Fail("性别不正确");
				}
				change.put("ieSex", v);
			}
			case "birthday" -> change.put("birthday", birthday(v));
			case "imgAddress" -> {
				String name = s.storedImage(v);
				if (name == null) {
					throw new Fail("头像图片不存在，请重新上传");
				}
				change.put("imgAddress", name);
			}
			case "habit" -> {
				List<Object> h = StandInServer.asList(e.getValue());
				if (h.size() != 3) {
					throw new Fail("拼车习惯不完整");
				}
				List<Object> habit = new ArrayList<>();
				for (Object c : h) {
					habit.add(lng(c, 0));
				}
				change.put("habit", habit);
			}
			case "maritialStatus" -> {
				long m = lng(v, -1);
				if (m < 1 || m > 10) {
					throw new Fail("感情状况不正确");
				}
				change.put("maritialStatus", String.valueOf(m));
			}
			case "ieContact" -> {
				if (!v.matches("1\\d{10}")) {
					throw new Fail("手机号格式不正确");
				}
				Map<String, Object> other = byPhone(v);
				if (other != null && other != u) {
					throw new Fail("该手机号已注册");
				}
				if (!v.equals(u.get("ieContact"))) {
					takeVerified(v);
				}
				change.put("ieContact", v);
			}
			default -> {
			}
			}
		}
		if (change.isEmpty()) {
			throw new Fail("没有要修改的内容");
		}
		u.putAll(change);
		return profile(u);
	}

	private static Long birthday(String v) {
		if (v.matches("\\d{9,}")) {
			return Long.parseLong(v);
		}
		try {
			LocalDate d = LocalDate.parse(v);
			if (d.isAfter(LocalDate.now())) {
				throw new Fail("生日不能晚于今天");
			}
			return d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			throw new Fail("生日格式不正确");
		}
	}

	/** An 18-character ID number (GB 11643): a real birth date and the right check character. */
	static boolean validIdCard(String id) {
		if (!id.matches("\\d{17}[\\dX]")) {
			return false;
		}
		try {
			LocalDate birth = LocalDate.parse(id.substring(6, 10) + "-" + id.substring(10, 12) + "-" + id.substring(12, 14));
			if (birth.getYear() < 1900 || birth.isAfter(LocalDate.now())) {
				return false;
			}
		} catch (DateTimeParseException e) {
			return false;
		}
		int[] weights = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int k = 0; k < 17; k++) {
			sum += (id.charAt(k) - '0') * weights[k];
		}
		return "10X98765432".charAt(sum % 11) == id.charAt(17);
	}

	private Object idVerify(Map<String, Object> r) {
		Map<String, Object> u = user(r.get("iuId"));
		String name = str(r.get("realName"));
		String card = str(r.get("idCard")).toUpperCase();
		String photo = str(r.get("imgUrl"));
		u.put("ieName", name);
		u.put("idCard", card);
		u.put("idURL", photo);
		String why = name.isEmpty() ? "请填写真实姓名"
				: !validIdCard(card) ? "身份证号码不正确" : s.storedImage(photo) == null ? "请上传身份证照片" : null;
		u.put("isAuthentic", why == null ? "3" : "2");
		if (why != null) {
			throw new Fail("实名认证未通过：" + why);
		}
		return map("isAuthentic", "3");
	}

	private Object vehicleVerify(Map<String, Object> r) {
		Map<String, Object> u = user(r.get("iuId"));
		String plate = str(r.get("plateNumber")).toUpperCase();
		String frame = str(r.get("frameNumber")).toUpperCase();
		String plateColor = str(r.get("plateColor"));
		String seat = str(r.get("carSeat"));
		String photo = str(r.get("imgUrl"));
		u.putAll(map("plateNumber", plate, "frameNumber", frame, "plateColor", plateColor, "carSeat", seat,
				"carColor", str(r.get("carColor")), "carModel", str(r.get("carModel")), "carSeries",
				str(r.get("carSeries")), "carImgURL", photo));
		String why = null;
		if (plate.length() != 7 || PROVINCES.indexOf(plate.charAt(0)) < 0 || !plate.substring(1).matches("[A-Z][A-Z0-9]{5}")) {
			why = "车牌号码不正确";
		} else if (!frame.matches("[A-Z0-9]{6}")) {
			why = "车架号后六位不正确";
		} else if (lng(plateColor, 0) < 1 || lng(plateColor, 0) > 6) {
			why = "请选择车牌颜色";
		} else if (!seat.isEmpty() && (lng(seat, 0) < 1 || lng(seat, 0) > 9)) {
			why = "座位数不正确";
		} else if (s.storedImage(photo) == null) {
			why = "请上传行驶证照片";
		}
		u.put("carAuthentic", why == null ? "3" : "2");
		if (why != null) {
			throw new Fail("车辆认证未通过：" + why);
		}
		return map("carAuthentic", "3");
	}

	// ---- money ----

	/** Adds (or with a negative amount takes) 智行币 and writes the account record. */
	void credit(String iuId, long amount, String remark, String action) {
		Map<String, Object> u = user(iuId);
		long balance = (Long) u.get("balance") + amount;
		if (balance < 0) {
			throw new Fail("余额不足");
		}
		u.put("balance", balance);
		long t = s.now();
		s.records.add(map("creditDetailId", String.valueOf(s.nextId()), "iuId", iuId, "remark", remark, "creditNums",
				String.valueOf(amount), "createTime", format(t, "yyyy-MM-dd HH:mm"), "recordMonth",
				format(t, "yyyy-MM"), "time", t, "creditTypeId", amount >= 0 ? "1" : "2", "creaditActionId", action,
				"appCode", "powpicker", "appName", "包拼车", "creditType", "智行币", "creditUnit", "个", "operType",
				amount >= 0 ? "1" : "2", "balance", String.valueOf(balance)));
	}

	private Object accountDetail(Map<String, Object> r) {
		String iuId = (String) user(r.get("iuId")).get("iuId");
		String month = str(r.get("recordMonth"));
		if (month.isEmpty()) {
			month = format(s.now(), "yyyy-MM");
		}
		List<Map<String, Object>> all = new ArrayList<>();
		for (int k = s.records.size() - 1; k >= 0; k--) {
			Map<String, Object> rec = s.records.get(k);
			if (rec.get("iuId").equals(iuId) && rec.get("recordMonth").equals(month)) {
				all.add(new LinkedHashMap<>(rec));
			}
		}
		long size = Math.max(1, lng(r.get("pageSize"), 10));
		return map("resultList", page(all, r.get("pageIndex"), r.get("pageSize"), 10), "pageTotalCnt",
				String.valueOf((all.size() + size - 1) / size), "totalCnt", String.valueOf(all.size()));
	}

	private Object updatePayPassword(Map<String, Object> r) {
		Map<String, Object> u = user(r.get("iuId"));
		String old = str(r.get("oldPayPassword"));
		String current = str(u.get("payPassword"));
		String pwd = password(r, "newPayPassword", "支付密码");
		if (!current.isEmpty() && old.isEmpty()) {
			throw new Fail("支付密码已设置，请输入原支付密码");
		}
		if (!current.equals(old)) {
			throw new Fail("原支付密码错误");
		}
		u.put("payPassword", pwd);
		return map("isSetPayPwd", "1");
	}

	private Object resetPayPassword(Map<String, Object> r) {
		Map<String, Object> u = user(r.get("iuId"));
		if (!"3".equals(u.get("isAuthentic"))) {
			throw new Fail("重置密码需身份认证");
		}
		if (!str(r.get("idCard")).equalsIgnoreCase(str(u.get("idCard")))) {
			throw new Fail("身份证号码不正确");
		}
		String pwd = password(r, "newPayPassword", "支付密码");
		String given = need(r, "verifyCode", "验证码不能为空");
		String phone = codes.containsKey("pay:" + u.get("ieContact")) ? (String) u.get("ieContact")
				: (String) u.get("iuUsername");
		code("pay", phone, given);
		codes.remove("pay:" + phone);
		u.put("payPassword", pwd);
		return map("isSetPayPwd", "1");
	}

	/** Checks a user's pay password. */
	void checkPayPassword(Map<String, Object> u, String given) {
		String current = str(u.get("payPassword"));
		if (current.isEmpty()) {
			throw new Fail("请先设置支付密码");
		}
		if (!current.equals(given)) {
			throw new Fail("支付密码错误");
		}
	}

	// ---- messages, feedback, devices ----

	void message(String iuId, String title, String context) {
		s.messages.add(map("id", String.valueOf(s.nextId()), "iuId", iuId, "title", title, "context", context,
				"isRead", "0", "sendTime", s.now()));
	}

	private Object getAllMessage(Map<String, Object> r) {
		String iuId = (String) user(r.get("iuId")).get("iuId");
		long since = lng(r.get("time"), 0);
		List<Map<String, Object>> l = new ArrayList<>();
		for (int k = s.messages.size() - 1; k >= 0; k--) {
			Map<String, Object> m = s.messages.get(k);
			if (m.get("iuId").equals(iuId) && (Long) m.get("sendTime") > since) {
				l.add(map("id", m.get("id"), "title", m.get("title"), "context", m.get("context"), "isRead",
						m.get("isRead"), "sendTime", m.get("sendTime")));
			}
		}
		return map("Messages", l);
	}

	private Map<String, Object> messageById(Object id) {
		for (Map<String, Object> m : s.messages) {
			if (m.get("id").equals(str(id))) {
				return m;
			}
		}
		return null;
	}

	private Object readMessage(Map<String, Object> r) {
		Map<String, Object> m = messageById(r.get("messageId"));
		if (m == null) {
			throw new Fail("消息不存在");
		}
		m.put("isRead", "1");
		return map();
	}

	private Object deleteMessages(Map<String, Object> r) {
		List<Object> ids = StandInServer.asList(r.get("messageIds"));
		if (ids.isEmpty()) {
			throw new Fail("未选中消息");
		}
		int removed = 0;
		for (Object id : ids) {
			Map<String, Object> m = messageById(id);
			if (m != null && s.messages.remove(m)) {
				removed++;
			}
		}
		if (removed == 0) {
			throw new Fail("消息不存在");
		}
		return map("deleted", removed);
	}

	private Object advice(Map<String, Object> r) {
		String content = str(r.get("content"));
		if (content.isEmpty()) {
			throw new Fail("意见反馈不能为空");
		}
		if (content.length() > 200) {
			throw new Fail("意见反馈不能超过200字");
		}
		String iuId = str(r.get("iuId"));
		if (!iuId.isEmpty()) {
			user(iuId);
		}
		s.advices.add(map("id", String.valueOf(s.nextId()), "iuId", iuId, "content", content, "time", s.now()));
		return map();
	}

	private Object registerDevice(Map<String, Object> r) {
		String clientid = need(r, "clientid", "clientid不能为空");
		String accountid = str(r.get("accountid")).isEmpty() ? null : str(r.get("accountid"));
		for (Map<String, Object> d : s.devices) {
			if (d.get("clientid").equals(clientid)) {
				if (accountid != null) {
					d.put("accountid", accountid);
				}
				d.put("type", str(r.get("type")));
				d.put("time", s.now());
				return map();
			}
		}
		s.devices.add(map("clientid", clientid, "type", str(r.get("type")), "accountid", accountid, "time", s.now()));
		return map();
	}
}

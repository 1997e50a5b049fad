// Stand-in for the app's backend: orders. Booking seats (one order per leg and date), prices,
// paying by balance or through the Alipay notice, the driver's agreement, rejection and
// cancellation, the passenger's cancellation and confirmation, with the money moved as the states
// say, plus the driver's and the passenger's order views. Status codes: 0 unpaid, 1 awaiting the
// driver, 2 agreed, 3 done, 4 payment timeout, 5 driver rejected, 6 confirmation timeout,
// 7 passenger cancelled, 8 driver cancelled, 9/10 refunded.
package standin;

import static standin.StandInServer.lng;
import static standin.StandInServer.map;
import static standin.StandInServer.page;
import static standin.StandInServer.str;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Fail;

final class Orders {
	private static final long PAY_LIMIT = 15 * 60 * 1000L;
	private static final String[] STATUS = { "未付款", "等待车主同意", "车主已同意", "拼车完成", "付款超时关闭", "车主拒绝", "确认超时",
			"乘客已取消", "车主已取消", "已退款", "已退款" };
	private final StandInServer s;

	Orders(StandInServer s) {
		this.s = s;
		s.fn("newCarpoolOrder", this::book);
		s.fn("priceByOrderIds", this::price);
		s.fn("payOrder", this::pay);
		s.fn("agreeOrRejectOrder", this::agreeOrReject);
		s.fn("cancelOrder", this::cancel);
		s.fn("confirmOrder", this::confirm);
		s.fn("getOrder", r -> view(order(r.get("orderId"))));
		s.fn("appQuerySecondPageOwnnerDetailByOwnnerID", this::lineOrders);
		s.fn("queryFirstPagePassenerDetailByPassenerID", this::bookings);
		s.fn("querySecondPagePassenerDetailByPassenerID", this::bookingOrders);
		s.fn("passenerDeleteCarpool", this::deleteBooking);
	}

	private Map<String, Object> order(Object id) {
		Map<String, Object> o = s.orders.get(lng(id, -1));
		if (o == null) {
			throw new Fail("订单不存在");
		}
		return o;
	}

	private static int status(Map<String, Object> o) {
		return (Integer) o.get("status");
	}

	private static long total(Map<String, Object> o) {
		return (Long) o.get("linePrice") + (Long) o.get("insPrice");
	}

	private Map<String, Object> line(Map<String, Object> o) {
		return s.lines.get((Long) o.get("carpoolId"));
	}

	/** "起点→终点 yyyy-MM-dd 去程" for messages and records. */
	private String about(Map<String, Object> o) {
		Map<String, Object> l = line(o);
		return l.get("saddress") + "→" + l.get("eaddress") + " " + o.get("goDate")
				+ ("2".equals(o.get("splyType")) ? " 返程" : " 去程");
	}

	private String nick(Object iuId) {
		Map<String, Object> u = s.users.get(str(iuId));
		return u == null ? "" : str(u.get("nickName"));
	}

	/** Orders holding a seat of the leg on the date (unpaid, paid, agreed or done). */
	long taken(long lineId, String date, String leg) {
		long n = 0;
		for (Map<String, Object> o : s.orders.values()) {
			if (o.get("carpoolId").equals(lineId) && o.get("goDate").equals(date) && o.get("splyType").equals(leg)
					&& status(o) <= 3) {
				n++;
			}
		}
		return n;
	}

	/** Unpaid orders older than 15 minutes close (status 4), which frees their seats. */
	void expireUnpaid() {
		for (Map<String, Object> o : s.orders.values()) {
			if (status(o) == 0 && s.now() - (Long) o.get("pubTime") > PAY_LIMIT) {
				o.put("status", 4);
				s.accounts.message((String) o.get("passenerId"), "订单超时关闭",
						"您预约的 " + about(o) + " 未在15分钟内付款，订单已关闭。");
			}
		}
	}

	// ---- booking and paying ----

	private Object book(Map<String, Object> r) {
		List<Object> entries = StandInServer.asList(r.get("orders"));
		if (entries.isEmpty()) {
			throw new Fail("请选择拼车日期");
		}
		Map<String, Integer> wanted = new HashMap<>();
		List<Map<String, Object>> made = new ArrayList<>();
		for (Object entry : entries) {
			Map<String, Object> e = StandInServer.asMap(entry);
			Map<String, Object> l = s.lineArea.line(e.get("carpoolId"));
			if (!Lines.active(l)) {
				throw new Fail("该线路已取消");
			}
			Map<String, Object> p = s.accounts.user(e.get("passenerId"));
			if (p.get("iuId").equals(l.get("accountid"))) {
				throw new Fail("不能预约自己发布的线路");
			}
			String leg = "2".equals(str(e.get("splyType"))) ? "2" : "1";
			if (leg.equals("2") && !"0".equals(l.get("isply"))) {
				throw new Fail("该线路没有返程");
			}
			LocalDate day;
			try {
				day = LocalDate.parse(str(e.get("goTime")).replace('/', '-'));
			} catch (DateTimeParseException ex) {
				throw new Fail("拼车日期不正确");
			}
			long legTime = (Long) l.get(leg.equals("1") ? "starttime" : "backtime");
			String date;
			long goTime;
			if ("1".equals(l.get("cycle"))) {
				LocalDate first = Lines.date((Long) l.get("starttime"));
				if (!day.equals(first) && !(leg.equals("2") && day.equals(Lines.date(legTime)))) {
					throw new Fail("该日期没有此线路");
				}
				date = first.toString();
				goTime = legTime;
			} else {
				String days = str(l.get(leg.equals("1") ? "workingdays" : "returnworkingdays"));
				if (!days.contains(String.valueOf(day.getDayOfWeek().getValue()))) {
					throw new Fail("该日期没有此线路");
				}
				if (day.isBefore(Lines.date(s.now()))) {
					throw new Fail("拼车日期已过");
				}
				date = day.toString();
				goTime = Lines.at(day, legTime);
			}
			if (goTime <= s.now()) {
				throw new Fail("该班次已出发，不能预约");
			}
			int n = wanted.merge(l.get("id") + "|" + date + "|" + leg, 1, Integer::sum);
			if (s.lineArea.free(l, date, leg) < n) {
				throw new Fail("座位不足");
			}
			long ins = 0;
			String insName = str(e.get("insuranceName")), insCard = str(e.get("insuranceCard"));
			if ("1".equals(l.get("insurance"))) {
				if (insName.isEmpty() || insCard.isEmpty()) {
					throw new Fail("请填写乘车人的姓名和身份证号");
				}
				ins = l.get("scityid").equals(l.get("ecityid")) ? 10 : 20;
				if ("1".equals(p.get("vipStatus"))) {
					ins = Math.round(ins * 0.9);
				}
			}
			made.add(map("carpoolId", l.get("id"), "passenerId", p.get("iuId"), "driverId", l.get("accountid"),
					"splyType", leg, "goDate", date, "goTime", goTime, "status", 0, "linePrice", l.get("price"),
					"insPrice", ins, "insuranceName", insName, "insuranceCard", insCard, "pubTime", s.now(),
					"payWay", "", "passengerDeleted", false));
		}
		List<String> ids = new ArrayList<>();
		long sum = 0;
		for (Map<String, Object> o : made) {
			long id = s.nextId();
			Map<String, Object> stored = map("id", id);
			stored.putAll(o);
			s.orders.put(id, stored);
			ids.add(String.valueOf(id));
			sum += total(stored);
			s.accounts.message((String) o.get("driverId"), "新的预约",
					"乘客" + nick(o.get("passenerId")) + "预约了您的线路 " + about(stored) + "，等待乘客付款。");
		}
		return map("orderIds", ids, "price", sum);
	}

	private List<Map<String, Object>> orders(Object ids) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Object id : StandInServer.asList(ids)) {
			l.add(order(id));
		}
		if (l.isEmpty()) {
			throw new Fail("没有要支付的订单");
		}
		return l;
	}

	private Object price(Map<String, Object> r) {
		long sum = 0;
		List<Object> each = new ArrayList<>();
		for (Map<String, Object> o : orders(r.get("orderIds"))) {
			sum += total(o);
			each.add(map("orderId", String.valueOf(o.get("id")), "linePrice", o.get("linePrice"), "insPrice",
					o.get("insPrice"), "status", o.get("status")));
		}
		return map("price", sum, "orders", each);
	}

	/** Marks an unpaid order paid and tells both sides. */
	private void paid(Map<String, Object> o, String way) {
		o.put("status", 1);
		o.put("payWay", way);
		o.put("payTime", s.now());
		s.accounts.message((String) o.get("driverId"), "乘客已付款",
				"乘客" + nick(o.get("passenerId")) + "已为 " + about(o) + " 付款，请及时同意或拒绝。");
		s.accounts.message((String) o.get("passenerId"), "支付成功", "您已为 " + about(o) + " 付款，等待车主同意。");
	}

	private Object pay(Map<String, Object> r) {
		List<Map<String, Object>> list = orders(r.get("orderIds"));
		Object passenger = list.get(0).get("passenerId");
		long sum = 0;
		for (Map<String, Object> o : list) {
			if (!o.get("passenerId").equals(passenger)) {
				throw new Fail("只能支付自己的订单");
			}
			if (status(o) != 0) {
				throw new Fail(status(o) == 4 ? "订单已超时关闭" : "订单已支付或已关闭");
			}
			sum += total(o);
		}
		Map<String, Object> u = s.accounts.user(passenger);
		s.accounts.checkPayPassword(u, str(r.get("payPassword")));
		if ((Long) u.get("balance") < sum) {
			throw new Fail("余额不足");
		}
		for (Map<String, Object> o : list) {
			s.accounts.credit((String) passenger, -total(o), "支付订单 " + about(o), "2");
			paid(o, "balance");
		}
		return map("price", sum, "balance", u.get("balance"));
	}

	/** The Alipay notice for orders: the money comes in, then pays each order still unpaid. */
	void paidByAlipay(String[] ids, long coins) {
		List<Map<String, Object>> list = orders(List.of((Object[]) ids));
		String passenger = (String) list.get(0).get("passenerId");
		s.accounts.credit(passenger, coins, "支付宝付款", "1");
		long left = coins;
		for (Map<String, Object> o : list) {
			long price = total(o);
			if (status(o) == 0 && o.get("passenerId").equals(passenger) && left >= price) {
				left -= price;
				s.accounts.credit(passenger, -price, "支付订单 " + about(o), "2");
				paid(o, "alipay");
			} else {
				s.accounts.message(passenger, "付款已转入余额", "订单 " + about(o) + " 未能支付，支付宝付款已转入您的账户余额。");
			}
		}
	}

	// ---- the driver's and the passenger's actions ----

	private void refund(Map<String, Object> o) {
		int st = status(o);
		if (st == 1 || st == 2) {
			s.accounts.credit((String) o.get("passenerId"), total(o), "订单退款 " + about(o), "3");
		}
	}

	private Object agreeOrReject(Map<String, Object> r) {
		Map<String, Object> o = order(r.get("orderId"));
		long agree = lng(r.get("agreeOrRefuse"), -1);
		int st = status(o);
		String passenger = (String) o.get("passenerId");
		if (agree == 1) {
			if (st != 1) {
				throw new Fail(st == 0 ? "乘客尚未付款，不能同意" : "订单状态已改变，无法同意");
			}
			o.put("status", 2);
			s.accounts.message(passenger, "车主已同意", "车主已同意您的预约 " + about(o) + "，请按时乘车，乘车后请确认拼车。");
		} else if (agree == 0) {
			if (st > 2) {
				throw new Fail("订单状态已改变，无法操作");
			}
			refund(o);
			o.put("status", st == 1 ? 5 : 8);
			s.accounts.message(passenger, st == 1 ? "车主拒绝了预约" : "车主取消了订单",
					(st == 1 ? "车主拒绝了您的预约 " : "车主取消了您的订单 ") + about(o) + (st == 0 ? "。" : "，已退款到您的账户。"));
		} else {
			throw new Fail("000002", "参数错误");
		}
		return map("statusCode", o.get("status"));
	}

	private Object cancel(Map<String, Object> r) {
		List<Map<String, Object>> list = orders(r.get("orderIds"));
		boolean driver = lng(r.get("cancelType"), 1) == 0;
		for (Map<String, Object> o : list) {
			if (status(o) > 2) {
				throw new Fail("订单状态已改变，无法取消");
			}
		}
		for (Map<String, Object> o : list) {
			boolean wasPaid = status(o) != 0;
			refund(o);
			o.put("status", driver ? 8 : 7);
			if (driver) {
				s.accounts.message((String) o.get("passenerId"), "车主取消了订单",
						"车主取消了您的订单 " + about(o) + (wasPaid ? "，已退款到您的账户。" : "。"));
			} else {
				s.accounts.message((String) o.get("driverId"), "乘客取消了订单",
						"乘客" + nick(o.get("passenerId")) + "取消了 " + about(o) + "。");
			}
		}
		return map();
	}

	private Object confirm(Map<String, Object> r) {
		Map<String, Object> o = order(r.get("orderId"));
		int st = status(o);
		if (st != 2) {
			throw new Fail(st <= 1 ? "车主尚未同意，无法确认" : "订单状态已改变，无法确认");
		}
		o.put("status", 3);
		long pay = (Long) o.get("linePrice");
		s.accounts.credit((String) o.get("driverId"), pay, "拼车收入 " + about(o), "4");
		s.accounts.message((String) o.get("driverId"), "乘客已确认拼车",
				"乘客" + nick(o.get("passenerId")) + "已确认 " + about(o) + "，" + pay + "智行币已转入您的账户。");
		return map("statusCode", 3);
	}

	/** A cancelled line: its open orders are cancelled by the driver, paid ones refunded. */
	void lineCancelled(Map<String, Object> l) {
		for (Map<String, Object> o : s.orders.values()) {
			if (o.get("carpoolId").equals(l.get("id")) && status(o) <= 2) {
				boolean wasPaid = status(o) != 0;
				refund(o);
				o.put("status", 8);
				s.accounts.message((String) o.get("passenerId"), "车主取消了线路",
						"车主取消了线路，您的订单 " + about(o) + " 已取消" + (wasPaid ? "，已退款到您的账户。" : "。"));
			}
		}
	}

	/** A changed line: passengers with open orders are told. */
	void lineChanged(Map<String, Object> l) {
		for (Map<String, Object> o : s.orders.values()) {
			if (o.get("carpoolId").equals(l.get("id")) && status(o) <= 2) {
				s.accounts.message((String) o.get("passenerId"), "线路已修改", "您预约的线路 " + about(o) + " 已被车主修改，请查看线路详情。");
			}
		}
	}

	// ---- views ----

	private Map<String, Object> person(Object iuId) {
		Map<String, Object> u = s.accounts.user(iuId);
		return map("iuId", u.get("iuId"), "nickName", u.get("nickName"), "ieContact", u.get("ieContact"),
				"isAuthentic", (int) lng(u.get("isAuthentic"), 0), "carAuthentic", (int) lng(u.get("carAuthentic"), 0),
				"vipStatus", (int) lng(u.get("vipStatus"), 0), "sign", u.get("sign"), "imgAddress", u.get("imgAddress"));
	}

	private Map<String, Object> view(Map<String, Object> o) {
		Map<String, Object> l = line(o);
		Map<String, Object> carpool = map("id", l.get("id"), "scityname", l.get("scityname"), "saddress",
				l.get("saddress"), "ecityname", l.get("ecityname"), "eaddress", l.get("eaddress"), "pathway",
				new ArrayList<>((List<?>) l.get("pathway")), "starttime", l.get("starttime"), "backtime",
				l.get("backtime") == null ? l.get("starttime") : l.get("backtime"), "distance", l.get("distance"),
				"waytime", (int) lng(l.get("waytime"), 0), "des", l.get("des"), "insurance",
				(int) lng(l.get("insurance"), 0), "isply", l.get("isply"), "cycle", l.get("cycle"), "price",
				l.get("price"), "state", l.get("state"));
		return map("orderId", String.valueOf(o.get("id")), "carpoolId", String.valueOf(o.get("carpoolId")), "goTime",
				o.get("goTime"), "splyType", Integer.parseInt((String) o.get("splyType")), "linePrice",
				o.get("linePrice"), "insPrice", o.get("insPrice"), "price", total(o), "pubTime", o.get("pubTime"),
				"status", o.get("status"), "orderContext", map("statusCode", o.get("status"), "statusName",
						STATUS[status(o)]),
				"insuranceName", o.get("insuranceName"), "insuranceCard", o.get("insuranceCard"), "carpool", carpool,
				"passener", person(o.get("passenerId")), "driver", person(o.get("driverId")));
	}

	private static final Comparator<Map<String, Object>> BY_DATE = Comparator
			.comparing((Map<String, Object> o) -> (String) o.get("goDate")).thenComparing(o -> (Long) o.get("id"));

	/** The driver's orders of one line, grouped by date. */
	private Object lineOrders(Map<String, Object> r) {
		Map<String, Object> l = s.lineArea.line(r.get("carpoolId"));
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> o : s.orders.values()) {
			if (o.get("carpoolId").equals(l.get("id"))) {
				all.add(o);
			}
		}
		all.sort(BY_DATE);
		Map<String, List<Object>> children = new LinkedHashMap<>();
		for (Map<String, Object> o : page(all, r.get("pageNum"), r.get("pageSize"), 100)) {
			Map<String, Object> p = s.users.get(o.get("passenerId"));
			children.computeIfAbsent((String) o.get("goDate"), k -> new ArrayList<>())
					.add(map("id", String.valueOf(o.get("id")), "orderId", String.valueOf(o.get("id")), "splytype",
							o.get("splyType"), "nick", p == null ? "" : p.get("nickName"), "passenerMobile",
							p == null ? "" : p.get("ieContact"), "passenerId", o.get("passenerId"), "status",
							o.get("status"), "goTime", o.get("goTime"), "price", total(o)));
		}
		return map("id", l.get("id"), "gotime", l.get("starttime"), "backtime",
				l.get("backtime") == null ? "" : l.get("backtime"), "scityname", l.get("scityname"), "saddress",
				l.get("saddress"), "ecityname", l.get("ecityname"), "eaddress", l.get("eaddress"), "isply",
				l.get("isply"), "cycle", l.get("cycle"), "state", l.get("state"), "children", children, "total",
				all.size());
	}

	/** The passenger's orders (not deleted by the passenger), by line, newest booking first. */
	private Map<Long, List<Map<String, Object>>> byLine(String passenger) {
		Map<Long, List<Map<String, Object>>> m = new LinkedHashMap<>();
		List<Map<String, Object>> all = new ArrayList<>(s.orders.values());
		for (int k = all.size() - 1; k >= 0; k--) {
			Map<String, Object> o = all.get(k);
			if (o.get("passenerId").equals(passenger) && !Boolean.TRUE.equals(o.get("passengerDeleted"))) {
				m.computeIfAbsent((Long) o.get("carpoolId"), id -> new ArrayList<>()).add(o);
			}
		}
		return m;
	}

	private Object bookings(Map<String, Object> r) {
		String passenger = (String) s.accounts.user(r.get("iuId")).get("iuId");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map.Entry<Long, List<Map<String, Object>>> e : byLine(passenger).entrySet()) {
			Map<String, Object> l = s.lines.get(e.getKey());
			List<String> unpaid = new ArrayList<>();
			boolean open = false;
			for (Map<String, Object> o : e.getValue()) {
				if (status(o) == 0) {
					unpaid.add(0, String.valueOf(o.get("id")));
				}
				open |= status(o) == 1 || status(o) == 2;
			}
			rows.add(map("id", String.valueOf(l.get("id")), "accountid", l.get("accountid"), "saddress",
					l.get("saddress"), "eaddress", l.get("eaddress"), "starttime", l.get("starttime"), "backtime",
					l.get("backtime"), "isply", l.get("isply"), "cycle", l.get("cycle"), "price", l.get("price"),
					"status", !unpaid.isEmpty() ? "1" : open ? "0" : "2", "unPayOrderIds", unpaid,
					"needCanelOrderIds", new ArrayList<>(unpaid), "orderCount", e.getValue().size()));
		}
		return map("list", page(rows, r.get("pageNum"), r.get("pageSize"), 5), "total", rows.size());
	}

	private Object bookingOrders(Map<String, Object> r) {
		Map<String, Object> l = s.lineArea.line(r.get("carpoolId"));
		List<Map<String, Object>> all = byLine(str(r.get("passenerId"))).getOrDefault((Long) l.get("id"), new ArrayList<>());
		all.sort(BY_DATE);
		List<Object> children = new ArrayList<>();
		for (Map<String, Object> o : page(all, r.get("pageNum"), r.get("pageSize"), 10)) {
			children.add(map("orderId", String.valueOf(o.get("id")), "status", o.get("status"), "splyType",
					o.get("splyType"), "goTime", o.get("goTime"), "linePrice", o.get("linePrice"), "insPrice",
					o.get("insPrice")));
		}
		return map("list", List.of(map("id", String.valueOf(l.get("id")), "accountid", l.get("accountid"), "cycle",
				l.get("cycle"), "isply", l.get("isply"), "starttime", l.get("starttime"), "backtime",
				l.get("backtime") == null ? l.get("starttime") : l.get("backtime"), "saddress", l.get("saddress"),
				"eaddress", l.get("eaddress"), "children", children)), "total", all.size());
	}

	private Object deleteBooking(Map<String, Object> r) {
		String passenger = (String) s.accounts.user(r.get("iuId")).get("iuId");
		List<Map<String, Object>> list = byLine(passenger).get(lng(r.get("carpoolId"), -1));
		if (list == null) {
			throw new Fail("没有该拼车记录");
		}
		for (Map<String, Object> o : list) {
			if (status(o) <= 2) {
				throw new Fail("拼车尚未结束，不能删除");
			}
		}
		for (Map<String, Object> o : list) {
			o.put("passengerDeleted", true);
		}
		return map();
	}
}

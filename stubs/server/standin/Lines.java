// Stand-in for the app's backend: lines. Publishing and changing a line, price and duration from
// the two points' distance, search by points or cities, recommendations near a position, a line
// with its bookable dates and seats left, and the driver's own lines (cancel, delete).
package standin;

import static standin.StandInServer.dbl;
import static standin.StandInServer.lng;
import static standin.StandInServer.map;
import static standin.StandInServer.need;
import static standin.StandInServer.page;
import static standin.StandInServer.str;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import standin.StandInServer.Fail;

final class Lines {
	private final StandInServer s;
	/** City names by "address|lat,lon", as getPriceAndDuration was told them. */
	private final Map<String, String> cities = new HashMap<>();

	Lines(StandInServer s) {
		this.s = s;
		s.fn("newCarpool", this::newCarpool);
		s.fn("updateCarpool", this::updateCarpool);
		s.fn("getPriceAndDuration", this::priceAndDuration);
		s.fn("carpoolSearch", this::search);
		s.fn("getAdviceCarpool", this::advice);
		s.fn("queryCarpoolByCarpoolId", r -> detail(line(r.get("carpoolId"))));
		s.fn("cancelCarpool", this::cancel);
		s.fn("deleteCarpool", this::delete);
		s.fn("queryFirstPageOwnnerDetailByOwnnerID", this::ownerLines);
		s.fn("queryCarpoolByOwnnerId", r -> map("list", rows(owned(str(r.get("ownerId"))))));
	}

	Map<String, Object> line(Object id) {
		Map<String, Object> l = s.lines.get(lng(id, -1));
		if (l == null) {
			throw new Fail("线路不存在");
		}
		return l;
	}

	static boolean active(Map<String, Object> l) {
		return "0".equals(l.get("state")) && !Boolean.TRUE.equals(l.get("deleted"));
	}

	// ---- publish and change ----

	/** The line's fields from a newCarpool/updateCarpool request, checked. */
	private Map<String, Object> checked(Map<String, Object> r) {
		String owner = (String) s.accounts.user(r.get("accountid")).get("iuId");
		String sa = need(r, "saddress", "起点不能为空");
		String ea = need(r, "eaddress", "终点不能为空");
		if (Double.isNaN(dbl(r.get("startlat"), Double.NaN)) || Double.isNaN(dbl(r.get("startlon"), Double.NaN))) {
			throw new Fail("起点位置不完整");
		}
		if (Double.isNaN(dbl(r.get("endlat"), Double.NaN)) || Double.isNaN(dbl(r.get("endlon"), Double.NaN))) {
			throw new Fail("终点位置不完整");
		}
		long start = lng(r.get("starttime"), 0);
		if (start <= 0) {
			throw new Fail("出发时间不能为空");
		}
		String cycle = "0".equals(str(r.get("cycle"))) ? "0" : "1";
		String isply = "0".equals(str(r.get("isply"))) ? "0" : "1";
		long back = lng(r.get("backtime"), 0);
		if (isply.equals("0") && back <= 0) {
			throw new Fail("返回时间不能为空");
		}
		if (isply.equals("0") && cycle.equals("1") && back < start) {
			throw new Fail("出发时间不能在返回时间之后！");
		}
		String days = days(r.get("workingdays"));
		String backDays = isply.equals("0") ? days(r.get("returnworkingdays")) : "";
		if (cycle.equals("0") && days.isEmpty()) {
			throw new Fail("工作日出发周期不能为空！");
		}
		if (cycle.equals("0") && isply.equals("0") && backDays.isEmpty()) {
			throw new Fail("工作日返回周期不能为空！");
		}
		long seats = lng(r.get("seats"), 0);
		long backSeats = lng(r.get("backseats"), seats);
		if (seats < 1 || seats > 9 || backSeats < 1 || backSeats > 9) {
			throw new Fail("座位数不正确");
		}
		long price = lng(r.get("price"), -1);
		if (price < 0) {
			throw new Fail("价格不正确");
		}
		List<Object> pathway = new ArrayList<>();
		for (Object p : StandInServer.asList(r.get("pathway"))) {
			if (p instanceof Map<?, ?> m && !str(m.get("pname")).isEmpty()) {
				pathway.add(map("pname", str(m.get("pname")), "pathwaylat", str(m.get("pathwaylat")), "pathwaylon",
						str(m.get("pathwaylon"))));
			}
		}
		String sKey = sa + "|" + str(r.get("startlat")) + "," + str(r.get("startlon"));
		String eKey = ea + "|" + str(r.get("endlat")) + "," + str(r.get("endlon"));
		return map("accountid", owner, "saddress", sa, "eaddress", ea, "sprovinceid", str(r.get("sprovinceid")),
				"scityid", str(r.get("scityid")), "eprovinceid", str(r.get("eprovinceid")), "ecityid",
				str(r.get("ecityid")), "scityname", str(r.get("scityname")).isEmpty() ? cities.getOrDefault(sKey, "")
						: str(r.get("scityname")),
				"ecityname", str(r.get("ecityname")).isEmpty() ? cities.getOrDefault(eKey, "") : str(r.get("ecityname")),
				"startlat", str(r.get("startlat")), "startlon", str(r.get("startlon")), "endlat",
				str(r.get("endlat")), "endlon", str(r.get("endlon")), "starttime", start, "backtime",
				isply.equals("0") ? back : null, "isply", isply, "cycle", cycle, "workingdays",
				cycle.equals("0") ? days : "", "returnworkingdays", cycle.equals("0") ? backDays : "", "insurance",
				"1".equals(str(r.get("insurance"))) ? "1" : "0", "price", price, "seats", seats, "backseats",
				backSeats, "waytime", String.valueOf(lng(r.get("waytime"), 0)), "distance",
				dbl(r.get("distance"), 0), "des", str(r.get("des")), "type", str(r.get("type")), "pathway", pathway);
	}

	/** "1,3,5" from any list of weekday digits 1–7. */
	private static String days(Object o) {
		TreeSet<Integer> set = new TreeSet<>();
		for (char c : str(o).toCharArray()) {
			if (c >= '1' && c <= '7') {
				set.add(c - '0');
			}
		}
		StringBuilder b = new StringBuilder();
		for (int d : set) {
			b.append(b.length() == 0 ? "" : ",").append(d);
		}
		return b.toString();
	}

	private Object newCarpool(Map<String, Object> r) {
		Map<String, Object> fields = checked(r);
		long id = s.nextId();
		Map<String, Object> l = map("id", id);
		l.putAll(fields);
		l.put("state", "0");
		l.put("deleted", false);
		l.put("createTime", s.now());
		s.lines.put(id, l);
		return map("id", String.valueOf(id));
	}

	private Object updateCarpool(Map<String, Object> r) {
		Map<String, Object> l = line(r.get("id"));
		if (!l.get("accountid").equals(str(r.get("accountid")))) {
			throw new Fail("只能修改自己发布的线路");
		}
		if (!active(l)) {
			throw new Fail("线路已取消，不能修改");
		}
		if (!"0".equals(str(r.get("cycle")))) {
			// a one-time line's seats come back as its query reports them: those still free on its date
			String date = date(lng(r.get("starttime"), 0)).toString();
			long seats = lng(r.get("seats"), 0);
			r.put("backseats", lng(r.get("backseats"), seats) + s.orderArea.taken((Long) l.get("id"), date, "2"));
			r.put("seats", seats + s.orderArea.taken((Long) l.get("id"), date, "1"));
		}
		l.putAll(checked(r));
		s.orderArea.lineChanged(l);
		return map("id", String.valueOf(l.get("id")));
	}

	private Object cancel(Map<String, Object> r) {
		Map<String, Object> l = line(r.get("carpoolId"));
		if (!"0".equals(l.get("state"))) {
			throw new Fail("线路已取消");
		}
		l.put("state", "1");
		s.orderArea.lineCancelled(l);
		return map();
	}

	private Object delete(Map<String, Object> r) {
		Map<String, Object> l = line(r.get("carpoolId"));
		if ("0".equals(l.get("state"))) {
			throw new Fail("请先取消线路");
		}
		l.put("deleted", true);
		return map();
	}

	// ---- price and distance ----

	/** Great-circle distance in km. */
	static double km(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static double round1(double x) {
		return Math.round(x * 10) / 10.0;
	}

	/** {lat, lon} of "address|lat,lon". */
	private static double[] point(String address) {
		int bar = address.lastIndexOf('|');
		String[] ll = bar < 0 ? new String[0] : address.substring(bar + 1).split(",");
		if (ll.length != 2) {
			throw new Fail("地址信息不完整");
		}
		double lat = dbl(ll[0], Double.NaN), lon = dbl(ll[1], Double.NaN);
		if (Double.isNaN(lat) || Double.isNaN(lon)) {
			throw new Fail("地址信息不完整");
		}
		return new double[] { lat, lon };
	}

	private Object priceAndDuration(Map<String, Object> r) {
		String from = need(r, "startAddress", "起点不能为空");
		String to = need(r, "endAddress", "终点不能为空");
		double[] a = point(from), b = point(to);
		cities.put(from, str(r.get("startCity")));
		cities.put(to, str(r.get("endCity")));
		double mileage = round1(km(a[0], a[1], b[0], b[1]) * 1.2);
		int duration = (int) Math.max(1, Math.ceil(mileage * 60 / 40 - 1e-9));
		double price = round1(Math.max(5.0, mileage * 0.6));
		return map("duration", duration, "mileage", mileage, "price", price);
	}

	// ---- search and recommendations ----

	/** Whether one end of the line fits the asked point or city (an end not asked fits). */
	private static boolean fits(Map<String, Object> l, String end, double lat, double lon, String city, boolean byCity) {
		boolean point = !Double.isNaN(lat) && !Double.isNaN(lon);
		if (!point && city.isEmpty()) {
			return true;
		}
		if (!point || byCity && !city.isEmpty()) {
			return (str(l.get(end + "cityid")) + "00").equals(city);
		}
		String la = end.equals("s") ? "startlat" : "endlat", lo = end.equals("s") ? "startlon" : "endlon";
		return km(lat, lon, dbl(l.get(la), 0), dbl(l.get(lo), 0)) <= 5.0;
	}

	private Object search(Map<String, Object> r) {
		boolean byCity = lng(r.get("carpoolType"), 0) == 1;
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> l : s.lines.values()) {
			if (active(l)
					&& fits(l, "s", dbl(r.get("startLat"), Double.NaN), dbl(r.get("startLon"), Double.NaN),
							str(r.get("startCity")), byCity)
					&& fits(l, "e", dbl(r.get("endLat"), Double.NaN), dbl(r.get("endLon"), Double.NaN),
							str(r.get("endCity")), byCity)) {
				found.add(0, l);
			}
		}
		return map("list", rows(page(found, r.get("pageNum"), r.get("pageSize"), 10)), "pageNum",
				lng(r.get("pageNum"), 1), "pageSize", lng(r.get("pageSize"), 10), "total", found.size());
	}

	private Object advice(Map<String, Object> r) {
		String iuId = str(r.get("iuId"));
		double lat = dbl(r.get("lat"), Double.NaN), lon = dbl(r.get("lon"), Double.NaN);
		List<Map<String, Object>> near = new ArrayList<>();
		Map<Object, Double> dist = new HashMap<>();
		if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
			for (Map<String, Object> l : s.lines.values()) {
				double d = km(lat, lon, dbl(l.get("startlat"), 0), dbl(l.get("startlon"), 0));
				if (active(l) && !l.get("accountid").equals(iuId) && d <= 50.0) {
					near.add(l);
					dist.put(l.get("id"), d);
				}
			}
		}
		near.sort(Comparator.comparing(l -> dist.get(l.get("id"))));
		List<Map<String, Object>> rows = rows(near.size() > 20 ? near.subList(0, 20) : near);
		for (Map<String, Object> row : rows) {
			row.put("juli", round1(dist.get(row.get("id"))));
		}
		return map("arrays", rows);
	}

	/** The list rows (Home, search): the line with its owner's nickname and head image path. */
	List<Map<String, Object>> rows(List<Map<String, Object>> lines) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> l : lines) {
			Map<String, Object> u = s.users.get(l.get("accountid"));
			rows.add(map("id", l.get("id"), "accountid", l.get("accountid"), "saddress", l.get("saddress"),
					"eaddress", l.get("eaddress"), "scityid", l.get("scityid"), "ecityid", l.get("ecityid"),
					"starttime", l.get("starttime"), "backtime", l.get("backtime"), "isply", l.get("isply"), "cycle",
					l.get("cycle"), "workingdays", l.get("workingdays"), "returnworkingdays",
					l.get("returnworkingdays"), "insurance", l.get("insurance"), "price", l.get("price"), "seats",
					String.valueOf(l.get("seats")), "state", l.get("state"), "nick",
					u == null ? "" : u.get("nickName"), "img", u == null ? "" : u.get("imgAddress")));
		}
		return rows;
	}

	// ---- one line with its dates ----

	static LocalDate date(long millis) {
		return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/** The moment of the date at the time of day of the given moment. */
	static long at(LocalDate d, long timeOfDay) {
		LocalTime t = Instant.ofEpochMilli(timeOfDay).atZone(ZoneId.systemDefault()).toLocalTime();
		return d.atTime(t).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** Seats of a leg ("1" out, "2" back) still free on a date. */
	long free(Map<String, Object> l, String date, String leg) {
		long seats = (Long) l.get(leg.equals("1") ? "seats" : "backseats");
		return Math.max(0, seats - s.orderArea.taken((Long) l.get("id"), date, leg));
	}

	/** Seats left for a departure still ahead, or null when none (the screen then disables it). */
	private Object seatsLeft(Map<String, Object> l, String date, String leg, long departure) {
		long n = active(l) && departure > s.now() ? free(l, date, leg) : 0;
		return n > 0 ? n : null;
	}

	private Map<String, Object> detail(Map<String, Object> l) {
		Map<String, Object> d = new LinkedHashMap<>(l);
		d.remove("deleted");
		Map<String, Object> u = s.users.get(l.get("accountid"));
		d.put("nick", u == null ? "" : u.get("nickName"));
		d.put("img", u == null ? "" : u.get("imgAddress"));
		d.put("pathway", new ArrayList<>((List<?>) l.get("pathway")));
		boolean back = "0".equals(l.get("isply"));
		List<Object> childs = new ArrayList<>();
		long start = (Long) l.get("starttime"), end = back ? (Long) l.get("backtime") : 0;
		if ("1".equals(l.get("cycle"))) {
			String date = date(start).toString();
			Object go = seatsLeft(l, date, "1", start), ret = back ? seatsLeft(l, date, "2", end) : null;
			childs.add(map("startDate", start, "restNum", go, "backNum", ret));
			d.put("seats", String.valueOf(go == null ? 0 : go));
			d.put("backseats", String.valueOf(ret == null ? 0 : ret));
		} else {
			String out = str(l.get("workingdays")), in = back ? str(l.get("returnworkingdays")) : "";
			LocalDate today = date(s.now());
			for (int k = 0; k < 7; k++) {
				LocalDate day = today.plusDays(k);
				String dow = String.valueOf(day.getDayOfWeek().getValue());
				boolean goes = out.contains(dow) && at(day, start) > s.now();
				boolean returns = in.contains(dow) && at(day, end) > s.now();
				if (goes || returns) {
					childs.add(map("startDate", at(day, start), "restNum",
							goes ? seatsLeft(l, day.toString(), "1", at(day, start)) : null, "backNum",
							returns ? seatsLeft(l, day.toString(), "2", at(day, end)) : null));
				}
			}
			d.put("seats", String.valueOf(l.get("seats")));
			d.put("backseats", String.valueOf(l.get("backseats")));
		}
		d.put("totalSeats", String.valueOf(l.get("seats")));
		d.put("totalBackseats", String.valueOf(l.get("backseats")));
		d.put("childs", childs);
		return d;
	}

	// ---- the driver's lines ----

	private List<Map<String, Object>> owned(String iuId) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> line : s.lines.values()) {
			if (line.get("accountid").equals(iuId) && !Boolean.TRUE.equals(line.get("deleted"))) {
				l.add(0, line);
			}
		}
		return l;
	}

	private Object ownerLines(Map<String, Object> r) {
		String iuId = (String) s.accounts.user(r.get("iuId")).get("iuId");
		List<Map<String, Object>> rows = new ArrayList<>();
		List<Map<String, Object>> all = owned(iuId);
		for (Map<String, Object> l : page(all, r.get("pageNum"), r.get("pageSize"), 5)) {
			rows.add(map("id", l.get("id"), "saddress", l.get("saddress"), "eaddress", l.get("eaddress"), "isply",
					Integer.parseInt((String) l.get("isply")), "cycle", Integer.parseInt((String) l.get("cycle")),
					"workingdays", l.get("workingdays"), "returnworkingdays", l.get("returnworkingdays"), "starttime",
					l.get("starttime"), "backtime", l.get("backtime") == null ? l.get("starttime") : l.get("backtime"),
					"state", Integer.parseInt((String) l.get("state")), "price", l.get("price"), "seats",
					l.get("seats")));
		}
		return map("list", rows, "pageNum", (int) Math.max(1, lng(r.get("pageNum"), 1)), "pageSize",
				(int) Math.max(1, lng(r.get("pageSize"), 5)), "total", all.size());
	}
}

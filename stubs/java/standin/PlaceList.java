// Part of the stand-in for the Baidu map/search SDK, shared by GeoCoder and SuggestionSearch: the places of
// baidu_places.csv (name,city,district,latitude,longitude) from the class path, searched by city
// and text, and a poster that hands results to the main looper as the real servers' answers arrive.
package standin;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class PlaceList {
	public static final class Place {
		public final String name, city, district;
		public final double latitude, longitude;

		Place(String name, String city, String district, double latitude, double longitude) {
			this.name = name;
			this.city = city;
			this.district = district;
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	private static List<Place> places;

	private PlaceList() {
	}

	private static synchronized List<Place> all() {
		if (places == null) {
			List<Place> list = new ArrayList<Place>();
			try {
				InputStream in = PlaceList.class.getClassLoader().getResourceAsStream("baidu_places.csv");
				if (in == null) {
					throw new IllegalStateException("baidu_places.csv is not on the class path");
				}
				BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line = r.readLine(); // header
				while ((line = r.readLine()) != null) {
					String[] f = line.split(",");
					if (f.length < 5) {
						continue;
					}
					list.add(new Place(f[0].trim(), f[1].trim(), f[2].trim(),
							Double.parseDouble(f[3].trim()), Double.parseDouble(f[4].trim())));
				}
				r.close();
			} catch (java.io.IOException e) {
				throw new IllegalStateException("cannot read baidu_places.csv", e);
			}
			places = list;
		}
		return places;
	}

	/** The text with the city name (if it starts with it) taken off, trimmed; "" for null. */
	private static String stripCity(String city, String text) {
		String t = text == null ? "" : text.trim();
		if (city != null && city.length() > 0 && t.startsWith(city)) {
			t = t.substring(city.length()).trim();
		}
		return t;
	}

	/** The place of the city whose name is the address (the city name may precede it), or null. */
	public static Place find(String city, String address) {
		String name = stripCity(city, address);
		if (city == null || name.length() == 0) {
			return null;
		}
		for (Place p : all()) {
			if (p.city.equals(city) && p.name.equals(name)) {
				return p;
			}
		}
		return null;
	}

	/** The places of the city whose name contains the keyword (city name prefix taken off); empty text finds none. */
	public static List<Place> search(String city, String keyword) {
		List<Place> found = new ArrayList<Place>();
		String text = stripCity(city, keyword);
		if (city == null || text.length() == 0) {
			return found;
		}
		for (Place p : all()) {
			if (p.city.equals(city) && p.name.contains(text)) {
				found.add(p);
			}
		}
		return found;
	}

	/** Runs the task later on the main looper, as the SDK's answers arrive after the call has returned. */
	public static void post(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}

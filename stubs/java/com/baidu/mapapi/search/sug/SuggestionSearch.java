// Stand-in for the Baidu search SDK's place suggestions (Baidu's servers): searches the shipped
// place list of the city for names containing the typed text and answers later on the main looper.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import standin.PlaceList;

public class SuggestionSearch {
	private OnGetSuggestionResultListener listener;
	private boolean destroyed;

	private SuggestionSearch() {
	}

	public static SuggestionSearch newInstance() {
		return new SuggestionSearch();
	}

	public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
		this.listener = listener;
	}

	public boolean requestSuggestion(SuggestionSearchOption option) {
		if (destroyed || option == null) {
			return false;
		}
		final String city = option.city;
		final String keyword = option.keyword;
		PlaceList.post(new Runnable() {
			public void run() {
				if (destroyed || listener == null) {
					return;
				}
				List<SuggestionResult.SuggestionInfo> list = new ArrayList<SuggestionResult.SuggestionInfo>();
				for (PlaceList.Place p : PlaceList.search(city, keyword)) {
					SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
					info.key = p.name;
					info.city = p.city;
					info.district = p.district;
					info.pt = new LatLng(p.latitude, p.longitude);
					list.add(info);
				}
				listener.onGetSuggestionResult(new SuggestionResult(list));
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
		listener = null;
	}
}

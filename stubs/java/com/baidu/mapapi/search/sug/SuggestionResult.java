// Stand-in for the Baidu search SDK's suggestion answer: the matching places, or null when none match.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class SuggestionResult extends SearchResult {
	public static class SuggestionInfo {
		public String key;
		public String city;
		public String district;
		public LatLng pt;

		@Override
		public String toString() {
			return city + district + key + "(" + pt + ")";
		}
	}

	private final List<SuggestionInfo> suggestions;

	public SuggestionResult(List<SuggestionInfo> suggestions) {
		this.suggestions = suggestions == null || suggestions.isEmpty() ? null : suggestions;
		error = this.suggestions == null ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR;
	}

	public List<SuggestionInfo> getAllSuggestions() {
		return suggestions;
	}
}

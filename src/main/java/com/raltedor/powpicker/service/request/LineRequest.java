/*
 * Builds one JSON request per carpool operation and posts it through BaseRequest. Each method is
 * meant to be called once on its own instance, and the reply goes to the given handler with
 * BaseRequest's codes.
 */
package com.raltedor.powpicker.service.request;

import android.os.Handler;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 线路的请求：发布、修改、搜索、推荐、价格和下单
 */
public class LineRequest extends BaseRequest {

	public void queryCarpoolByCarpoolId(String carpoolId, Handler handler) {
		post("queryCarpoolByCarpoolId", params("carpoolId", carpoolId), handler);
	}

	/**
	 * The caller's JSONObject is sent as the request object itself, not wrapped by params.
	 */
	public void newCarpool(JSONObject carpool, Handler handler) {
		post("newCarpool", carpool, handler);
	}

	public void updateCarpool(JSONObject carpool, Handler handler) {
		post("updateCarpool", carpool, handler);
	}

	/**
	 * The method is named canelCarpool, but the server function it sends is cancelCarpool.
	 */
	public void canelCarpool(String carpoolId, Handler handler) {
		post("cancelCarpool", params("carpoolId", carpoolId), handler);
	}

	public void deleteCarpool(String carpoolId, Handler handler) {
		post("deleteCarpool", params("carpoolId", carpoolId), handler);
	}

	/**
	 * The search map is converted recursively; nested maps and lists become JSON objects and
	 * arrays.
	 */
	public void carpoolSearch(Map<String, Object> search, Handler handler) {
		post("carpoolSearch", params(search), handler);
	}

	public void getPriceAndDuration(String startAddress, String endAddress, String startCity, String endCity,
			Handler handler) {
		post("getPriceAndDuration", params("startAddress", startAddress, "endAddress", endAddress, "startCity",
				startCity, "endCity", endCity), handler);
	}

	public void getAdviceCarpool(String iuId, String lat, String lon, Handler handler) {
		post("getAdviceCarpool", params("iuId", iuId, "lat", lat, "lon", lon), handler);
	}

	/**
	 * orders becomes a JSON array with one object per map.
	 */
	public void newCarpoolOrder(List<Map<String, Object>> orders, Handler handler) {
		post("newCarpoolOrder", params("orders", orders), handler);
	}

	/**
	 * orderIds becomes a JSON array of strings.
	 */
	public void priceByOrderIds(List<String> orderIds, Handler handler) {
		post("priceByOrderIds", params("orderIds", orderIds), handler);
	}
}

/*
 * Builds and posts the requests behind the driver and passenger trip and order screens through
 * BaseRequest. Each argument's Java type sets its JSON type: int ids and page numbers go out as
 * numbers, String ones as strings, and lists and arrays as JSON arrays.
 */
package com.raltedor.powpicker.service.request;

import android.os.Handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的用车的请求：车主的线路与订单，乘客的拼车与订单
 */
public class MyLanecarRequest extends BaseRequest {

	public void newCarpoolOrder(String carpoolId, String passenerId, String splyType, String goTime,
			String insuranceName, String insuranceCard, Handler handler) {
		Map<String, Object> order = new HashMap<String, Object>();
		order.put("carpoolId", carpoolId);
		order.put("passenerId", passenerId);
		order.put("splyType", splyType);
		order.put("goTime", goTime);
		order.put("insuranceName", insuranceName);
		order.put("insuranceCard", insuranceCard);
		// Wrapping the single order map in an Object[] sends orders as a one-element array of
		// objects, the same shape LineRequest.newCarpoolOrder builds from a list.
		post("newCarpoolOrder", params("orders", new Object[] { order }), handler);
	}

	public void agreeOrRejectOrder(String orderId, int agreeOrRefuse, String payPassword, Handler handler) {
		// agreeOrRefuse is an int, so it goes out as a JSON number.
		post("agreeOrRejectOrder", params("orderId", orderId, "agreeOrRefuse", agreeOrRefuse, "payPassword",
				payPassword), handler);
	}

	public void cancelOrder(List<String> orderIds, int cancelType, String payPassword, Handler handler) {
		post("cancelOrder", params("orderIds", orderIds, "cancelType", cancelType, "payPassword", payPassword),
				handler);
	}

	public void passenerDeleteCarpool(int carpoolId, String iuId, Handler handler) {
		// carpoolId is an int here, so it is sent as a number, whereas LineRequest sends carpoolId
		// as a string.
		post("passenerDeleteCarpool", params("carpoolId", carpoolId, "iuId", iuId), handler);
	}

	public void confirmOrder(String orderId, String payPassword, Handler handler) {
		post("confirmOrder", params("orderId", orderId, "payPassword", payPassword), handler);
	}

	public void payOrder(String payPassword, String[] orderIds, Handler handler) {
		// A String[] is an Object[], so orderIds becomes a JSON array of strings.
		post("payOrder", params("payPassword", payPassword, "orderIds", orderIds), handler);
	}

	public void queryCarpoolByOwnnerId(String ownerId, Handler handler) {
		post("queryCarpoolByOwnnerId", params("ownerId", ownerId), handler);
	}

	public void queryFirstPageOwnnerDetailByOwnnerID(String iuId, int pageNum, int pageSize, Handler handler) {
		post("queryFirstPageOwnnerDetailByOwnnerID", params("iuId", iuId, "pageNum", pageNum, "pageSize",
				pageSize), handler);
	}

	public void cancelCarpool(int carpoolId, Handler handler) {
		// Uses the same server function as LineRequest.canelCarpool, but sends the id as a number.
		post("cancelCarpool", params("carpoolId", carpoolId), handler);
	}

	public void deleteCarpool(int carpoolId, Handler handler) {
		post("deleteCarpool", params("carpoolId", carpoolId), handler);
	}

	public void appQuerySecondPageOwnnerDetailByOwnnerID(String carpoolId, int pageNum, int pageSize,
			Handler handler) {
		post("appQuerySecondPageOwnnerDetailByOwnnerID", params("carpoolId", carpoolId, "pageNum", pageNum,
				"pageSize", pageSize), handler);
	}

	public void queryFirstPagePassenerDetailByPassenerID(String iuId, String pageNum, String pageSize,
			Handler handler) {
		// pageNum and pageSize are Strings in this method, so they go out as JSON strings such as
		// "1", unlike the int paging of the other page queries.
		post("queryFirstPagePassenerDetailByPassenerID", params("iuId", iuId, "pageNum", pageNum, "pageSize",
				pageSize), handler);
	}

	public void querySecondPagePassenerDetailByPassenerID(String carpoolId, String passenerId, int pageNum,
			int pageSize, Handler handler) {
		post("querySecondPagePassenerDetailByPassenerID", params("carpoolId", carpoolId, "passenerId",
				passenerId, "pageNum", pageNum, "pageSize", pageSize), handler);
	}

	public void getOrder(String orderId, Handler handler) {
		post("getOrder", params("orderId", orderId), handler);
	}
}

/*
 * Each method except getLL forwards its arguments and the caller's Handler to the same-named
 * method on a new LineRequest. getLL instead sends the lookup through HTTPRequest.getLocation. No
 * method returns a value, so the Handler is the only thing the caller hands over for the outcome.
 * The static Context is the only state; each constructor call replaces it, and no method here
 * reads it.
 */
package com.raltedor.powpicker.logic;

import android.content.Context;
import android.os.Handler;

import com.raltedor.powpicker.service.request.LineRequest;
import com.raltedor.powpicker.services.HTTPRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LineManager {
	/**
	 * Static, so every LineManager shares the Context from the most recent constructor call.
	 */
	private static Context context;

	public LineManager(Context context) {
		LineManager.context = context;
	}
	
	/**
	 * 查询车辆信息 by line
	 */
	public void queryCarpoolByCarpoolId(String carpoolId,Handler queryCarpoolByCarpoolIdHandler){
		LineRequest request = new LineRequest();
		request.queryCarpoolByCarpoolId(carpoolId,queryCarpoolByCarpoolIdHandler);
	}
	
	/**
	 * 车主新建拼车线路
	 * carpool
		(
			delmark,d_latd,d_latd,d_addr,s_latd,s_latd,s_addr,startCity,deadLine,deadTime,endCity,startCityId,endCityId,lineSystem
			piFirst,seats,goDate,goTime,arrTime,hasLeftSeats,piSecond,piZd,piThird,remark,islongLine,iuId,orderMode
		)
	 */
	public void newCarpool(JSONObject map,Handler newCarpoolHandler){
		// The JSONObject goes to LineRequest as it is; none of the keys listed above are checked
		// or filled in here.
		LineRequest request = new LineRequest();
		request.newCarpool(map, newCarpoolHandler);
	}
	
	/**
	 * 车主修改拼车线路
		carpoolId,d_latd,d_latd,d_addr,s_latd,s_latd,s_addr,startCity,deadLine,deadTime,endCity,startCityId,endCityId,lineSystem
		piFirst,seats,goDate,goTime,arrTime,hasLeftSeats,piSecond,piZd,piThird,remark,islongLine
	 */
	public void updateCarpool(JSONObject map,Handler updateCarpoolHandler){
		LineRequest request = new LineRequest();
		request.updateCarpool(map,updateCarpoolHandler);
	}
	
	/**
	 * 车主取消拼车
	 * @param carpoolId
	 * @param canelCarpoolHandler
	 */
	public void canelCarpool(String carpoolId,Handler canelCarpoolHandler){
		LineRequest request = new LineRequest();
		request.canelCarpool(carpoolId,canelCarpoolHandler);
	}
	
	/**
	 * 车主删除拼车
	 */
	public void deleteCarpool(String carpoolId,Handler deleteCarpoolHandler){
		LineRequest request = new LineRequest();
		request.deleteCarpool(carpoolId,deleteCarpoolHandler);
	}
	/**
	 * line 拼车搜索
	 * @param map
	 */
	public void carpoolSearch(Map<String, Object> map,Handler carpoolSearchHandler){
		// Search criteria come as a plain Map, while newCarpool and updateCarpool take a
		// JSONObject.
		LineRequest  request = new LineRequest();
		request.carpoolSearch(map, carpoolSearchHandler);
	}
	
	/**
	 * 乘客里查询价格
	 */
	public void getPriceAndDuration(String startAddress, String endAddress, String startCity,
			String endCity, Handler getPriceAndDurationHandler){
		LineRequest request = new LineRequest();
		// The four address and city strings are forwarded as they are, with no empty or null
		// check.
		request.getPriceAndDuration(startAddress, endAddress, startCity, endCity, getPriceAndDurationHandler);
		
	}
	
	
	/**
	 * 获取推荐拼友
	 */
	public void getAdviceCarpool(String iuId,String lat,String lon,Handler getAdviceCarpoolHandler){
		LineRequest  request = new LineRequest();
		request.getAdviceCarpool(iuId,lat,lon,getAdviceCarpoolHandler);
	}
	
	
	/**
	 *  乘客拼车下单
	 */
	public void newCarpoolOrder(List<Map<String, Object>> orderJsons,Handler newCarpoolOrderHandler){
		LineRequest request = new LineRequest();
		// Several order maps travel in one request, unlike MyLanecarManager.newCarpoolOrder, which
		// takes one order as separate strings.
		request.newCarpoolOrder(orderJsons, newCarpoolOrderHandler);
	}
	
	
	
	public void priceByOrderIds(List<String> orderIds,Handler priceByOrderIdsHandler){
		// All listed order ids go in a single request.
		LineRequest request = new LineRequest();
		request.priceByOrderIds(orderIds, priceByOrderIdsHandler);
	}

	/**
	 * 获取经纬度
	 * city:字符串类型，城市名称
	 * addr:字符串类型，地点
	 */
	public void getLL(String city,String addr,Handler getLLHandler){
		LineRequest request = new LineRequest();
		HTTPRequest request2 = new HTTPRequest();
		// The lookup goes through HTTPRequest rather than LineRequest, passing the same Handler
		// the caller gave.
		request2.getLocation(city, addr, getLLHandler);
	}
	

}

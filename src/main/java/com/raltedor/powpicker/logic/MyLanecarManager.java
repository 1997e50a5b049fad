/*
 * Each request method forwards its arguments and the caller's Handler to a method on a new
 * MyLanecarRequest. Most keep the same name; canelCarpool calls cancelCarpool. Nothing is
 * returned, so the Handler passed in is the only thing the caller hands over for the outcome. The
 * static Context is replaced by every constructor call and is not read by any method here.
 */
package com.raltedor.powpicker.logic;

import android.content.Context;
import android.os.Handler;

import com.raltedor.powpicker.service.request.MyLanecarRequest;

import java.util.List;

public class MyLanecarManager {
/**
 * Static, so all instances share the Context of the latest constructor call.
 */
private static Context context;
	
	public MyLanecarManager(Context context){
		MyLanecarManager.context=context;
	}

	/**
	 * 乘客拼车下单
	 * carpoolId,passenerId,splyType,goTime,insuranceName,insuranceCard
	 * 参数类型:字符串 
	 */
	public void newCarpoolOrder(String carpoolId,String passenerId,String splyType,
			String goTime,String inusranceName,String insuranceCard,Handler newCarpoolOrderHandler){
		MyLanecarRequest request=new MyLanecarRequest();
		// One order per call as separate strings, unlike LineManager.newCarpoolOrder, which takes
		// a list of order maps.
		request.newCarpoolOrder(carpoolId, passenerId, splyType, goTime,inusranceName,insuranceCard, newCarpoolOrderHandler);
	}
	
	/**
	 * 同意或拒绝乘客的单单
	 * @param orderId:字符串
	 * @param agreeOrRefuse
	 * @param payPassword
	 */
	public void agreeOrRejectOrder(String orderId,int agreeOrRefuse,String payPassword,Handler agreeOrRejectOrderHandler){
		MyLanecarRequest request=new MyLanecarRequest();
		// The int decision and the pay password are forwarded unchanged; no value range is checked
		// here.
		request.agreeOrRejectOrder(orderId,agreeOrRefuse,payPassword,agreeOrRejectOrderHandler);
	}
	
	/**
	 * 车主取消订单
	 * @param orderIds
	 * @param cancelType
	 * @param canelOrderHandler
	 */
	public void cancelOrder(List<String> orderIds,int cancelType,String payPassword,Handler canelOrderHandler){
		MyLanecarRequest request=new MyLanecarRequest();
		// Several order ids are cancelled in one request; cancelType is passed through as given.
		request.cancelOrder(orderIds,cancelType,payPassword,canelOrderHandler);
	}
	
	/**
	 * 乘客删除拼车线路
	 * carpoolId:Integer
	 * iuiId:字符串类型
	 * @param passenerDeleteCarpoolHandler
	 */
	public void passenerDeleteCarpool(int carpoolId,String iuiId,Handler passenerDeleteCarpoolHandler){
		MyLanecarRequest request=new MyLanecarRequest();
		// Takes the carpool id as an int, while LineManager's carpool methods take it as a String.
		request.passenerDeleteCarpool(carpoolId, iuiId, passenerDeleteCarpoolHandler);
	}
	
	/**
	 * 乘客确认订单
	 * @param orderId
	 * @param payPassword
	 * @param confirmOrderHandler
	 */
	public void confirmOrder(String orderId,String payPassword,Handler confirmOrderHandler){
		MyLanecarRequest request=new MyLanecarRequest();
		request.confirmOrder(orderId,payPassword, confirmOrderHandler);
	}
	
	/**
	 * 支付订单
	 */
	public void payOrder(String payPassword,String[] orderIds,Handler payOrderHandler){
		MyLanecarRequest request=new MyLanecarRequest();
		// Order ids come as an array here but as a List in cancelOrder.
		request.payOrder(payPassword, orderIds, payOrderHandler);
	}
	
	/**
	 * line项目 车主根据车主id查询拼车订单
	 */
	public void queryCarpoolByOwnnerId(String ownerId,Handler queryCarpoolByOwnnerIdHandler){
		MyLanecarRequest request= new MyLanecarRequest();
		request.queryCarpoolByOwnnerId(ownerId, queryCarpoolByOwnnerIdHandler);
	}
	
	/**
	 * 查询第一页车主拼车线路详情
	 * pageSize=页面大小
	 * pageIndex=当前页是第几页
	 */
	public void queryFirstPageOwnnerDetailByOwnnerID(String iuId,int pageIndex,int pageSize,Handler queryHander){
		MyLanecarRequest request = new MyLanecarRequest();
		// Page index and size are forwarded without range checks, so a zero or negative value
		// reaches the request as is.
		request.queryFirstPageOwnnerDetailByOwnnerID(iuId, pageIndex, pageSize,queryHander);
	}
	
	/**
	 * 车主根据线路ID取消或者删除  我的的拼车
	 */
	public void canelCarpool(int carpoolId,Handler cancleCarpoolHandler){
		MyLanecarRequest request = new MyLanecarRequest();
		// The method name differs from the request method it calls, cancelCarpool.
		request.cancelCarpool(carpoolId, cancleCarpoolHandler);
	}
	
	
	/**
	 * 删除车主发布的拼车
	 */
	public void deleteCarpool(int carpoolId,Handler deleteCarpoolHandler){
		MyLanecarRequest request = new MyLanecarRequest();
		// Uses MyLanecarRequest with an int id, whereas LineManager.deleteCarpool uses LineRequest
		// with a String id.
		request.deleteCarpool(carpoolId, deleteCarpoolHandler);
	}
	
	
	
	
	
	/**
	 * 查询第二页车主拼车线路详情
	 * 车主订单列表详情
	 * carpoolId:字符串类型
	 * pageIndex:Integer
	 * pageSize:Integer
	 * @param sHandler
	 */
	public void appQuerySecondPageOwnnerDetailByOwnnerID(String carpoolId,
			int pageIndex,int pageSize,Handler sHandler){
		MyLanecarRequest request = new MyLanecarRequest();
		// The second-level page is keyed by carpoolId rather than the owner's user id used for the
		// first page.
		request.appQuerySecondPageOwnnerDetailByOwnnerID(carpoolId, pageIndex, pageSize, sHandler);
	}
	
	
	public void queryFirstPagePassenerDetailByPassenerID(String iuid,String iDisplayStart,String iDisplayLength,Handler handler){
		// Paging values arrive as Strings, unlike the int pageIndex and pageSize of the
		// neighbouring queries, and are forwarded as they are.
		MyLanecarRequest request = new MyLanecarRequest();
		request.queryFirstPagePassenerDetailByPassenerID(iuid, iDisplayStart, iDisplayLength, handler);
	}
	
	public void querySecondPagePassenerDetailByPassenerID(String carpoolId,String passenerId,int pageIndex,int pageSize,Handler handler){
		MyLanecarRequest request = new MyLanecarRequest();
		// Needs both the carpool id and the passenger id to select one passenger's details on a
		// carpool.
		request.querySecondPagePassenerDetailByPassenerID(carpoolId, passenerId, pageIndex, pageSize, handler);
	}

    /**
     * TO GET THE ORDER
     */
    public void getOrder(String orderId,Handler getOrderHandler){
        MyLanecarRequest request = new MyLanecarRequest();
        // A single order id is looked up; the result goes only to the given Handler.
        request.getOrder(orderId,getOrderHandler);
    }
	
	
}

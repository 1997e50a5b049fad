/*
 * Resolves a city and address to coordinates with the Baidu map SDK's geocoder and reports the
 * outcome to an Android Handler. Each constructor creates a GeoCoder and registers this object as
 * its listener. getLocation stores the handler to reply to and starts an asynchronous lookup,
 * whose result arrives in onGetGeoCodeResult. That callback wraps the answer in a JSON envelope
 * with code, msg and a response object that holds lng and lat as strings, then sends it as a
 * Message. Reverse geocoding results are ignored.
 */
package com.raltedor.powpicker.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import org.json.JSONObject;

public class HTTPRequest implements OnGetGeoCoderResultListener {
    private Handler handle = null;
    private GeoCoder mSearch = null;
    private BaiduMap mBaiduMap = null;
    private MapView mMapView = null;

    public HTTPRequest() {
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);
    }

    public HTTPRequest(Handler handle) {
        this.handle = handle;
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);
    }

    public HTTPRequest(Handler handle, Context context) {
        this.handle = handle;
        // This constructor also initializes the map SDK with the given context before creating the
        // geocoder.
        SDKInitializer.initialize(context);
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);
    }

    public void getLocation(String city, String address, Handler handle)// 根据地址获取经纬度坐标
    {
        this.handle = handle;
        mSearch.geocode(new GeoCodeOption().city(city).address(address));//地址编码
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
        JSONObject object = new JSONObject();
        JSONObject json = new JSONObject();
        Message msg = new Message();
        try {
            // A null result or any SDK error code takes the failure branch, which leaves the
            // response object empty.
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                //获取经纬度失败
                json.put("code", "000001");
                json.put("msg", "查询失败，没有该地址数据");
                json.put("response", object);
                msg.what = 300;
            } else {
                String lng = result.getLocation().longitude + "";//经度
                String lat = result.getLocation().latitude + "";//纬度
                json.put("code", "000000");
                json.put("msg", "SUCCESS");
                object.put("lng", lng);
                object.put("lat", lat);
                json.put("response", object);
                // Both branches use message what 300, so receivers tell success from failure by
                // the code field, "000000" versus "000001".
                msg.what = 300;
            }
        } catch (Exception e) {
            // If building the JSON throws, what becomes 310 and the partly filled envelope is
            // still sent.
            msg.what = 310;
            e.printStackTrace();
        }
        Log.e("result", String.valueOf(result));
        Log.e("**onGetGeoCodeResult**", json.toString());
        msg.obj = json;
        handle.sendMessage(msg);
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

    }
}

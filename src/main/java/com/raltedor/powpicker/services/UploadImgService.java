/*
 * Uploads an image off the main thread and reports the outcome to a caller's Handler.
 * upLoadIMGinBack stores the name, bytes and handler, then starts an AsyncTask whose background
 * step posts an ongoing notification and sends the bytes as a multipart POST. The reply text
 * reaches the handler as message 324, and a failed upload is reported as 311 when the task ends on
 * the main thread. That same step clears the static busy flag and the notification. A
 * "gsmcc_finish" broadcast, sent by quit(), stops the service through sInstance.
 */
package com.raltedor.powpicker.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.Main;
import com.raltedor.powpicker.activity.MainActivityGroup;
import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.service.download.ImageObj;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadImgService extends Service {
	private final String TAG = this.getClass().getSimpleName();

	private Looper mServiceLooper;
	
	/**
	 * Set to the system-started service by onCreate, or to a plain object built by getInstance
	 * when none exists; the finish receiver and onDestroy stop the service through it.
	 */
	private static UploadImgService sInstance = null;

	Context mContext;
	
	/**
	 * Static so callers can check it without an instance; set when an upload starts and cleared
	 * when any upload task finishes, so with two uploads running the first to end clears it.
	 */
	private static boolean isUploadingPhoto = false;
	private imageDataInfo imageInfo;
	
	public static final String UPLOAD_IDCARD_SUCCESS = "com.raltedor.powpicker.uploadIDCardSuccess";
	
	public static final String UPLOAD_DLIMG_SUCCESS = "com.raltedor.powpicker.uploadDLIMGSuccess";

	String url = "";
	
	@Override
	public void onCreate() {
		HandlerThread thread = new HandlerThread("UploadImgService");
		thread.start();

		mServiceLooper = thread.getLooper();
		if(mServiceLooper == null)
        {
            System.out.println("error");
            Log.e(TAG, "Creating Service error");
       }
		else
		{
			mContext = this;
			sInstance = new UploadImgService();
			sInstance = this;
			imageInfo = new imageDataInfo();
			// Registered only on this branch and unregistered in onDestroy; the broadcast it
			// listens for is the one quit() sends.
			IntentFilter finishFilter = new IntentFilter("gsmcc_finish");
			registerReceiver(mFinishReceiver, finishFilter);
		}
	}

	// 接收停止信号
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (sInstance != null) {
				sInstance.stopSelf();
			}
		}

	};
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Log.v(TAG, "Destroying " + TAG);

		mServiceLooper.quit();
		sInstance.stopSelf();
		unregisterReceiver(mFinishReceiver);
	}

	public static UploadImgService getInstance() {
		if (sInstance == null) {
			sInstance = new UploadImgService();
			// Not started by Android, so it has no context of its own: its notices go through the
			// application.
			sInstance.mContext = Main.getInstance();
		}
		return sInstance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Stops the service indirectly: the receiver registered in onCreate catches this broadcast and
	 * calls stopSelf on sInstance.
	 */
	public void quit() {
		sendBroadcast(new Intent("gsmcc_finish"));
	}
	
	public static boolean isUploadingPhoto() {
		return isUploadingPhoto;
	}
	
	public class imageDataInfo{
		public String name = "";
		public byte[] data = null;
	}
	
	/**
	 * data must not be null, since its length is read first. Each call replaces the stored image
	 * and the handler field, and uploadFile reads that field while it runs, so a later call
	 * changes which handler an earlier upload reports to.
	 */
	public void upLoadIMGinBack(String imgName, byte[] data, Handler handler) {
		System.out.println("imgName:" + imgName);
		System.out.println("data:" + data.length);
		System.out.println("handler:" + (handler != null));
		this.imageInfo = new imageDataInfo();
		imageInfo.name = imgName;
		imageInfo.data = data;
		this.handler = handler;
		isUploadingPhoto = true;
		
		AsyncPhotoUpLoader mAsyncPhotoUpLoader = new AsyncPhotoUpLoader();
		System.out.println("++++++++++");
		mAsyncPhotoUpLoader.execute(imageInfo);
		System.out.println("------------");
	}

	private Handler handler = null;
	/**
	 * Yields 1 when uploadFile returns true and 0 otherwise. onPostExecute runs on the main thread
	 * and clears the upload state whatever the result; on 0 it sends the handler 311.
	 */
	private class AsyncPhotoUpLoader extends AsyncTask<imageDataInfo, Void, Integer> {
		@Override
		protected Integer doInBackground(imageDataInfo... params) {
			imageDataInfo param = params[0];
			Integer result = 0;
			try {
				showNotification();
				
				boolean uploadSuccess = uploadFile(param.name, param.data); 
				if (uploadSuccess) {
					result = 1;
				}
			} catch (Exception e) {
				Log.e(TAG, "Cannot load photo " + param.name, e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.d(TAG, "Upload photo Success");
			imageInfo = null;
			isUploadingPhoto = false;
			hideNotification();
			// A failed upload is told to the handler as 311.
			if (result == 0 && handler != null) {
				handler.sendEmptyMessage(311);
			}
		}
	}
	/**
	 * Returns true only when the body was written and the whole reply was read; any exception on
	 * the way is printed and yields false.
	 */
	private boolean uploadFile(String imgName,byte[] data){
		boolean val = false;
		ImageObj result = new ImageObj();
		try{

			String end = "\r\n";
			String twoHyphens = "--";
			// The boundary is ten dashes plus the current time in milliseconds; each part line
			// puts two more dashes in front, and the closing line also adds two after.
			String boundary = "----------"+System.currentTimeMillis();
			// The endpoint is the service URL with "/invoke.action" swapped for "/upload.action";
			// if that text is absent the URL is used unchanged.
			String actionUrl = Variable.SERVER_SOFT_URL.replace("/invoke.action", "/upload.action");

			URL uurl = new URL(actionUrl);
			HttpURLConnection conn = (HttpURLConnection) uurl.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type","multipart/form-data; boundary="+ boundary);

			DataOutputStream ds = new  DataOutputStream(conn.getOutputStream());

			ds.writeBytes(twoHyphens + boundary + end);
			// The file goes in a form field named upload; writeBytes keeps only the low eight bits
			// of each char, so the filename is sent one byte per character.
			ds.writeBytes("Content-Disposition: form-data; "
					+ "name=\"upload\";filename=\"" + imgName + "\"" + end);
			ds.writeBytes("Content-Type:application/octet-stream" + end);
			ds.writeBytes(end);

			InputStream is = new ByteArrayInputStream(data);
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];

			int length = -1;

			// Copies the in-memory bytes in 1024-byte chunks; 2500 bytes go out as 1024, 1024 and
			// 452.
			while((length = is.read(buffer)) != -1){
				ds.write(buffer, 0, length);
			}

			ds.writeBytes(end);
			ds.writeBytes(twoHyphens+boundary+twoHyphens+end);

			is.close();

			ds.flush();
			BufferedReader br = null;
			StringBuffer buff = new StringBuffer();
			// An IOException while reading the reply (an error status) ends the upload as failed.
			try{

				br = new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf-8"));

				String temp = "";
				// readLine drops line breaks, so a multi-line reply reaches the handler joined
				// into one string.
				while((temp = br.readLine())!=null){
					buff.append(temp);
				}
				result.setName(buff.toString());
				result.setHandler(handler);
				Message msg = new Message();
				msg.what = 324;
				msg.obj = buff.toString();
				// Needs a non-null handler: a null one throws here, the outer catch absorbs it and
				// the result is false even though the server replied.
				handler.sendMessage(msg);
			}
			catch(IOException e){
				e.printStackTrace();
				throw e;
			}
			finally{
				if(br!=null){
					try{
						br.close();
					}
					catch(IOException e){
						e.printStackTrace();
					}
				}
			}
			ds.close();
			val = true;
		}
		catch(Exception execption){
			execption.printStackTrace();
		}
		return val;
	}
	/**
	 * Runs on the worker thread, since doInBackground calls it. The notification id is the
	 * report_img_uploading resource, the same id hideNotification cancels. FLAG_NO_CLEAR keeps the
	 * user from clearing it, and tapping it opens MainActivityGroup in a task with the activities
	 * above it cleared.
	 */
	private void showNotification()
	{
		NotificationManager mNotificationManager = (NotificationManager)mContext.getSystemService(
				Context.NOTIFICATION_SERVICE);
		CharSequence Ticker = mContext.getString(R.string.report_img_uploading);

		Intent notIntent = new Intent(mContext, MainActivityGroup.class);
		notIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity
				(mContext, R.string.app_name, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(mContext).setSmallIcon(R.drawable.push)
				.setTicker(Ticker).setWhen(System.currentTimeMillis())
				.setContentTitle(mContext.getString(R.string.report_img_uploading))
				.setContentText(mContext.getString(R.string.do_not_exit_app)).setContentIntent(contentIntent).build();
		notification.flags = Notification.FLAG_AUTO_CANCEL|Notification.FLAG_NO_CLEAR;
		mNotificationManager.notify(R.string.report_img_uploading, notification);
	}
	public void hideNotification()
	{
		NotificationManager mNotificationManager = 
			(NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(R.string.report_img_uploading);
	}
}

/*
 * Base for the per-call request classes. A subclass method builds a JSON request and calls post,
 * which puts this object on the TaskQueue. runTask, when it runs, sends the POST and reports the
 * reply. A timer and the queue callbacks can also end the call, and the answered flag ensures the
 * handler gets at most one message, whichever path comes first.
 */
package com.raltedor.powpicker.service.request;

import android.os.Handler;
import android.util.Log;

import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.service.http.cookie.CookieManager;
import com.raltedor.powpicker.service.threadpool.TaskObject;
import com.raltedor.powpicker.service.threadpool.TaskQueue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One call to the server: POSTs {"function": name, "request": {params}} to
 * Variable.SERVER_SOFT_URL as a task of the TaskQueue. The reply text reaches the handler as
 * what=300; a failed connection or a timeout gives 310, an error status 311.
 */
public abstract class BaseRequest implements TaskObject {
	private static final String TAG = "BaseRequest";
	private static final int TIMEOUT = 20000;
	private String function;
	private JSONObject request;
	private Handler handler;
	private int timeStamp;
	private TimerTask timeoutTask;
	private Timer timer;
	/**
	 * Set once the handler has been told or the task was cancelled; any later result is dropped.
	 */
	private boolean answered = false;

	/**
	 * Meant for one call per instance: a second post overwrites the fields, and once the first
	 * call has answered, the second reply is dropped. getInstance installs the shared cookie
	 * handler before any connection is opened.
	 */
	protected void post(String function, JSONObject request, Handler handler) {
		this.function = function;
		this.request = request;
		this.handler = handler;
		CookieManager.getInstance();
		TaskQueue.getInstance().addTask(this);
	}

	/**
	 * Builds the request object from name/value pairs; maps and lists become JSON objects and
	 * arrays.
	 */
	protected static JSONObject params(Object... nameValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < nameValues.length; i += 2) {
				json.put((String) nameValues[i], wrap(nameValues[i + 1]));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The map must not be null: wrap turns null into JSONObject.NULL, which is not a JSONObject,
	 * so the cast would throw.
	 */
	protected static JSONObject params(Map<String, Object> map) {
		return (JSONObject) wrap(map);
	}

	/**
	 * Converts values recursively: maps become JSON objects with keys from String.valueOf,
	 * collections and object arrays become JSON arrays, and null becomes JSONObject.NULL so the
	 * key stays present. A plain null passed to org.json's put would remove the key. Primitive
	 * arrays such as int[] are not Object[] and pass through unchanged.
	 */
	private static Object wrap(Object o) {
		if (o instanceof Map) {
			JSONObject json = new JSONObject();
			try {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					json.put(String.valueOf(e.getKey()), wrap(e.getValue()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
		if (o instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) o) {
				array.put(wrap(item));
			}
			return array;
		}
		if (o instanceof Object[]) {
			JSONArray array = new JSONArray();
			for (Object item : (Object[]) o) {
				array.put(wrap(item));
			}
			return array;
		}
		return o == null ? JSONObject.NULL : o;
	}

	public void runTask() throws InterruptedException {
		HttpURLConnection conn = null;
		try {
			JSONObject body = new JSONObject();
			body.put("function", function);
			body.put("request", request);
			Log.d(TAG, "request " + body);
			conn = (HttpURLConnection) new URL(Variable.SERVER_SOFT_URL).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			// Error statuses have no input stream, so the error stream supplies the body. That
			// stream may be null, which read turns into an empty string.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			String reply = read(in);
			Log.d(TAG, "reply " + function + " " + status + " " + reply);
			// Thread.interrupted also clears the flag; an interrupted task rethrows, so its reply
			// is never delivered.
			if (Thread.interrupted()) {
				throw new InterruptedException(function);
			}
			// Only 200 counts as success; any other status, including other 2xx codes, gives 311
			// with the body.
			answer(status == HttpURLConnection.HTTP_OK ? 300 : 311, reply);
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			Log.e(TAG, function + " failed", e);
			// String.valueOf turns a null exception message into the text "null".
			answer(310, String.valueOf(e.getMessage()));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws java.io.IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		// The body is decoded as UTF-8 whatever charset the response declares.
		return bytes.toString("UTF-8");
	}

	/**
	 * Synchronizing together with the answered flag lets only the first of reply, failure or
	 * timeout reach the handler. A null handler means nothing is sent.
	 */
	private synchronized void answer(int what, String obj) {
		if (answered || handler == null) {
			return;
		}
		answered = true;
		handler.sendMessage(handler.obtainMessage(what, obj));
	}

	public void onTaskResponse(int responseType) {
		if (responseType != RESPONSE_SUCCESS) {
			// Any response type other than success is reported as a timeout, unless runTask has
			// already answered.
			answer(310, "timeout");
		}
	}

	public void onCancelTask() {
		// Marks the call as answered without sending a message, so a reply that arrives later is
		// dropped silently.
		answered = true;
	}

	public int getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(int val) {
		timeStamp = val;
	}

	public void setTimeoutTask(TimerTask task) {
		timeoutTask = task;
	}

	public synchronized void startTimeoutTimer() {
		timer = new Timer(true);
		// Fires after 25000 ms, 5 s beyond the connection timeouts, so a stalled connection
		// normally reports its own failure first. setTimeoutTask must be called first, because a
		// null task throws and a TimerTask can be scheduled only once.
		timer.schedule(timeoutTask, TIMEOUT + 5000);
	}

	public synchronized void stopTimeoutTimer() {
		if (timer != null) {
			// cancel drops the pending task; if the timer was never started, nothing happens.
			timer.cancel();
		}
	}
}

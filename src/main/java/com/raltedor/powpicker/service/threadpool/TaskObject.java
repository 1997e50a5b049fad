/*
 * Defines the unit of work run by the thread pool; it carries a timestamp, does its work in
 * runTask, and learns outcomes through onTaskResponse codes or onCancelTask.
 */
package com.raltedor.powpicker.service.threadpool;

import java.util.TimerTask;

public interface TaskObject { 
	
	public static final int RESPONSE_SUCCESS = 0;
	public static final int RESPONSE_TIMEOUT_ONRUN = 1;
	public static final int RESPONSE_TIMEOUT_RUNNING = 2;
	
	public int getTimeStamp();
	public void setTimeStamp(int val);
	void runTask() throws InterruptedException;
	void onTaskResponse(int responseType);
	void setTimeoutTask(TimerTask task);
	void onCancelTask();
	
	public void startTimeoutTimer();
	public void stopTimeoutTimer();
	
}

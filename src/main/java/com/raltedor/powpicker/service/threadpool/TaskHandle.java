/*
 * Defines a handle on a queued task: integer state codes for setup, waiting, running, finished and
 * two cancel states, plus access to its task object and a cancel request.
 */
package com.raltedor.powpicker.service.threadpool;

public interface TaskHandle {
	
	public static final int TASK_STATE_INITIALIZE = 0;
	public static final int TASK_STATE_WAITING = 1;
	public static final int TASK_STATE_RUNNING = 2;
	public static final int TASK_STATE_FINISHED = 3;
	public static final int TASK_STATE_CANCEL = 4;
	public static final int TASK_STATE_CANCELRUNNING = 5;
	
	public int getState();
	public TaskObject getTaskObject();
	public boolean cancel();
	
}

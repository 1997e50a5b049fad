/*
 * Runs when a task's time limit expires and acts on the handle's current state: a task still
 * waiting is removed from the queue, while a running one has its thread terminated; then the task
 * object gets the matching timeout response.
 */
package com.raltedor.powpicker.service.threadpool;

import java.util.TimerTask;

public class TimeoutTask extends TimerTask {
	
	private TaskQueue taskQueue = null;
	private TaskHandleImpl taskHandle = null;

	protected TimeoutTask(TaskQueue taskQueue, TaskHandleImpl taskHandle) {
		this.taskQueue = taskQueue;
		this.taskHandle = taskHandle;
	}

	@Override
	public void run() {
		if (null==taskHandle || null==taskQueue) {
			return;
		}
		
		// Any other state, such as finished or cancelled, falls through with no action.
		switch (taskHandle.getState()) {
		case TaskHandle.TASK_STATE_WAITING:
			// remove timeout task
			taskQueue.removeTask(taskHandle);
			// notify the task
			taskHandle.getTaskObject().onTaskResponse(TaskObject.RESPONSE_TIMEOUT_ONRUN);
			break;
			
		case TaskHandle.TASK_STATE_RUNNING:
			// terminate the task
			taskQueue.terminateTaskRunning(taskHandle.getTaskThread(), taskHandle);
			// notify the task
			taskHandle.getTaskObject().onTaskResponse(TaskObject.RESPONSE_TIMEOUT_RUNNING);
			break;

		}
	}

}

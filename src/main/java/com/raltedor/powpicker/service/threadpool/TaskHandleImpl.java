/*
 * Holds one queued task's state and the thread running it, and lets a caller cancel it. TaskQueue
 * creates the handle, sets WAITING and RUNNING, and sets or clears the thread; cancel acts by
 * calling back into that queue.
 */
package com.raltedor.powpicker.service.threadpool;

/**
 * The handle of one task in a TaskQueue: its state, its object and the thread that runs it.
 */
public class TaskHandleImpl implements TaskHandle {
	private TaskQueue taskQueue;
	private TaskObject taskObject;
	/**
	 * Written by the queue's worker threads and read by whoever calls cancel, so it is volatile.
	 */
	private volatile int state = TASK_STATE_INITIALIZE;
	/**
	 * Set by a worker just before runTask and cleared to null in its finally block, so it is
	 * non-null only while the task runs.
	 */
	private volatile Thread taskThread;

	protected TaskHandleImpl(TaskQueue taskQueue, TaskObject taskObject) {
		this.taskQueue = taskQueue;
		this.taskObject = taskObject;
	}

	public int getState() {
		return state;
	}

	protected void setState(int state) {
		this.state = state;
	}

	public TaskObject getTaskObject() {
		return taskObject;
	}

	public Thread getTaskThread() {
		return taskThread;
	}

	protected void setTaskThread(Thread taskThread) {
		this.taskThread = taskThread;
	}

	/**
	 * A waiting task is taken off the queue (state becomes CANCEL). A running one gets
	 * CANCELRUNNING and its thread is interrupted, and the worker leaves that state in place. Both
	 * paths then stop the timer and call onCancelTask. Any other state returns false and does
	 * nothing.
	 */
	public boolean cancel() {
		switch (state) {
		case TASK_STATE_WAITING:
			taskQueue.removeTask(this);
			taskObject.stopTimeoutTimer();
			taskObject.onCancelTask();
			return true;
		case TASK_STATE_RUNNING:
			taskQueue.terminateTaskRunning(taskThread, this);
			taskObject.stopTimeoutTimer();
			taskObject.onCancelTask();
			return true;
		}
		return false;
	}
}

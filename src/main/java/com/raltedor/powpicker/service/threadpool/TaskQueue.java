package com.raltedor.powpicker.service.threadpool;

import java.util.LinkedList;

/**
 * Runs tasks on a few worker threads in the order they were added. Each task's timeout timer is
 * started when it is queued and stopped when it ends; a TimeoutTask removes a waiting task or
 * interrupts a running one.
 */
public class TaskQueue {
	private static final int WORKERS = 4;
	private static TaskQueue instance = null;
	private final LinkedList<TaskHandleImpl> waiting = new LinkedList<TaskHandleImpl>();

	public static synchronized TaskQueue getInstance() {
		if (instance == null) {
			instance = new TaskQueue();
			for (int i = 0; i < WORKERS; i++) {
				Thread worker = new Thread(instance.worker, "TaskQueue-" + i);
				worker.setDaemon(true);
				worker.start();
			}
		}
		return instance;
	}

	public TaskHandle addTask(TaskObject taskObject) {
		TaskHandleImpl handle = new TaskHandleImpl(this, taskObject);
		taskObject.setTimeoutTask(new TimeoutTask(this, handle));
		taskObject.startTimeoutTimer();
		synchronized (waiting) {
			handle.setState(TaskHandle.TASK_STATE_WAITING);
			waiting.add(handle);
			waiting.notify();
		}
		return handle;
	}

	public void removeTask(TaskHandleImpl handle) {
		synchronized (waiting) {
			waiting.remove(handle);
			handle.setState(TaskHandle.TASK_STATE_CANCEL);
		}
	}

	public void terminateTaskRunning(Thread thread, TaskHandleImpl handle) {
		handle.setState(TaskHandle.TASK_STATE_CANCELRUNNING);
		if (thread != null) {
			thread.interrupt();
		}
	}

	private final Runnable worker = new Runnable() {
		public void run() {
			while (true) {
				TaskHandleImpl handle;
				synchronized (waiting) {
					while (waiting.isEmpty()) {
						try {
							waiting.wait();
						} catch (InterruptedException e) {
							// a terminated task's interrupt may arrive late; keep serving
						}
					}
					handle = waiting.removeFirst();
					handle.setTaskThread(Thread.currentThread());
					handle.setState(TaskHandle.TASK_STATE_RUNNING);
				}
				try {
					handle.getTaskObject().runTask();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					handle.getTaskObject().stopTimeoutTimer();
					if (handle.getState() == TaskHandle.TASK_STATE_RUNNING) {
						handle.setState(TaskHandle.TASK_STATE_FINISHED);
					}
					handle.setTaskThread(null);
					Thread.interrupted();
				}
			}
		}
	};
}

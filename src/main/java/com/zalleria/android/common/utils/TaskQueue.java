package com.zalleria.android.common.utils;

import java.util.LinkedList;

/**
 * A serial worker: tasks added with addTask run one after another on one background thread.
 * start() starts the worker (again); waitFinished() runs every queued task to its end and stops the
 * worker, so nothing queued so far is still pending when it returns.
 */
public class TaskQueue {
	private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
	private Thread worker = null;
	private boolean stopping = false;

	public TaskQueue() {
	}

	public void addTask(Runnable task) {
		synchronized (tasks) {
			tasks.addLast(task);
			tasks.notifyAll();
		}
	}

	public void start() {
		synchronized (tasks) {
			if (worker != null)
				return;
			stopping = false;
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						Runnable task;
						synchronized (tasks) {
							while (tasks.isEmpty() && !stopping) {
								try {
									tasks.wait();
								} catch (InterruptedException e) {
									return;
								}
							}
							if (tasks.isEmpty())
								return;
							task = tasks.removeFirst();
						}
						runTask(task);
					}
				}
			}, "TaskQueue");
			worker.start();
		}
	}

	public void waitFinished() {
		Thread t;
		synchronized (tasks) {
			t = worker;
			stopping = true;
			tasks.notifyAll();
		}
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Tasks queued while no worker ran are finished here, on the caller's thread.
		while (true) {
			Runnable task;
			synchronized (tasks) {
				if (tasks.isEmpty()) {
					worker = null;
					return;
				}
				task = tasks.removeFirst();
			}
			runTask(task);
		}
	}

	private static void runTask(Runnable task) {
		try {
			task.run();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}

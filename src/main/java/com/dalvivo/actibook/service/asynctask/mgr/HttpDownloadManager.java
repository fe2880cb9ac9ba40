/*
 * Queues HttpDownloader tasks and releases them from one background loop while running plus
 * launched-but-unstarted tasks stay within the limit. Tasks report downloadStarted and
 * downloadCompleted back, which moves a task from pending to active and then frees its slot. After
 * destroy, no new loop is submitted, although added tasks are still queued.
 */
package com.dalvivo.actibook.service.asynctask.mgr;

import com.dalvivo.actibook.service.interfaces.HttpDownloader;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class HttpDownloadManager {
	private LinkedList<HttpDownloader> tasks = new LinkedList<HttpDownloader>();
	private int mMaxTaskNumber = 1;
	/**
	 * Changed only under the manager's monitor; volatile lets the loop thread read it without
	 * locking.
	 */
	private volatile int mActiveTaskNumber = 0;
	// Tasks handed to executeAction that have not yet reported downloadStarted.
	private volatile int mPendingTaskNumber = 0;
	private volatile boolean isRunning = false;
	/**
	 * Static, so it holds the hash of the executor of the most recently constructed manager.
	 */
	private static int mServiceHashCode;
	ExecutorService mService = Executors.newSingleThreadExecutor();

	public HttpDownloadManager(){
		mServiceHashCode = mService.hashCode();
	}

	public void addTask(HttpDownloader task) {
		try{
			task.setDownloadManager(this);
		}catch(RejectedExecutionException e){
			e.printStackTrace();
		}
		synchronized (tasks) {
			tasks.offer(task);
			// isRunning keeps at most one loop submitted; it is set under the tasks lock so two
			// quick addTask calls cannot both submit.
			if (!isRunning && !mService.isShutdown()) {
				isRunning = true;
				mService.submit(new DoTask());
			}
		}
	}

	class DoTask implements Runnable {
		@Override
		public void run() {
			isRunning = true;
			while (true) {
				synchronized (tasks) {
					if (tasks.isEmpty()) {
						isRunning = false;
						return;
					}
				}
				if (isAvailable()) {
					HttpDownloader task;
					synchronized (tasks) {
						task = tasks.poll();
					}
					if (task != null) {
						// The task is counted as pending before launch, so the next isAvailable
						// check includes it before its own downloadStarted runs.
						synchronized (HttpDownloadManager.this) {
							mPendingTaskNumber++;
						}
						task.executeAction();
					}
				}
			}
		}

	}
	public static int getDownloadServiceHashCode(){
		return mServiceHashCode;
	}
	
	public void deleteTasks(){
		synchronized (tasks) {
			tasks.clear();
		}
	}
	
	public void destroy(){
		if(!mService.isShutdown()){
			mService.shutdown();
		}
		
	}

	public final void setMaxTaskNumber(int number) {
		this.mMaxTaskNumber = number;
	}

	public synchronized void downloadStarted() {
		if (this.mPendingTaskNumber > 0) {
			this.mPendingTaskNumber--;
		}
		this.mActiveTaskNumber++;
	}

	public synchronized void downloadCompleted() {
		this.mActiveTaskNumber--;
	}

	public Boolean isAvailable() {
		if (this.mActiveTaskNumber + this.mPendingTaskNumber <= this.mMaxTaskNumber) {
			return true;
		}
		return false;
	}
}

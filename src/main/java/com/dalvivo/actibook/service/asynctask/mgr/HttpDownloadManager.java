package com.dalvivo.actibook.service.asynctask.mgr;

import com.dalvivo.actibook.service.interfaces.HttpDownloader;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Queues downloaders and starts them from one background thread while the active count allows.
 */
public class HttpDownloadManager {
	private LinkedList<HttpDownloader> tasks = new LinkedList<HttpDownloader>();
	/**
	 * isAvailable compares with <=, so with a maximum of 1 a second task starts while one is
	 * active.
	 */
	private int mMaxTaskNumber = 1;
	private volatile int mActiveTaskNumber = 0;
	private boolean isRunning = false;
	private static int mServiceHashCode;
	ExecutorService mService = Executors.newSingleThreadExecutor();

	public HttpDownloadManager(){
		// Static, so it reports the executor of the most recently created manager.
		mServiceHashCode = mService.hashCode();
	}

	public void addTask(HttpDownloader task) {
		try{
			task.setDownloadManager(this);
			tasks.offer(task);
		}catch(RejectedExecutionException e){
			e.printStackTrace();
		}
		// Tasks added while a loop is already running are picked up by that loop.
		if (!isRunning && !mService.isShutdown()) {
			mService.submit(new DoTask());
		}
	}

	class DoTask implements Runnable {
		@Override
		public void run() {
			isRunning = true;
			// Spins without sleeping until the queue is empty.
			while (!tasks.isEmpty()) {
				if (isAvailable()) {
					HttpDownloader task = tasks.poll();
					task.executeAction();
				}
			}
			isRunning = false;
		}

	}
	public static int getDownloadServiceHashCode(){
		return mServiceHashCode;
	}
	
	public void deleteTasks(){
		tasks.clear();
	}
	
	public void destroy(){
		if(!mService.isShutdown()){
			mService.shutdown();
		}
		
	}

	public final void setMaxTaskNumber(int number) {
		this.mMaxTaskNumber = number;
	}

	/**
	 * Called by the tasks themselves, from their own threads.
	 */
	public synchronized void downloadStarted() {
		this.mActiveTaskNumber++;
	}

	public synchronized void downloadCompleted() {
		this.mActiveTaskNumber--;
	}

	public Boolean isAvailable() {
		if (this.mActiveTaskNumber <= this.mMaxTaskNumber) {
			return true;
		}
		return false;
	}
}

/*
 * Contract for an object that runs its download action and holds a replaceable
 * HttpDownloadManager.
 */
package com.dalvivo.actibook.service.interfaces;

import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;

public interface HttpDownloader {

	public void executeAction();
	
	public HttpDownloadManager getDownloadManager();
	
	public void setDownloadManager(HttpDownloadManager manager);
}

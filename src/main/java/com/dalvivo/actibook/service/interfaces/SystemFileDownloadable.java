package com.dalvivo.actibook.service.interfaces;

/**
 * Interface Callback for System File Download Service.
 *
 */
public interface SystemFileDownloadable {

	/**
	 * The boxed Boolean parameter means a null argument is possible.
	 */
	public void systemFileDownloaded(Boolean isDownloaded);
}

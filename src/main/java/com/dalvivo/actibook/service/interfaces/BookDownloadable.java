package com.dalvivo.actibook.service.interfaces;

/**
 * Interface Callback for Downloading Book Contents.
 *
 */
public interface BookDownloadable {

	/**
	 * The boxed Boolean parameter means a null argument is possible.
	 */
	public void bookDownloaded(Boolean isDownloaded);
}

package com.dalvivo.actibook.service.interfaces;

/**
 * Interface Callback for Downloading Video Contents.
 *
 */
public interface VideoDownloadable {

	/**
	 * The boxed Boolean may be null. offSetWidth accompanies the result.
	 */
	public void videoDownloaded(Boolean isDownloaded, int offSetWidth);
}

package com.dalvivo.actibook.service.interfaces;

/**
 * Interface Callback for Downloading ページ音源.
 *
 */
public interface PageMusicDownloadable {

	/**
	 * position identifies the entry. The boxed Boolean may be null.
	 */
	public void pageMusicDownloaded(Boolean isDownloaded, int position);
}

package com.dalvivo.actibook.service.interfaces;

/**
 * Interface Callback for Downloading BGM Contents.
 *
 */
public interface BGMDownloadable {

    //具現クラス側で処理を実装すること
	public void bgmDownloaded(Boolean isDownloaded);
}

/*
 * Takes a position and a text buffer, though TextPageDownloadTask2 passes only -1 and null.
 */
package com.dalvivo.actibook.service.interfaces;

/**
 * TextPageDownloadTask2 からcallbackされるインターフェイス
 *
 */
public interface TextPageDownloadable {

	public void textPageDownloaded(int position, StringBuffer buffer);
}

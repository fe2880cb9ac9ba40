package com.dalvivo.actibook.service.interfaces;

/**
 * Interface Callback for Downloading PDF Contents.
 *
 */
public interface PDFDownloadable {

	/**
	 * The boxed Boolean parameter means a null argument is possible.
	 */
	public void pdfDownloaded(Boolean isDownloaded);
}

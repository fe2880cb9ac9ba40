/*
 * Callback contract for a collective download of many files: it reports stop and completion, and
 * reads and stores progress counts and totals keyed by book id and file type.
 */
package com.dalvivo.actibook.service.interfaces;

/**
 * Interface Callback for Collective File Download Service.
 *
 */
public interface CollectiveFileDownloadable {

    public void onCollectiveDownloadStopped();

    public void onCollectiveDownloadCompleted();

    // 複数のファイルのダウンロード数を取得する
    public int getDownloadFileCount(String bookId, int fileType);

    // 複数のファイルがどのくらいダウンロードしたかを保存する
    public void saveDownloadFileCount(String bookId, int count, int fileType);

    // 複数のファイルの合計数を保存
    public void saveDownloadFileTotalCount(String bookId, int fileType, int bgmMusicTotalCount);
}

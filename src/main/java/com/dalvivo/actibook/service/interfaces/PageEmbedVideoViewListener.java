/*
 * Callback for an embedded page video, told when loading ends or playback fails.
 */
package com.dalvivo.actibook.service.interfaces;

public interface PageEmbedVideoViewListener {

    /**
     * ローディングが完了した時の処理
     */
    public void onLoadingComplete();

    /**
     * 再生エラー時の処理
     */
    public void onPlayError();
}

/*
 * Wraps VideoView so the caller's prepared and buffering listeners sit behind one internal
 * prepared listener, installed in init. Once the player is prepared, its buffering updates are
 * stored for getBufferPercentage and forwarded to the caller's buffering listener.
 */
package com.dalvivo.actibook.viewer.movie;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The VideoView of the page and link movies; it also hands on the player's buffering updates.
 */
public class PageEmbedVideoView extends VideoView {
    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener;
    private MediaPlayer.OnPreparedListener mPreparedListener;
    private int mBufferPercentage;

    public PageEmbedVideoView(Context context) {
        super(context);
        init();
    }

    public PageEmbedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Each new preparation starts the reported buffering back at zero.
                mBufferPercentage = 0;
                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer player, int percent) {
                        // The listener field is read on every update, so one set after preparation
                        // still gets later updates.
                        mBufferPercentage = percent;
                        if (mBufferingUpdateListener != null) {
                            mBufferingUpdateListener.onBufferingUpdate(player, percent);
                        }
                    }
                });
                if (mPreparedListener != null) {
                    mPreparedListener.onPrepared(mp);
                }
            }
        });
    }

    /**
     * Only stores the listener, so the internal one registered with VideoView stays in place and
     * calls it after its own setup.
     */
    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mPreparedListener = listener;
    }

    @Override
    public int getBufferPercentage() {
        return mBufferPercentage;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mBufferingUpdateListener = listener;
    }
}

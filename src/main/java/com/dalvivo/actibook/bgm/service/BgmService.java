/*
 * Plays background audio for a service driven entirely by start intents: onStart reads an integer
 * "intent_type" and dispatches to play, pause, resume, seek, clear or stop. One MediaPlayer is
 * reset and prepared asynchronously for each track in playMusic, from a local file through a
 * FileInputStream or, for types 3 and 4 only, from a URL. The prepared listener seeks to the
 * track's saved position and starts playback unless a pause arrived first. These paths share
 * currentMusic, the isPlaying, isPrepared and pauseRequested flags, and a per-page cache. A
 * Handler reports state to the UI by broadcasting "com.dalvivo.actibook.updateui" intents, and
 * re-posts itself every second to drive a seek bar.
 */
package com.dalvivo.actibook.bgm.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * 音乐播放管理
 */
public class BgmService extends Service {

    /**
     * ********************************************
     * Constants
     * *********************************************
     */
    private final String TAG = "BGMService";
    /**
     * Handler message ids compared against msg.what in bgmHandler; they are separate from the
     * "intent_type" values placed in the broadcasts.
     */
    private final int SHOW_MUSIC_BAR = 1;
    private final int UPDATE_SEEK_BAR_WHEN_PLAYING = 2;
    private final int HIDE_MUSIC_BAR = 3;
    private final int SHOW_PROGRESS_BAR = 4;
    private final int HIDE_PROGRESS_BAR = 5;

    /**
     * ********************************************
     * Attributes
     * *********************************************
     */
    /**
     * 音频播放控制类
     */
    private MediaPlayer mediaPlayer;
    /**
     * Kept open while the player reads from its file descriptor; it is closed and replaced when
     * the next local file loads, and closed in stopService and onDestroy.
     */
    private FileInputStream fis;

    /**
     * BGM消息队列
     */
    private Handler bgmHandler;

    /**
     * Keyed by page number; the first BgmInfo seen for a page is kept, so later intents for that
     * page reuse the stored object together with its recorded playback position.
     */
    private HashMap<Integer, BgmInfo> pageMusicMap;

    /**
     * 绘本BGM信息
     */
    private BgmInfo bookMusicInfo;

    /**
     * 当前页面BGM信息
     */
    private BgmInfo currentMusic;

    /**
     * Set true by mp.start() in onPrepared or resume, and set false by pause or an error; it gates
     * the seek bar broadcast and whether a matching track is restarted.
     */
    private boolean isPlaying;

    /**
     * Cleared just before each prepareAsync and set in onPrepared; positions are recorded and
     * resume starts the player only while it is true.
     */
    private boolean isPrepared;

    /**
     * Set when pause arrives while preparation is still pending, so onPrepared does not start.
     */
    private boolean pauseRequested;

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        currentMusic = new BgmInfo();
        pageMusicMap = new HashMap<>();
        // The no-argument Handler binds to the looper of the thread running onCreate, so every
        // message below runs there.
        bgmHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A new intent per message; each case sets intent_type and its extras before
                // sending.
                Intent intent = new Intent("com.dalvivo.actibook.updateui");
                switch (msg.what) {
                    case SHOW_MUSIC_BAR:
                        intent.putExtra("intent_type", 15);
                        intent.putExtra("page_no", currentMusic.getPageNo());
                        intent.putExtra("book_id", currentMusic.getBookId());
                        sendBroadcast(intent);
                        // no break: continues into the seek bar update
                    case UPDATE_SEEK_BAR_WHEN_PLAYING:
                        // Even when this check fails, the message re-posts itself below, so the
                        // one-second loop runs until removeMessages is called by pause,
                        // playPagelinkOrLinkMusic, completion or onDestroy.
                        if (mediaPlayer != null && currentMusic != null && isPlaying) {
                            if (currentMusic.getType() == 3 ||
                                    currentMusic.getType() == 4) {
                                int duration = mediaPlayer.getDuration();
                                int currentPosition = mediaPlayer.getCurrentPosition();
                                // On the fall-through from SHOW_MUSIC_BAR the same intent object
                                // is reused, so intent_type 15 is overwritten with 14 and page_no
                                // is still carried in this second broadcast.
                                intent.putExtra("intent_type", 14);
                                intent.putExtra("duration", duration);
                                intent.putExtra("current_position", currentPosition);
                                intent.putExtra("book_id", currentMusic.getBookId());
                                intent.putExtra("is_playing", true);

                                sendBroadcast(intent);
                            }
                        }
                        sendEmptyMessageDelayed(UPDATE_SEEK_BAR_WHEN_PLAYING, 1000);
                        break;
                    case HIDE_MUSIC_BAR:
                        intent.putExtra("intent_type", 13);
                        sendBroadcast(intent);
                        break;
                    case SHOW_PROGRESS_BAR:
                        intent.putExtra("intent_type", 18);
                        sendBroadcast(intent);
                        break;
                    case HIDE_PROGRESS_BAR:
                        intent.putExtra("intent_type", 19);
                        sendBroadcast(intent);
                        break;
                }
            }
        };

    }

    /**
     * Stores the outgoing track's position in its own BgmInfo first, so switching back to that
     * object later resumes there through the seekTo in onPrepared.
     */
    private void playPageLinkMusic(BgmInfo pageLinkMusic) {
        recordCurrentMusicPos();
        playMusic(pageLinkMusic);
    }

    private void playLinkMusic(BgmInfo linkMusicInfo) {
        recordCurrentMusicPos();
        playMusic(linkMusicInfo);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The default onStartCommand calls this callback, which is why onStartCommand only delegates
     * to super and all dispatch happens here.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            // Intents without the extra get -1 and fall to the default case, doing nothing.
            int intentType = intent.getIntExtra("intent_type", -1);
            switch (intentType) {
                case 11:
                    playPagelinkOrLinkMusic(intent);
                    break;
                case 12:
                    playBookOrPageMusic(intent);
                    break;
                case 9:
                    resume();
                    break;
                case 10:
                    pause();
                    break;
                case 2:
                    stopService();
                    break;
                case 17:
                    seekTo(intent);
                    break;
                case 16:
                    clear(intent);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Drops the track references and the page cache but leaves mediaPlayer and the flags
     * untouched; the next type 12 intent reloads book_music because bookMusicInfo is null again.
     */
    private void clear(Intent intent) {
        currentMusic = null;
        bookMusicInfo = null;
        if (pageMusicMap != null) {
            pageMusicMap.clear();
        }
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private void playBookOrPageMusic(Intent intent) {
        // A current track of any type other than 1 or 2 is paused and forgotten, so the page or
        // book music below is never mistaken for the track already playing.
        if (currentMusic!=null && currentMusic.getType()!=1 && currentMusic.getType()!=2) {
            pause();
            currentMusic = null;
        }
        // Book music is read only from the first type 12 intent after creation or clear; later
        // book_music extras are ignored.
        if (bookMusicInfo == null) {
            bookMusicInfo = intent.getParcelableExtra("book_music");
        }
        BgmInfo pageMusicInfo = intent.getParcelableExtra("page_music");
        playPageMusic(pageMusicInfo);

    }

    /**
     * Only after onPrepared, so a track that is still preparing never has its saved position
     * overwritten.
     */
    private void recordCurrentMusicPos() {
        if (currentMusic != null && mediaPlayer != null && isPrepared) {
            currentMusic.setCurrentPosition(mediaPlayer.getCurrentPosition());
        }
    }

    private void playPageMusic(BgmInfo pageMusicInfo) {
        recordCurrentMusicPos();

        //如果当前页的音频为NULL，播放书籍的音频
        if (pageMusicInfo == null) {
            playBookMusic();
        } else {
            //缓存所有页的音频，以便遍历的时候更新播放中的音频map
            int pageNo = pageMusicInfo.getPageNo();
            // Example: page 5 first arrives as object A and is cached; a later intent carrying
            // object B for page 5 plays A, so A's recorded position is the one resumed.
            BgmInfo currentPageMusicInfo = pageMusicMap.get(pageNo);
            if (currentPageMusicInfo == null) {
                pageMusicMap.put(pageNo, pageMusicInfo);
                currentPageMusicInfo = pageMusicInfo;
            }

            // A track is left alone only when isEquals matches it to currentMusic and it is
            // playing; a different track, or the same one paused, goes through the file check and
            // playMusic.
            if (currentMusic == null || !currentMusic.isEquals(currentPageMusicInfo) || !isPlaying){
                String path = currentPageMusicInfo.getPath();
                File file = new File(path);
                //如果文件不存在就播放书籍音频
                if (!file.exists()) {
                    playBookMusic();
                } else {
                    playMusic(currentPageMusicInfo);
                }
            }
        }
    }

    private void playBookMusic() {
        //播放书籍的音频
        if (bookMusicInfo != null && (!bookMusicInfo.isEquals(currentMusic) || !isPlaying)) {
            playMusic(bookMusicInfo);
        }
    }

    /**
     * Registered again for every track so the callback uses the BgmInfo passed to that playMusic
     * call, including its saved position.
     */
    private void setOnPreparedListener(final BgmInfo bgmInfo) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Types 3 and 4 also hide the progress bar shown for URL loads and start the seek
                // bar loop; any type outside 1 to 4 skips seeking.
                switch (bgmInfo.getType()) {
                    case 1:
                        mp.seekTo(bgmInfo.getCurrentPosition());
                        break;
                    case 2:
                        mp.seekTo(bgmInfo.getCurrentPosition());
                        break;
                    case 3:
                        mp.seekTo(bgmInfo.getCurrentPosition());
                        bgmHandler.sendEmptyMessage(HIDE_PROGRESS_BAR);
                        bgmHandler.sendEmptyMessage(UPDATE_SEEK_BAR_WHEN_PLAYING);
                        break;
                    case 4:
                        mp.seekTo(bgmInfo.getCurrentPosition());
                        bgmHandler.sendEmptyMessage(HIDE_PROGRESS_BAR);
                        bgmHandler.sendEmptyMessage(UPDATE_SEEK_BAR_WHEN_PLAYING);
                        break;
                }
                isPrepared = true;
                // A pause that arrived during preparation leaves the player prepared but not
                // started, and removes the loop message just posted; a later resume can start it
                // because isPrepared is now true.
                if (pauseRequested) {
                    bgmHandler.removeMessages(UPDATE_SEEK_BAR_WHEN_PLAYING);
                    return;
                }
                mp.start();
                isPlaying = true;
            }
        });
    }

    private void setOnBufferingUpdateListener() {
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                DebugUtil.i(TAG, "onBufferingUpdate..." + percent);
            }
        });
    }

    /**
     * Types 1 and 2 replay the same object from zero; types 3 and 4 return to the cached music for
     * bgmInfo's page, which falls back to book music when none is cached, then stop the loop and
     * hide the bar.
     */
    private void setOnCompletionListener(final BgmInfo bgmInfo) {

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                DebugUtil.i(TAG, "played。");
                if (currentMusic != null &&
                        (currentMusic.getType() == 1
                                || currentMusic.getType() == 2)) {
                    // book music loops from the beginning
                    currentMusic.setCurrentPosition(0);
                    playMusic(currentMusic);
                }
                if (currentMusic != null && (currentMusic.getType() == 4 || currentMusic.getType() == 3)) {
                    playPageMusic(pageMusicMap.get(bgmInfo.getPageNo()));
                    bgmHandler.removeMessages(UPDATE_SEEK_BAR_WHEN_PLAYING);
                    bgmHandler.sendEmptyMessage(HIDE_MUSIC_BAR);
                }
            }
        });
    }

    /**
     * The failed player is released and replaced by a bare one that gets its listeners again in
     * the next playMusic; returning true marks the error handled, so the completion listener is
     * not called.
     */
    private void setOnErrorListener() {
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                mp.release();
                mediaPlayer = new MediaPlayer();
                isPlaying = false;
                isPrepared = false;
                return true;
            }
        });
    }

    /**
     * Clearing pauseRequested lets a preparation still pending start once ready; an already
     * prepared, paused player is started here directly.
     */
    private void resume() {
        pauseRequested = false;
        if (currentMusic != null && mediaPlayer!=null) {
            if (!isPlaying && isPrepared) {
                mediaPlayer.start();
                isPlaying = true;
                if (currentMusic != null && (currentMusic.getType() == 4 ||
                        currentMusic.getType() == 3)) {
                    bgmHandler.sendEmptyMessage(UPDATE_SEEK_BAR_WHEN_PLAYING);
                }
            }
        }
    }

    /**
     * 如果音乐在播放中，就暂停此音频服务
     */
    private void pause() {
        // A playing player is paused; one still preparing records the request for onPrepared; a
        // prepared, paused player is left as it is.
        if (mediaPlayer != null) {
            if (isPlaying) {
                if (currentMusic != null) {
                    if (currentMusic.getType() == 4
                            || currentMusic.getType() == 3) {
                        bgmHandler.removeMessages(UPDATE_SEEK_BAR_WHEN_PLAYING);
                    }
                }

                mediaPlayer.pause();
                isPlaying = false;
            } else if (!isPrepared) {
                pauseRequested = true;
            }
        }
    }

    /**
     * Only types 3 and 4 can be sought; a missing "position" extra defaults to 0, which jumps to
     * the start.
     */
    private void seekTo(Intent intent) {

        int position = intent.getIntExtra("position", 0);
        if (mediaPlayer != null && currentMusic != null) {

            if (currentMusic.getType() == 4
                    || currentMusic.getType() == 3) {
                mediaPlayer.seekTo(position);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered, so the service is controlled only through start intents.
        return null;
    }

    /**
     * Once the player is released and nulled, later playMusic calls return at their null check;
     * stopSelf then leads to onDestroy.
     */
    private void stopService() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fis = null;
        }
        stopSelf();
    }

    private void playPagelinkOrLinkMusic(Intent intent) {
        // The seek loop is stopped before switching; after that, types other than 3 and 4 are
        // ignored.
        BgmInfo bgmInfo = intent.getParcelableExtra("bgminfo");
        bgmHandler.removeMessages(UPDATE_SEEK_BAR_WHEN_PLAYING);
        switch (bgmInfo.getType()) {
            case 3:
                playLinkMusic(bgmInfo);
                break;
            case 4:
                playPageLinkMusic(bgmInfo);
                break;
        }
    }

    private void playMusic(BgmInfo bgmInfo) {
        if (bgmInfo != null) {
            // Pausing first stops the seek loop and clears isPlaying before the player is reset
            // for the new source.
            pause();

            try {
                if (mediaPlayer == null)
                    return;
                mediaPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // currentMusic switches before the source is chosen, so if no source is found the
            // method returns with this track current but nothing prepared.
            currentMusic = bgmInfo;

            String path = bgmInfo.getPath();
            String url = bgmInfo.getUrl();
            // Only types 3 and 4 may fall back to a URL; other types need an existing local file.
            boolean isLinkMusic = bgmInfo.getType() == 3 || bgmInfo.getType() == 4;

            try {
                if (!StringUtil.isBlank(path)){
                    File file = new File(path);
                    if (file.exists()) {
                        // The previous stream is closed before a new one is opened, since the
                        // player reads from this stream's descriptor.
                        if (fis != null) {
                            fis.close();
                            fis = null;
                        }
                        fis = new FileInputStream(path);

                        DebugUtil.i(TAG, "local play , path is " + path);
                        mediaPlayer.setDataSource(fis.getFD());
                    } else if (isLinkMusic && !StringUtil.isBlank(url)) {
                        DebugUtil.i(TAG, "online play , url is " + url);
                        mediaPlayer.setDataSource(url);
                        // The progress bar is shown only for URL loads; onPrepared hides it for
                        // types 3 and 4.
                        bgmHandler.sendEmptyMessage(SHOW_PROGRESS_BAR);
                    }else {
                        return;
                    }
                }else if (isLinkMusic && !StringUtil.isBlank(url)) {
                    DebugUtil.i(TAG, "online play , url is " + url);
                    mediaPlayer.setDataSource(url);
                    bgmHandler.sendEmptyMessage(SHOW_PROGRESS_BAR);
                }else {
                    return;
                }
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            setOnPreparedListener(bgmInfo);
            setOnCompletionListener(bgmInfo);
            setOnErrorListener();
            setOnBufferingUpdateListener();

            try {
                // Both flags are reset immediately before prepareAsync so that this track's
                // onPrepared alone decides whether playback starts.
                isPrepared=false;
                pauseRequested=false;
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the seek bar loop so the handler no longer posts or broadcasts once the service is
        // gone.
        bgmHandler.removeMessages(UPDATE_SEEK_BAR_WHEN_PLAYING);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (bookMusicInfo!=null){
            bookMusicInfo = null;
        }
        if (pageMusicMap!=null){
            pageMusicMap.clear();
            pageMusicMap = null;
        }
        if (fis!=null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fis = null;
        }
    }
}

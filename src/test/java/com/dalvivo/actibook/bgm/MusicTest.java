/*
 * Checks, under Robolectric, which music the background-music service plays as a book is read: the
 * book's own music, a page's music, and music opened from the link list. The tests drive the
 * viewer through the shared Host helpers and look inside BgmService by reflection, reading its
 * private mediaPlayer and currentMusic fields instead of trusting callbacks. Each wait polls
 * Host.runServices so that commands sent to the service get handled between checks. bookMusic has
 * to run first because it hands back the service instance that pageMusicPlays and the assertions
 * then use.
 */
package com.dalvivo.actibook.bgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dalvivo.actibook.activity.viewer.RichViewerActivity;
import com.dalvivo.actibook.bgm.service.BgmService;
import com.dalvivo.actibook.util.FileCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import testhost.Host;

/** The book's music, its pages' music and the music of its links. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * Runs before every test, because each test opens a book whose music the shadow players must
     * be able to prepare.
     */
    @Before
    public void setUp() {
        // the device plays any of the book's media files: a second long, ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Reads the field again on every call, so a player the service replaces is picked up. It gives
     * null before the service has made a player, and it throws if the field is missing, which
     * isPlaying turns into false.
     */
    private static MediaPlayer player(BgmService service) throws Exception {
        Field field = BgmService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service);
    }

    /** The music the service plays now. */
    private static String playing(BgmService service) throws Exception {
        // If the service has no current music, getPath is called on null and throws; playingIs
        // catches this and reports that nothing matches.
        Field field = BgmService.class.getDeclaredField("currentMusic");
        field.setAccessible(true);
        return ((com.dalvivo.actibook.bgm.entity.BgmInfo) field.get(service)).getPath();
    }

    /** Opens the book and gives the music service once the book's music plays. */
    private static BgmService bookMusic(RichViewerActivity viewer) throws Exception {
        // Waits for the download to put bgm.mp3 into the book's system cache, so the service is
        // not polled before there is anything to play.
        Host.waitFor("the book's music", () -> FileCache.isExists(viewer.mState.mStorage.getCacheSystemPath("bgm.mp3")));
        // A one-element array lets the lambda below store the service, since a captured local
        // variable must be effectively final.
        BgmService[] service = new BgmService[1];
        // The && stops at a null service, so isPlaying only ever inspects a service that
        // Host.runServices actually returned.
        Host.waitFor("the music playing", () -> (service[0] = Host.runServices(BgmService.class)) != null && isPlaying(service[0]));
        // Cached media are stored under a .dat name, as RulesTest shows, which is why the check is
        // for "bgm" rather than "bgm.mp3".
        assertTrue(playingIs(service[0], "bgm"));
        return service[0];
    }

    /** Turns to page 2 and waits until its music plays. */
    private static void pageMusicPlays(RichViewerActivity viewer, BgmService service) {
        // A single-tap release at (315, 200) turns one page forward; VideoTest uses the same tap
        // twice to get from page 1 to page 3.
        long t = SystemClock.uptimeMillis();
        viewer.onSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 315, 200, 0));
        // Idling the main looper for 2 seconds lets the delayed work of the page turn run before
        // the page's music file is looked for.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Host.waitFor("the page's music", () -> FileCache.isExists(viewer.mState.mStorage.getCacheSystemPath("page2.mp3")));
        // Each poll runs the service once more, so the command the page turn sends is handled
        // before playing and the page name are checked.
        Host.waitFor("the page's music playing", () -> { Host.runServices(BgmService.class); return isPlaying(service) && pageMusic(service); });
    }

    @Test
    public void bookMusicLoopsPageMusicPlaysOnItsPageAndLeavingStopsIt() throws Exception {
        // Host.shelve opens the shelf with the book id and password, and Host.next returns the
        // activity it started, which here is the viewer.
        RichViewerActivity viewer = (RichViewerActivity) Host.next(Host.shelve("sample1", "pass1"));
        BgmService[] service = {bookMusic(viewer)};
        // Three seconds is longer than the one-second track set up in setUp, so if the music is
        // still playing afterwards it has looped instead of ending.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue("book music loops", isPlaying(service[0]));

        pageMusicPlays(viewer, service[0]);

        // Sends the viewer to the background. The service has to run once more before it stops the
        // music, so the assertion only follows runServices.
        Host.background(viewer);
        Host.runServices(BgmService.class);
        assertFalse(isPlaying(service[0]));
    }

    @Test
    public void aPlaybackErrorLeavesAPlayerForTheNextPagesMusic() throws Exception {
        // as on a device, a released player refuses every call
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        RichViewerActivity viewer = (RichViewerActivity) Host.next(Host.shelve("sample1", "pass1"));
        BgmService service = bookMusic(viewer);
        // Fires the current player's error listener as a device would on a failed playback;
        // afterwards nothing may report as playing.
        shadowOf(player(service)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(isPlaying(service));

        // With the error emulation switched on, page 2's music can only play if the service has
        // given itself a player that still accepts calls.
        pageMusicPlays(viewer, service);
    }

    /**
     * Any failure here, whether from reflection or from a player that refuses isPlaying in its
     * current state, counts as not playing.
     */
    private static boolean isPlaying(BgmService service) {
        try {
            return player(service) != null && player(service).isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean pageMusic(BgmService service) {
        return playingIs(service, "page2");
    }

    /**
     * Opens the link list, picks the link with music, then toggles between the link's music and
     * the book's music with the play button on the music bar.
     */
    @Test
    public void linkMusicPlaysThroughTheMusicBarWhichPausesAndPlays() throws Exception {
        RichViewerActivity viewer = (RichViewerActivity) Host.next(Host.shelve("sample1", "pass1"));
        // Waits until link.mp3 is cached, so that clicking the link has a file to play.
        Host.waitFor("the link's music", () -> FileCache.isExists(viewer.mState.mStorage.getCacheSystemPath("link.mp3")));
        viewer.findViewById(com.dalvivo.actibook.global.AppInfo.getIdIdentifier("LinkButton")).performClick();
        com.dalvivo.actibook.viewer.linklist.LinkListActivity links = (com.dalvivo.actibook.viewer.linklist.LinkListActivity) Host.next(viewer);
        android.widget.ListView list = links.getListView();
        // A ListView makes no child rows until it is measured and laid out. Without these calls
        // getChildAt would return null, so the list is given a fixed size of 320 by 470.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(320, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(470, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        // Clicks the third row laid out in the list, which is the link whose music this test
        // expects.
        list.getChildAt(2).performClick();
        BgmService[] service = new BgmService[1];
        Host.waitFor("the link's music playing", () -> (service[0] = Host.runServices(BgmService.class)) != null && isPlaying(service[0]) && playingIs(service[0], "link"));
        Host.returnTo(viewer, links);
        android.view.View bar = viewer.findViewById(com.dalvivo.actibook.global.AppInfo.getIdIdentifier("music_bar"));
        // The bar only shows after the service has handled the link's music, so each poll runs the
        // services before checking visibility.
        Host.waitFor("the music bar", () -> { Host.runServices(BgmService.class); return bar.getVisibility() == android.view.View.VISIBLE; });

        android.view.View playButton = bar.findViewById(com.dalvivo.actibook.global.AppInfo.getIdIdentifier("mPlayButton"));
        // The first press brings back the book's music in place of the link's music. The second
        // press further down brings back the link's music, on the same service instance.
        playButton.performClick();
        Host.waitFor("the book's music again while the link's pauses", () -> { Host.runServices(BgmService.class);
                return isPlaying(service[0]) && playingIs(service[0], "bgm"); });
        playButton.performClick();
        Host.waitFor("the link's music again", () -> { Host.runServices(BgmService.class);
                return isPlaying(service[0]) && playingIs(service[0], "link"); });
    }

    /**
     * Matching "/" + name + ".dat" ties the check to the whole file name. For example, "bgm"
     * matches ".../system/bgm.dat" but does not match ".../system/xbgm.dat".
     */
    private static boolean playingIs(BgmService service, String name) {
        try {
            return playing(service).endsWith("/" + name + ".dat");
        } catch (Exception e) {
            return false;
        }
    }
}

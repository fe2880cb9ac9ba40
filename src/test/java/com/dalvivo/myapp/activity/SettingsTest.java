/*
 * Tests the settings screen reached from the shelf's other-options button and the screens it leads
 * to: the manual, the region choice with the web tab it affects, the info screen and the
 * first-start tutorial. setUp marks the tutorial as seen by setting "message", and the tutorial
 * test clears all preferences to undo that. Each screen is reached with Host.next, which launches
 * the last started intent and stops the screen that started it.
 */
package com.dalvivo.myapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.bookshelf.BookShelfActivity;
import com.dalvivo.myapp.shelf.constants.ShelfConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import testhost.Host;

/** The settings screen and what it opens: the manual, the info screen and the region choice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("message", true).commit();
    }

    private static ConfigActivity settingsFrom(Activity shelf) {
        shelf.findViewById(R.id.otheroption).performClick();
        // Host.next fails the test if the button started no screen.
        return (ConfigActivity) Host.next(shelf);
    }

    @Test
    public void helpLinkOpensTheManualAndHomeReturnsToTheLastShelfView() {
        // Starting from the book list is what the home buttons of both the settings and the manual
        // screens are expected to lead back to.
        BookListActivity list = Host.launch(BookListActivity.class, new Intent());
        ConfigActivity settings = settingsFrom(list);
        settings.findViewById(R.id.helplink).performClick();
        ManualActivity manual = (ManualActivity) Host.next(settings);
        assertEquals("file:///android_asset/manual.html", shadowOf((WebView) manual.findViewById(R.id.webview)).getLastLoadedUrl());

        manual.findViewById(R.id.home_button).performClick();
        // getNextStartedActivity consumes the intent, so each home intent is checked on the shadow
        // of the screen that sent it.
        assertEquals(BookListActivity.class.getName(), shadowOf(manual).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.home_button).performClick();
        assertEquals(BookListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void regionChoiceIsStoredAndTheWebTabsLoadItsPages() {
        BookShelfActivity shelf = Host.launch(BookShelfActivity.class, new Intent());
        ConfigActivity settings = settingsFrom(shelf);
        // The region screen opens from the settings menu; the menu item is built by hand with the
        // constant as its id instead of being inflated.
        settings.onOptionsItemSelected(new RoboMenuItem(ShelfConstants.DISPLAY_REGIONAL_SELECTION));
        RegionalSelectionActivity region = (RegionalSelectionActivity) Host.next(settings);
        region.findViewById(R.id.taiwan_language).performClick();
        // Choosing Taiwan is stored under "is_taiwan_select" and makes the taiwan_image view
        // visible.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(region).getBoolean("is_taiwan_select", false));
        assertEquals(View.VISIBLE, region.findViewById(R.id.taiwan_image).getVisibility());

        // The id-password tab on the region screen then loads the Taiwan page instead of the
        // English one.
        region.findViewById(R.id.idpass).performClick();
        BookRegisterTopActivity idpass = (BookRegisterTopActivity) Host.next(region);
        assertEquals(region.getString(R.string.idpass_regist_url_tw), shadowOf((WebView) idpass.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void infoScreenOpensFromTheSettingsMenuAndGoesBack() {
        ConfigActivity settings = Host.launch(ConfigActivity.class, new Intent());
        shadowOf(settings).clickMenuItem(ShelfConstants.DISPLAY_ACTIBOOK_INFO);
        ActiBookInfoActivity info = (ActiBookInfoActivity) Host.next(settings);
        info.findViewById(R.id.back_to_otheroption).performClick();
        assertEquals(ConfigActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tutorialComesFirstOnceAndPagesToTheShelf() {
        // Clearing preferences removes the "message" flag, so the shelf acts as on first start: it
        // finishes in onCreate and starts the tutorial.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        BookShelfActivity first = Host.launch(BookShelfActivity.class, new Intent());
        assertTrue(first.isFinishing());
        TutorialActivity tutorial = (TutorialActivity) Host.next(first);
        android.widget.ViewFlipper pages = (android.widget.ViewFlipper) tutorial.findViewById(R.id.tutoFlipper);
        assertEquals(5, pages.getChildCount());
        // Four clicks move from page 0 to page 4, the last of the five pages.
        for (int page = 1; page < 5; page++) {
            tutorial.findViewById(R.id.right_arrow_button).performClick();
        }
        assertEquals(4, pages.getDisplayedChild());
        tutorial.findViewById(R.id.doneButton).performClick();
        BookShelfActivity shelf = (BookShelfActivity) Host.next(tutorial);
        // After the tutorial is done, the shelf no longer hands over and stays open.
        assertTrue(!shelf.isFinishing());
    }
}

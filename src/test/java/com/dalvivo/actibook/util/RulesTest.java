/*
 * Checks the small rules that other parts of the app depend on: how media under a system folder
 * are renamed in the cache, how numbers and URLs from book files are validated, how player times
 * are formatted, and how zoom levels are sorted.
 */
package com.dalvivo.actibook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvivo.actibook.entity.DivCount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The rules that the cache, the parsers, the players and the tiles rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void mediaUnderSystemAreStoredAsDatAndOtherFilesKeepTheirNames() {
        // Under a system folder the extension is replaced by .dat, so movie3.mp4 is cached as
        // movie3.dat.
        assertEquals("/c/b/system/movie3.dat", FileCache.replaceSystemFileName("/c/b/system/movie3.mp4"));
        assertEquals("/c/b/system/tune.dat", FileCache.replaceSystemFileName("/c/b/system/tune"));
        // A dot in a directory name such as b.v2 is not taken for an extension; the file name
        // alone gets .dat added.
        assertEquals("/c/b.v2/system/tune.dat", FileCache.replaceSystemFileName("/c/b.v2/system/tune"));
        // The file lies outside a system folder, so its name is kept as it is.
        assertEquals("/c/b/ibook.xml", FileCache.replaceSystemFileName("/c/b/ibook.xml"));
        assertFalse(FileCache.isExists("/no/such/system/file.mp3"));
    }

    @Test
    public void numbersInTheBookFilesAreValidatedAsTheirParsersReadThem() {
        assertTrue(ValidationUtil.isPositiveInteger("12"));
        // Zero is not a positive integer, and the number check below rejects a leading space
        // rather than trimming it.
        assertFalse(ValidationUtil.isPositiveInteger("0"));
        assertFalse(ValidationUtil.isNatureNumber(" 3"));
        assertTrue(ValidationUtil.isNegativeInteger("-99999"));
        assertTrue(ValidationUtil.isRealNumber("-1.5"));
        // A comma is not accepted as a decimal separator, so "1,5" is not a real number.
        assertFalse(ValidationUtil.isRealNumber("1,5"));
        assertTrue(ValidationUtil.isHomepage("https://example.org/a"));
        assertFalse(ValidationUtil.isHomepage("mailto:a@example.org"));
    }

    @Test
    public void playerTimesAndZoomTilesFollowTheirRules() {
        // 65000 ms is 65 s, which is 1 min 5 s, giving "01:05". In the next line, 3725000 ms is
        // 3725 s, which is 1 h 2 min 5 s, giving "1:02:05" with the hour left unpadded.
        assertEquals("01:05", TimeUtil.millisToDate(65000));
        assertEquals("1:02:05", TimeUtil.getTimeFromMisec(3725000));

        DivCount small = new DivCount();
        small.setZoom(2);
        DivCount large = new DivCount();
        large.setZoom(4);
        ArrayList<DivCount> levels = new ArrayList<>(Arrays.asList(large, small));
        // DivCount orders by zoom from low to high, so small (zoom 2) comes first even though it
        // was added second.
        Collections.sort(levels);
        assertEquals(small, levels.get(0));
    }
}

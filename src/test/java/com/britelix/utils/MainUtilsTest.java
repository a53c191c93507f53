/*
 * Exercises MainUtils helpers against the Robolectric application context: the app directory
 * paths, pruning of a cache folder by modification time, server time parsing with its fallback,
 * longitude and latitude text, and MD5 comparison of a file.
 */
package com.britelix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainUtilsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void pathsHaveNoTrailingSeparatorExistAndAlbumIsOutsideCache() {
        String cache = MainUtils.getCachePath(ctx);
        String[] paths = {cache, MainUtils.getCacheVideoPath(ctx), MainUtils.getMediaDataPath(ctx),
                MainUtils.getUpdatePath(ctx), MainUtils.getDataPath(ctx), MainUtils.getDownLoadPath(ctx)};
        for (String p : paths) {
            assertFalse(p, p.endsWith(File.separator));
            // Each helper must also have created its directory, not just named it.
            assertTrue(p, new File(p).isDirectory());
        }
        // The media folder must not sit inside the cache folder, so cache pruning cannot reach it.
        assertFalse(MainUtils.getMediaDataPath(ctx).startsWith(cache + File.separator));
    }

    @Test
    public void deleteCacheFilesKeepsNewestFilesAndSubfolders() throws Exception {
        File dir = new File(MainUtils.getCachePath(ctx), "icon");
        File sub = new File(dir, "Thumbnail");
        sub.mkdirs();
        new File(sub, "t").createNewFile();
        for (int i = 1; i <= 5; i++) {
            File f = new File(dir, "f" + i);
            f.createNewFile();
            // Modification times rise with i, so f1 is the oldest and f5 the newest.
            f.setLastModified(i * 100000L);
        }
        // Keeping 2 removes f1, f2 and f3; the Thumbnail subfolder and its file must survive.
        MainUtils.deleteCacheFiles(dir.getPath(), 2);
        String[] left = dir.list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{"Thumbnail", "f4", "f5"}, left);
        assertTrue(new File(sub, "t").exists());
        // A folder that does not exist must be accepted without an exception.
        MainUtils.deleteCacheFiles(new File(dir, "missing").getPath(), 1);
    }

    @Test
    public void parseServerTimeMatchesDefaultFormatterAndIsNeverNull() throws Exception {
        String t = "2024-01-02 03:04:05";
        // A null format falls back to "yyyy-MM-dd HH:mm:ss" in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(t), MainUtils.parseServerTime(t, null));
        // Unparsable text and null both give the epoch date rather than null.
        assertEquals(new Date(0), MainUtils.parseServerTime("garbage", null));
        assertEquals(new Date(0), MainUtils.parseServerTime(null, null));
    }

    @Test
    public void changeLonLatGiveHemisphereDegreesMinutesSeconds() {
        // 113.5 gives 113 degrees and 0.5 × 60 = 30 minutes; degrees pad to three digits and the
        // sign picks E or W.
        assertEquals("E113.30.00", MainUtils.changeLon(113.5));
        assertEquals("W008.15.00", MainUtils.changeLon(-8.25));
        // 0.2525 × 60 = 15.15 gives 15 minutes, then 0.15 × 60 = 9 seconds.
        assertEquals("N022.15.09", MainUtils.changeLat(22.2525));
        // 0.01 × 60 = 0.6 gives 0 minutes, then 0.6 × 60 = 36 seconds, under S.
        assertEquals("S001.00.36", MainUtils.changeLat(-1.01));
    }

    @Test
    public void checkMd5ComparesHexIgnoringCase() {
        String path = MainUtils.getCachePath(ctx) + "/bin";
        MainUtils.saveJsonText(path, "abc");
        assertTrue(MainUtils.checkMd5(path, "900150983cd24fb0d6963f7d28e17f72"));
        // The upper-case form of the same hex digest must also match.
        assertTrue(MainUtils.checkMd5(path, "900150983CD24FB0D6963F7D28E17F72"));
        assertFalse(MainUtils.checkMd5(path, "00000000000000000000000000000000"));
        // An empty expected value and a missing file both give false.
        assertFalse(MainUtils.checkMd5(path, ""));
        assertFalse(MainUtils.checkMd5(path + "x", "900150983cd24fb0d6963f7d28e17f72"));
    }
}

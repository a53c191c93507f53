/*
 * Checks TLView's timeline labels across a year boundary and the ordering of clips added with
 * shared minutes. Labels are captured by drawing onto a bitmap canvas and reading the text history
 * from ShadowCanvas.
 */
package com.britelix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.britelix.ucam_tbtx.device.gpcam.GPCamFileListItem;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class TLViewTest {

    /** Labels drawn at 12-hour (grade 5) and 1-day (grade 4) steps with the centre at centre. */
    private static List<String> labels(GregorianCalendar centre, int zoomOuts) {
        // A 1000 × 160 layout gives the view a width for placing labels before the zoom and the
        // centre time are applied.
        TLView view = new TLView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1000, 160);
        for (int i = 0; i < zoomOuts; i++) {
            view.zoom_min();
        }
        view.setTimeOffset(centre.getTimeInMillis());
        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 160, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    @Test
    public void labelsLeftOfTheFirstGoBackIntoTheLastDayOfDecember() {
        // The centre is 06:00 on 1 January, so labels to its left fall on 31 December of the year
        // before.
        List<String> half = labels(new GregorianCalendar(2026, 0, 1, 6, 0), 3);
        assertTrue(half.toString(), half.contains("12/31 12:00"));
        // At the one-day step the label left of the first must read 12/31; day zero must never
        // appear.
        List<String> days = labels(new GregorianCalendar(2026, 0, 1, 12, 0), 4);
        assertTrue(days.toString(), days.contains("12/31"));
        assertFalse(days.toString(), days.contains("01/00"));
    }

    @Test
    public void filesSharingTheirMinutesSortInTimeOrder() {
        TLView view = new TLView(RuntimeEnvironment.getApplication());
        GregorianCalendar start = new GregorianCalendar(2026, 0, 1, 10, 0);
        for (int i = 0; i < 64; i++) {
            GPCamFileListItem item = new GPCamFileListItem();
            item.mFileIndex = i;
            // (i × 7) % 3 cycles 0, 1, 2, 0, …, so the 64 clips share only three minutes, e.g. i =
            // 1 gives 7 % 3 = 1.
            item.mLTime = start.getTimeInMillis() + (i * 7 % 3) * 60000L; // front and rear clips share a minute
            view.addData(item);
        }
        // Runs after all adds and before getDatas reads the clips back.
        view.updateArrayList();
        List<GPCamFileListItem> clips = view.getDatas(start);
        // No clip may be dropped when several share a minute.
        assertEquals(64, clips.size());
        for (int i = 1; i < clips.size(); i++) {
            // Times must not decrease from one clip to the next.
            assertTrue(clips.get(i - 1).mLTime <= clips.get(i).mLTime);
        }
    }
}

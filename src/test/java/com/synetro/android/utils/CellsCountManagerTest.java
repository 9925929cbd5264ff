/*
 * Checks how CellsCountManager packs section items into rows of 24 cells. Headers and posts with
 * chosen aspect ratios are built into a list, handed to update, and each position's span,
 * horizontal edge and top flag is compared with expected arrays. A second test runs
 * Row.expandItemsWidth on an empty row in a daemon thread, so an endless loop shows up as a failed
 * assertion instead of a hung run.
 */
package com.synetro.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.synetro.android.application.ClusterApplication;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.repository.SectionItem;
import com.synetro.android.utils.RowItem.Companion.Horizontal;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CellsCountManagerTest {

    /**
     * View type for post items; headers use SectionItem.HEADER instead.
     */
    private static final int POST = 1;
    private static final Horizontal LEFT = Horizontal.LEFT;
    private static final Horizontal MIDDLE = Horizontal.MIDDLE;
    private static final Horizontal RIGHT = Horizontal.RIGHT;
    private static final Horizontal SINGLE = Horizontal.SINGLE;

    /**
     * Index in this list is the position that getSpan, getHorizontalPosition and isTop are asked
     * about.
     */
    private final List<SectionItem<ClusterPost>> items = new ArrayList<>();

    private void header() {
        items.add(new SectionItem<ClusterPost>(SectionItem.HEADER, null));
    }

    private void post(double aspectRatio) throws Exception {
        // Each post is parsed from JSON with an id taken from its position, so ids stay distinct;
        // its aspect ratio is what the cell counts in the test's comments follow from.
        ClusterPost post = ClusterApplication.getInstance().getMapper()
                .readValue("{\"id\":\"p" + items.size() + "\",\"kind\":\"p\",\"aspectRatio\":" + aspectRatio + "}", ClusterPost.class);
        items.add(new SectionItem<>(POST, post));
    }

    @Test
    public void sectionItemsAreLaidOutInRowsOf24Cells() throws Exception {
        header();
        post(1.0);  // 12 cells
        post(0.75); // 6
        post(0.6);  // 4: the row has 22 of 24 cells, so it is stretched at once
        post(1.0);  // 12
        post(0.4);  // 8: 20 cells
        post(1.0);  // does not fit: the row before it is widened to 24, and it starts a new row
        header();   // does not fit either, but ends the section: the row before it keeps its width
        post(1.5);

        CellsCountManager manager = new CellsCountManager(24);
        assertTrue(manager.isEmpty());
        manager.update(items);

        // Worked rows: 12+6+4=22 is stretched to 13+7+4=24; 12+8=20 is widened to 14+10; the lone
        // 12-cell post keeps 12 because the header after it ends the section; the last post also
        // takes 12.
        int[] spans = {24, 13, 7, 4, 14, 10, 12, 24, 12};
        Horizontal[] edges = {SINGLE, LEFT, MIDDLE, RIGHT, LEFT, RIGHT, SINGLE, SINGLE, SINGLE};
        for (int i = 0; i < spans.length; i++) {
            assertEquals("span " + i, Integer.valueOf(spans[i]), manager.getSpan(i));
            assertEquals("edge " + i, edges[i], manager.getHorizontalPosition(i));
            assertEquals("top " + i, i == 0, manager.isTop(i));
        }
        // One past the last item, getSpan gives null and getHorizontalPosition gives MIDDLE.
        assertNull(manager.getSpan(spans.length));
        assertEquals(MIDDLE, manager.getHorizontalPosition(spans.length));

        // an empty list keeps the layout
        manager.update(new ArrayList<SectionItem<ClusterPost>>());
        assertFalse(manager.isEmpty());
        assertEquals(Integer.valueOf(24), manager.getSpan(0));
    }

    @Test
    public void aRowWithNoItemsIsLeftAsItIs() throws Exception {
        Row row = new Row(24);
        // A daemon thread with a bounded join keeps a non-ending expansion from blocking the JVM's
        // exit or the test run.
        Thread expanding = new Thread(row::expandItemsWidth);
        expanding.setDaemon(true);
        expanding.start();
        expanding.join(5000);
        assertFalse("still expanding", expanding.isAlive());
        assertEquals(0, row.getCellsCountSum());
    }
}

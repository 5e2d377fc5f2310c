/*
 * Tests scrolling, the minimap overlay and the data of all five maps. The first two tests read
 * pixels from Phone's off-screen image after the frame that each press draws. The last test loads
 * every map and cover file straight into a GameMap without starting play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class MapTest {
    @Test
    public void cursorScrollsTheViewToEveryEdgeAndNoFurther() {
        Phone phone = Phone.start().play();
        for (int step = 0; step < 40; step++) {
            // Map 0 is 8 by 20 tiles of 24 pixels, which is 192 by 480. 40 presses of 12 pixels go
            // past both edges, so the cursor and the view reach their limits.
            phone.press(Phone.RIGHT, Phone.DOWN);
        }
        // The view stops when its far edge meets the map's: 192 - 176 = 16 across, and 480 - 208 =
        // 272 down.
        assertEquals(8 * 24 - 176, phone.canvas.viewX);
        assertEquals(20 * 24 - 208, phone.canvas.viewY);
        // The cursor stops at the centre of the last column, 7 × 24 + 12 = 180.
        assertEquals(7 * 24 + 12, phone.canvas.cursorX);
        for (int step = 0; step < 40; step++) {
            phone.press(Phone.LEFT, Phone.UP);
        }
        assertEquals(0, phone.canvas.viewX);
        assertEquals(0, phone.canvas.viewY);
        assertEquals(12, phone.canvas.cursorY);
        // the road drawn across row 2 at the top of the map, ground beside it
        assertEquals(0x786450, phone.pixel(100, 2 * 24 + 12));
        assertEquals(0xdcc88c, phone.pixel(100, 3 * 24 + 12));
    }

    @Test
    public void poundShowsTheMinimapAndHidesIt() {
        Phone phone = Phone.start().play();
        phone.press(Phone.POUND);
        assertEquals(IslandCanvas.SUB_MINIMAP, phone.canvas.subState);
        // the hero's dot on the minimap, 83 pixels wide and centred
        assertEquals(0x0000ff, phone.pixel(132 * 83 / 192 + 47 + 2, 396 * 208 / 480 + 2));
        phone.press(Phone.POUND);
        assertEquals(IslandCanvas.SUB_CURSOR, phone.canvas.subState);
    }

    // every map is as large as its minimap says, its road lies under its route and its starts are free
    @Test
    public void everyMapsRoadFollowsItsRoute() {
        Phone phone = Phone.start();
        // Columns and rows of maps 0 to 4, in that order.
        int[][] sizes = {{8, 20}, {23, 23}, {30, 28}, {33, 30}, {42, 45}};
        for (int index = 0; index < 5; index++) {
            GameMap map = new GameMap();
            map.loadMap(phone.canvas.mapPaths[index]);
            map.loadCover(phone.canvas.coverPaths[index]);
            assertEquals(sizes[index][0], map.cols);
            assertEquals(sizes[index][1], map.rows);
            int[][] route = IslandCanvas.paths[index];
            // The first route point and the last two are skipped, and each point checked is
            // clamped into the map before its tile is looked up.
            for (int point = 1; point <= route.length - 3; point++) {
                int x = Math.min(Math.max(route[point][0], 0), map.cols * 24 - 1);
                int y = Math.min(Math.max(route[point][1], 0), map.rows * 24 - 1);
                // Layer 2 holds the road, and -1 there means no road tile.
                assertNotEquals(-1, map.layers[2][y / 24][x / 24]);
            }
            assertEquals(-1, map.layers[2][IslandCanvas.heroStarts[index][1] / 24][IslandCanvas.heroStarts[index][0] / 24]);
            // Every map leaves layer 1 empty in its top-left tile.
            assertEquals(-1, map.layers[1][0][0]);
        }
    }
}

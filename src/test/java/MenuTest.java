/*
 * Tests the screens before play: each main-menu entry, the help and about text and its scrolling,
 * the sound setting kept across a restart, word wrapping, the map selector and the story-mode map
 * lock. Tests that use the main menu first draw 32 frames, because the splash gives way to the
 * menu at frame 31.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void mainMenuEntriesOpenTheirScreens() {
        Phone phone = Phone.start();
        phone.frames(32);
        // Entry 1 opens STATE_NO_RECORD because start() deleted the stored data, so no save
        // exists.
        int[] screens = {IslandCanvas.STATE_MODE_SELECT, IslandCanvas.STATE_NO_RECORD, IslandCanvas.STATE_SETTINGS,
                IslandCanvas.STATE_HELP, IslandCanvas.STATE_ABOUT};
        for (int choice = 0; choice < screens.length; choice++) {
            phone.choose(phone.canvas.mainChoice, choice);
            assertEquals(screens[choice], phone.canvas.screenState);
            phone.press(Phone.BACK);
            assertEquals(IslandCanvas.STATE_MAIN_MENU, phone.canvas.screenState);
        }
        // choose left entry 4 selected, so two DOWN presses pass the last entry, 5, and wrap to 0.
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(0, phone.canvas.mainChoice.getSelected());
    }

    @Test
    public void helpScrollsItsTextAndAboutNamesTheGame() {
        Phone phone = Phone.start();
        phone.frames(32);
        phone.choose(phone.canvas.mainChoice, 3);
        assertTrue(phone.canvas.textPage.startsWith("\u6e38\u620f\u76ee\u6807:^"));
        assertFalse(phone.midlet.canScrollUp());
        assertTrue(phone.midlet.canScrollDown());
        // Two lines down and one up leaves the text scrolled by one line.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.UP);
        assertEquals(1, phone.midlet.scrollLine);
        while (phone.midlet.canScrollDown()) {
            phone.press(Phone.DOWN);
        }
        // Scrolling stops when the last visible line is the last wrapped line.
        assertEquals(phone.midlet.lines.size(), phone.midlet.scrollLine + phone.midlet.visibleLines);
        phone.press(Phone.BACK);
        phone.choose(phone.canvas.mainChoice, 4);
        assertTrue(phone.canvas.textPage.startsWith("\u83b1\u897f\u5c9b^"));
        // Opening another text page starts it back at the top.
        assertEquals(0, phone.midlet.scrollLine);
    }

    @Test
    public void musicSettingSurvivesARestart() {
        Phone phone = Phone.start();
        phone.frames(32);
        phone.choose(phone.canvas.mainChoice, 2);
        // FIRE on the settings screen turns sound off, and this is saved.
        phone.press(Phone.FIRE);
        assertFalse(phone.canvas.soundOn);
        // restart keeps the stored data, so the new midlet loads sound as off.
        assertFalse(Phone.restart().canvas.soundOn);
    }

    @Test
    public void textWrapsWordsAndBreaksAtCarets() {
        Phone phone = Phone.start();
        // The width fits "one two thr" exactly, so "three" can't follow "one two" and the line
        // breaks at the space before it. The ^ then forces "five" onto its own line.
        phone.midlet.drawText(phone.screen.getGraphics(), "one two three four^five", 0, 0, phone.screen.getGraphics().getFont().stringWidth("one two thr"), 100);
        assertEquals("one two", phone.midlet.lines.elementAt(0));
        assertEquals("three four", phone.midlet.lines.elementAt(1));
        assertEquals("five", phone.midlet.lines.elementAt(2));
    }

    @Test
    public void mapSelectorPassesOverDisabledMaps() {
        MapSelector selector = new MapSelector(IslandCanvas.mapNames, 42, 60, 5);
        // With map 1 disabled, moving down from 0 skips to 2. Moving up twice from 2 skips 1 to
        // reach 0, then wraps to 4.
        selector.disabled[1] = true;
        selector.moveDown();
        assertEquals(2, selector.getSelected());
        selector.moveUp();
        selector.moveUp();
        assertEquals(4, selector.getSelected());
        selector.disabled = new boolean[] {true, true, false, true, true};
        selector.selected = 2;
        // When every other map is disabled, the selection stays where it is.
        selector.moveDown();
        assertEquals(2, selector.getSelected());
    }

    @Test
    public void storyModeHoldsTheMapSelectOnTheCurrentMap() {
        Phone phone = Phone.start();
        phone.frames(32);
        phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(IslandCanvas.STATE_MAP_SELECT, phone.canvas.screenState);
        // In story mode on a new game, only map 0 can be selected.
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(0, phone.canvas.mapSelector.getSelected());
        phone.press(Phone.FIRE);
        assertEquals(IslandCanvas.STATE_LOADING, phone.canvas.screenState);
    }
}

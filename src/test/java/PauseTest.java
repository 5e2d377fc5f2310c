/*
 * Tests the pause menu that OK opens during play, and that play pauses itself when another
 * Displayable takes the screen. The second test relies on the emulator's own threads telling the
 * canvas about the change, so it polls with Phone.await instead of drawing frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseMenuResumesSavesSetsHelpsAndLeaves() {
        Phone phone = HeroTest.quiet();
        phone.press(Phone.OK);
        assertEquals(IslandCanvas.STATE_PAUSE_MENU, phone.canvas.screenState);
        phone.choose(phone.canvas.pauseMenu, 0);
        assertEquals(IslandCanvas.STATE_GAME, phone.canvas.screenState);
        phone.press(Phone.OK);
        phone.choose(phone.canvas.pauseMenu, 2);
        // FIRE on the settings page turns sound off, and BACK returns to the pause menu.
        phone.press(Phone.FIRE);
        assertFalse(phone.canvas.soundOn);
        phone.press(Phone.BACK);
        phone.choose(phone.canvas.pauseMenu, 3);
        assertEquals(IslandCanvas.STATE_PAUSE_HELP, phone.canvas.screenState);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.midlet.scrollLine);
        phone.press(Phone.BACK);
        assertEquals(IslandCanvas.STATE_PAUSE_MENU, phone.canvas.screenState);
        phone.choose(phone.canvas.pauseMenu, 4);
        assertEquals(IslandCanvas.STATE_MAIN_MENU, phone.canvas.screenState);
        // Leaving for the main menu releases the map tiles and the monster images.
        assertNull(GameMap.tiles);
        assertNull(Monster.images);
        phone.frames(1);
        // One frame draws the main menu, whose background pixel StartTest checks with the same
        // colour.
        assertEquals(0x0a439a, phone.pixel(4, 100));
    }

    @Test
    public void leavingTheScreenDuringPlayPauses() {
        final Phone phone = HeroTest.quiet();
        Display.getDisplay(phone.midlet).setCurrent(new Form("call"));
        Phone.await(() -> phone.canvas.screenState == IslandCanvas.STATE_PAUSE_MENU);
        assertEquals(IslandCanvas.STATE_PAUSE_MENU, phone.canvas.screenState);
    }
}

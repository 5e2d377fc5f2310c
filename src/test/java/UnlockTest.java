/*
 * Drives the game through the Phone harness to check the premium-message gates and saving. A
 * refused message leaves a mode or map locked. A paid one unlocks the mode, and the unlock
 * survives a restart. A saved game comes back after a restart. The SMS stub's static paid flag is
 * shared by all tests, so the @After method clears it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class UnlockTest {
    @After
    public void unpaid() {
        // Without this, a test that set paid and then stopped early would let every later send in
        // the run go through.
        org.microemu.cldc.sms.Connection.paid = false;
    }

    @Test
    public void lockedModeAsksForTheMessageAndTheOperatorRefuses() {
        Phone phone = Phone.start();
        phone.frames(32);
        phone.press(Phone.FIRE);
        phone.choose(phone.canvas.modeMenu, 1);
        assertEquals(IslandCanvas.STATE_SMS_CONFIRM, phone.canvas.screenState);
        // BACK from the confirm screen must return to mode selection without sending anything.
        phone.press(Phone.BACK);
        assertEquals(IslandCanvas.STATE_MODE_SELECT, phone.canvas.screenState);
        // FIRE reopens the confirm screen and OK sends; the stub refuses the send, which must lead
        // to the no-balance screen.
        phone.press(Phone.FIRE, Phone.OK);
        assertEquals(IslandCanvas.STATE_NO_BALANCE, phone.canvas.screenState);
        phone.press(Phone.BACK);
        assertEquals(IslandCanvas.STATE_MODE_SELECT, phone.canvas.screenState);
        // A refused send must leave the unlock flags at 35 and store nothing, so loadUnlockFlags
        // still gives -1.
        assertEquals(35, phone.canvas.unlockFlags);
        assertEquals(-1, phone.canvas.loadUnlockFlags());
    }

    @Test
    public void paidMessageUnlocksTheModeAndLockedMapsStillAsk() {
        Phone phone = Phone.start();
        phone.frames(32);
        // Set after the intro frames and before the first press, so the send made at the confirm
        // screen goes through.
        org.microemu.cldc.sms.Connection.paid = true;
        phone.press(Phone.FIRE);
        phone.choose(phone.canvas.modeMenu, 1);
        phone.press(Phone.OK);
        assertEquals(IslandCanvas.STATE_MAP_SELECT, phone.canvas.screenState);
        // Restart builds a fresh canvas that reads the stored flags, so 35 + 64 proves the unlock
        // was stored and not only held in memory.
        assertEquals(35 + 64, Phone.restart().canvas.unlockFlags);
        // Cleared here so that the locked map chosen next is refused again.
        org.microemu.cldc.sms.Connection.paid = false;
        // Three DOWNs and one UP leave the selector on map 2.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP);
        assertEquals(2, phone.canvas.mapSelector.getSelected());
        phone.press(Phone.FIRE);
        assertEquals(IslandCanvas.STATE_SMS_CONFIRM, phone.canvas.screenState);
        phone.press(Phone.OK);
        assertEquals(IslandCanvas.STATE_NO_BALANCE, phone.canvas.screenState);
        phone.press(Phone.BACK);
        assertEquals(IslandCanvas.STATE_MAP_SELECT, phone.canvas.screenState);
    }

    @Test
    public void savedGameSurvivesARestartAndContinues() {
        Phone phone = Phone.start().play();
        // A distinctive position and crystal count, so the restored game can be told apart from a
        // fresh one.
        phone.canvas.hero.moveTo(36, 420);
        phone.canvas.hero.crystals = 321;
        phone.frames(3);
        phone.press(Phone.OK);
        phone.choose(phone.canvas.pauseMenu, 1);
        assertEquals(IslandCanvas.STATE_SAVED, phone.canvas.screenState);
        int monsters = phone.canvas.monster.size();
        int wave = phone.canvas.wave;
        // Each of these values is read back from the canvas built after the restart.
        Phone again = Phone.restart();
        again.frames(32);
        again.choose(again.canvas.mainChoice, 1);
        again.frames(2);
        assertEquals(IslandCanvas.STATE_GAME, again.canvas.screenState);
        assertEquals(36, again.canvas.hero.x);
        assertEquals(321, again.canvas.hero.crystals);
        assertEquals(monsters, again.canvas.monster.size());
        assertEquals(wave, again.canvas.wave);
        assertTrue(again.canvas.soundOn);
        // A layer cell that is not -1 shows the map was loaded for the continued game.
        assertFalse(again.canvas.map.layers[2][18][0] == -1);
    }
}

/*
 * Steps the game frame by frame through the Phone harness to check its waves and endings. It
 * covers the story intro and tutorial, first-wave spawning and its population cost, the game-over
 * and victory endings, boss spawning, and the maps offered after a win. Some tests skip ahead by
 * writing canvas fields directly and then stepping a frame or calling updateWaves; winWave sets
 * those fields for a story map's finished last wave. The loops that step one frame at a time wait
 * for a condition and never end if it does not occur.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WaveTest {
    @Test
    public void storyIntroGrowsUntilItFitsThenTheTutorialFollows() {
        Phone phone = Phone.start();
        phone.frames(31);
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        phone.frames(300);
        assertEquals(IslandCanvas.SUB_INTRO, phone.canvas.subState);
        // The scroll must stop growing once the text fits: five more frames leave it unchanged,
        // and every line is visible.
        int grown = phone.canvas.introScroll;
        phone.frames(5);
        assertEquals(grown, phone.canvas.introScroll);
        assertEquals(phone.midlet.lines.size(), phone.midlet.visibleLines);
        // FIRE leaves the intro, and twelve frames later the tutorial shows its own text; BACK
        // then hands control to the cursor.
        phone.press(Phone.FIRE);
        phone.frames(12);
        assertEquals(IslandCanvas.SUB_TUTORIAL, phone.canvas.subState);
        assertEquals(IslandCanvas.tutorialText, phone.midlet.wrappedText);
        phone.press(Phone.BACK);
        assertEquals(IslandCanvas.SUB_CURSOR, phone.canvas.subState);
    }

    @Test
    public void firstWaveWalksTheRoadAndEachArrivalCostsPopulation() {
        Phone phone = Phone.start().play();
        // Waits for the first spawn, so the counts below are measured from that frame.
        while (phone.canvas.monster.isEmpty()) {
            phone.frames(1);
        }
        // Two monsters 9 frames after the first spawn and five after 50 more frames; the wave
        // stops at five.
        phone.frames(9);
        assertEquals(2, phone.canvas.monster.size());
        phone.frames(50);
        assertEquals(5, phone.canvas.monster.size());
        Monster first = (Monster) phone.canvas.monster.elementAt(0);
        assertEquals(0, first.type);
        // Waits for the first arrival, which must cost exactly that monster type's damage.
        while (phone.canvas.city.population == 100) {
            phone.frames(1);
        }
        assertEquals(100 - Monster.damages[0], phone.canvas.city.population);
        // A monster that has arrived stops three steps short of the path's end and is marked
        // finished.
        assertEquals(IslandCanvas.paths[0].length - 3, first.pathIndex);
        assertTrue(first.finished);
        while (phone.canvas.wave == 0) {
            phone.frames(1);
        }
        // By the time the wave number moves on, all five monsters have arrived: population is 100
        // - 5 × damages[0].
        assertEquals(100 - 5 * Monster.damages[0], phone.canvas.city.population);
    }

    @Test
    public void populationAtZeroEndsInTheCurtainAndFireReturnsToTheMenu() {
        Phone phone = Phone.start().play();
        // Only ends if the city's population reaches zero without help from the player.
        while (phone.canvas.subState != IslandCanvas.SUB_GAME_OVER) {
            phone.frames(1);
        }
        assertTrue(phone.canvas.city.population <= 0);
        // The first FIRE keeps the game screen; the curtain needs 40 frames to reach endPhase 2,
        // and only then does FIRE return to the menu.
        phone.press(Phone.FIRE);
        assertEquals(IslandCanvas.STATE_GAME, phone.canvas.screenState);
        phone.frames(40);
        assertEquals(2, phone.canvas.endPhase);
        phone.press(Phone.FIRE);
        assertEquals(IslandCanvas.STATE_MAIN_MENU, phone.canvas.screenState);
    }

    // challenge mode, map 3, wave 12: the last five monsters are the type 5 boss
    @Test
    public void bossRowSpawnsItsBossAtTheEndOfItsWave() {
        Phone phone = Phone.start().play();
        IslandCanvas canvas = phone.canvas;
        canvas.mode = 1;
        canvas.mapIndex = 3;
        canvas.wave = 12;
        canvas.breakTimer = 0;
        // If the wave totals 20 + 4 × 12 = 68 monsters, 63 already spawned puts the next spawn
        // among the last five.
        canvas.spawnedCount = 20 + 4 * 12 - 5;
        canvas.updateWaves();
        assertEquals(5, ((Monster) canvas.monster.lastElement()).type);
    }

    @Test
    public void wonStoryMapOffersOnlyTheNextOneWhichNeedsItsUnlock() {
        Phone phone = Phone.start().play();
        // Story map 1 won on wave 14; one frame moves on to map selection.
        winWave(phone.canvas, 1, 14);
        phone.frames(1);
        assertEquals(IslandCanvas.STATE_MAP_SELECT, phone.canvas.screenState);
        assertEquals(2, phone.canvas.mapSelector.getSelected());
        // Only the next map, 2, is selectable and preselected; map 1 is disabled, and FIRE on map
        // 2 asks for the unlock message.
        assertFalse(phone.canvas.mapSelector.disabled[2]);
        assertTrue(phone.canvas.mapSelector.disabled[1]);
        phone.press(Phone.FIRE);
        assertEquals(IslandCanvas.STATE_SMS_CONFIRM, phone.canvas.screenState);
    }

    @Test
    public void lastStoryMapWonPlaysTheVictoryAndEndingText() {
        Phone phone = Phone.start().play();
        // Map 4 won on wave 29 stays in the game screen with the victory sub-state rather than
        // going to map selection.
        winWave(phone.canvas, 4, 29);
        phone.frames(1);
        assertEquals(IslandCanvas.STATE_GAME, phone.canvas.screenState);
        assertEquals(IslandCanvas.SUB_VICTORY, phone.canvas.subState);
        assertEquals(29, phone.canvas.wave);
        phone.frames(400);
        assertEquals(2, phone.canvas.endPhase);
        assertEquals(IslandCanvas.endingText, phone.midlet.wrappedText);
        // After 400 frames the ending text is shown in full, with nothing left to scroll.
        assertFalse(phone.midlet.canScrollDown());
        phone.press(Phone.FIRE);
        assertEquals(IslandCanvas.STATE_MAIN_MENU, phone.canvas.screenState);
    }

    // the last wave of a map in story mode, all its monsters spawned and gone
    private static void winWave(IslandCanvas canvas, int map, int wave) {
        // waveConfig row 0 is the story row; spawnedCount is the map's base count plus its
        // per-wave increment times the wave number.
        canvas.mapIndex = map;
        canvas.wave = wave;
        canvas.spawnedCount = IslandCanvas.waveConfig[0][map][0] + IslandCanvas.waveConfig[0][map][1] * wave;
        canvas.breakTimer = IslandCanvas.breakDuration;
        canvas.inBreak = false;
        // Emptying the monster list makes every spawned monster count as gone.
        canvas.monster.removeAllElements();
    }
}

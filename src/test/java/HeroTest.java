/*
 * Tests the hero's attacks, experience and levels, movement, info page and cheat codes by driving
 * the game through Phone. quiet starts a game and pushes breakTimer far out, so no wave arrives.
 * monster puts a hand-built Monster into the canvas's monster vector, so each test knows exactly
 * what is on the field. The tests set health, experience or items directly and then run frames to
 * see the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroTest {
    // a quiet field: the first wave never comes
    static Phone quiet() {
        Phone phone = Phone.start().play();
        phone.canvas.breakTimer = 100000;
        return phone;
    }

    static Monster monster(Phone phone, int x, int y, int type) {
        // The index passed is the vector's size before the add, which is the slot the monster will
        // take; hero.targetIndex refers to that slot.
        Monster monster = new Monster(x, y, type, phone.canvas.monster.size(), phone.midlet);
        phone.canvas.monster.addElement(monster);
        return monster;
    }

    @Test
    public void attackTakesAMonsterInRangeUntilItDiesAndPays() {
        Phone phone = quiet();
        Hero hero = phone.canvas.hero;
        // 84 pixels to the side is out of the hero's attack range, while 36 pixels is in range.
        Monster far = monster(phone, hero.x + 84, hero.y, 0);
        Monster near = monster(phone, hero.x + 36, hero.y, 3);
        phone.heroMenu(0);
        assertEquals(IslandCanvas.SUB_HERO_ATTACK, phone.canvas.subState);
        phone.canvas.cursorX = far.x;
        phone.press(Phone.FIRE);
        assertEquals("\u4e0d\u5728\u653b\u51fb\u8303\u56f4\u5185!", phone.lastMessage());
        phone.canvas.cursorX = near.x;
        // A valid target is hit at once, and the attack mode ends back at the cursor.
        phone.press(Phone.FIRE);
        assertEquals(IslandCanvas.SUB_CURSOR, phone.canvas.subState);
        assertEquals(1, hero.targetIndex);
        assertTrue(near.health < Monster.healths[3]);
        // Health 1 makes sure the next strike, which comes after the hero's delay, is a kill.
        near.health = 1;
        phone.frames(hero.getDelay() + 1);
        assertTrue(near.finished);
        // The hero starts with 200 crystals. The reward is paid once, as the unchanged total after
        // 10 more frames shows.
        assertEquals(200 + Monster.rewards[3], hero.crystals);
        assertEquals(Monster.experiences[3], hero.experience);
        phone.frames(10);
        assertEquals(200 + Monster.rewards[3], hero.crystals);
    }

    @Test
    public void killsRaiseTheLevelPastTheTableAndItemsStrengthenHits() {
        Phone phone = quiet();
        Hero hero = phone.canvas.hero;
        // Experience exactly at levelTable[1][4] still leaves level 0. After the kill adds more,
        // level 1 comes one frame later and starts the level-up timer.
        hero.experience = Hero.levelTable[1][4];
        // The items are single bits added together. With these three, the first hit takes
        // levelTable[0][0] + 10 + 2 × levelTable[0][3] and slows the target for levelTable[0][3].
        hero.items = Hero.itemBits[0] + Hero.itemBits[3] + Hero.itemBits[4];
        // The monster is 30 pixels above the hero, and the hero strikes it in the first frame
        // without an attack command.
        Monster target = monster(phone, hero.x, hero.y - 30, 9);
        phone.frames(1);
        assertEquals(0, hero.level);
        assertEquals(Monster.healths[9] - Hero.levelTable[0][0] - 10 - 2 * Hero.levelTable[0][3], target.health);
        assertEquals(Hero.levelTable[0][3], target.slowTimer);
        target.health = 1;
        phone.frames(hero.getDelay() + 1);
        assertEquals(Hero.levelTable[1][4] + Monster.experiences[9], hero.experience);
        assertEquals(0, hero.level);
        phone.frames(1);
        assertEquals(1, hero.level);
        assertEquals(Hero.levelUpTime, hero.levelUpTimer);
    }

    @Test
    public void heroMovesToFreeGroundButNotOntoTheRoad() {
        Phone phone = quiet();
        phone.heroMenu(2);
        phone.canvas.cursorX = 84;
        // (84, 372) is on the road. Each arrow press moves the cursor 12 pixels, so two RIGHT
        // presses reach free ground at 108.
        phone.canvas.cursorY = 372;
        phone.press(Phone.FIRE);
        assertEquals("\u4e0d\u80fd\u79fb\u52a8\u5230\u6b64\uff01", phone.lastMessage());
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(108, phone.canvas.hero.x);
        assertEquals(372, phone.canvas.hero.y);
        phone.heroMenu(3);
        assertEquals(IslandCanvas.SUB_HERO_INFO, phone.canvas.subState);
        // ^ marks a forced line break in text that drawText wraps.
        assertTrue(phone.midlet.wrappedText.startsWith("\u7b49\u7ea7: 1^"));
    }

    @Test
    public void cheatCodeIsTypedCorrectedAndApplied() {
        Phone phone = quiet();
        phone.heroMenu(5);
        phone.choose(phone.canvas.hero.cheatMenu, 1);
        assertEquals(IslandCanvas.SUB_CHEAT_INPUT, phone.canvas.subState);
        // BACK deletes the last typed digit: 5009 becomes 500, and the final 5 gives 5005.
        phone.press('5', '0', '0', '9', Phone.BACK, '5');
        assertEquals("5005", phone.canvas.cheatInput);
        phone.press(Phone.FIRE);
        // Code 5005 is cheat 1, which sets 100 experience and so level 1.
        assertEquals(100, phone.canvas.hero.experience);
        assertEquals(1, phone.canvas.hero.level);
        assertEquals(IslandCanvas.cheatMessages[1], phone.lastMessage());
    }

    @Test
    public void cheatListWaitsForTheUnlockMessage() {
        Phone phone = quiet();
        phone.heroMenu(5);
        phone.choose(phone.canvas.hero.cheatMenu, 0);
        // The cheat list asks for confirmation first; OK leads to the no-balance screen, and BACK
        // from there returns to the cheat menu.
        assertEquals(IslandCanvas.STATE_SMS_CONFIRM, phone.canvas.screenState);
        phone.press(Phone.OK);
        assertEquals(IslandCanvas.STATE_NO_BALANCE, phone.canvas.screenState);
        phone.press(Phone.BACK);
        assertEquals(IslandCanvas.STATE_GAME, phone.canvas.screenState);
        assertEquals(IslandCanvas.SUB_CHEAT_MENU, phone.canvas.subState);
    }
}

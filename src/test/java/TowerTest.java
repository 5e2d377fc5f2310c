/*
 * Tests towers and the city: build costs and placement rules, firing and kill rewards, upgrades,
 * moving a movable tower, city upgrades and the shop. build opens the hero menu's build entry,
 * picks a tower type, sets the cursor and presses FIRE. It returns the new tower, or null when the
 * tower vector did not grow. Each test starts from HeroTest.quiet, with 200 crystals and no waves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TowerTest {
    static Tower build(Phone phone, int type, int x, int y) {
        phone.heroMenu(1);
        phone.choose(phone.canvas.hero.buildMenu, type);
        phone.canvas.cursorX = x;
        phone.canvas.cursorY = y;
        int built = phone.canvas.tower.size();
        phone.press(Phone.FIRE);
        // A refused build adds nothing, so the vector size tells success from refusal.
        return phone.canvas.tower.size() == built ? null : (Tower) phone.canvas.tower.lastElement();
    }

    @Test
    public void buildingPaysThePriceAndIsRefusedOnTheRoadOrWithoutCrystals() {
        Phone phone = HeroTest.quiet();
        // (84, 372) is road. Placement is still active after the refusal, so two RIGHT presses and
        // FIRE build type 1 at (108, 372).
        assertEquals(null, build(phone, 1, 84, 372));
        assertEquals("\u4e0d\u80fd\u5728\u6b64\u5efa\u9020\uff01", phone.lastMessage());
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(1, phone.canvas.tower.size());
        assertEquals(200 - Tower.cost[1][0], phone.canvas.hero.crystals);
        // A second tower on the occupied tile is refused with the same message.
        assertEquals(null, build(phone, 0, 108, 372));
        assertEquals("\u4e0d\u80fd\u5728\u6b64\u5efa\u9020\uff01", phone.lastMessage());
        phone.press(Phone.BACK, Phone.BACK);
        phone.heroMenu(1);
        phone.choose(phone.canvas.hero.buildMenu, 3);
        // Type 3 costs more than the crystals left, so the build menu stays open with a message,
        // and entry 5 then closes it.
        assertEquals("\u6676\u77f3\u4e0d\u8db3!", phone.lastMessage());
        phone.choose(phone.canvas.hero.buildMenu, 5);
        assertEquals(IslandCanvas.SUB_CURSOR, phone.canvas.subState);
    }

    @Test
    public void fixedTowerFiresInRangeKillsPayAndUpgradesStopIt() {
        Phone phone = HeroTest.quiet();
        Tower tower = build(phone, 0, 132, 300);
        Monster monster = HeroTest.monster(phone, 150, 252, 0);
        // The monster at (150, 252) is within range of the tower at (132, 300).
        monster.pathIndex = 2;
        phone.frames(1);
        assertEquals(Monster.healths[0] - tower.getPower(), monster.health);
        monster.health = 1;
        // Clearing reload lets the tower fire again on the next frame.
        tower.reload = 0;
        phone.frames(1);
        assertTrue(monster.finished);
        assertEquals(200 - Tower.cost[0][0] + Monster.rewards[0], phone.canvas.hero.crystals);
        phone.canvas.hero.crystals = 1000;
        Monster next = HeroTest.monster(phone, 150, 252, 0);
        next.pathIndex = 2;
        // FIRE on the tower's tile opens its menu, and entry 1 raises it one level per pass,
        // charging cost[0][level] each time, up to maxLevel[0].
        for (int level = 1; level <= Tower.maxLevel[0]; level++) {
            phone.canvas.cursorX = 132;
            phone.canvas.cursorY = 300;
            phone.press(Phone.FIRE);
            phone.choose(phone.canvas.towerMenu, 1);
            assertEquals(level, tower.level);
        }
        assertEquals(1000 - Tower.cost[0][1] - Tower.cost[0][2] - Tower.cost[0][3], phone.canvas.hero.crystals);
        assertEquals(Monster.healths[0], next.health);
        phone.press(Phone.FIRE);
        phone.choose(phone.canvas.towerMenu, 1);
        // At maxLevel, entry 1 only shows a message and leaves the menu open, so entry 2, the info
        // page, can be chosen next.
        assertEquals("\u5df2\u7ecf\u662f\u6700\u9ad8\u7ea7!", phone.lastMessage());
        phone.choose(phone.canvas.towerMenu, 2);
        assertTrue(phone.midlet.wrappedText.startsWith(Tower.typeNames[0] + "^"));
    }

    @Test
    public void movableTowerGlidesWhereItIsSent() {
        Phone phone = HeroTest.quiet();
        // Type 4 can be built on the road, unlike type 1, and placing it returns to the cursor.
        Tower tower = build(phone, 4, 84, 372);
        assertEquals(IslandCanvas.SUB_CURSOR, phone.canvas.subState);
        phone.press(Phone.FIRE);
        phone.choose(phone.canvas.towerMenu, 0);
        assertEquals(IslandCanvas.SUB_TOWER_MOVE, phone.canvas.subState);
        // Two UP presses set the target 24 pixels higher. tower.y takes the target at once, while
        // fixedY, in thousandths of a pixel, moves moveSpeed pixels per frame.
        phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(348, tower.y);
        assertEquals(372 - Tower.moveSpeed, tower.fixedY / 1000);
        phone.frames(10);
        // The glide stops at the target and doesn't go past it.
        assertEquals(348, tower.fixedY / 1000);
    }

    @Test
    public void cityMenuUpgradesWithItsPricesAndRequirements() {
        Phone phone = HeroTest.quiet();
        phone.heroMenu(4);
        // Entry 0 pays defenseCost[1] for defence level 1. Entry 2 lacks crystals, entry 4 fails a
        // requirement, and entry 5 below shopLevel names the defence level the shop needs.
        phone.choose(phone.canvas.city.cityMenu, 0);
        assertEquals(1, phone.canvas.city.defenseLevel);
        assertEquals(200 - City.defenseCost[1], phone.canvas.hero.crystals);
        phone.choose(phone.canvas.city.cityMenu, 2);
        assertEquals("\u5347\u7ea7\u901f\u5ea6\u795e\u6676\u6676\u77f3\u4e0d\u8db3!", phone.lastMessage());
        phone.choose(phone.canvas.city.cityMenu, 4);
        assertEquals("\u6761\u4ef6\u4e0d\u8db3,\u5347\u7ea7\u5931\u8d25!", phone.lastMessage());
        phone.choose(phone.canvas.city.cityMenu, 5);
        assertTrue(phone.lastMessage().indexOf(City.defenseNames[City.shopLevel]) > 0);
        phone.canvas.hero.crystals = 1000;
        phone.choose(phone.canvas.city.cityMenu, 3);
        assertEquals(1, phone.canvas.city.powerLevel);
        assertEquals(1000 - City.powerCost[1], phone.canvas.hero.crystals);
        phone.choose(phone.canvas.city.cityMenu, 1);
        assertEquals(IslandCanvas.SUB_CITY_INFO, phone.canvas.subState);
    }

    @Test
    public void shopSellsOnceSwapsTheShellsAndWantsCrystals() {
        Phone phone = HeroTest.quiet();
        Hero hero = phone.canvas.hero;
        // The shop opens only once defenseLevel has reached shopLevel.
        phone.canvas.city.defenseLevel = City.shopLevel;
        hero.crystals = 2000;
        phone.heroMenu(4);
        phone.choose(phone.canvas.city.cityMenu, 5);
        // Buy item 0, try item 0 again, buy 3, then buy 4. The final bits hold only 0 and 4, so 4
        // replaced 3, and all three items were paid for.
        int[] items = {0, 0, 3, 4};
        int[] results = {IslandCanvas.SUB_SHOP_BOUGHT, IslandCanvas.SUB_SHOP_OWNED, IslandCanvas.SUB_SHOP_BOUGHT,
                IslandCanvas.SUB_SHOP_REPLACE};
        for (int index = 0; index < items.length; index++) {
            phone.choose(phone.canvas.shopMenu, items[index]);
            // The first FIRE asks and the second confirms. BACK returns to the shop list, except
            // after the replace prompt, which the FIRE below confirms.
            phone.press(Phone.FIRE, Phone.FIRE);
            assertEquals(results[index], phone.canvas.subState);
            if (index < 3) {
                phone.press(Phone.BACK);
            }
        }
        phone.press(Phone.FIRE);
        assertEquals(Hero.itemBits[0] + Hero.itemBits[4], hero.items);
        assertEquals(2000 - City.propPrices[0] - City.propPrices[3] - City.propPrices[4], hero.crystals);
        phone.press(Phone.BACK);
        hero.crystals = 0;
        phone.choose(phone.canvas.shopMenu, 1);
        phone.press(Phone.FIRE);
        // With no crystals, one FIRE on item 1 stops at the no-crystal state.
        assertEquals(IslandCanvas.SUB_SHOP_NO_CRYSTAL, phone.canvas.subState);
    }
}

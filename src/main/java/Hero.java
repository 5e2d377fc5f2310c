/*
 * Models the player's hero: its stats come from its row of levelTable plus bonuses from the items
 * bitmask, and update runs once a frame to level up, count down the reload and attack. Targets
 * come from Monster.findTarget over the canvas's monster vector, and Monster.hit pays crystals and
 * experience back into this object, which the next update turns into a level. The menus built in
 * the constructor are kept on the hero; paintInfo draws actionMenu's panel. save and load keep
 * nine ints in one order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero: builds towers, fights the nearest monster in range or the one the player chose, and
 * grows through levelTable with the experience of its kills.
 */
public class Hero {
    /**
     * The highest index of levelTable, which has ten rows, so level runs 0 to 9 and level + 1 is
     * read only below it.
     */
    static int maxLevel = 9;
    // a row a level: power, range, frames between hits, strength of the crystal shells, and the
    // experience that must be passed to reach the level
    static int[][] levelTable = {{10, 50, 8, 5, 0}, {13, 54, 8, 6, 50}, {16, 58, 7, 7, 120}, {20, 62, 7, 8, 220},
            {25, 66, 6, 10, 350}, {30, 70, 6, 12, 520}, {36, 74, 5, 14, 740}, {43, 78, 5, 16, 1000},
            {51, 82, 4, 18, 1320}, {60, 86, 4, 20, 1700}};
    /**
     * Frames the level-up label stays over the hero.
     */
    static int levelUpTime = 20;
    // the shop items held, indexed like City.props: sword, charm, boots, fire shell, frost shell
    static int[] itemBits = {1, 2, 4, 8, 16};
    static String[] actionItems = {"\u653b\u51fb\u76ee\u6807", "\u5efa\u9020\u70ae\u53f0", "\u79fb\u52a8\u4e3b\u89d2", "\u4e3b\u89d2\u5c5e\u6027", "\u8fd4\u56de\u4e3b\u57ce", "\u79d8\u7c4d", "\u53d6\u6d88\u64cd\u4f5c"};
    static String[] cheatItems = {"\u67e5\u770b\u79d8\u7c4d", "\u8f93\u5165\u79d8\u7c4d"};
    static Image image;
    GameMidlet midlet;
    int x;
    int y;
    int width = 20;
    int height = 24;
    int crystals = 200;
    int experience;
    int level;
    int levelUpTimer;
    /**
     * A bitmask of itemBits, so several items can be held at once.
     */
    int items;
    /**
     * Index into the canvas's monster vector of the last target, or -1; findTarget keeps it only
     * while it is in bounds, alive and in range.
     */
    int targetIndex = -1;
    int reload;
    Effect hit;
    menu actionMenu;
    menu buildMenu;
    menu cheatMenu;

    public Hero(GameMidlet midlet) {
        this.midlet = midlet;
        // One extra entry is added after every tower type, so a choice index below the type count
        // equals the tower type.
        String[] buildItems = new String[Tower.typeNames.length + 1];
        System.arraycopy(Tower.typeNames, 0, buildItems, 0, Tower.typeNames.length);
        buildItems[Tower.typeNames.length] = "\u53d6\u6d88";
        actionMenu = new menu(midlet, actionItems, 48, 37);
        buildMenu = new menu(midlet, buildItems, 33, 52);
        cheatMenu = new menu(midlet, cheatItems, 48, 85);
    }

    public Hero(int x, int y, GameMidlet midlet) {
        this(midlet);
        this.x = x;
        this.y = y;
    }

    public int getPower() {
        // At level 0 with the sword this is 10 + 10 = 20.
        return levelTable[level][0] + ((items & itemBits[0]) != 0 ? 10 : 0);
    }

    public int getRange() {
        return levelTable[level][1] + ((items & itemBits[1]) != 0 ? 15 : 0);
    }

    public int getDelay() {
        // The boots take off 2 frames: level 9 gives 4 - 2 = 2.
        return levelTable[level][2] - ((items & itemBits[2]) != 0 ? 2 : 0);
    }

    public void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Levels up once the experience passes the next row of levelTable, then hits its target when
     * reloaded. The fire shell adds twice the shell strength to a hit, the frost shell slows the
     * monster for as many frames.
     */
    public void update() {
        if (levelUpTimer > 0) {
            levelUpTimer--;
        }
        // At most one level a frame, and the experience must exceed the threshold: 50 experience
        // at level 0 stays there, 51 reaches level 1.
        if (level < maxLevel && experience > levelTable[level + 1][4]) {
            level++;
            levelUpTimer = levelUpTime;
        }
        // The reload is counted down before any search, so a delay of 8 gives a hit every 9
        // frames.
        if (reload > 0) {
            reload--;
            return;
        }
        // With nothing in range targetIndex becomes -1 and reload stays 0, so the search repeats
        // every frame.
        targetIndex = Monster.findTarget(midlet.canvas.monster, targetIndex, x, y, getRange());
        if (targetIndex >= 0) {
            Monster target = (Monster) midlet.canvas.monster.elementAt(targetIndex);
            if ((items & itemBits[4]) != 0) {
                target.slowTimer = levelTable[level][3];
            }
            // At level 4 with the fire shell a hit does 25 + 2 * 10 = 45.
            target.hit(getPower() + ((items & itemBits[3]) != 0 ? 2 * levelTable[level][3] : 0));
            // The flash goes at the monster's drawn position, so a flyer's flash is 10 pixels
            // higher than its ground point.
            hit = new Effect(target.drawX, target.elevation);
            reload = getDelay();
        }
    }

    public void paint(Graphics graphics) {
        loadImages();
        int left = x - midlet.canvas.viewX;
        int top = y - midlet.canvas.viewY;
        // Anchor 3 centres the image, so x and y are the hero's centre.
        graphics.drawImage(image, left, top, 3);
        if (levelUpTimer > 0) {
            graphics.setColor(16774912);
            graphics.drawString("\u5347\u7ea7!", left, top - height / 2 - 14, 17);
        }
        // A finished flash is dropped; a new hit replaces a running one.
        if (hit != null && !hit.paint(graphics, midlet.canvas.viewX, midlet.canvas.viewY)) {
            hit = null;
        }
    }

    public void paintInfo(Graphics graphics, int width, int height) {
        actionMenu.paintPanel(graphics, width, height);
        StringBuffer held = new StringBuffer();
        // The same index is used in itemBits and City.props, so each held item gets its own line.
        for (int index = 0; index < itemBits.length; index++) {
            if ((items & itemBits[index]) != 0) {
                held.append('^').append(City.props[index]);
            }
        }
        graphics.setColor(0);
        // level + 1 is shown so the first level reads 1; at the top level the next threshold is
        // left out because levelTable has no next row.
        midlet.drawText(graphics, "\u7b49\u7ea7: " + (level + 1) + "^\u7ecf\u9a8c: " + experience
                + (level < maxLevel ? "/" + levelTable[level + 1][4] : "") + "^\u653b\u51fb: " + getPower() + "^\u8303\u56f4: " + getRange()
                + "^\u653b\u51fb\u95f4\u9694: " + getDelay() + "^\u7269\u54c1:" + held, (176 - width) / 2 + 16, (208 - height) / 2 + 16, width - 32, height - 32);
    }

    /**
     * Nine ints that load reads back in this order; the menus and the flash are not stored.
     */
    public void save(DataOutputStream out) throws IOException {
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(crystals);
        out.writeInt(experience);
        out.writeInt(level);
        out.writeInt(levelUpTimer);
        out.writeInt(items);
        out.writeInt(targetIndex);
        out.writeInt(reload);
    }

    public void load(DataInputStream in) throws IOException {
        x = in.readInt();
        y = in.readInt();
        crystals = in.readInt();
        experience = in.readInt();
        level = in.readInt();
        levelUpTimer = in.readInt();
        items = in.readInt();
        targetIndex = in.readInt();
        reload = in.readInt();
    }

    public static void loadImages() {
        image = GameMidlet.loadImage("/hero/hero.png", image);
    }
}

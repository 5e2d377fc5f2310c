/*
 * Models a tower that each frame counts down an upgrade, moves its position toward its target
 * pixel, and fires at a monster chosen by Monster.findTarget. Its power, range and delay are
 * computed on every call from its type tables, its level and the canvas city's crystal levels and
 * bonus, so city upgrades apply at once. Positions are kept times 1000, and drawing and targeting
 * divide back. A Tower made with the empty constructor needs load and then init before update or
 * paint.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tower built by the hero. fixedX and fixedY are where it stands, in pixels x 1000; x and y are
 * the pixel where it was placed or sent. Only the movable type glides from one to the other.
 */
public class Tower {
    static String[] typeNames = {"\u7bad\u5854", "\u70ae\u5854", "\u51b0\u5854", "\u96f7\u5854", "\u79fb\u52a8\u70ae\u53f0"};
    static boolean[] movable = {false, false, false, false, true};
    // cost[type][0] builds the tower, cost[type][level] buys that level
    static int[][] cost = {{50, 40, 60, 90}, {80, 60, 90, 130}, {100, 80, 120}, {150, 100, 150, 200, 260}, {120, 100, 150}};
    /**
     * Each maxLevel is one less than its cost row's length, so cost[type][level] exists for every
     * level from 1 to maxLevel.
     */
    static int[] maxLevel = {3, 3, 2, 4, 2};
    /**
     * Frames an upgrade takes, during which the tower neither moves nor fires.
     */
    static int upgradeTime = 30;
    // per type: power and its gain a level, range, frames between shots
    static int[] powers = {8, 20, 5, 30, 12};
    static int[] powerSteps = {4, 10, 3, 15, 6};
    static int[] ranges = {60, 50, 55, 70, 50};
    static int[] delays = {6, 12, 8, 15, 8};
    // range gained a level, a range crystal level or a range cheat
    static int rangeStep = 6;
    // frames a frost tower's hit slows a monster
    static int frostTime = 20;
    static int moveSpeed = 3;
    static String[] paths = {"/tower/t0.png", "/tower/t1.png", "/tower/t2.png", "/tower/t3.png", "/tower/t4.png"};
    static Image[] images;
    GameMidlet midlet;
    int fixedX;
    int fixedY;
    int x;
    int y;
    int width = 24;
    int height = 24;
    int type;
    int level;
    int upgradeTimer;
    int targetIndex = -1;
    int reload;
    Effect hit;

    public Tower() {}

    public Tower(int x, int y, int type, GameMidlet midlet) {
        this.x = x;
        this.y = y;
        this.type = type;
        fixedX = x * 1000;
        fixedY = y * 1000;
        this.midlet = midlet;
    }

    public void init(GameMidlet midlet) {
        this.midlet = midlet;
    }

    // power, range and speed grow with the level, the city's crystals and the cheats
    public int getPower() {
        City city = midlet.canvas.city;
        // Example: type 1 at level 2 with power crystal 1 and no bonus gives 20 + 10 * 2 + 5 * 1 =
        // 45.
        return powers[type] + powerSteps[type] * level + 5 * (city.powerLevel + city.bonus[0]);
    }

    public int getRange() {
        City city = midlet.canvas.city;
        // Example: type 0 at level 1 with range crystal 2 gives 60 + 6 * 3 = 78.
        return ranges[type] + rangeStep * (level + city.rangeLevel + city.bonus[1]);
    }

    public int getDelay() {
        City city = midlet.canvas.city;
        // Never below 2 frames: type 0 with speed crystal 3 and a speed bonus of 5 gives 6 - 8,
        // raised to 2.
        return Math.max(2, delays[type] - city.speedLevel - city.bonus[2]);
    }

    // only the movable type is sent anywhere
    public void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * While an upgrade runs the tower only counts it down. Otherwise it glides toward x, y and
     * fires at its target once reloaded.
     */
    public void update() {
        if (upgradeTimer > 0) {
            upgradeTimer--;
            // Returning here holds movement, reload and firing until the upgrade ends.
            return;
        }
        // Each axis moves on its own by up to 3 pixels a frame, so a diagonal glide is faster than
        // a straight one and one axis can arrive first.
        fixedX = approach(fixedX, x * 1000);
        fixedY = approach(fixedY, y * 1000);
        if (reload > 0) {
            reload--;
            return;
        }
        // Aims from the current glided position, not from x, y where the tower is heading.
        targetIndex = Monster.findTarget(midlet.canvas.monster, targetIndex, fixedX / 1000, fixedY / 1000, getRange());
        if (targetIndex >= 0) {
            Monster target = (Monster) midlet.canvas.monster.elementAt(targetIndex);
            target.hit(getPower());
            // The frost tower sets the slow after its hit for frostTime frames, replacing any
            // longer slow from the hero.
            if (type == 2) {
                target.slowTimer = frostTime;
            }
            hit = new Effect(target.drawX, target.elevation);
            reload = getDelay();
        }
    }

    private static int approach(int from, int to) {
        int step = moveSpeed * 1000;
        // Snaps to the target within one step: from 0 toward 5000 gives 3000, then 5000.
        return Math.abs(to - from) <= step ? to : from + (to > from ? step : -step);
    }

    public void paint(Graphics graphics) {
        loadImages();
        int left = fixedX / 1000 - midlet.canvas.viewX;
        int top = fixedY / 1000 - midlet.canvas.viewY;
        graphics.drawImage(images[type], left, top, 3);
        graphics.setColor(16774912);
        // One 3-pixel dot per level, 4 pixels apart, along the bottom edge.
        for (int index = 0; index < level; index++) {
            graphics.fillRect(left - width / 2 + index * 4, top + height / 2 - 3, 3, 3);
        }
        if (upgradeTimer > 0) {
            graphics.setColor(255);
            // The bar grows as upgradeTimer falls: with 15 of 30 frames left it is 12 of 24
            // pixels.
            graphics.fillRect(left - width / 2, top - height / 2 - 4, width * (upgradeTime - upgradeTimer) / upgradeTime, 2);
        }
        if (hit != null && !hit.paint(graphics, midlet.canvas.viewX, midlet.canvas.viewY)) {
            hit = null;
        }
    }

    public void paintInfo(Graphics graphics, int width, int height) {
        // The tower has no menu field, so it draws the canvas's modeMenu panel.
        midlet.canvas.modeMenu.paintPanel(graphics, width, height);
        graphics.setColor(0);
        // The level shows as level + 1 over maxLevel + 1, so a new arrow tower reads 1/4.
        midlet.drawText(graphics, typeNames[type] + "^\u7b49\u7ea7: " + (level + 1) + "/" + (maxLevel[type] + 1) + "^\u653b\u51fb: " + getPower()
                + "^\u8303\u56f4: " + getRange() + "^\u653b\u51fb\u95f4\u9694: " + getDelay(), (176 - width) / 2 + 16, (208 - height) / 2 + 16, width - 32, height - 32);
    }

    /**
     * Nine ints in a fixed order matched by load; midlet is set afterwards by init.
     */
    public void save(DataOutputStream out) throws IOException {
        out.writeInt(fixedX);
        out.writeInt(fixedY);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(type);
        out.writeInt(level);
        out.writeInt(upgradeTimer);
        out.writeInt(targetIndex);
        out.writeInt(reload);
    }

    public void load(DataInputStream in) throws IOException {
        fixedX = in.readInt();
        fixedY = in.readInt();
        x = in.readInt();
        y = in.readInt();
        type = in.readInt();
        level = in.readInt();
        upgradeTimer = in.readInt();
        targetIndex = in.readInt();
        reload = in.readInt();
    }

    public static void loadImages() {
        images = GameMidlet.loadImages(paths, images);
    }

    public static void releaseImages() {
        GameMidlet.releaseImages(images);
        images = null;
    }
}

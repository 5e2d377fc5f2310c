/*
 * Models one monster moving along the canvas's route for the current map, drawn and hit by the
 * hero and the towers. The static tables are indexed by type. A monster is made either by the full
 * constructor or by the empty one followed by load and then init, which restores midlet, size and
 * drawn position from type. update moves it each frame, hit applies damage and on the kill credits
 * the hero, and findTarget picks a monster from the canvas's vector for any shooter.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One monster walking the route of the current map from its first point. Types 0 to 9; 1, 3, 5, 8
 * and 9 are the bosses of the boss waves. Killed, it pays its crystals and experience to the hero
 * and plays its death frames while fadeTimer runs down.
 */
public class Monster {
    // per type: pixels a frame, health, damage to the city, crystals and experience for the kill
    static int[] speeds = {4, 3, 5, 3, 6, 3, 5, 4, 3, 2};
    static int[] healths = {30, 120, 50, 300, 80, 600, 150, 250, 1200, 3000};
    static int[] damages = {10, 20, 10, 25, 12, 30, 15, 15, 40, 100};
    static int[] rewards = {10, 40, 12, 80, 15, 120, 20, 25, 200, 500};
    static int[] experiences = {5, 20, 6, 40, 8, 60, 10, 12, 100, 300};
    static int[] sizes = {16, 24, 16, 24, 16, 24, 20, 20, 28, 32};
    // 0 walks and is drawn under the hero, 1 flies and is drawn over it
    static int[] layers = {0, 0, 0, 0, 1, 0, 1, 0, 1, 0};
    /**
     * Frames of the death animation; fadeTimer starts here and counts down to 0.
     */
    static int dyingTime = 4;
    static String[] paths = {"/monster/m0.png", "/monster/m1.png", "/monster/m2.png", "/monster/m3.png", "/monster/m4.png",
            "/monster/m5.png", "/monster/m6.png", "/monster/m7.png", "/monster/m8.png", "/monster/m9.png"};
    static String[] effectPaths = {"/monster/die0.png", "/monster/die1.png"};
    static Image[] images;
    static Image[] effectImages;
    GameMidlet midlet;
    int x;
    int y;
    int drawX;
    /**
     * The drawn y rather than a height; place derives it from y and the layer.
     */
    int elevation;
    int width;
    int height;
    int type;
    int index;
    int pathIndex;
    int health;
    int damage;
    int fadeTimer;
    // frames left at half speed, from a frost hit
    int slowTimer;
    /**
     * Once set, hit ignores the monster and inRange is false for it.
     */
    boolean finished;

    public Monster() {}

    public Monster(int x, int y, int type, int index, GameMidlet midlet) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.index = index;
        health = healths[type];
        damage = damages[type];
        init(midlet);
    }

    public void init(GameMidlet midlet) {
        this.midlet = midlet;
        width = sizes[type];
        height = sizes[type];
        // Needed after load as well, because drawX and elevation are not saved.
        place();
    }

    // where it is drawn: a flyer 10 pixels above the ground it crosses
    private void place() {
        drawX = x;
        // A ground type gets elevation equal to y; layer 1 gets y - 10.
        elevation = y - layers[type] * 10;
    }

    /**
     * Walks toward the next route point. A live monster stops at the arrival point, length - 3,
     * where the canvas finishes it; a finished one walks on into the run-out while it fades. A
     * killed one lies still.
     */
    public void update() {
        if (slowTimer > 0) {
            slowTimer--;
        }
        // A finished monster's fadeTimer counts down; a killed one stops here, while one finished
        // with health left keeps walking.
        if (finished) {
            if (fadeTimer > 0) {
                fadeTimer--;
            }
            if (health <= 0) {
                return;
            }
        }
        int[][] route = midlet.canvas.routes[midlet.canvas.mapIndex];
        // Frost halves the step, rounding up: speed 5 becomes 3 and speed 2 becomes 1.
        int step = slowTimer > 0 ? (speeds[type] + 1) / 2 : speeds[type];
        // The loop spends the whole step across corners; a live monster may advance up to point
        // length - 3, a finished one up to the last point.
        while (step > 0 && pathIndex < route.length - 1 && (finished || pathIndex < route.length - 3)) {
            int dx = route[pathIndex + 1][0] - x;
            int dy = route[pathIndex + 1][1] - y;
            int distance = Math.abs(dx) + Math.abs(dy);
            // Distance is measured along the axes. With step 4 and the next point 3 pixels away,
            // the monster lands on it, pathIndex advances and the remaining 1 pixel is spent
            // toward the point after.
            if (distance <= step) {
                x += dx;
                y += dy;
                pathIndex++;
                step -= distance;
            } else {
                // Integer division moves a proportional share and may fall a pixel short on a
                // diagonal; the next frame works from the actual position.
                x += dx * step / distance;
                y += dy * step / distance;
                step = 0;
            }
        }
        place();
    }

    // a hit on a live monster; the one that kills it pays the hero
    public void hit(int power) {
        if (finished) {
            return;
        }
        health -= power;
        // Rewards are paid only on the hit that crosses zero, because later hits return early on
        // finished.
        if (health <= 0) {
            finished = true;
            fadeTimer = dyingTime;
            midlet.canvas.hero.crystals += rewards[type];
            midlet.canvas.hero.experience += experiences[type];
        }
    }

    public boolean inRange(int fromX, int fromY, int range) {
        // Squared distances avoid a square root: range 50 accepts a squared distance below 2500.
        // The ground position x, y is used, not the drawn one.
        return !finished && squaredDistance(fromX, fromY) < range * range;
    }

    private int squaredDistance(int fromX, int fromY) {
        return (x - fromX) * (x - fromX) + (y - fromY) * (y - fromY);
    }

    /**
     * The target of a hero or tower at x, y: the chosen monster while it lives and is in range,
     * else the nearest live one in range, else -1.
     */
    public static int findTarget(Vector monsters, int chosen, int x, int y, int range) {
        // The bounds check lets a stale index fall through to a fresh search.
        if (chosen >= 0 && chosen < monsters.size() && ((Monster) monsters.elementAt(chosen)).inRange(x, y, range)) {
            return chosen;
        }
        int nearest = -1;
        for (int index = 0; index < monsters.size(); index++) {
            Monster monster = (Monster) monsters.elementAt(index);
            // Ties keep the lower index, since only a strictly smaller distance replaces the
            // current choice.
            if (monster.inRange(x, y, range) && (nearest == -1
                    || monster.squaredDistance(x, y) < ((Monster) monsters.elementAt(nearest)).squaredDistance(x, y))) {
                nearest = index;
            }
        }
        return nearest;
    }

    public void paint(Graphics graphics) {
        int left = drawX - midlet.canvas.viewX;
        int top = elevation - midlet.canvas.viewY;
        if (health <= 0) {
            loadEffectImages();
            // Picks a death frame from the time spent dying: with dyingTime 4 and two frames,
            // fadeTimer 4 down to 1 gives frame 0 and only 0 gives frame 1.
            graphics.drawImage(effectImages[(dyingTime - fadeTimer) * (effectImages.length - 1) / dyingTime], left, top, 3);
            return;
        }
        loadImages();
        graphics.drawImage(images[type], left, top, 3);
        graphics.setColor(16711680);
        graphics.fillRect(left - width / 2, top - height / 2 - 4, width, 2);
        graphics.setColor(65280);
        // Green covers the share of health left: type 0 at 15 of 30 health and width 16 fills 8
        // pixels over the red.
        graphics.fillRect(left - width / 2, top - height / 2 - 4, width * health / healths[type], 2);
    }

    /**
     * Ten fields in a fixed order for load; midlet, size and drawn position are rebuilt by init.
     */
    public void save(DataOutputStream out) throws IOException {
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(type);
        out.writeInt(index);
        out.writeInt(pathIndex);
        out.writeInt(health);
        out.writeInt(damage);
        out.writeInt(fadeTimer);
        out.writeInt(slowTimer);
        out.writeBoolean(finished);
    }

    public void load(DataInputStream in) throws IOException {
        x = in.readInt();
        y = in.readInt();
        type = in.readInt();
        index = in.readInt();
        pathIndex = in.readInt();
        health = in.readInt();
        damage = in.readInt();
        fadeTimer = in.readInt();
        slowTimer = in.readInt();
        finished = in.readBoolean();
    }

    public static void loadImages() {
        images = GameMidlet.loadImages(paths, images);
    }

    public static void loadEffectImages() {
        effectImages = GameMidlet.loadImages(effectPaths, effectImages);
    }

    public static void releaseImages() {
        GameMidlet.releaseImages(images);
        images = null;
        GameMidlet.releaseImages(effectImages);
        effectImages = null;
    }
}

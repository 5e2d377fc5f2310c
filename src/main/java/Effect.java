/*
 * Plays a short hit animation at a fixed map point: each paint call draws one centred frame and
 * advances, returning false after the last so the owner can drop it. The frame images are shared
 * by all instances and loaded on the first paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The flash where a hit lands, one image a frame.
 */
public class Effect {
    static String[] paths = {"/effect/hit0.png", "/effect/hit1.png"};
    static Image[] images;
    int x;
    int y;
    int frame;

    public Effect(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // draws the next frame at its map position; false once the animation has ended
    public boolean paint(Graphics graphics, int viewX, int viewY) {
        loadImages();
        if (frame >= images.length) {
            return false;
        }
        graphics.drawImage(images[frame], x - viewX, y - viewY, 3);
        frame++;
        return true;
    }

    public static void loadImages() {
        images = GameMidlet.loadImages(paths, images);
    }

    public static void releaseImages() {
        GameMidlet.releaseImages(images);
        images = null;
    }
}

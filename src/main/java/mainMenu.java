/*
 * Draws the title-screen menu. Selection and wrap-around come from menu, but paint here draws a
 * background image, a title image and a highlight image behind the selected entry instead of a
 * panel. Every paint passes the current references to GameMidlet.loadImage and loadImages. After
 * the release methods set them to null, the next paint therefore has images to draw again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The six main-menu entries over the title background. Its images are dropped when play starts
 * and loaded again the next time the menu is drawn.
 */
public class mainMenu extends menu {
    static String[] entries = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
            "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    static String[] imagePaths = {"/other/title.png", "/other/select.png"};
    static Image[] images;
    static Image background;

    public mainMenu(GameMidlet midlet) {
        // Entries are centred on x 88, and the first row is at y 76.
        super(midlet, entries, 88, 76);
    }

    public void paint(Graphics graphics) {
        background = GameMidlet.loadImage("/other/menubg.png", background);
        images = GameMidlet.loadImages(imagePaths, images);
        // Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER, so x is the centre of each image and entry.
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(images[0], 88, 12, 17);
        for (int index = 0; index < items.length; index++) {
            // Rows are 21 pixels apart here, not menu's itemHeight; entry 2 is at 76 + 2 × 21 =
            // 118.
            int top = y + index * 21;
            if (index == selected) {
                graphics.drawImage(images[1], x, top, 17);
                graphics.setColor(16774912);
            } else {
                graphics.setColor(16777215);
            }
            // The text starts 3 pixels below the top of its highlight row.
            graphics.drawString(items[index], x, top + 3, 17);
        }
    }

    public static void releaseImages() {
        GameMidlet.releaseImages(images);
        images = null;
    }

    public static void releaseBackground() {
        GameMidlet.releaseImage(background);
        background = null;
    }
}

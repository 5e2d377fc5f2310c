/*
 * Starts the game by creating one IslandCanvas on the first start and showing it each time the
 * application starts or resumes. It also offers static helpers for loading and dropping image
 * arrays on demand, a random range and status-bar number drawing, plus one shared scrolling text
 * box. drawText wraps a text only when the text or width changes, then draws from scrollLine; the
 * scroll methods move that line within the wrapped lines, so drawText must run first to set
 * visibleLines.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows one IslandCanvas and holds the helpers every screen
 * shares: image loading, random numbers, the status-bar digits and the scrolling text box.
 */
public class GameMidlet extends MIDlet {
    /**
     * One Random shared by every caller.
     */
    static Random random = new Random();
    // the characters drawn by drawSymbol, symbol 10 being the '/' between wave and total
    static String symbols = "0123456789/";
    IslandCanvas canvas;
    // drawText keeps the wrapped lines of the last text it drew and the first line shown
    String wrappedText;
    int wrappedWidth;
    Vector lines = new Vector();
    int scrollLine;
    int visibleLines;

    protected void startApp() {
        // The canvas is kept across pause and resume, so the game is not rebuilt when the
        // application starts again.
        if (canvas == null) {
            canvas = new IslandCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {}

    /**
     * Loads on demand: an image already loaded is returned as it is. A missing resource gives
     * null.
     */
    public static Image loadImage(String path, Image image) {
        // Callers pass their current field and store the result back, so repeated paint calls load
        // only once.
        if (image != null) {
            return image;
        }
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static Image[] loadImages(String[] paths, Image[] images) {
        // An existing array is returned as it is, even when some entries are null from a failed
        // load.
        if (images != null) {
            return images;
        }
        images = new Image[paths.length];
        for (int index = 0; index < paths.length; index++) {
            images[index] = loadImage(paths[index], null);
        }
        return images;
    }

    /**
     * An image is freed once nothing refers to it; the caller drops its own reference after this
     * call.
     */
    public static void releaseImage(Image image) {}

    public static void releaseImages(Image[] images) {
        // Entries are cleared in place; callers then set their own field to null so the next
        // loadImages call reads the files again.
        if (images != null) {
            for (int index = 0; index < images.length; index++) {
                images[index] = null;
            }
        }
    }

    // a whole number from min to max, both ends included
    public static long randomRange(long min, long max) {
        // With max at or below min there is no range, so min is returned; randomRange(3, 5) gives
        // nextInt(3) and so 3, 4 or 5.
        if (max <= min) {
            return min;
        }
        return min + random.nextInt((int) (max - min + 1));
    }

    public static void drawNumber(Graphics graphics, int value, int x, int y) {
        String digits = Integer.toString(value);
        for (int index = 0; index < digits.length(); index++) {
            // A digit's index in symbols equals its value; a '-' from a negative value is not in
            // symbols, indexOf gives -1 and drawSymbol draws a minus sign. x advances by each
            // character's width.
            x += drawSymbol(graphics, symbols.indexOf(digits.charAt(index)), x, y);
        }
    }

    /**
     * Draws one status-bar character, yellow with a dark shadow so that it reads on any ground,
     * top-left at x, y. Returns its width. A minus sign is drawn for an index of -1.
     */
    public static int drawSymbol(Graphics graphics, int symbol, int x, int y) {
        char ch = symbol < 0 ? '-' : symbols.charAt(symbol);
        graphics.setColor(0);
        graphics.drawChar(ch, x + 1, y + 1, 20);
        graphics.setColor(16774912);
        graphics.drawChar(ch, x, y, 20);
        return graphics.getFont().charWidth(ch);
    }

    /**
     * Draws text word-wrapped to width in the current colour and font, '^' starting a new line.
     * Only the lines that fit in height are drawn, from the scroll line on. A new text starts at
     * its first line.
     */
    public void drawText(Graphics graphics, String text, int x, int y, int width, int height) {
        Font font = graphics.getFont();
        // Wrapping resets scrollLine to 0, so a text redrawn unchanged every frame keeps its
        // scroll position while a new text starts at the top.
        if (!text.equals(wrappedText) || width != wrappedWidth) {
            wrap(font, text, width);
        }
        // Recomputed on each call so canScrollDown uses the height of the last box drawn; a box
        // shorter than one line shows nothing.
        visibleLines = height / font.getHeight();
        for (int index = 0; index < visibleLines && scrollLine + index < lines.size(); index++) {
            graphics.drawString((String) lines.elementAt(scrollLine + index), x, y + index * font.getHeight(), 20);
        }
    }

    private void wrap(Font font, String text, int width) {
        wrappedText = text;
        wrappedWidth = width;
        scrollLine = 0;
        lines.removeAllElements();
        StringBuffer line = new StringBuffer();
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (ch == '^') {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            // A character that would overflow closes the line unless the line is empty, so a
            // single character wider than the box still gets a line of its own.
            if (font.stringWidth(line.toString() + ch) > width && line.length() > 0) {
                // break after the last space when the line has one, so that a word stays whole
                String done = line.toString();
                int space = done.lastIndexOf(' ');
                // space > 0 ignores a space at the very start, and an overflowing space just ends
                // the line. Example: line "ab cd" with 'e' too wide stores "ab" and carries "cd",
                // so the next line becomes "cde".
                if (space > 0 && ch != ' ') {
                    lines.addElement(done.substring(0, space));
                    line = new StringBuffer(done.substring(space + 1));
                } else {
                    lines.addElement(done);
                    line.setLength(0);
                }
                // The space that caused the break is dropped so the next line does not start with
                // it.
                if (ch == ' ') {
                    continue;
                }
            }
            line.append(ch);
        }
        // The last line is always added, even when empty, so a text ending in '^' yields a
        // trailing blank line and an empty text yields one empty line.
        lines.addElement(line.toString());
    }

    public boolean canScrollUp() {
        return scrollLine > 0;
    }

    // true while lines remain below the box
    public boolean canScrollDown() {
        return scrollLine + visibleLines < lines.size();
    }

    public void scrollUp() {
        if (canScrollUp()) {
            scrollLine--;
        }
    }

    public void scrollDown() {
        if (canScrollDown()) {
            scrollLine++;
        }
    }
}

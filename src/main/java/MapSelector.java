/*
 * Keeps a cursor over a list of map names and draws it as rows 24 pixels apart, with the selected
 * row on a rounded highlight. moveUp and moveDown skip entries flagged in disabled and wrap at
 * either end. The disabled array starts all false, is sized by count and is indexed with the same
 * indices as items.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The list of maps. A disabled map is drawn greyed and the selection passes over it.
 */
public class MapSelector {
    String[] items;
    int x;
    int y;
    int selected;
    boolean[] disabled;

    public MapSelector(String[] names, int x, int y, int count) {
        items = names;
        this.x = x;
        this.y = y;
        disabled = new boolean[count];
    }

    public void moveUp() {
        // Stepping by length - 1 is one step back modulo the length without a negative remainder:
        // from 0 in a list of 4 it goes to 3.
        move(items.length - 1);
    }

    public void moveDown() {
        move(1);
    }

    // steps round the list to the next enabled map; with none the selection stays
    private void move(int step) {
        for (int next = (selected + step) % items.length; next != selected; next = (next + step) % items.length) {
            if (!disabled[next]) {
                selected = next;
                return;
            }
        }
    }

    public int getSelected() {
        return selected;
    }

    public void paint(Graphics graphics) {
        for (int index = 0; index < items.length; index++) {
            int top = y + index * 24;
            if (index == selected) {
                graphics.setColor(16765286);
                graphics.fillRoundRect(x - 6, top, 104, 20, 8, 8);
            }
            graphics.setColor(disabled[index] ? 8421504 : index == selected ? 9109504 : 16777215);
            graphics.drawString(items[index], x, top + 3, 20);
        }
    }
}

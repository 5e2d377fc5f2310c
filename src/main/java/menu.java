/*
 * A list menu that holds the selected index, moves it with wrap-around and draws rounded panels
 * centred on a 176 by 208 screen. The tests pass the main, pause, hero, tower, city and shop menus
 * to Phone.choose as this type. Subclasses such as mainMenu replace paint but keep the selection
 * logic.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A list of text entries with one selected, drawn on a panel. paint places the entries at x, y
 * over the full-screen background; paintAt centres a panel of the given size and puts the entries
 * inside it, the first row 26 pixels below its top edge.
 */
public class menu {
    GameMidlet midlet;
    String[] items;
    int x;
    int y;
    int selected;
    int itemHeight = 20;

    public menu(GameMidlet midlet, String[] items, int x, int y) {
        this.midlet = midlet;
        this.items = items;
        this.x = x;
        this.y = y;
    }

    // the selection wraps around at both ends
    public void moveUp() {
        // Adding items.length before subtracting keeps the operand from going negative: with 6
        // items, 0 moves to (0 + 6 - 1) % 6 = 5. An empty items array divides by zero here and in
        // moveDown.
        selected = (selected + items.length - 1) % items.length;
    }

    public void moveDown() {
        selected = (selected + 1) % items.length;
    }

    public int getSelected() {
        return selected;
    }

    public void paint(Graphics graphics) {
        paintBackground(graphics);
        // The panel is fixed at 146 by 156, so its top-left corner is (15, 26), while the entries
        // use this menu's own x and y.
        paintPanel(graphics, 146, 156);
        paintItems(graphics, x, y);
    }

    public void paintAt(Graphics graphics, int width, int height) {
        paintPanel(graphics, width, height);
        // Entries start 20 pixels right of the panel edge. A 120 by 100 panel has its corner at
        // (28, 54), so the first entry is drawn at (48, 80).
        paintItems(graphics, (176 - width) / 2 + 20, (208 - height) / 2 + 26);
    }

    public void paintBackground(Graphics graphics) {
        graphics.setColor(672666);
        graphics.fillRect(0, 0, 176, 208);
    }

    public void paintPanel(Graphics graphics, int width, int height) {
        int left = (176 - width) / 2;
        int top = (208 - height) / 2;
        graphics.setColor(15263976);
        graphics.fillRoundRect(left, top, width, height, 12, 12);
        graphics.setColor(9127187);
        // The outer outline lies on the panel edge, and a second one is inset by 2 pixels with a
        // smaller corner arc.
        graphics.drawRoundRect(left, top, width - 1, height - 1, 12, 12);
        graphics.drawRoundRect(left + 2, top + 2, width - 5, height - 5, 10, 10);
    }

    private void paintItems(Graphics graphics, int left, int top) {
        for (int index = 0; index < items.length; index++) {
            if (index == selected) {
                graphics.setColor(16765286);
                // The highlight starts 4 pixels left of the text and is 96 wide. It is 2 pixels
                // shorter than a row, which leaves a gap between rows.
                graphics.fillRect(left - 4, top + index * itemHeight, 96, itemHeight - 2);
            }
            graphics.setColor(index == selected ? 9109504 : 0);
            graphics.drawString(items[index], left, top + index * itemHeight + 3, 20);
        }
    }
}

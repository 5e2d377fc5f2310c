/**
 * A rectangle in map pixels.
 */
public class Rect {
    int x;
    int y;
    int width;
    int height;

    /**
     * Width and height are exclusive: a rectangle at x 0 with width 10 covers pixels 0 to 9, so
     * one starting at x 10 does not intersect it.
     */
    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // true when the two share at least one pixel
    public boolean intersects(Rect other) {
        return x < other.x + other.width && other.x < x + width && y < other.y + other.height && other.y < y + height;
    }
}

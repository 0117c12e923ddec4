/*
 * Draws a rounded, framed panel with an optional drop shadow and inner rectangle.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Framed panels: the value-bar panels of the battle and the scene's boxes.
 */
public final class Dialog {

    /**
     * A panel of w × h (at least minWidth × minHeight) filled in fill with rounded corners of
     * size corner, framed by border lines in edge, with a second edge line inset px inside and a
     * shadow px drop shadow in edge.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int corner, int fill, int edge,
            int shadow, int inset, int border, int minWidth, int minHeight) {
        w = Math.max(w, minWidth);
        h = Math.max(h, minHeight);
        g.setColor(edge);
        if (shadow > 0) {
            // The shadow is drawn first, so the fill covers all of it except the offset edge.
            g.fillRoundRect(x + shadow, y + shadow, w, h, corner, corner);
        }
        g.setColor(fill);
        g.fillRoundRect(x, y, w, h, corner, corner);
        g.setColor(edge);
        for (int i = 0; i < border; i++) {
            // Each extra border line sits one pixel further in, so its size shrinks by 2.
            g.drawRoundRect(x + i, y + i, w - 1 - (i << 1), h - 1 - (i << 1), corner, corner);
        }
        // The inner rectangle is drawn only when it fits: an inset of 3 needs both sides longer
        // than 6.
        if (inset > 0 && (inset << 1) < Math.min(w, h)) {
            g.drawRect(x + inset, y + inset, w - 1 - (inset << 1), h - 1 - (inset << 1));
        }
    }
}

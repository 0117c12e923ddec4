/*
 * Holds one frame of an image: the whole image, or one square frame cut from a row of them. It
 * draws with its offset added to the point it is given. Copies share the image, and setTransform
 * mirrors a frame inside a box of a given width, reflecting the offset to match.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image frame. It is drawn at its offset from the point given to draw, and a copy can be
 * turned into its mirror image.
 */
public final class Sprite {
    private Image image;
    /**
     * The left edge of the frame within the image; drawRegion starts there.
     */
    private int frameX;
    private boolean mirrored;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;

    public Sprite(String name) {
        this(name, false);
    }

    /**
     * fromPack: the pack's entry name.png is looked up before the jar's resource.
     */
    public Sprite(String name, boolean fromPack) {
        this.image = loadImage(name, fromPack);
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }

    /**
     * frame: the frame taken from a row of equal frames, each as wide as the image is tall.
     */
    public Sprite(String name, int frame) {
        this(loadImage(name, false), frame);
    }

    /**
     * A copy of the same frame. keepOffsets 0 starts the copy at offset 0, 0.
     */
    public Sprite(Sprite source, int keepOffsets) {
        this.image = source.image;
        this.frameX = source.frameX;
        this.mirrored = source.mirrored;
        this.width = source.width;
        this.height = source.height;
        // With keepOffsets 0 the copy's offsets stay at their default 0.
        if (keepOffsets != 0) {
            this.offsetX = source.offsetX;
            this.offsetY = source.offsetY;
        }
    }

    /** Frame frame of a row of square frames. */
    Sprite(Image image, int frame) {
        this.image = image;
        // Frames are as wide as the image is tall, so frame 3 of a 16-pixel-high row starts at x
        // 48.
        this.width = image.getHeight();
        this.height = this.width;
        this.frameX = frame * this.width;
    }

    /** The image name.png, from the pack first when fromPack is set; null when neither holds it. */
    static Image loadImage(String name, boolean fromPack) {
        // The pack is tried first; the jar's image is the fallback when the pack has no such
        // entry.
        byte[] bytes = fromPack ? MainCanvas.getPackEntry(name + ".png") : null;
        if (bytes == null) {
            bytes = MainCanvas.loadImageBytes(name);
        }
        if (bytes == null) {
            return null;
        }
        return Image.createImage(bytes, 0, bytes.length);
    }

    public void setPosition(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * Any transform but 0 makes this the mirror image; its offset is reflected in a frame w wide.
     */
    public void setTransform(int transform, int w, int h) {
        this.mirrored = transform != 0;
        // The offset is reflected within width w: w 40, offset 5 and width 10 give offset 25.
        // Reflecting again with the same w restores 5, while mirrored keeps following transform.
        this.offsetX = w - this.offsetX - this.width;
    }

    public void draw(Graphics g, int x, int y) {
        draw(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        // The mirror applies to the frame region only, so other frames of the image do not shift
        // into view.
        g.drawRegion(this.image, this.frameX, 0, this.width, this.height, this.mirrored
                ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                x + this.offsetX, y + this.offsetY, anchor);
    }
}

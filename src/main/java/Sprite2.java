/*
 * Holds a row of frame Sprites for a unit or an effect and advances them by game time. Units pick
 * the part of their anim; effects from create step through all parts, loop, and end by clearing
 * active, which the caller checks to remove them. Velocities move the position every update. Head
 * and piece children share the parent's part index and position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite of several parts (frames) that moves by its velocities and animates. A unit sprite shows
 * the part of its animation's number; an effect made by {@link #create} plays its parts in turn and
 * then is no longer active. The head and piece children are drawn over the part of the same index.
 */
public final class Sprite2 {
    /** Steps of a unit animation, and the time of one step. */
    private static final int UNIT_STEPS = 4;
    /**
     * Time of one unit step; also the default step time until create sets an effect's own.
     */
    private static final int UNIT_STEP_MS = 100;
    /** Size of a sourceless effect's shape when the caller sets none. */
    private static final int SHAPE_SIZE = 12;
    /** Colour of a sourceless effect's shape, by style. */
    private static final int[] SHAPE_COLORS = {0xffffff, 0xffff00, 0xff8000, 0xffffff, 0x00ffff, 0xff0000, 0xffff80, 0xc000ff};

    public Sprite[] parts;
    public int width;
    public int height;
    public int frameWidth;
    public int frameHeight;
    public int posX;
    public int posY;
    public boolean visible = true;
    public boolean active = true;
    public boolean frozen;
    public int anim;
    public int animFrame;
    public int timer;
    public int velocityX;
    public int velocityY;
    public int priority;
    /** 1 when the first of two named images was loaded, 2 when the second stood in for it. */
    public byte variant;
    public Sprite2 headChild;
    public Sprite2 pieceChild;

    /**
     * True only for sprites made by create; it switches the part choice, the step count and the
     * ending.
     */
    private boolean effect;
    private boolean looping;
    /**
     * Passes left for an effect; -1 never counts down to 0.
     */
    private int loops;
    private int stepTime = UNIT_STEP_MS;
    private int stepElapsed;
    private byte style;
    /**
     * One entry per part; 0 hides that part.
     */
    private byte[] layers;

    /** A row of square frames from the image name.png. */
    public Sprite2(String name) {
        setParts(cut(Sprite.loadImage(name, false)));
    }

    /**
     * A row of square frames from name.png or, where that is missing, from fallback.png;
     * fromPack looks in the pack before the jar.
     */
    public Sprite2(String name, String fallback, byte fromPack) {
        // variant records which image was used; a missing fallback leaves image null.
        Image image = Sprite.loadImage(name, fromPack != 0);
        this.variant = 1;
        if (image == null) {
            image = Sprite.loadImage(fallback, fromPack != 0);
            this.variant = 2;
        }
        setParts(cut(image));
    }

    public Sprite2(Sprite[] parts) {
        setParts(parts);
    }

    private void setParts(Sprite[] parts) {
        this.parts = parts;
        for (int i = 0; parts != null && i < parts.length; i++) {
            // The size is the largest part's, so parts of mixed sizes fit in it.
            this.width = Math.max(this.width, parts[i].width);
            this.height = Math.max(this.height, parts[i].height);
        }
        this.frameWidth = this.width;
        this.frameHeight = this.height;
    }

    private static Sprite[] cut(Image image) {
        // The frame count is width / height, so a 64 x 16 image gives 4 frames; columns left over
        // at the right are dropped.
        Sprite[] parts = new Sprite[image.getWidth() / image.getHeight()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new Sprite(image, i);
        }
        return parts;
    }

    /**
     * An effect that plays the parts of source, each for ms, loops times (-1: until frozen), moving
     * by velocityX, velocityY each frame and drawn in priority order. A null source draws a plain
     * shape by style for its time.
     */
    public static Sprite2 create(Sprite2 source, int velocityX, int velocityY, int priority, int loops, int ms, byte style) {
        // A null source gives null parts, which draw makes a plain shape.
        Sprite2 s = new Sprite2(source == null ? null : source.parts);
        if (source == null) {
            s.width = SHAPE_SIZE;
            s.height = SHAPE_SIZE;
        } else {
            // An effect copies the source's layer mask, so it hides the same parts.
            s.layers = source.layers;
        }
        s.effect = true;
        s.velocityX = velocityX;
        s.velocityY = velocityY;
        s.priority = priority;
        // loops 0 is taken as a single pass.
        s.loops = loops == 0 ? 1 : loops;
        s.stepTime = ms;
        s.style = style;
        return s;
    }

    public void setAnim(int n, boolean loop) {
        this.anim = n;
        this.animFrame = 0;
        this.looping = loop;
        this.stepElapsed = 0;
    }

    public void setFrame(int i) {
        this.anim = i;
    }

    /** Parts whose entry is 0 are not drawn. */
    public void setLayers(byte[] layers) {
        this.layers = layers;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * One frame: moves by the velocities and lets the animation run on by ms of game time. A
     * unit animation past its last step goes back to 0 and stays there unless it loops; an effect
     * past its last part starts its next loop, and ends after its last loop or when frozen.
     * animFrame -1 holds the animation.
     */
    public void update(int ms) {
        // Movement is applied before any check, so even a held or ended sprite keeps moving.
        this.posX += this.velocityX;
        this.posY += this.velocityY;
        // A non-looping unit animation at step 0 is at rest and does not advance.
        if (!this.active || this.animFrame < 0 || (!this.effect && this.animFrame == 0 && !this.looping)) {
            return;
        }
        this.stepElapsed += ms;
        // Only one step is taken per stepTime and the time left over is dropped: at 100 ms steps,
        // updates of 60 ms advance on every second update.
        if (this.stepElapsed < this.stepTime) {
            return;
        }
        this.stepElapsed = 0;
        // A unit always has UNIT_STEPS steps; an effect has one per part, or one for a shape.
        int steps = !this.effect ? UNIT_STEPS : this.parts == null ? 1 : this.parts.length;
        if (++this.animFrame < steps) {
            return;
        }
        this.animFrame = 0;
        // With loops 2, an effect ends at the end of its second pass. A frozen effect ends at the
        // end of the current pass.
        if (this.effect && (this.frozen || (this.loops > 0 && --this.loops == 0))) {
            this.active = false;
        }
    }

    public void draw(Graphics g, int x, int y) {
        if (!this.visible || !this.active || this.animFrame < 0) {
            return;
        }
        x += this.posX;
        y += this.posY;
        if (this.parts == null) {
            // The shape's colour is chosen by style, wrapping after eight colours; it is an
            // outlined circle of the sprite's size.
            g.setColor(SHAPE_COLORS[this.style % SHAPE_COLORS.length]);
            g.drawArc(x, y, this.width, this.height, 0, 360);
            return;
        }
        // Effects show their animation step, units the part number set in anim; either wraps at
        // the part count.
        int i = (this.effect ? this.animFrame : this.anim) % this.parts.length;
        if (this.layers != null && i < this.layers.length && this.layers[i] == 0) {
            return;
        }
        this.parts[i].draw(g, x, y);
        // A child is drawn only when it has a part at the same index.
        if (this.headChild != null && i < this.headChild.parts.length) {
            this.headChild.parts[i].draw(g, x, y);
        }
        if (this.pieceChild != null && i < this.pieceChild.parts.length) {
            this.pieceChild.parts[i].draw(g, x, y);
        }
    }
}

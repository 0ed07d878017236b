/*
 * Cuts one image into equal frames and draws a chosen frame with an optional lcdui transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal frames in one image, numbered left to right, then top to bottom.
 */
public final class Sprite {
    public Image image;
    public int frameWidth;
    public int frameHeight;
    /**
     * Base frame read by Game.drawSprite; drawFrame ignores this field and draws the frame it is
     * given.
     */
    public int frame;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.frame = 0;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    public final void drawFrame(Graphics graphics, int frame, int x, int y, int transform) {
        // With 4 columns of 4 by 4 frames, frame 9 is column 1, row 2, taken from (4, 8).
        int columns = this.image.getWidth() / this.frameWidth;
        graphics.drawRegion(this.image, (frame % columns) * this.frameWidth, (frame / columns) * this.frameHeight, this.frameWidth, this.frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}

/*
 * Keeps a per-frame queue of up to 64 status icons, filled by Game.spawnIcon and emptied both by
 * draw and at the start of Game.update.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The status icons queued by Game.spawnIcon this frame, each centred on its block: centre x and
 * y in pixels, the icon's frame in the icon sheet (Game.sprites[0]), and an optional label.
 */
public final class Overlay {
    public static int[][] icons = new int[64][3];
    public static String[] labels = new String[64];
    public static int count = 0;

    public static void draw(Graphics graphics) {
        Sprite sheet = Game.sprites[0];
        for (int i = 0; i < count; i++) {
            // Half a frame is subtracted so the icon sits centred: with 4 by 4 frames, a centre of
            // (26, 30) draws at (24, 28).
            sheet.drawFrame(graphics, icons[i][2], icons[i][0] - (sheet.frameWidth / 2), icons[i][1] - (sheet.frameHeight / 2), 0);
            if (labels[i] != null) {
                graphics.setColor(0xFFFFFF);
                graphics.setFont(Game.fonts[0]);
                // The label goes just below the icon, centred on it.
                graphics.drawString(labels[i], icons[i][0], icons[i][1] + (sheet.frameHeight / 2), Graphics.TOP | Graphics.HCENTER);
            }
        }
        count = 0;
    }
}

/*
 * Tests how actors paint, upgrade and queue status icons, using the level that the Emulator base
 * class provides. The helper paintFrame draws every actor onto a fresh image, and rgb reads single
 * pixels back from it. The tests read and change static state in Game and Overlay. Only some of
 * them restore what they change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PaintTest extends Emulator {
    static final int BLOCK = 0x40C0FF;
    static final int MARK = 0xFFD040;
    static final int BACKGROUND = 0x203040;

    /**
     * Reads a 1 by 1 region into a one-element array, then masks off alpha so the result compares
     * with the 24-bit colour constants.
     */
    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    /**
     * Draws actors 0 to actorCount - 1 in array order, so later actors cover earlier ones. A new
     * mutable MIDP image starts all white, so white means nothing was drawn there.
     */
    static Image paintFrame() {
        Image frame = Image.createImage(128, 140);
        Graphics graphics = frame.getGraphics();
        for (int i = 0; i < Game.actorCount; i++) {
            Game.actors[i].draw(graphics);
        }
        return frame;
    }

    @Test
    public void blocksPaintOnceOnTheCachedScreenAndKind12SubLayerAndLinkedOnesEveryFrame() {
        Image cached = Image.createImage(128, 140);
        Game.screen = cached.getGraphics();
        // The first paint fills the cached screen, so the second frame shows only what is drawn on
        // every frame.
        paintFrame();
        Image frame = paintFrame();
        // the plain block at tile (1, 2) on the cached screen only
        assertEquals(BLOCK, rgb(cached, 22, 27));
        // White here proves the plain block was not redrawn on the second frame.
        assertEquals(0xFFFFFF, rgb(frame, 22, 27));
        // kind 12 at tile (15, 2), the platform at (15, 7) and the sub-layer block at (10, 7),
        // moved by its layer's 2 and 1 pixels, in the second frame too
        assertEquals(BLOCK, rgb(frame, 78, 27));
        assertEquals(BLOCK, rgb(frame, 78, 47));
        assertEquals(0xFFFFFF, rgb(frame, 57, 46));
        assertEquals(BLOCK, rgb(frame, 59, 47));
        // the sprite at the corner of the block at (1, 7)
        assertEquals(MARK, rgb(frame, 21, 46));
        // the linked block at its offset
        Game.actors[12].offsetX = 2048;
        frame = paintFrame();
        assertEquals(0xFFFFFF, rgb(frame, 17, 90));
        assertEquals(BLOCK, rgb(frame, 25, 90));
        // a triggered block gives its cells back to the background
        Actor plain = Game.actors[1];
        // Zeroing the timer and clearing its marker from slotGrid lets the next paint restore the
        // background on the cached screen.
        plain.activateTimer = 0;
        Game.clearMarker(plain.markerId, Game.slotGrid);
        paintFrame();
        assertEquals(BACKGROUND, rgb(cached, 22, 27));
    }

    @Test
    public void aKind2BlockUpgradesToTheKind3RecordOfItsVariantAndFindsItsCell() {
        Actor block = Game.actors[3];
        // Cleared first, so the later assertTrue proves that upgrade set it.
        block.needsRedraw = false;
        block.upgrade();
        assertEquals(3, block.recordIndex);
        assertEquals(3, block.kind);
        assertEquals(5, block.level);
        assertEquals(1, block.cellRow);
        assertEquals(4, block.cellCol);
        assertTrue(block.needsRedraw);
    }

    @Test
    public void withNoNextRecordTheLevelIsClampedToTenAndAboveFifteenNothingChanges() {
        // Zeroing this entry removes the next record. The finally block puts back 3 so other tests
        // see the table unchanged.
        Game.recordTable[3][3] = 0;
        try {
            Actor block = Game.actors[3];
            block.upgrade();
            assertEquals(2, block.recordIndex);
            assertEquals(10, block.level);
            assertEquals(-1, block.cellRow);
        } finally {
            Game.recordTable[3][3] = 3;
        }
        Actor high = new Actor(0, 0, 1, 1, 2);
        // A level above fifteen must leave both the record and the redraw flag untouched.
        high.level = 16;
        high.needsRedraw = false;
        high.upgrade();
        assertEquals(2, high.recordIndex);
        assertFalse(high.needsRedraw);
    }

    @Test
    public void statusIconsFollowKindAndAttributeFromHudLevel1AndAreDrawnOnce() {
        // Each update queues one icon, whose type sits at index 2.
        Game.actors[3].update();
        Game.actors[1].update();
        Game.actors[9].update();
        new Actor(0, 0, 4, 4, 0).update();
        assertEquals(4, Overlay.count);
        assertEquals(8, Overlay.icons[0][2]);
        assertEquals(10, Overlay.icons[1][2]);
        assertEquals(16, Overlay.icons[2][2]);
        assertEquals(20, Overlay.icons[3][2]);
        // centred on the block at tile (11, 2), 3 by 2 tiles
        assertEquals(67, Overlay.icons[0][0]);
        assertEquals(30, Overlay.icons[0][1]);
        Image frame = Image.createImage(128, 140);
        // Drawing consumes the queue, which the count of 0 confirms.
        Overlay.draw(frame.getGraphics());
        assertEquals(MARK, rgb(frame, 65, 28));
        assertEquals(0, Overlay.count);
        // With hudLevel 0 no icon is queued; the level is set back to 1 afterwards.
        Game.hudLevel = 0;
        Game.actors[3].update();
        Game.hudLevel = 1;
        assertEquals(0, Overlay.count);
    }
}

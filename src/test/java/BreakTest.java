/*
 * Runs under the emulator and steps Actor.update by hand to check how blocks break: countdown and
 * grid clearing, loot pickups by size, slot drops, and the combo text drawn in the screen's
 * corner.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class BreakTest extends Emulator {
    static void breakNow(Actor actor) {
        // With the countdown at 0, a single update breaks the block.
        actor.activateTimer = 0;
        actor.update();
    }

    @Test
    public void aNotifiedBlockCountsDownFromItsDelayThenBreaksOnce() {
        // Actor 13 sits at tile (5, 18), 2 by 2, with delay 10; it still stands after 9 updates
        // and has broken after 11.
        Actor delayed = Game.actors[13];
        Game.notifyActor(13, null, 50, 5);
        assertNotNull(delayed.overlay);
        for (int i = 0; i < 9; i++) {
            delayed.update();
        }
        assertEquals(0, Game.deadCount);
        assertEquals(13, Game.slotGrid[5][18]);
        delayed.update();
        delayed.update();
        assertEquals(1, Game.deadCount);
        assertEquals(-1, Game.slotGrid[5][18]);
        // All four of its tiles are cleared, (6, 19) among them.
        assertEquals(-1, Game.slotGrid[6][19]);
        // the loot block drops the pickup of its 8 cells at its centre, mirrored, for 40 frames
        Game.notifyActor(14, null, 50, 5);
        Game.actors[14].update();
        Game.actors[14].update();
        Effect pickup = Game.pickups[0];
        assertEquals(8, pickup.params[0]);
        assertEquals(4352 + (10 * 1024), pickup.x);
        assertEquals(4608 + (19 * 1024), pickup.y);
        assertEquals(2, pickup.transform);
        assertNull(Game.pickups[1]);
        for (int i = 0; i < 40; i++) {
            pickup.update();
        }
        assertEquals(0, pickup.life);
    }

    @Test
    public void lootFollowsTheCountedCellsWithTheHollowRule() {
        // Each row is width, height and record; five pickups are expected, and the sixth block, a
        // hollow 4 by 3, drops none.
        int[][] sizes = {{7, 1, 0}, {4, 2, 0}, {5, 2, 0}, {4, 3, 0}, {7, 2, 0}, {4, 3, 1}};
        for (int i = 0; i < sizes.length; i++) {
            Actor actor = new Actor(0, 0, sizes[i][0], sizes[i][1], sizes[i][2]);
            actor.dropsLoot = true;
            breakNow(actor);
        }
        int[] expected = {8, 3, 4, 1, 3};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], Game.pickups[i].params[0]);
        }
        assertNull(Game.pickups[expected.length]);
    }

    @Test
    public void aSlotOf80OrMoreDropsTwelveLessBelowTheBlockAndIsEmptied() {
        Actor slot = Game.actors[15];
        breakNow(slot);
        // Actor 15 at (13, 18) has slot 85, dropped as 85 - 12 = 73 at tile (14, 20), below the
        // block.
        assertEquals(73, Game.pickups[0].params[0]);
        assertEquals(4352 + (14 * 1024), Game.pickups[0].x);
        assertEquals(4608 + (20 * 1024), Game.pickups[0].y);
        assertEquals(0, slot.slots[0]);
        Actor small = new Actor(0, 0, 1, 1, 0);
        small.slots[0] = 50;
        breakNow(small);
        // A slot under 80 is dropped unchanged.
        assertEquals(50, Game.pickups[1].params[0]);
    }

    static boolean textIn(Image screen, int fromX, int toX) {
        int[] pixels = new int[17 * 18];
        // Reads the 17 by 18 corner and looks for the combo colour, textColors row 0's 0xFFFF00,
        // in columns fromX up to toX.
        screen.getRGB(pixels, 0, 17, 0, 0, 17, 18);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == 0xFFFF00 && i % 17 >= fromX && i % 17 < toX) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aComboOfThreeOrMoreShowsThePrefixAndCountInTheCorner() {
        Image screen = Image.createImage(128, 140);
        // A fresh image replaces the cached screen, so only what breaking draws is read back.
        Game.screen = screen.getGraphics();
        Actor two = new Actor(0, 0, 1, 1, 0);
        two.hitCount = 2;
        breakNow(two);
        // A combo of 2 draws nothing, 3 draws from column 6 on, and 11 is wide enough to reach
        // columns 2 to 5.
        assertFalse(textIn(screen, 0, 17));
        Actor three = new Actor(0, 0, 1, 1, 0);
        three.hitCount = 3;
        breakNow(three);
        assertTrue(textIn(screen, 6, 17));
        assertFalse(textIn(screen, 0, 6));
        Actor eleven = new Actor(0, 0, 1, 1, 0);
        eleven.hitCount = 11;
        breakNow(eleven);
        assertTrue(textIn(screen, 2, 6));
    }
}

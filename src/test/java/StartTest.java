/*
 * Starts the emulator and checks the level it builds: one actor per layout entry and the slot-grid
 * cells for the wall, the hollow block and the sub-layer block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletBuildsTheLevelAndItsLoopDrivesTheLinkedBlock() throws Exception {
        Emulator.start();
        assertEquals(Game.layout.length, Game.actorCount);
        // The wall's row, the hollow block's border but not its inside, the sub-layer block in its
        // own grid only, the linked block in units and in no grid.
        assertEquals(0, Game.slotGrid[21][0]);
        assertEquals(2, Game.slotGrid[6][2]);
        assertEquals(-1, Game.slotGrid[7][3]);
        assertEquals(-1, Game.slotGrid[10][7]);
        assertEquals(8, Game.layerGrids[0][10][7]);
        Actor linked = Game.actors[12];
        // The linked block's tileY is row 18 shifted left by 10, yet slotGrid holds nothing for
        // it.
        assertEquals(18 << 10, linked.tileY);
        assertEquals(-1, Game.slotGrid[0][18]);
        assertTrue(linked.tileX > 0);
    }
}

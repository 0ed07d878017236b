/*
 * Checks, in plain JUnit without the emulator, how Actor reads its recordTable and typeTable rows
 * and answers geometry questions. Each case builds its Actors directly with tile position, size
 * and record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActorTest {
    @Test
    public void anActorIsBuiltFromItsRecordAndItsKind() {
        // Record 0 is kind 0, so typeTable row 0 gives level 1; attributes 0, 1 and 2 come from
        // columns 5, 14 and 15.
        Actor plain = new Actor(1, 2, 4, 2, 0);
        assertEquals(0, plain.kind);
        assertEquals(1, plain.level);
        assertEquals(0, plain.attributes[0]);
        assertEquals(1, plain.attributes[1]);
        assertEquals(2, plain.attributes[2]);
        assertTrue(plain.collidable);
        assertNull(plain.sprite);
        // Record 2 is kind 2, whose typeTable row gives level 12 and attribute 3 of 1.
        Actor upgradable = new Actor(0, 0, 1, 1, 2);
        assertEquals(12, upgradable.level);
        assertEquals(1, upgradable.attributes[3]);
        // Records 4 and 5 block nothing, and record 6 is hidden.
        assertFalse(new Actor(0, 0, 1, 1, 4).collidable);
        assertFalse(new Actor(0, 0, 1, 1, 5).collidable);
        assertTrue(new Actor(0, 0, 1, 1, 6).hidden);
        // A sprite sits at the block's corner, or at the centre of its span for attribute 12.
        Actor withSprite = new Actor(1, 7, 3, 2, 10);
        assertEquals(69, withSprite.sprite.sprite);
        assertEquals(2, withSprite.sprite.params[0]);
        // Tile (1, 7) is pixel (17 + 4, 18 + 28) = (21, 46), held in units.
        assertEquals(21 << 8, withSprite.sprite.x);
        assertEquals(46 << 8, withSprite.sprite.y);
        Actor centred = new Actor(5, 7, 3, 3, 11);
        assertTrue(centred.centeredOnSpan);
        assertEquals(70, centred.sprite.sprite);
        assertEquals(0, centred.sprite.params[0]);
        // Centred on a span of 3 tiles from tile 5: 17 + 20 + 6 = 43 pixels.
        assertEquals(43 << 8, centred.sprite.x);
        // The attribute 6 slope runs from its top-left corner to its bottom-right one.
        Actor diagonal = new Actor(1, 12, 3, 3, 8);
        assertEquals(256, diagonal.slope);
        // The top-left corner is (1024, 12288) in units, and 12288 - 1024 = 11264; a slope of 256
        // means one unit down for each unit across.
        assertEquals(11264, diagonal.intercept);
    }

    @Test
    public void aNegativeRecordBuildsAnActorWithNoAttributesSlotsOrSprite() {
        Actor actor = new Actor(0, 0, 1, 1, -1);
        // Record -1 leaves every attribute at -1 and builds no slots or sprite.
        assertEquals(-1, actor.attributes[0]);
        assertEquals(-1, actor.attributes[3]);
        assertNull(actor.slots);
        assertNull(actor.sprite);
    }

    @Test
    public void shapeQueries() {
        assertTrue(new Actor(0, 0, 1, 1, 4).isFixedWall());
        assertTrue(new Actor(0, 0, 1, 1, 9).isFixedWall());
        assertFalse(new Actor(0, 0, 1, 1, 0).isFixedWall());
        // the attribute 6 slope's line is y = x + 11264: points above it have crossed
        Actor slope = new Actor(1, 12, 3, 3, 8);
        // At x 2048 the line is at 13312, so y 13000 lies above it and y 14000 below.
        assertTrue(slope.crossedLine(2048, 13000));
        assertFalse(slope.crossedLine(2048, 14000));
        // Record 0 has no slope, so it never reports a crossing.
        assertFalse(new Actor(1, 12, 3, 3, 0).crossedLine(2048, 13000));
        // the one-way block at tile (6, 12), 4 by 1, takes points below its bottom edge in its span
        Actor oneWay = new Actor(6, 12, 4, 1, 9);
        // Points include the playfield origin. The block spans units 6144 to 10240 across with its
        // bottom edge at 13312: x 8000 and y 14000 are inside, y 12800 is above the edge, and x
        // 11000 is past the span.
        assertTrue(oneWay.withinShape(4352 + 8000, 4608 + 14000));
        assertFalse(oneWay.withinShape(4352 + 8000, 4608 + 12800));
        assertFalse(oneWay.withinShape(4352 + 11000, 4608 + 14000));
        // Without the one-way attribute, any point is taken.
        assertTrue(new Actor(6, 12, 4, 1, 0).withinShape(0, 0));
        // bounds and overlaps use tileX and offsetX as units, edges included
        Actor box = new Actor(1024, 0, 2, 1, 0);
        // Right edge 1024 + 2048 = 3072 and bottom edge 1024 count as inside; 3073 does not.
        assertTrue(box.withinBounds(3072, 1024));
        assertFalse(box.withinBounds(3073, 0));
        assertTrue(box.overlapsRect(3072, 1024, 10));
        assertFalse(box.overlapsRect(3073, 0, 10));
        // centres in units, moved by a sub-layer's offsets
        Actor block = new Actor(10, 7, 3, 2, 0);
        // Centre 10 * 1024 + 3 * 1024 / 2; sub-layer 1 adds layerOffsets row 0's 512 and 256.
        assertEquals(10 * 1024 + 1536, block.centerX());
        block.subLayer = 1;
        assertEquals(10 * 1024 + 1536 + 512, block.centerX());
        assertEquals(7 * 1024 + 1024 + 256, block.centerY());
    }

    @Test
    public void aHollowBlockStampsAndCountsOnlyItsBorderAndCellsPastTheGridAreSkipped() {
        // The grid is [x][y], 5 by 3, and starts at 0, not -1.
        short[][] grid = new short[5][3];
        Actor hollow = new Actor(0, 0, 4, 3, 1);
        hollow.markerId = 7;
        hollow.stampGrid(grid);
        assertEquals(7, grid[0][0]);
        assertEquals(7, grid[3][2]);
        assertEquals(0, grid[1][1]);
        // The 4 by 3 border is 12 - 2 = 10 cells, and the inside cell (1, 1) stays 0.
        assertEquals(10, hollow.countCells());
        Actor plain = new Actor(3, 1, 4, 3, 0);
        plain.markerId = 9;
        plain.stampGrid(grid);
        // Only x 3 to 4 and y 1 to 2 fit the grid, yet the full 12 cells are counted.
        assertEquals(9, grid[4][2]);
        assertEquals(12, plain.countCells());
    }

    @Test
    public void takeSlotEmptiesTheFirstFilledSlotAndRecounts() {
        Actor actor = new Actor(0, 0, 1, 1, 0);
        actor.slots[1] = 5;
        actor.slots[3] = 7;
        // Each take returns the first non-zero slot and zeroes it, and 0 when none is left.
        assertEquals(5, actor.takeSlot());
        assertEquals(1, actor.slotCount);
        assertEquals(7, actor.takeSlot());
        assertEquals(0, actor.takeSlot());
        assertEquals(0, actor.slotCount);
    }
}

/*
 * Drives the linked block, actors[12] at tile (0, 18) with link 0 and delay 60, together with its
 * type-0 Effect through Game.update. Each test changes the link's params to check one kind of
 * motion: driving into blocks, falling, easing, blocking by a hit, bouncing and angled drives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MotionTest extends Emulator {
    Actor linked;
    Effect link;

    @Before
    public void takeTheLinkedBlock() {
        this.linked = Game.actors[12];
        this.link = Game.effects[0];
    }

    static Hit hitFrom(int dirX, int dirY) {
        Hit hit = new Hit();
        hit.dirX = dirX;
        hit.dirY = dirY;
        return hit;
    }

    @Test
    public void theLinkedType2BlockDrivesIntoIdleBlocksAndBreaksThem() {
        // The link starts at speed 256 losing 1 percent a frame; up to 200 frames run until actor
        // 15 has finished.
        for (int i = 0; i < 200 && !Game.actors[15].finished; i++) {
            Game.update();
        }
        assertTrue(Game.actors[13].finished);
        assertTrue(Game.actors[14].finished);
        assertTrue(Game.actors[15].finished);
        assertEquals(3, Game.deadCount);
        assertEquals(-1, Game.slotGrid[13][18]);
        // The block stays on row 18, held in units, and its speed has decayed below 256.
        assertEquals(18 << 10, this.linked.tileY);
        assertTrue(this.linked.activateTimer >= 0);
        assertTrue(this.link.params[6] < 256);
    }

    @Test
    public void fallingBelowThePlayfieldEndsTheGameOnStage1AndTheLevelOnStage2() {
        this.link.params[0] = 3;
        this.link.params[5] = 1024;
        // 27136 is the playfield's 106-pixel height in units; a fall of 1024 a frame from here
        // takes two updates to end the game.
        this.linked.tileY = 27136 - 4608 - 512;
        Game.update();
        assertEquals(0, Game.gameState);
        Game.update();
        assertEquals(3, Game.gameState);
        // On stage 2 the fall moves to stage 3 and rebuilds the level, so actors[12] is a new
        // object and play goes on.
        Emulator.freshLevel();
        Game.stage = 2;
        Game.effects[0].params[0] = 3;
        Game.actors[12].tileY = 27136;
        Actor old = Game.actors[12];
        Game.update();
        assertEquals(3, Game.stage);
        assertEquals(0, Game.gameState);
        assertNotSame(old, Game.actors[12]);
    }

    @Test
    public void pushedType0EasesCappedAlongItsInclineSnapsToRestAndSwings() {
        this.link.params[0] = 0;
        this.link.params[3] = 2;
        this.link.params[5] = 4096;
        this.link.params[6] = 0;
        this.link.params[7] = 1;
        this.link.params[12] = -1;
        Game.notifyActor(12, hitFrom(1, 0), 50, 5);
        // The push from the right sets the target to params[5], 4096.
        assertEquals(4096, this.linked.targetOffsetX);
        Game.update();
        // The offset moves 512 a frame toward the target, and on the incline offsetY reaches 102
        // once offsetX is 1024.
        assertEquals(512, this.linked.offsetX);
        Game.update();
        assertEquals(1024, this.linked.offsetX);
        assertEquals(102, this.linked.offsetY);
        this.linked.targetOffsetX = 300;
        Game.update();
        // A target of 300 snaps the offset and the target to rest at 0.
        assertEquals(0, this.linked.offsetX);
        assertEquals(0, this.linked.targetOffsetX);
        this.link.params[16] = 1;
        this.link.params[10] = 20;
        this.linked.targetOffsetX = 1000;
        Game.update();
        // With params[16] set, a target of 1000 swings back to -800, 20 percent less.
        assertEquals(-800, this.linked.targetOffsetX);
    }

    @Test
    public void aHitInTheWayStopsAType0MoveAndFlagsTheLink() {
        this.link.params[0] = 0;
        this.link.params[3] = 4;
        this.link.params[6] = 0;
        this.link.params[7] = 1;
        this.linked.targetOffsetX = 8192;
        Hit hit = new Hit();
        hit.radius = 50;
        hit.size = 100;
        // The hit square lies at (2200, 19000) past the playfield origin, in the block's path.
        hit.hitX = 2200 + 50 + 4352;
        hit.hitY = 19000 + 50 + 4608;
        Game.hits[0] = hit;
        Game.hitTotal = 1;
        Game.update();
        // The move stops after its first 512 step, and params[15] records the blocking.
        assertEquals(512, this.linked.offsetX);
        assertEquals(1, this.link.params[15]);
    }

    @Test
    public void pushedType1BouncesWithItsGroupAndComesToRest() {
        this.link.params[0] = 1;
        this.link.params[5] = 2048;
        this.link.params[6] = 0;
        this.link.params[10] = 50;
        // Actor 13 joins the group only for the push, so it gets the same velocity and is then
        // unlinked.
        Game.actors[13].linkIndex = 0;
        this.linked.pushFrom(hitFrom(0, -1));
        assertEquals(-2048, this.linked.velocityY);
        assertEquals(-2048, Game.actors[13].velocityY);
        Game.actors[13].linkIndex = -1;
        for (int i = 0; i < 5; i++) {
            Game.update();
        }
        assertEquals(-2048, this.linked.offsetY);
        // After 5 frames the block is 2048 up and on its way back at 1024; 100 more frames bring
        // it to rest.
        assertEquals(1024, this.linked.velocityY);
        for (int i = 0; i < 100; i++) {
            Game.update();
        }
        assertEquals(0, this.linked.offsetY);
        assertEquals(0, this.linked.velocityY);
    }

    @Test
    public void pushedTypes2And4DriveAlongTheirAngleAndEveryType4LinkTogether() {
        this.link.params[5] = 512;
        this.linked.pushFrom(hitFrom(0, -1));
        // The push sets speed params[6] to params[5], and one update at angle 0 moves tileX by
        // 512.
        assertEquals(512, this.link.params[6]);
        this.link.update();
        assertEquals(512, this.linked.tileX);
        this.link.params[3] = 1;
        this.link.params[10] = 0;
        this.linked.pushFrom(hitFrom(0, 1));
        // With params[3] at 1, the push from below leaves a speed of 506.
        assertEquals(506, this.link.params[6]);
        Effect other = new Effect((byte) 0, 0, 0, new int[17], (short) 0);
        other.params[0] = 4;
        other.params[5] = 1024;
        // Replacing Game.effects makes the new effect a link; freshLevel rebuilds the array before
        // the next test.
        Game.effects = new Effect[]{this.link, other};
        this.link.params[0] = 4;
        this.link.params[3] = 0;
        this.linked.pushFrom(hitFrom(0, -1));
        assertEquals(512, this.link.params[6]);
        // A type-4 push sets every type-4 link's speed to its own params[5].
        assertEquals(1024, other.params[6]);
    }
}

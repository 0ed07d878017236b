import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActorTest {
    @Test
    public void anActorIsBuiltFromItsRecordAndItsKind() {
        Actor plain = new Actor(1, 2, 4, 2, 0);
        assertEquals(0, plain.kind);
        assertEquals(1, plain.level);
        assertEquals(0, plain.attributes[0]);
        assertEquals(1, plain.attributes[1]);
        assertEquals(2, plain.attributes[2]);
        assertTrue(plain.collidable);
        assertNull(plain.sprite);
        Actor upgradable = new Actor(0, 0, 1, 1, 2);
        assertEquals(12, upgradable.level);
        assertEquals(1, upgradable.attributes[3]);
        assertFalse(new Actor(0, 0, 1, 1, 4).collidable);
        assertFalse(new Actor(0, 0, 1, 1, 5).collidable);
        assertTrue(new Actor(0, 0, 1, 1, 6).hidden);
        // A sprite sits at the block's corner, or at the centre of its span for attribute 12.
        Actor withSprite = new Actor(1, 7, 3, 2, 10);
        assertEquals(69, withSprite.sprite.sprite);
        assertEquals(2, withSprite.sprite.params[0]);
        assertEquals(21 << 8, withSprite.sprite.x);
        assertEquals(46 << 8, withSprite.sprite.y);
        Actor centred = new Actor(5, 7, 3, 3, 11);
        assertTrue(centred.centeredOnSpan);
        assertEquals(70, centred.sprite.sprite);
        assertEquals(0, centred.sprite.params[0]);
        assertEquals(43 << 8, centred.sprite.x);
        // The attribute 6 slope runs from its top-left corner to its bottom-right one.
        Actor slope = new Actor(1, 12, 3, 3, 8);
        assertEquals(256, slope.slopeA);
        assertEquals(11264, slope.slopeB);
    }

    @Test
    public void aNegativeRecordBuildsAnActorWithNoAttributesSlotsOrSprite() {
        Actor actor = new Actor(0, 0, 1, 1, -1);
        assertEquals(-1, actor.attributes[0]);
        assertEquals(-1, actor.attributes[3]);
        assertNull(actor.slots);
        assertNull(actor.sprite);
    }
}

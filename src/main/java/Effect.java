/*
 * Moves and animates the game's moving parts: a type-0 effect is the engine of one linked group
 * and pushes every actor whose linkIndex selects it in Game.effects, while types 1 and 2 cycle
 * their own frames and pickups also drift and count down their life. Game.update calls update once
 * a frame on every link effect and every pickup, and Game.paint draws the pickups. The group is
 * never stored; it is found each time by scanning Game.actors for this object.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Type 0 drives the actors of one link (params is the link's row of 17), type 1 is an
 * animation and type 2 a pickup. Types 1 and 2 show frame params[0] + params[1] of sheet
 * Game.sprites[sprite], params[1] stepping through params[2] frames; a pickup moves by
 * params[3] and params[4] a frame. x and y are in units, life is in frames (-1 for ever).
 */
public final class Effect {
    public byte type;
    public int x;
    public int y;
    public int[] params;
    public short sprite;
    public int life;
    public int transform;

    public Effect(byte type, int x, int y, int[] params, short sprite) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.params = params;
        this.sprite = sprite;
        this.life = -1;
        this.transform = 0;
    }

    public final void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void draw(Graphics graphics) {
        // Position is kept in units, so shifting right by 8 gives pixels; the frame drawn is the
        // base params[0] plus the current step params[1].
        Game.sprites[this.sprite].drawFrame(graphics, this.params[0] + this.params[1], this.x >> 8, this.y >> 8, this.transform);
    }

    public final void update() {
        if (this.type == 0) {
            // Types 2 and 4 drive along each actor's angle and slow by params[10] percent. Type 3
            // falls by params[5] a frame.
            for (int i = 0; i < Game.actorCount; i++) {
                Actor actor = Game.actors[i];
                // Membership is identity with the group's slot in Game.effects, so an effect not
                // placed in that array moves nothing.
                if (actor.linkIndex >= 0 && Game.effects[actor.linkIndex] == this) {
                    if (this.params[0] == 2 || this.params[0] == 4) {
                        // Sine and cosine come back times 4096, so shifting right by 12 scales
                        // speed params[6] back to units: speed 512 at angle 0 adds 512 to tileX.
                        // tileY is decreased because angle 90 points up while y grows down the
                        // screen.
                        actor.tileX += (this.params[6] * Game.cosOf(actor.angle)) >> 12;
                        actor.tileY -= (this.params[6] * Game.sinOf(actor.angle)) >> 12;
                    } else if (this.params[0] == 3) {
                        actor.tileY += this.params[5];
                    }
                }
            }
            if (this.params[0] == 2 || this.params[0] == 4) {
                // Integer division makes the speed fall to zero in the end: with params[10] at 1,
                // 256 becomes 253, and a speed of 1 becomes 0.
                this.params[6] = (this.params[6] * (100 - this.params[10])) / 100;
            }
            return;
        }
        // params[2] must not be zero. A pickup is built with 1 here, so its step stays 0 and it
        // shows a single frame.
        this.params[1] = (this.params[1] + 1) % this.params[2];
        if (this.type == 2) {
            this.x += this.params[3];
            this.y += this.params[4];
        }
        // A life of -1 is never counted down, so that effect lasts for ever; Game.update drops a
        // pickup once this reaches 0, 40 frames after spawnPickup.
        if (this.life > 0) {
            this.life--;
        }
    }

    public final void moveBy(int dx, int marker) {
        for (int i = 0; i < Game.actorCount; i++) {
            if (Game.actors[i].linkIndex >= 0 && Game.effects[Game.actors[i].linkIndex] == this) {
                // Every member of the group gets the same shift of its target offset.
                Game.actors[i].targetOffsetX += dx;
            }
        }
    }

    public final void setSpeed(int speed, int marker) {
        for (int i = 0; i < Game.actorCount; i++) {
            // Every member of the group is given the speed except the one whose markerId equals
            // marker; buildLevel sets markerId to the actor's layout row.
            if (Game.actors[i].linkIndex >= 0 && Game.effects[Game.actors[i].linkIndex] == this && Game.actors[i].markerId != marker) {
                Game.actors[i].velocityY = speed;
            }
        }
    }
}

/*
 * Runs the whole game from static state shared with Actor, Effect and Overlay. The constructor
 * loads the images and paints a black off-screen image. buildLevel then fills that image with the
 * playfield background, turns each links row into a type-0 Effect, and turns each layout row into
 * an Actor, stamping unlinked actors into the tile grids. The loop thread calls update, then
 * repaint and serviceRepaints, about every 50 ms. update advances actors, then link effects, then
 * pickups, and paint copies the cached image before drawing actors and pickups over it.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas, its loop and the level. Units: one pixel is 256, one tile (4 pixels) 1024. The
 * playfield is 91 by 106 pixels from pixel (17, 18), 22 by 26 tiles. Resources are numbered: 1
 * the block sheet, 2 the playfield background, 3 a sound, 4 the sheet of sprites, icons, pickups
 * and flashes, 57 the combo prefix.
 */
public final class Game extends Canvas implements Runnable {
    // A record a row: 1 set, 2 variant, 3 kind, 5 attribute, 8 sprite or -1, 9 sprite frame,
    // 14 and 15 attributes 1 and 2.
    public static int[][] recordTable = {
        {0, 1, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 1, 2},
        {0, 2, 0, 1, 0, 11, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0},
        {0, 3, 1, 2, 0, 2, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0},
        {0, 4, 1, 3, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0},
        {0, 5, 0, 8, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0},
        {0, 6, 0, 12, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0},
        {0, 7, 0, 13, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0},
        {0, 8, 0, 0, 0, 19, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0},
        {0, 9, 0, 0, 0, 6, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0},
        {0, 10, 0, 0, 0, 15, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0},
        {0, 11, 0, 4, 0, 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
        {0, 12, 0, 5, 0, 12, 0, 0, 1, 3, 0, 0, 0, 0, 0, 0},
        {0, 13, 0, 6, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0}};
    // A kind a row: 1 level, 3 attribute 3.
    public static int[][] typeTable = {
        {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 12, 0, 1}, {0, 5, 0, 2}, {0, 2, 0, 0}, {0, 2, 0, 0}, {0, 3, 0, 0},
        {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}};
    // The kind 3 record's cell code (set 4, variant 1) sits at row 1, column 4.
    public static byte[] cellCodes = {0x14};
    public static short[][] cellGrid = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 1}};
    // A colour set a row: 3 the combo text colour, 5 the block frame.
    public static int[][] textColors = {{0, 0, 0, 0xFFFF00, 0, 0}};
    // A sub-layer a row: 13 and 14 its x and y offset in units.
    public static int[][] layerOffsets = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 512, 256}};
    // A linked group a row: the params of its type-0 Effect. This one drives its block right.
    public static int[][] links = {{2, 0, 0, 0, 0, 256, 256, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0}};
    // An actor a row: tileX, tileY, tilesWide, tilesHigh, record, link or -1, subLayer, delay,
    // dropsLoot, slot 0.
    public static int[][] layout = {
        {0, 0, 22, 1, 4, -1, 0, 0, 0, 0},
        {1, 2, 4, 2, 0, -1, 0, 0, 0, 0},
        {6, 2, 4, 3, 1, -1, 0, 0, 0, 0},
        {11, 2, 3, 2, 2, -1, 0, 0, 0, 0},
        {15, 2, 3, 2, 5, -1, 0, 0, 0, 0},
        {19, 2, 2, 2, 6, -1, 0, 0, 0, 0},
        {1, 7, 3, 2, 10, -1, 0, 0, 0, 0},
        {5, 7, 3, 3, 11, -1, 0, 0, 0, 0},
        {10, 7, 3, 2, 0, -1, 1, 0, 0, 0},
        {15, 7, 6, 1, 7, -1, 0, 0, 0, 0},
        {1, 12, 3, 3, 8, -1, 0, 0, 0, 0},
        {6, 12, 4, 1, 9, -1, 0, 0, 0, 0},
        {0, 18, 2, 2, 12, 0, 0, 60, 0, 0},
        {5, 18, 2, 2, 0, -1, 0, 10, 0, 0},
        {8, 18, 4, 2, 0, -1, 0, 0, 1, 0},
        {13, 18, 2, 2, 0, -1, 0, 0, 0, 85}};
    /**
     * Blocks broken since the level was built; the tests reset it and watch it rise.
     */
    public static int deadCount;
    public static int stateFlag;
    public static int textColorSet = 0;
    public static int viewMode;
    public static int hudLevel = 1;
    public static int stage = 1;
    /**
     * 0 while play goes on; the tests see 3 after a fall below the playfield on stage 1.
     */
    public static int gameState = 0;
    public static boolean updating;
    public static int hitTotal = 0;
    /**
     * Only the first hitTotal entries are meant to be read.
     */
    public static Hit[] hits = new Hit[8];
    public static Actor[] actors;
    /**
     * Loops run to this count rather than to the length of actors.
     */
    public static int actorCount;
    public static Effect[] effects;
    /**
     * Sixteen slots, where null marks a free slot.
     */
    public static Effect[] pickups = new Effect[16];
    // 57 blocks, 78 platform segments, 69 and 70 actor sprites, 0 icons, 1 pickups, 2 flashes.
    public static Sprite[] sprites = new Sprite[80];
    /**
     * Must be set before drawSprite, which reads its frame as the base of every cell.
     */
    public static Sprite activeSprite;
    public static Font[] fonts;
    /**
     * Drawing surface of the cached screen image, which holds the background and the corner text
     * that paint copies each frame.
     */
    public static Graphics screen;
    public static Image tileImage;
    public static boolean compact;
    /**
     * Whole 4-pixel rows below the top 22 pixels: a 140-pixel-high canvas gives (140 - 22) >> 2 =
     * 29.
     */
    public static int viewRows;
    /**
     * Milliseconds between the last two frames; the first frame measures 0 or close to it.
     */
    public static long frameTime;
    /**
     * Indexed [x][y] in tiles, 22 by 26; each cell holds the markerId of the block on it, or -1.
     */
    public static short[][] slotGrid;
    /**
     * One grid for each layerOffsets row; sub-layer n stamps into layerGrids[n - 1].
     */
    public static short[][][] layerGrids;
    /**
     * Main sets this before starting the loop thread, and the loop ends when it is cleared.
     */
    static boolean running;
    private static Display display;
    private Image screenImage;

    public Game(MIDlet midlet) throws IOException {
        display = Display.getDisplay(midlet);
        this.screenImage = Image.createImage(getWidth(), getHeight());
        screen = this.screenImage.getGraphics();
        screen.setColor(0);
        screen.fillRect(0, 0, getWidth(), getHeight());
        Image blocks = Image.createImage("/1");
        // Both sprite entries share one image but are separate objects, so each keeps a frame of
        // its own.
        sprites[57] = new Sprite(blocks, 4, 4);
        sprites[78] = new Sprite(blocks, 4, 4);
        // These five entries are one object, so setFrame on any of them changes them all.
        sprites[0] = sprites[1] = sprites[2] = sprites[69] = sprites[70] = new Sprite(Image.createImage("/4"), 4, 4);
        tileImage = Image.createImage("/2");
        fonts = new Font[]{Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
        compact = getHeight() < 124;
        viewRows = (getHeight() - 22) >> 2;
        buildLevel();
    }

    static void buildLevel() {
        // The first index is x (22 tiles across) and the second is y (26 tiles down).
        slotGrid = new short[22][26];
        layerGrids = new short[layerOffsets.length][22][26];
        for (int i = 0; i < 22; i++) {
            for (int j = 0; j < 26; j++) {
                // -1 marks an empty cell, since markerIds start at 0.
                slotGrid[i][j] = -1;
                for (int k = 0; k < layerGrids.length; k++) {
                    layerGrids[k][i][j] = -1;
                }
            }
        }
        // The clip limits the background to the playfield and stays set afterwards; drawText sets
        // its own clip.
        screen.setClip(17, 18, 91, 106);
        screen.drawImage(tileImage, 17, 18, Graphics.TOP | Graphics.LEFT);
        // The index in effects is the link number that layout column 5 refers to.
        effects = new Effect[links.length];
        for (int i = 0; i < links.length; i++) {
            int[] params = new int[17];
            // Copying the row keeps in-play changes, such as the decay of params[6], out of the
            // links table, so a rebuilt level starts from the table's values.
            System.arraycopy(links[i], 0, params, 0, 17);
            effects[i] = new Effect((byte) 0, 0, 0, params, (short) 0);
        }
        actors = new Actor[layout.length];
        for (int i = 0; i < layout.length; i++) {
            int[] row = layout[i];
            Actor actor = new Actor(row[0], row[1], row[2], row[3], row[4]);
            // The layout index is what the grids store and what clearMarker and setSpeed match
            // against.
            actor.markerId = i;
            actor.linkIndex = row[5];
            actor.subLayer = row[6];
            actor.delay = row[7];
            actor.dropsLoot = row[8] == 1;
            actor.slots[0] = row[9];
            // A linked actor moves, so its position is turned from tiles into units (row 18
            // becomes 18 << 10 = 18432) and it is never stamped into a grid.
            if (actor.linkIndex >= 0) {
                actor.tileX <<= 10;
                actor.tileY <<= 10;
            } else {
                // Sub-layer 0 stamps into slotGrid, and any other sub-layer n stamps into
                // layerGrids[n - 1].
                actor.stampGrid(actor.subLayer == 0 ? slotGrid : layerGrids[actor.subLayer - 1]);
            }
            actors[i] = actor;
        }
        actorCount = actors.length;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            frameTime = now - last;
            last = now;
            update();
            repaint();
            // This waits for paint to finish, so update never runs while a frame is still being
            // drawn.
            serviceRepaints();
            try {
                // The sleep is fixed, so a frame lasts 50 ms plus the work done; frameTime records
                // the real gap.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame: every actor, every link's effect and every pickup, which is dropped once its
     * life runs out.
     */
    static void update() {
        updating = gameState == 0;
        // Emptying the icon queue here means icons are queued afresh each frame.
        Overlay.count = 0;
        for (int i = 0; i < actorCount; i++) {
            actors[i].update();
        }
        for (int i = 0; i < effects.length; i++) {
            // Link effects move their groups after every actor has updated in this frame.
            effects[i].update();
        }
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i] != null) {
                pickups[i].update();
                // Only a pickup that has counted down reaches 0 here; one with a life of -1 is
                // kept.
                if (pickups[i].life == 0) {
                    pickups[i] = null;
                }
            }
        }
    }

    protected void paint(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        // The cached image goes first, so actors and pickups are drawn over the background and the
        // corner text.
        graphics.drawImage(this.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < actorCount; i++) {
            actors[i].draw(graphics);
        }
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i] != null) {
                pickups[i].draw(graphics);
            }
        }
    }

    public static void vibrate(long ms) {
        display.vibrate((int) ms);
    }

    /**
     * Every cell holding marker becomes -1. grid[0] is read for the height, so the grid must have
     * at least one column.
     */
    public static void clearMarker(int marker, short[][] grid) {
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[0].length; j++) {
                if (grid[i][j] == marker) {
                    grid[i][j] = -1;
                }
            }
        }
    }

    /**
     * Resource id is read from "/" + id (3 gives "/3") in 256-byte reads until end of stream. A
     * missing resource throws, and Audio.play swallows that.
     */
    public static byte[] readBytes(int id) throws IOException {
        InputStream in = Game.class.getResourceAsStream("/" + id);
        if (in == null) {
            throw new IOException("no resource " + id);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Clears the 17 by 18 corner left of and above the playfield on the cached screen and draws
     * the text there at column x.
     */
    public static void drawText(String text, int color, int x, boolean shadow, Font font) {
        screen.setClip(0, 0, 17, 18);
        screen.setColor(0);
        // Clearing the corner first means each text replaces the last one instead of drawing over
        // it.
        screen.fillRect(0, 0, 17, 18);
        screen.setFont(font);
        if (shadow) {
            // The shadow is drawn one pixel right and down in the black just set for the fill,
            // before the colour changes.
            screen.drawString(text, x + 1, 1, Graphics.TOP | Graphics.LEFT);
        }
        screen.setColor(color);
        screen.drawString(text, x, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static void spawnPickup(int type, int x, int y, int vx, int vy, boolean flipped) {
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i] == null) {
                // The pickup shows frame type of sheet 1 with a one-frame cycle and moves vx and
                // vy units a frame.
                pickups[i] = new Effect((byte) 2, x, y, new int[]{type, 0, 1, vx, vy}, (short) 1);
                pickups[i].life = 40;
                if (flipped) {
                    // 2 is TRANS_MIRROR, which drawRegion applies to mirror the frame.
                    pickups[i].transform = 2;
                }
                // Only the first free slot is filled; with all 16 taken the pickup is not spawned.
                return;
            }
        }
    }

    public static void spawnIcon(int x, int y, int w, int h, int icon, String label) {
        // Once 64 icons are queued in a frame, further icons are dropped.
        if (Overlay.count < Overlay.icons.length) {
            // The icon is placed at the block's centre: x 20 with w 12 gives 26.
            Overlay.icons[Overlay.count][0] = x + (w / 2);
            Overlay.icons[Overlay.count][1] = y + (h / 2);
            Overlay.icons[Overlay.count][2] = icon;
            Overlay.labels[Overlay.count] = label;
            Overlay.count++;
        }
    }

    /**
     * Each 4-pixel tile of the block is frame activeSprite.frame plus its cell: set and variant,
     * or row and column once the block has a cell.
     */
    public static void drawSprite(Graphics graphics, int set, int variant, int x, int y, int w, int h, int row, int col) {
        // Row and column pack as row * 16 + col, so row 2, column 3 gives 35; without a cell, set
        // 0 and variant 2 give 32.
        int cell = row >= 0 ? row << 4 | col : set | variant << 4;
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                // Every tile of the block draws the same frame, stepping 4 pixels to match the 4
                // by 4 frames.
                activeSprite.drawFrame(graphics, activeSprite.frame + cell, x + (i * 4), y + (j * 4), 0);
            }
        }
    }

    /**
     * Returns the first record whose kind (column 3) and variant (column 2) match, or -1. Kind 2
     * with variant 1 gives record 2.
     */
    public static int nextRecord(int kind, int variant) {
        for (int i = 0; i < recordTable.length; i++) {
            if (recordTable[i][3] == kind && recordTable[i][2] == variant) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An idle actor starts its countdown from its delay and flashes; a hit also pushes it.
     */
    public static void notifyActor(int index, Hit hit, int life, int frames) {
        Actor actor = actors[index];
        // activateTimer -1 marks an idle actor, so a repeat notification never restarts the
        // countdown or replaces the flash; a hit still pushes the actor.
        if (actor.activateTimer == -1) {
            actor.activateTimer = actor.delay;
            // 4352 and 4608 are the playfield's pixel origin (17, 18) in units; subtracting 512
            // moves the flash two pixels up and left. It cycles frames frames of sheet 2.
            actor.overlay = new Effect((byte) 1, actor.centerX() + 4352 - 512, actor.centerY() + 4608 - 512, new int[]{0, 0, frames}, (short) 2);
            actor.overlay.life = life;
        }
        if (hit != null) {
            actor.pushFrom(hit);
        }
    }

    public static void endLevel() {
        stage++;
        // The next stage is rebuilt from the same tables.
        buildLevel();
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are included, so rectangles that only touch count as overlapping: (0, 0, 10, 10)
        // and (10, 0, 5, 5).
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }

    // Angles are whole degrees, 0 pointing right and 90 up; sine and cosine are times 4096.
    public static int sinOf(int angle) {
        // Adding 0.5 and flooring rounds to nearest: sinOf(90) is 4096 and sinOf(30) is 2048.
        return (int) Math.floor((Math.sin(Math.toRadians(angle)) * 4096) + 0.5);
    }

    public static int cosOf(int angle) {
        return sinOf(addAngle(angle, 90));
    }

    public static int addAngle(int a, int b) {
        // The second modulo handles negative sums: -30 gives -30, then 330, then 330; 350 + 20
        // gives 10.
        return (((a + b) % 360) + 360) % 360;
    }

    /**
     * CLDC has no atan2: this is the whole degree whose direction lies closest to (dx, dy).
     */
    public static int angleBetween(int dx, int dy) {
        int best = 0;
        // The sine of 0 is 0, so only dx counts at angle 0; dy counts upward, as angle 90 does.
        long bestDot = (long) dx * cosOf(0);
        for (int angle = 1; angle < 360; angle++) {
            // Products of units and 4096 can pass the int range, so the dot products are longs.
            long dot = ((long) dx * cosOf(angle)) + ((long) dy * sinOf(angle));
            // Strict comparison keeps the smallest angle on ties, so (0, 0) gives 0; (0, 5) gives
            // 90.
            if (dot > bestDot) {
                best = angle;
                bestDot = dot;
            }
        }
        return best;
    }
}

/*
 * Models one placed block on the tile playfield: it loads its type data from the shared record and
 * type tables, draws itself onto the background buffer or the frame, counts down to its death, and
 * then spawns pickups and frees its grid cells. Unlinked blocks keep whole-tile positions, scaled
 * by 1024 fixed units per tile, 4 pixels, with the playfield origin at pixel (17, 18). Linked
 * blocks (linkIndex >= 0) keep tileX and tileY already in fixed units and move by offsets taken
 * from their Effect in Game.effects. Game calls update once per frame and draw to render; hits
 * reach a block through pushFrom, overlapsRect and the shape tests.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * Starts as the type table's column 1 for this kind; upgrade clamps it.
     */
    public int level;
    public int kind;
    /**
     * Index into Game.effects driving this block's motion; -1 means static and tile-based, and it
     * also switches tileX and tileY to fixed units.
     */
    public int linkIndex;
    public int subLayer;
    /**
     * Value written into the slot grid cells this block covers; clearMarker and drawTiles match
     * cells against it.
     */
    public int markerId;
    public int tilesWide;
    public int tilesHigh;
    /**
     * Added to a push angle in applyForce for motion types 2 and 4.
     */
    public int angle;
    /**
     * Current displacement of a linked block in fixed units; collision code compares it with
     * prevOffsetX and prevOffsetY, the values from the start of the frame.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    public int prevOffsetX = 0;
    public int prevOffsetY = 0;
    public int tileX;
    public int tileY;
    /**
     * Position found by computeCell in Game.cellGrid, or -1 when no cell matches; passed on to
     * drawSprite.
     */
    public int cellRow;
    public int cellCol;
    /**
     * Horizontal offset that a linked block eases toward in updateLinked.
     */
    public int targetOffsetX = 0;
    /**
     * For motion type 1 this is the vertical offset that offsetY moves toward, not a per-frame
     * speed; updateVertical flips and damps it to bounce.
     */
    public int velocityY = 0;
    /**
     * Index 0 is the record's behaviour code, 1 and 2 are record columns 14 and 15, 3 is the
     * type's column 3; 0 and 3 stay -1 when no record is loaded.
     */
    public int[] attributes;
    /**
     * Line through a diagonal block, y = (slope * x >> 8) + intercept, with slope holding 8
     * fractional bits; set by computeSlope.
     */
    public int slope;
    public int intercept;
    /**
     * Up to four held item codes; takeSlot drains them from the front and die spawns slots[0] as a
     * pickup.
     */
    public int[] slots;
    public boolean slopeAltFlag;
    public boolean slopeFlag;
    public boolean dropsLoot;
    public boolean flipped;
    public int hitCount;
    public int recordIndex;
    public boolean centeredOnSpan;
    public Effect extraEffect;
    public int delay;
    /**
     * When true the block repaints itself on the next draw; unlinked main-layer blocks other than
     * kind 12 clear it after one paint.
     */
    public boolean needsRedraw;
    public int stateFlag;
    public boolean alternate;
    public boolean collidable;
    public int slotCount;
    public boolean checked;
    public Effect overlay;
    /**
     * Guards die so a block's death effects run once.
     */
    public boolean finished = false;
    /**
     * -1 means not triggered, a positive value counts down once per update, and 0 makes the block
     * die and be erased.
     */
    public int activateTimer;
    public boolean hidden;
    public Effect sprite;

    /**
     * A negative recordIndex builds a bare block with no attributes, no slots array, no sprite and
     * no collision settings. Otherwise the record's type fixes collidable and hidden, and a record
     * with column 8 >= 0 also gets a sprite numbered 69 plus that column.
     */
    public Actor(int tileX, int tileY, int tilesWide, int tilesHigh, int recordIndex) {
        this.attributes = new int[4];
        this.attributes[0] = -1;
        this.attributes[3] = -1;
        this.tileX = tileX;
        this.tileY = tileY;
        this.tilesWide = tilesWide;
        this.tilesHigh = tilesHigh;
        this.stateFlag = 0;
        this.angle = 0;
        this.subLayer = 0;
        this.recordIndex = recordIndex;
        this.checked = false;
        this.needsRedraw = true;
        this.linkIndex = -1;
        this.dropsLoot = false;
        this.hitCount = 0;
        this.alternate = false;
        this.centeredOnSpan = false;
        this.hidden = false;
        this.cellRow = -1;
        this.cellCol = -1;
        this.delay = 0;
        this.flipped = true;
        if (this.recordIndex >= 0) {
            loadAttributes();
            this.slots = new int[4];
            this.collidable = true;
            // Behaviour 19 is tested after the kind rule, so it makes a block collidable even when
            // its kind is 8, 9 or 12.
            if (this.kind == 8 || this.kind == 9 || this.kind == 12 || this.attributes[0] == 22) {
                this.collidable = false;
            }
            if (this.attributes[0] == 19) {
                this.collidable = true;
            }
            if (this.kind == 13) {
                this.hidden = true;
            }
        }
        this.slotCount = 4;
        this.activateTimer = -1;
        this.markerId = -1;
        if (this.recordIndex >= 0 && Game.recordTable[this.recordIndex][8] >= 0) {
            // Centered behaviours always start at frame 0, while the others take their first frame
            // from record column 9.
            if (this.attributes[0] == 20 || this.attributes[0] == 12 || this.attributes[0] == 13 || this.attributes[0] == 14) {
                this.centeredOnSpan = true;
                this.sprite = new Effect((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) (69 + Game.recordTable[this.recordIndex][8]));
            } else {
                this.sprite = new Effect((byte) 1, 0, 0, new int[]{Game.recordTable[this.recordIndex][9], 0, 1}, (short) (69 + Game.recordTable[this.recordIndex][8]));
            }
            if (this.subLayer == 0) {
                // The shift applies to the whole pixel sum. A block at tileX 3 that is 2 tiles
                // wide centres at (12 + 4 + 17) << 8 = 8448.
                if (this.centeredOnSpan) {
                    this.sprite.moveTo((this.tileX * 4) + ((this.tilesWide * 4) / 2) + 17 << 8, (this.tileY * 4) + ((this.tilesHigh * 4) / 2) + 18 << 8);
                } else {
                    this.sprite.moveTo((this.tileX * 4) + 17 << 8, (this.tileY * 4) + 18 << 8);
                }
            }
        }
        computeSlope();
    }

    private void loadAttributes() {
        this.kind = Game.recordTable[this.recordIndex][3];
        this.level = Game.typeTable[this.kind][1];
        this.attributes[0] = Game.recordTable[this.recordIndex][5];
        this.attributes[1] = Game.recordTable[this.recordIndex][14];
        this.attributes[2] = Game.recordTable[this.recordIndex][15];
        this.attributes[3] = Game.typeTable[this.kind][3];
    }

    /**
     * Scans every cell of Game.cellGrid. A cell's low byte, minus one, indexes cellCodes, and the
     * code there must equal this record's set and variant. Later matches overwrite earlier ones,
     * so the last matching cell in scan order wins, and -1 stays when none match.
     */
    private void computeCell() {
        this.cellRow = -1;
        this.cellCol = -1;
        short[][] cellGrid = Game.cellGrid;
        byte[] cellCodes = Game.cellCodes;
        byte set = (byte) Game.recordTable[this.recordIndex][1];
        byte variant = (byte) Game.recordTable[this.recordIndex][2];
        // the variant sits in the high nibble of the cell code
        byte code = (byte) (set ^ (variant << 4));
        for (int i = 0; i < cellGrid.length; i++) {
            for (int j = 0; j < cellGrid[0].length; j++) {
                if ((cellGrid[i][j] & 255) > 0 && (cellCodes[(cellGrid[i][j] & 255) - 1] & 255) == (code & 255)) {
                    this.cellRow = i;
                    this.cellCol = j;
                }
            }
        }
    }

    /**
     * Runs a block's death once: it vibrates by kind, frees its cells on the main slot grid, shows
     * the hit count when above 2, spawns size-based loot and the held slot item, then drops the
     * sprite.
     */
    private void die() {
        if (this.finished) {
            return;
        }
        this.finished = true;
        Game.deadCount++;
        switch (this.kind) {
            case 2:
                Game.vibrate(600L);
                break;
            case 6:
                Game.vibrate(300L);
                break;
            case 10:
            case 11:
                Game.vibrate(900L);
                break;
            case 13:
                Game.vibrate(3000L);
                break;
        }
        // Centre of the block in absolute fixed units, where 4352 and 4608 are the pixel origin 17
        // and 18 shifted by 8. For tileX 3 and width 3 this gives 4352 + 4 * 1024 = 8448, and the
        // odd-width half tile below brings it to 8960.
        int x = 4352 + ((this.tileX + (this.tilesWide >> 1)) * 1024);
        int y = 4608 + ((this.tileY + (this.tilesHigh >> 1)) * 1024);
        if (this.linkIndex >= 0) {
            // Linked blocks already hold fixed-unit tileX and tileY, so only the half-size term is
            // scaled.
            x = 4352 + this.tileX + ((this.tilesWide >> 1) * 1024);
            y = 4608 + this.tileY + ((this.tilesHigh >> 1) * 1024);
        } else if (this.subLayer > 0) {
            x += Game.layerOffsets[this.subLayer - 1][13];
            y += Game.layerOffsets[this.subLayer - 1][14];
        }
        if ((this.tilesWide & 1) != 0) {
            x += 512;
        }
        if ((this.tilesHigh & 1) != 0) {
            y += 512;
        }
        Game.clearMarker(this.markerId, Game.slotGrid);
        // Decoding the byte resource may throw, and a failure only skips the text; counts above 10
        // pass 2 instead of 6 to drawText.
        if (this.hitCount > 2) {
            try {
                if (this.hitCount > 10) {
                    Game.drawText(new StringBuffer().append(new String(Game.readBytes(57), "UTF-8")).append(this.hitCount).toString(), Game.textColors[Game.textColorSet][3], 2, false, Game.fonts[0]);
                } else {
                    Game.drawText(new StringBuffer().append(new String(Game.readBytes(57), "UTF-8")).append(this.hitCount).toString(), Game.textColors[Game.textColorSet][3], 6, false, Game.fonts[0]);
                }
            } catch (Exception e) {
            }
        }
        if (this.dropsLoot) {
            // Bigger blocks give different pickups: 14 or more cells spawn type 1, 12 to 13 type
            // 4, 10 to 11 type 3, 8 to 9 type 8, and fewer spawn nothing.
            int cellCount = countCells();
            if (cellCount >= 14) {
                Game.spawnPickup(1, x, y, 0, 0, this.flipped);
            } else if (cellCount >= 12) {
                Game.spawnPickup(4, x, y, 0, 0, this.flipped);
            } else if (cellCount >= 10) {
                Game.spawnPickup(3, x, y, 0, 0, this.flipped);
            } else if (cellCount >= 8) {
                Game.spawnPickup(8, x, y, 0, 0, this.flipped);
            }
        }
        this.sprite = null;
        if (this.slots[0] > 0) {
            // Item codes of 80 and up are lowered by 12 before spawning, so 85 spawns as 73.
            if (this.slots[0] >= 80) {
                this.slots[0] -= 12;
            }
            if (this.linkIndex >= 0) {
                Game.spawnPickup(this.slots[0], 4352 + this.tileX + this.offsetX + ((this.tilesWide * 1024) / 2), 4608 + this.tileY + this.offsetY + ((this.tilesHigh * 1024) / 2), 0, 0, this.flipped);
            } else {
                // Unlinked blocks drop their item one tile below the centre; linked ones drop it
                // at their displaced centre.
                Game.spawnPickup(this.slots[0], x, y + 1024, 0, 0, this.flipped);
            }
        }
        this.slots[0] = 0;
    }

    /**
     * Frees this block's cells on the grid of its own layer, where die always uses the main slot
     * grid.
     */
    private void clearCells() {
        short[][] grid = Game.slotGrid;
        if (this.subLayer > 0) {
            grid = Game.layerGrids[this.subLayer - 1];
        }
        Game.clearMarker(this.markerId, grid);
    }

    /**
     * Linked blocks draw at their offset position each call until their timer hits 0, and then
     * their tiles are erased. Unlinked blocks paint into the background buffer Game.screen once,
     * or into the frame every time for kind 12 and sub-layer blocks, and then draw their effects
     * on top.
     */
    public final void draw(Graphics graphics) {
        if (Game.compact) {
            Game.screen.setClip(0, 0, 128, 22 + (Game.viewRows * 4));
            graphics.setClip(0, 0, 128, 22 + (Game.viewRows * 4));
        } else {
            Game.screen.setClip(17, 18, 91, 106);
            graphics.setClip(17, 18, 91, 106);
        }
        if (this.linkIndex >= 0) {
            if (Game.compact) {
                // In compact mode the clip height depends on viewMode, 24 allowing four more pixel
                // rows.
                if (Game.viewMode == 24) {
                    Game.screen.setClip(0, 0, 128, 22 + (Game.viewRows * 4));
                    graphics.setClip(0, 0, 128, 22 + (Game.viewRows * 4));
                } else {
                    Game.screen.setClip(0, 0, 128, 18 + (Game.viewRows * 4));
                    graphics.setClip(0, 0, 128, 18 + (Game.viewRows * 4));
                }
            }
            if (this.activateTimer != 0) {
                if (this.attributes[0] == 19) {
                    // tileX and tileY are fixed units here, so shifting by 8 turns them into
                    // pixels.
                    drawSegments(graphics, 17 + (this.tileX >> 8), 18 + (this.tileY >> 8));
                    return;
                }
                drawOffset(graphics);
                if (this.sprite != null) {
                    if (this.centeredOnSpan) {
                        this.sprite.moveTo(this.tileX + this.offsetX + ((this.tilesWide * 1024) >> 1) + 4352, this.tileY + ((this.tilesHigh * 1024) >> 1) + this.offsetY + 4608);
                    } else {
                        this.sprite.moveTo(this.tileX + this.offsetX + 4352, this.tileY + this.offsetY + 4608);
                    }
                    this.sprite.draw(graphics);
                    return;
                }
                return;
            }
            drawTiles(graphics);
            return;
        }
        if (this.hidden) {
            return;
        }
        if (this.activateTimer == 0) {
            // A dead block is erased from the background and its grid cells are freed right away,
            // so it is never painted again.
            drawTiles(graphics);
            if (this.subLayer > 0) {
                this.needsRedraw = false;
            }
            clearCells();
            return;
        }
        if (this.needsRedraw) {
            if (this.kind == 12 || this.subLayer != 0) {
                // Kind 12 and sub-layer blocks go to the frame graphics, which must be repainted
                // every frame; the others go into the persistent background buffer.
                drawAt(graphics, (this.tileX * 4) + 17, (this.tileY * 4) + 18);
            } else {
                drawAt(Game.screen, (this.tileX * 4) + 17, (this.tileY * 4) + 18);
            }
        }
        // Only unlinked blocks on the main layer other than kind 12 stop repainting. Kind 12,
        // sub-layer and linked ones repaint every frame.
        if (this.subLayer == 0 && this.linkIndex == -1 && this.kind != 12) {
            this.needsRedraw = false;
        }
        // Overlay and the compact clip are handled each call even when the block itself was not
        // repainted.
        Overlay.draw(graphics);
        if (Game.compact) {
            if (Game.viewMode == 24) {
                Game.screen.setClip(0, 0, 128, 22 + (Game.viewRows * 4));
                graphics.setClip(0, 0, 128, 22 + (Game.viewRows * 4));
            } else {
                Game.screen.setClip(0, 0, 128, 18 + (Game.viewRows * 4));
                graphics.setClip(0, 0, 128, 18 + (Game.viewRows * 4));
            }
        }
        if (this.attributes[0] == 19) {
            drawSegments(graphics, (this.tileX * 4) + 17, (this.tileY * 4) + 18);
        }
        if (this.overlay != null) {
            this.overlay.draw(graphics);
        } else if (this.sprite != null) {
            if (this.subLayer > 0) {
                if (this.centeredOnSpan) {
                    // Sub-layer sprites are placed again each frame because the layer offsets, in
                    // fixed units, can change.
                    this.sprite.moveTo(((this.tileX * 4) + ((this.tilesWide * 4) / 2) + 17 << 8) + Game.layerOffsets[this.subLayer - 1][13], ((this.tileY * 4) + ((this.tilesHigh * 4) / 2) + 18 << 8) + Game.layerOffsets[this.subLayer - 1][14]);
                } else {
                    this.sprite.moveTo(((this.tileX * 4) + 17 << 8) + Game.layerOffsets[this.subLayer - 1][13], ((this.tileY * 4) + 18 << 8) + Game.layerOffsets[this.subLayer - 1][14]);
                }
            }
            this.sprite.draw(graphics);
        }
        if (this.extraEffect != null) {
            this.extraEffect.draw(graphics);
        }
    }

    /**
     * Sets sprite sheet 57 as Game.activeSprite for drawSprite and picks a frame from the current
     * text colour set unless the block has died. A sub-layer shifts the given pixel position by
     * its offsets.
     */
    public final void drawAt(Graphics graphics, int x, int y) {
        Game.activeSprite = Game.sprites[57];
        if (this.activateTimer != 0) {
            Game.sprites[57].setFrame(Game.textColors[Game.textColorSet][5]);
        }
        if (this.subLayer != 0) {
            x += Game.layerOffsets[this.subLayer - 1][13] >> 8;
            y += Game.layerOffsets[this.subLayer - 1][14] >> 8;
        }
        Game.drawSprite(graphics, Game.recordTable[this.recordIndex][1], Game.recordTable[this.recordIndex][2], x, y, this.tilesWide, this.tilesHigh, this.cellRow, this.cellCol);
    }

    private void drawOffset(Graphics graphics) {
        drawAt(graphics, 17 + ((this.tileX + this.offsetX) >> 8), 18 + ((this.tileY + this.offsetY) >> 8));
    }

    /**
     * Erases an unlinked block by copying back, cell by cell, the background image under every
     * cell that is still owned by this block or is empty (-1). Cells since claimed by another
     * marker are left alone.
     */
    public final void drawTiles(Graphics graphics) {
        if (!Game.compact) {
            if (this.linkIndex == -1) {
                for (int i = 0; i < this.tilesWide; i++) {
                    for (int j = 0; j < this.tilesHigh; j++) {
                        if (Game.slotGrid[this.tileX + i][this.tileY + j] == this.markerId || Game.slotGrid[this.tileX + i][this.tileY + j] == -1) {
                            Game.screen.setClip(17 + ((this.tileX + i) * 4), 18 + ((this.tileY + j) * 4), 4, 4);
                            // Drawing the full image at the origin through a 4x4 clip copies only
                            // the matching cell of the background.
                            Game.screen.drawImage(Game.tileImage, 17, 18, 0);
                        }
                    }
                }
                if (graphics != null) {
                    graphics.setClip(17, 18, 91, 106);
                    Game.sprites[57].setFrame(0);
                }
            } else if (graphics != null) {
                Game.sprites[57].setFrame(0);
            }
        }
        // Behaviours 12 and 13 write Game.stateFlag when their tiles are cleared, 0 and 1
        // respectively.
        if (this.attributes[0] == 12) {
            Game.stateFlag = 0;
        } else if (this.attributes[0] == 13) {
            Game.stateFlag = 1;
        }
    }

    /**
     * Draws a one-tile-high bar from sprite sheet 78, 4 pixels per column; the alternate look uses
     * frames 3 to 5 in place of 0 to 2.
     */
    private void drawSegments(Graphics graphics, int x, int y) {
        if (this.subLayer != 0) {
            x += Game.layerOffsets[this.subLayer - 1][13] >> 8;
            y += Game.layerOffsets[this.subLayer - 1][14] >> 8;
        }
        int frameBase = 0;
        if (this.alternate) {
            frameBase = 3;
        }
        int segment = 0;
        // left end, middle pieces, right end
        for (int col = 0; col < this.tilesWide; col++) {
            // A 1-wide bar draws only the left end, and a 2-wide bar draws left then right with no
            // middle.
            if (col == 0) {
                segment = 0;
            } else if (col == this.tilesWide - 1) {
                segment = 2;
            } else {
                segment = 1;
            }
            Game.sprites[78].drawFrame(graphics, frameBase + segment, x + (col * 4), y, 0);
        }
    }

    public final void update() {
        // Status icons are shown before the kind check, so kinds 12 and 13 get icons but are never
        // counted down or animated.
        showStatusIcons();
        if (this.kind == 12 || this.kind == 13) {
            return;
        }
        if (this.linkIndex >= 0) {
            updateLinked();
            return;
        }
        if (this.activateTimer > 0) {
            this.activateTimer--;
        }
        // An active overlay replaces the sprite animation until its life reaches 0, then it is
        // dropped and the sprite resumes on the next update.
        if (this.overlay != null) {
            this.overlay.update();
            if (this.overlay.life == 0) {
                this.overlay = null;
            }
        } else if (this.sprite != null) {
            this.sprite.update();
        }
        if (this.extraEffect != null) {
            this.extraEffect.update();
            if (this.extraEffect.life == 0) {
                this.extraEffect = null;
            }
        }
        if (this.activateTimer == 0) {
            die();
        }
    }

    /**
     * Per-frame motion of a linked block, run only while Game.updating is set: it records the
     * previous offsets, moves by the effect's motion type, rewinds on hits and touches other
     * blocks. Its timer and sprite advance even when updating is off.
     */
    private void updateLinked() {
        this.prevOffsetX = this.offsetX;
        this.prevOffsetY = this.offsetY;
        Effect effect = Game.effects[this.linkIndex];
        if (Game.updating) {
            if (effect.params[0] == 3) {
                // 27136 is pixel 106 in fixed units, so a type 3 block that moves past it ends the
                // stage or sets gameState to 3.
                if (this.tileY + 4608 > 27136) {
                    if (Game.stage == 2) {
                        Game.endLevel();
                    } else {
                        Game.gameState = 3;
                    }
                }
            } else {
                updateVertical();
                if (effect.params[7] == 1) {
                    if (effect.params[0] == 0) {
                        // For motion type 0 the vertical offset follows a fifth of the horizontal
                        // distance, with params[12] choosing its sign, so 5120 units across gives
                        // 1024 down when params[12] is negative.
                        if (effect.params[12] < 0) {
                            this.offsetY = Math.abs(this.offsetX / 5);
                        } else {
                            this.offsetY = -Math.abs(this.offsetX / 5);
                        }
                    }
                    // ease toward the target, capped at the effect's speed
                    if (this.targetOffsetX > this.offsetX) {
                        // A quarter of the gap is taken per frame, capped at params[3] tiles of
                        // 256. With a target of 4096 from 0 the step is 1024, but params[3] = 2
                        // caps it to 512.
                        int step = (this.targetOffsetX - this.offsetX) >> 2;
                        if (Math.abs(step) > effect.params[3] << 8) {
                            if (step < 0) {
                                step = (-effect.params[3]) << 8;
                            } else {
                                step = effect.params[3] << 8;
                            }
                            this.offsetX += step;
                        } else {
                            this.offsetX += (this.targetOffsetX - this.offsetX) >> 2;
                        }
                    } else if (this.targetOffsetX < this.offsetX) {
                        int step = (this.targetOffsetX - this.offsetX) >> 2;
                        if (Math.abs(step) > effect.params[3] << 8) {
                            if (step < 0) {
                                step = (-effect.params[3]) << 8;
                            } else {
                                step = effect.params[3] << 8;
                            }
                            this.offsetX += step;
                        } else {
                            this.offsetX += (this.targetOffsetX - this.offsetX) >> 2;
                        }
                    }
                    if (effect.params[0] == 0) {
                        // Near the rest position the block snaps to exactly 0 rather than creeping
                        // toward it.
                        if (Math.abs(this.targetOffsetX) < 512) {
                            this.targetOffsetX = 0;
                            this.offsetX = 0;
                        }
                    }
                    if (effect.params[16] == 1) {
                        // Reverses the target and keeps (100 - params[10]) percent, so 2000 with
                        // params[10] = 25 becomes -1500, a damped swing.
                        this.targetOffsetX = -((this.targetOffsetX * (100 - effect.params[10])) / 100);
                    }
                }
                moveWithCollision(this.prevOffsetX, this.prevOffsetY);
                collideWithOthers();
            }
        }
        if (this.activateTimer > 0) {
            this.activateTimer--;
        }
        if (this.activateTimer == 0) {
            die();
        }
        if (this.sprite != null) {
            this.sprite.update();
        }
    }

    /**
     * Only for motion types 0 and 1 with any hits: it resets the offsets to the previous frame's
     * values and replays the motion in sub-steps, stopping at the first sub-step that overlaps a
     * hit and setting the effect's params[15] to 1. An overlap already present at the start keeps
     * the block at its previous offsets.
     */
    private void moveWithCollision(int previousX, int previousY) {
        int motionType;
        if (Game.hitTotal <= 0 || ((motionType = Game.effects[this.linkIndex].params[0]) != 0 && motionType != 1)) {
            return;
        }
        int dx = this.offsetX - previousX;
        int dy = this.offsetY - previousY;
        int movedX = 0;
        int movedY = 0;
        this.offsetX = previousX;
        this.offsetY = previousY;
        for (int i = 0; i < Game.hitTotal; i++) {
            Hit hit = Game.hits[i];
            // Each hit is tested as a square of side hit.size. Its corner is at the hit centre
            // minus the radius, moved into playfield units.
            if (overlapsRect(hit.hitX - hit.radius - 4352, hit.hitY - hit.radius - 4608, hit.size)) {
                Game.effects[this.linkIndex].params[15] = 1;
                return;
            }
        }
        // move in steps of at most one tile, checking the hits after each step
        int steps = Math.abs(dx / 1024) + 1;
        int stepsY = Math.abs(dy / 1024) + 1;
        if (steps < stepsY) {
            steps = stepsY;
        }
        // Integer division can leave a remainder, which the final block below applies.
        int stepX = dx / steps;
        int stepY = dy / steps;
        for (int step = 0; step < steps; step++) {
            this.offsetX += stepX;
            this.offsetY += stepY;
            movedX += stepX;
            movedY += stepY;
            for (int i = 0; i < Game.hitTotal; i++) {
                Hit hit = Game.hits[i];
                if (overlapsRect(hit.hitX - hit.radius - 4352, hit.hitY - hit.radius - 4608, hit.size)) {
                    Game.effects[this.linkIndex].params[15] = 1;
                    return;
                }
            }
        }
        if (dx == movedX && dy == movedY) {
            return;
        }
        this.offsetX += dx - movedX;
        this.offsetY += dy - movedY;
        for (int i = 0; i < Game.hitTotal; i++) {
            Hit hit = Game.hits[i];
            if (overlapsRect(hit.hitX - hit.radius - 4352, hit.hitY - hit.radius - 4608, hit.size)) {
                Game.effects[this.linkIndex].params[15] = 1;
                return;
            }
        }
    }

    private void collideWithOthers() {
        // Motion types 2 and 4 always test for contact, and others only when displaced. The test
        // rect is shrunk by 1 unit per side so merely touching edges do not count.
        if (Game.effects[this.linkIndex].params[0] == 2 || Game.effects[this.linkIndex].params[0] == 4 || this.offsetX != 0 || this.offsetY != 0) {
            for (int i = 0; i < Game.actorCount; i++) {
                Actor other = Game.actors[i];
                // Only untriggered (timer -1) unlinked blocks are tested; their tile rect is
                // scaled to fixed units to match this block's.
                if (other != null && other.activateTimer == -1 && other.linkIndex == -1 && Game.rectsOverlap(other.tileX * 1024, other.tileY * 1024, other.tilesWide * 1024, other.tilesHigh * 1024, this.tileX + this.offsetX + 1, this.tileY + this.offsetY + 1, (this.tilesWide * 1024) - 2, (this.tilesHigh * 1024) - 2)) {
                    Game.notifyActor(this.markerId, null, 50, 5);
                    Game.notifyActor(i, null, 50, 5);
                    // If notifyActor has just set the other block's timer to 0 it dies now, not on
                    // its own next update.
                    if (Game.actors[i].activateTimer == 0) {
                        Game.actors[i].die();
                    }
                }
            }
        }
    }

    private void updateVertical() {
        Effect effect = Game.effects[this.linkIndex];
        if (effect.params[0] == 1) {
            int previousY = this.offsetY;
            if (this.velocityY > this.offsetY) {
                // Moves toward velocityY by frameTime * velocityY / 200 each frame, so the step
                // scales with frame time and the size of the target.
                this.offsetY = (int) (this.offsetY + ((Game.frameTime * this.velocityY) / 200L));
                if (this.velocityY <= this.offsetY) {
                    this.offsetY = this.velocityY;
                }
            } else if (this.velocityY < this.offsetY) {
                this.offsetY = (int) (this.offsetY + ((Game.frameTime * this.velocityY) / 200L));
                if (this.velocityY >= this.offsetY) {
                    this.offsetY = this.velocityY;
                }
            }
            // Clamps any overshoot past the target on its own side of zero.
            if ((this.velocityY >= 0 && this.offsetY > this.velocityY) || (this.velocityY <= 0 && this.offsetY < this.velocityY)) {
                this.offsetY = this.velocityY;
            }
            // bounce back once the target is reached
            if (Math.abs(this.velocityY - this.offsetY) < 768 && previousY == this.offsetY) {
                // A stalled block near its target flips the target and keeps (100 - params[10])
                // percent, so 4000 with params[10] = 50 becomes -2000.
                this.velocityY = -((this.velocityY * (100 - effect.params[10])) / 100);
            }
            // Stops the bounce once both target and offset are close to zero.
            if (Math.abs(this.velocityY) < 768 && Math.abs(this.offsetY) < 256) {
                this.velocityY = 0;
                this.offsetY = 0;
            }
            if (this.velocityY > 0) {
                // The target is held within plus or minus twice params[5].
                if (this.velocityY > effect.params[5] * 2) {
                    this.velocityY = effect.params[5] * 2;
                }
            } else if (this.velocityY < 0 && this.velocityY < (-(effect.params[5] * 2))) {
                this.velocityY = -(effect.params[5] * 2);
            }
        }
    }

    /**
     * Turns a push at forceAngle into motion for the linked effect: type 0 moves it sideways by
     * the cosine part, type 1 changes velocityY by the sine part, and types 2 and 4 set params[6]
     * from the sine of the push plus this block's angle. params[5] scales each part, and the
     * 12-bit shift drops the fixed-point fraction.
     */
    public final void applyForce(int forceAngle) {
        if (Game.effects[this.linkIndex].params[0] == 0) {
            Game.effects[this.linkIndex].moveBy((Game.effects[this.linkIndex].params[5] * Game.cosOf(forceAngle)) >> 12, this.markerId);
            return;
        }
        if (Game.effects[this.linkIndex].params[0] == 1) {
            // Subtracting the sine part makes a positive sine lower velocityY.
            this.velocityY -= (Game.effects[this.linkIndex].params[5] * Game.sinOf(forceAngle)) >> 12;
            Game.effects[this.linkIndex].setSpeed(this.velocityY, this.markerId);
            return;
        }
        if ((Game.effects[this.linkIndex].params[0] == 2 || Game.effects[this.linkIndex].params[0] == 4) && (Game.effects[this.linkIndex].params[3] == 0 || Game.effects[this.linkIndex].params[10] != 0)) {
            int totalAngle = Game.addAngle(forceAngle, this.angle);
            int sine = Game.sinOf(totalAngle);
            Game.effects[this.linkIndex].params[6] = (Game.effects[this.linkIndex].params[5] * sine) >> 12;
            if (Game.effects[this.linkIndex].params[0] == 4) {
                // A type 4 push spreads to every type 4 effect with the same sine, each scaled by
                // its own params[5].
                for (int i = 0; i < Game.effects.length; i++) {
                    if (Game.effects[i] != null && Game.effects[i].params[0] == 4) {
                        Game.effects[i].params[6] = (Game.effects[i].params[5] * sine) >> 12;
                    }
                }
            }
        }
    }

    /**
     * True for kinds 8, 9 and 12 and for behaviours 3 and 15 to 18; everything else is false.
     */
    public final boolean isFixedWall() {
        if (this.kind == 8 || this.kind == 9 || this.attributes[0] == 3 || this.kind == 12) {
            return true;
        }
        switch (this.attributes[0]) {
            case 15:
            case 16:
            case 17:
            case 18:
                return true;
            default:
                return false;
        }
    }

    private void showIcon(int icon) {
        // Edges are in fixed units, so shifting by 8 and adding the origin gives the pixel corner;
        // the size is 4 pixels per tile.
        Game.spawnIcon(17 + (leftEdge() >> 8), 18 + (topEdge() >> 8), this.tilesWide * 4, this.tilesHigh * 4, icon, null);
    }

    /**
     * Nothing is shown below HUD level 1. The kind and the behaviour code are checked separately,
     * so one block can show up to three icons, such as kind 2 with more than 12 cells and
     * behaviour 19.
     */
    private void showStatusIcons() {
        if (Game.hudLevel < 1) {
            return;
        }
        switch (this.kind) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
                if (countCells() > 12) {
                    showIcon(20);
                    break;
                }
                break;
            case 2:
            case 3:
                showIcon(8);
                if (countCells() > 12) {
                    showIcon(20);
                    break;
                }
                break;
            case 8:
                showIcon(11);
                break;
        }
        switch (this.attributes[0]) {
            case 2:
                showIcon(10);
                return;
            case 3:
                showIcon(14);
                return;
            case 4:
            case 5:
                showIcon(13);
                return;
            case 6:
            case 7:
            case 8:
            case 9:
            default:
                return;
            case 10:
                return;
            case 11:
                return;
            case 12:
            case 13:
            case 14:
                showIcon(17);
                return;
            case 15:
            case 16:
            case 17:
            case 18:
                showIcon(12);
                return;
            case 19:
                showIcon(16);
                return;
            case 21:
                showIcon(15);
                return;
        }
    }

    /**
     * Only kinds 2 and 3 react. The sound plays even at levels above 15, where nothing else
     * changes. If nextRecord finds no record the old one is kept; otherwise the new record's
     * attributes, level from its type row included, and cell are loaded. Either way the block is
     * marked for repaint.
     */
    public final void upgrade() {
        if (this.kind == 2 || this.kind == 3) {
            Audio.play(3, 1);
            if (this.level <= 15) {
                if (this.level > 10) {
                    this.level = 10;
                }
                int previousRecord = this.recordIndex;
                this.recordIndex = Game.nextRecord(3, Game.recordTable[this.recordIndex][2]);
                if (this.recordIndex < 0) {
                    this.recordIndex = previousRecord;
                } else {
                    loadAttributes();
                    computeCell();
                }
                this.needsRedraw = true;
            }
        }
    }

    /**
     * Only behaviours 6 to 9 are diagonals; the others keep slope and intercept at 0. A 2x1 block
     * at the origin with behaviour 6 runs from (0,0) to (2048,1024), giving slope (1024 << 8) /
     * 2048 = 128 and intercept 0.
     */
    private void computeSlope() {
        this.slopeFlag = false;
        this.slopeAltFlag = false;
        this.intercept = 0;
        this.slope = 0;
        int left = this.tileX * 1024;
        int top = this.tileY * 1024;
        int width = this.tilesWide * 1024;
        int height = this.tilesHigh * 1024;
        int startX;
        int startY;
        int endX;
        int endY;
        // end points of the diagonal the slope runs along
        switch (this.attributes[0]) {
            case 6:
                startX = left;
                startY = top;
                endX = left + width;
                endY = top + height;
                break;
            case 7:
                startX = left + width;
                startY = top;
                endX = left;
                endY = top + height;
                break;
            case 8:
                startX = left + width;
                startY = top + height;
                endX = left;
                endY = top;
                break;
            case 9:
                startX = left;
                startY = top + height;
                endX = left + width;
                endY = top;
                break;
            default:
                return;
        }
        // line y = (slope * x >> 8) + intercept
        this.slope = (endY - startY << 8) / (endX - startX);
        this.intercept = startY - ((this.slope * startX) >> 8);
    }

    /**
     * Evaluates the slope line at x. Behaviours 6 and 7 report true when y is smaller than the
     * line's value, 8 and 9 when it is larger, and any other code returns false.
     */
    public final boolean crossedLine(int x, int y) {
        int lineY = ((this.slope * x) >> 8) + this.intercept;
        switch (this.attributes[0]) {
            case 6:
                if (lineY > y) {
                    return true;
                }
                return false;
            case 7:
                if (lineY > y) {
                    return true;
                }
                return false;
            case 8:
                if (lineY < y) {
                    return true;
                }
                return false;
            case 9:
                if (lineY < y) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Unlinked blocks ignore pushes; the y direction is negated before the angle is taken.
     */
    public final void pushFrom(Hit hit) {
        if (this.linkIndex < 0) {
            return;
        }
        applyForce(Game.angleBetween(hit.dirX, -hit.dirY));
    }

    /**
     * Compares a fixed-unit point with tileX plus offset directly, so it fits linked blocks. Both
     * edges count as inside, so a point exactly on the right edge returns true.
     */
    public final boolean withinBounds(int x, int y) {
        int relX = x - (this.tileX + this.offsetX);
        int relY = y - (this.tileY + this.offsetY);
        if (0 > relX || relX > this.tilesWide * 1024 || 0 > relY || relY > this.tilesHigh * 1024) {
            return false;
        }
        return true;
    }

    /**
     * Intersects the block's rect with the square at (x, y) of side size; equal edges still count
     * as overlapping, so touching returns true.
     */
    public final boolean overlapsRect(int x, int y, int size) {
        int left = this.tileX + this.offsetX < x ? x : this.tileX + this.offsetX;
        int top = this.tileY + this.offsetY < y ? y : this.tileY + this.offsetY;
        int right = this.tileX + this.offsetX + this.tilesWide * 1024 < x + size ? this.tileX + this.offsetX + this.tilesWide * 1024 : x + size;
        int bottom = this.tileY + this.offsetY + this.tilesHigh * 1024 < y + size ? this.tileY + this.offsetY + this.tilesHigh * 1024 : y + size;
        if (left > right) {
            return false;
        }
        if (top > bottom) {
            return false;
        }
        return true;
    }

    /**
     * Writes markerId into each covered cell, skipping cells past the grid's end. Behaviour 11 is
     * hollow: a 3x3 block stamps its 8 border cells and leaves the centre as it was.
     */
    public final void stampGrid(short[][] grid) {
        if (grid == null) {
            return;
        }
        for (int i = 0; i < this.tilesWide; i++) {
            for (int j = 0; j < this.tilesHigh; j++) {
                if (this.tileX + i < grid.length && this.tileY + j < grid[0].length && (this.attributes[0] != 11 || i == 0 || i == this.tilesWide - 1 || j == 0 || j == this.tilesHigh - 1)) {
                    grid[this.tileX + i][this.tileY + j] = (short) this.markerId;
                }
            }
        }
    }

    /**
     * Uses the same hollow rule as stampGrid, so a 4x4 behaviour 11 block counts 12 cells, not 16.
     */
    public final int countCells() {
        int count = 0;
        for (int i = 0; i < this.tilesWide; i++) {
            for (int j = 0; j < this.tilesHigh; j++) {
                if (this.attributes[0] != 11 || j <= 0 || j >= this.tilesHigh - 1 || i <= 0 || i >= this.tilesWide - 1) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Like the other edges, this gives a fixed-unit edge without the screen origin: linked blocks
     * return their own fixed position, and sub-layer blocks add that layer's offsets.
     */
    private int topEdge() {
        if (this.linkIndex >= 0) {
            return this.tileY;
        }
        if (this.subLayer == 0) {
            return this.tileY * 1024;
        }
        return (this.tileY * 1024) + Game.layerOffsets[this.subLayer - 1][14];
    }

    private int rightEdge() {
        if (this.linkIndex >= 0) {
            return this.tileX + (this.tilesWide * 1024);
        }
        if (this.subLayer == 0) {
            return (this.tileX + this.tilesWide) * 1024;
        }
        return ((this.tileX + this.tilesWide) * 1024) + Game.layerOffsets[this.subLayer - 1][13];
    }

    private int bottomEdge() {
        if (this.linkIndex >= 0) {
            return this.tileY + (this.tilesHigh * 1024);
        }
        if (this.subLayer == 0) {
            return (this.tileY + this.tilesHigh) * 1024;
        }
        return ((this.tileY + this.tilesHigh) * 1024) + Game.layerOffsets[this.subLayer - 1][14];
    }

    private int leftEdge() {
        if (this.linkIndex >= 0) {
            return this.tileX;
        }
        if (this.subLayer == 0) {
            return this.tileX * 1024;
        }
        return (this.tileX * 1024) + Game.layerOffsets[this.subLayer - 1][13];
    }

    public final int centerX() {
        return leftEdge() + ((this.tilesWide * 1024) >> 1);
    }

    public final int centerY() {
        return topEdge() + ((this.tilesHigh * 1024) >> 1);
    }

    /**
     * Shifts the point from screen fixed units to playfield units, then checks the side the
     * behaviour faces: 15 below, 16 above, 17 right, 18 left, each limited to the block's span on
     * the other axis. Any other behaviour accepts every point.
     */
    public final boolean withinShape(int x, int y) {
        int localY = y - 4608;
        int localX = x - 4352;
        switch (this.attributes[0]) {
            case 15:
                if (localY < bottomEdge()) {
                    return false;
                }
                if (localX > rightEdge() || leftEdge() > localX) {
                    return false;
                }
                return true;
            case 16:
                if (localY > topEdge()) {
                    return false;
                }
                if (localX > rightEdge() || leftEdge() > localX) {
                    return false;
                }
                return true;
            case 17:
                if (localX < rightEdge()) {
                    return false;
                }
                if (localY > bottomEdge() || topEdge() > localY) {
                    return false;
                }
                return true;
            case 18:
                if (localX > leftEdge()) {
                    return false;
                }
                if (localY > bottomEdge() || topEdge() > localY) {
                    return false;
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Removes and returns the first non-zero slot, or 0 if all are empty, then recounts slotCount
     * from the slots still filled.
     */
    public final int takeSlot() {
        int taken = 0;
        for (int i = 0; i < 4; i++) {
            if (this.slots[i] != 0) {
                taken = this.slots[i];
                this.slots[i] = 0;
                break;
            }
        }
        this.slotCount = 0;
        for (int i = 0; i < 4; i++) {
            if (this.slots[i] != 0) {
                this.slotCount++;
            }
        }
        return taken;
    }
}

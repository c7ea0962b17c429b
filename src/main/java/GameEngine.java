/*
 * Loads one level's isometric tile map and draws it. loadLevel reads a level record from a stream,
 * creates objects through the owning Ally, and builds rooms from walls, floors and roof regions.
 * It then runs deferred passes in a fixed order: region merging, holes, held chunks, object shifts
 * and edge floors. The map is kept in three parallel int arrays indexed by row * mapCols + col,
 * and each tile's objects form a linked chain through objectData. After update, paint draws the
 * wrapped floor cache, walls and object chains row by row, the roofs of rooms the player is
 * outside, and the overlays. Gameplay calls such as traceShot, explode and openDoor edit the tile
 * arrays between frames, and the class also rebuilds PNG images and palettes from packed
 * resources.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    /**
     * Tile indices whose object chains drawTiles draws, in drawing order. The list ends with -1,
     * which masks to 65535 and so stops the second pass.
     */
    private short[] drawOrder;
    /**
     * Objects from type-9 chunks, drawn on top of roofs by drawRegions. Each entry packs frame <<
     * 24 | region index << 16 | col << 8 | row.
     */
    private int[] placedObjects;
    private int placedCount;
    /**
     * Two wall tile ids per face style, indexed by style * 2. buildWall uses the second id when
     * the level's alternate bit is set in the pattern and the entry is not -1.
     */
    private static final byte[] faceTileTable = new byte[]{4, 4, 5, 5, 23, 23, 24, 23, 23, 23, 25, 25, 26, 26, -1, -1};
    /**
     * Outer wall tile id for each 4-bit style field; wallTile picks the field that belongs to the
     * level.
     */
    private static final byte[] outerWallTiles = new byte[]{1, 2, 3, 15, 17, 19, 21, 22};
    /**
     * Floor id chosen by the low nibble of a room style in buildRoom, so that nibble must stay
     * below 3.
     */
    private static final byte[] roomFloorIds = new byte[]{3, 3, 3};
    /**
     * Inner wall tile id for the style field in bits 16-19, read by innerWallTile.
     */
    private static final byte[] innerWallTiles = new byte[]{1, 2, 3};
    /**
     * Five ints per queued rectangle (x, y, width, height, levels). queueEdge appends them and
     * processEdges consumes them once.
     */
    private int[] pendingQueue;
    private int pendingCount;
    /**
     * Pairs of floor ids (from, to) that processEdges swaps in the band below every queued
     * rectangle.
     */
    private static byte[][] edgeFloorSwaps = new byte[][]{new byte[]{2, 8}, new byte[]{6, 8}, new byte[]{11, 8}, new byte[]{3, 9}, new byte[]{1, 9}, new byte[]{10, 37}, new byte[]{13, 38}};
    /**
     * Object the camera centres on in updateScroll; loadLevel sets it to 1, the player.
     */
    public int focusIndex;
    /**
     * Object that drawOffscreenPointer points at; 0 means no pointer.
     */
    public int selectedIndex;
    /**
     * When set, paint skips the hidden markers, the off-screen pointer and the crosshair.
     */
    public boolean hideOverlay;
    /**
     * While frameClock is below this value, paint asks updateScroll for a random shake.
     */
    private int shakeEnd;
    /**
     * When set, the next paint fills the map area with white instead of drawing it, then clears
     * the flag.
     */
    private boolean flashPending;
    /**
     * Not created in this class; nextRandom draws from it.
     */
    public Random random;
    /**
     * Screen corners of the roof being drawn. drawRegions fills them with scroll removed and
     * drawRoof reads them; corner 0 is the top and corner 3 the bottom.
     */
    private static int[] edgeX;
    private static int[] edgeY;
    /**
     * Raw entries of types 9, 27 and 29 that storeChunk holds until every room of the level has
     * been read.
     */
    private byte[][] pendingChunks;
    private int chunkCount;
    private int deferredCount;
    /**
     * Entries (height - width) << 16 | obj for rotated objects whose anchor moves right once
     * loading ends.
     */
    private int[] deferredShifts;
    /**
     * Six ints per hole (x, y, width, height, levels, locked) written by addHole. generateHoles
     * reads every slot, so the header's hole count must match the number of hole entries.
     */
    private int[][] holeSpecs;
    /**
     * Floor cache size in 18-pixel cells. createCache adds spare cells so a scroll offset of up to
     * 17 pixels is still covered.
     */
    private int cacheCols;
    private int cacheRows;
    private Image cacheImage;
    private Graphics cacheGraphics;
    /**
     * World pixel of the cache's logical top-left corner. It is snapped to the 18-pixel grid by
     * alignCacheOrigin and moved in 18-pixel steps by drawFloorCache.
     */
    private int cacheOriginX;
    private int cacheOriginY;
    /**
     * Number of cells the cache has wrapped since its last full render, negative after moving left
     * or up. Image column cacheShiftX mod cacheCols holds the logical first column.
     */
    private int cacheShiftX;
    private int cacheShiftY;
    /**
     * The wrapped cache holds two horizontal world ranges. stripWidth pixels starting at world x
     * stripX fill image columns from 0, and the range starting at stripEndX follows them. The Y
     * fields do the same vertically.
     */
    private int stripWidth;
    private int stripHeight;
    private int stripX;
    private int stripEndX;
    private int stripY;
    private int stripEndY;
    /**
     * Makes drawFloorCache re-render the whole cache on the next paint, for example after a door
     * opens or the cache is created.
     */
    public boolean cacheDirty;
    /**
     * Game clock advanced by update. Timed tile effects store absolute expiry values on this
     * clock, and animations derive their frames from it.
     */
    private int frameClock;
    private int[] crcTable;
    /**
     * Door entries packed as floor << 16 | tile. openDoor compares the low 16 bits, so tile
     * indices must fit in 16 bits; loadLevel trims the array to doorCount.
     */
    private int[] doorList;
    private int doorCount;
    /**
     * Right and bottom edges of the drawn map area; viewX and topMargin are its left and top
     * edges.
     */
    public int viewWidth;
    public int viewHeight;
    private int viewX;
    private int topMargin;
    /**
     * Sixteen ints per room, with node 0 unused. [0] is the group; [1..8] hold four corners with
     * screen x/y in the high halves, and the low halves of [1..4] hold tile x, y, width and
     * height. [9] is the roof color, [10] the wall levels, [11] the split flag and [12] the floor
     * id.
     */
    private int[] regionNodes;
    /**
     * Per group, non-zero when that group's roof is drawn. update clears only the group the player
     * stands in.
     */
    private int[] regionVisible;
    private int regionMax;
    private int nodeCount;
    /**
     * Roof color per wall height, indexed by levels - 1 in createRegion.
     */
    private int[] roofColors;
    /**
     * Tile points packed x << 16 | y, recorded just outside single-tile openings by buildOpening.
     */
    private int[] floodQueue;
    private int floodCount;
    /**
     * All images by global index. Floors and decorations are at 43 + id, east wall faces at 83 +
     * id and south wall faces at 110 + id; sprite frames start at spriteBase[sprite].
     */
    private Image[] tileImages;
    /**
     * One word per image. The low nibble is the mark written by markSpriteUsed; bits 4-11 and
     * 12-19 hold the x and y draw offsets, each biased by +127 in decodeImage.
     */
    private int[] spriteData;
    private short[] spriteBase;
    private short[] spriteCounts;
    /**
     * Per-object ints shared with Ally. [0]: type in the low byte, state in bits 16-23, width - 1
     * in 24-27, height - 1 in 28-31. [1] and [2]: map x and y with 13 fractional bits. [3]:
     * direction 0-3, next object in the tile chain 4-15, frame 16-22, sprite 23-29, mirror 30,
     * queued-for-drawing 31. [5]: current tile in its low half.
     */
    private int[][] objectData;
    /**
     * Per tile, three bits per level: 1 = south face shown, 2 = east face shown, 4 = wall present.
     * Bits 9-15 hold the floor id or the ground wall id, bits 16-22 the next level's wall id, bits
     * 23-29 the decoration, and bit 30 blocks movement.
     */
    private int[] tileFlags;
    /**
     * Per tile: the low byte and the second byte each hold a region node index in bits 0-5 plus
     * flag 0x40 (skipped while its roof is drawn) or 0x80. Bits 16-17 hold wall height, 18 a door,
     * 19 an obstacle, and 20 up the head of the object chain. The low byte serves the half of the
     * tile where the x fraction exceeds the y fraction.
     */
    public int[] tileOccupants;
    /**
     * Per tile: zone in bits 0-6 and bullet-hole counts in 7-9 (east face) and 10-12 (south face).
     * A timed effect instead stores its expiry on frameClock in the low 28 bits and its type in
     * the top four.
     */
    private int[] tileInfo;
    /**
     * Map size in pixels: every row or column step moves a tile 18 pixels sideways and 9 down.
     */
    private int mapPixelWidth;
    private int originX;
    /**
     * Vertical scroll range; buildWall lowers minScrollY so tall walls at the top of the map can
     * be seen.
     */
    private int maxScrollY;
    private int minScrollY;
    private int scrollX;
    private int scrollY;
    public int mapCols;
    public int mapRows;
    /**
     * Two ints per map row: first and last column to visit, filled by computeVisibleRows.
     */
    private int[] rowSpans;
    private int firstRow;
    private int lastRow;
    private Ally owner;
    /**
     * Hidden objects of the current frame, packed image index | obj << 16 by checkHiddenObject.
     */
    private int hiddenCount;
    private int[] hiddenObjects;
    /**
     * Crosshair anchor: screen position and image index of the targeted object, recorded while its
     * chain was drawn.
     */
    private int crosshairX;
    private int crosshairY;
    private int crosshairImage;
    private boolean hasCrosshair;
    /**
     * Sine in Q14 (16384 = 1.0) with 256 steps per turn.
     */
    private short[] sineTable;

    /**
     * Keeps the owner and its sprite tables and sizes the view. It also builds the CRC and sine
     * tables once; the map arrays come later from loadLevel.
     */
    public GameEngine(Ally ally) {
        this.owner = ally;
        // The same array objects as the owner's, so offsets that decodeImage writes are seen by
        // both.
        this.spriteData = ally.spriteFlags;
        this.spriteBase = ally.spriteBase;
        this.spriteCounts = ally.spriteCount;
        this.viewWidth = Ally.screenWidth;
        this.viewHeight = Ally.screenHeight;
        // Leaves the bottom 49 pixels of the screen outside the map area.
        this.viewHeight -= 49;
        this.crcTable = buildCrcTable();
        // Rotates a vector by 402/16384 of a radian per step, which is about 2π/256. Starting at
        // (0, 16384), index 64 reaches about 16384, a quarter turn.
        int sine = 0;
        int cosine = 16384;
        this.sineTable = new short[256];
        for (int idx = 0; idx < 256; ++idx) {
            this.sineTable[idx] = (short)sine;
            cosine -= sine * 402 >> 14;
            sine += cosine * 402 >> 14;
        }
        this.roofColors = new int[2];
        edgeX = new int[4];
        edgeY = new int[4];
    }

    // Inserts an object into the occupant chain of its tile, sorted for drawing; returns the tile index.
    public final int linkObject(int obj) {
        // The integer part of the fixed-point position gives the tile.
        int col = objectData[obj][1] >> 13;
        int row = objectData[obj][2] >> 13;
        int tile = row * mapCols + col;
        int head;
        // The head sits in bits 20 and up of the occupant word; 0 means the tile is empty.
        if ((head = tileOccupants[tile] >> 20) != 0) {
            // Types 42 and up are appended at the end of the chain, so they draw over everything
            // else on the tile.
            if ((objectData[obj][0] & 0xff) >= 42) {
                int last = findPrevious(head, 0);
                objectData[last][3] |= obj << 4;
            } else {
                int subX = objectData[obj][1] & 0x1fff;
                int headSubY = objectData[head][2] & 0x1fff;
                // Types from 39 up count as state 65536, which is non-zero. Lower types use their
                // state byte, and a zero state always sorts to the front of the chain.
                int state = 65536;
                if ((objectData[obj][0] & 0xff) < 39) {
                    state = objectData[obj][0] & 0xff0000;
                }
                int headState = 65536;
                if ((objectData[head][0] & 0xff) < 39) {
                    headState = objectData[head][0] & 0xff0000;
                }
                // A non-zero object goes after the head unless its x fraction is below the head's
                // y fraction and the head is non-zero. It then walks forward and is inserted
                // before the first non-zero entry whose y fraction exceeds its x fraction, or
                // appended at the end.
                if (state != 0 && (subX >= headSubY || headState == 0)) {
                    int prev = head;
                    for (int next = nextInChain(prev); next != 0; next = nextInChain(prev)) {
                        int nextSubY = objectData[next][2] & 0x1fff;
                        int nextState = 65536;
                        if ((objectData[next][0] & 0xff) < 39) {
                            nextState = objectData[next][0] & 0xff0000;
                        }
                        if (state == 0 || subX < nextSubY && nextState != 0) {
                            // Replaces prev's link bits 4-15 with the new object and points the
                            // new object at the old successor. The new object's own link bits must
                            // already be clear.
                            objectData[prev][3] &= ~0xfff0;
                            objectData[prev][3] |= obj << 4;
                            objectData[obj][3] |= next << 4;
                            return tile;
                        }
                        prev = next;
                    }
                    objectData[prev][3] |= obj << 4;
                    return tile;
                }
                // Otherwise the object becomes the new head and the old head follows it.
                tileOccupants[tile] &= 0xfffff;
                tileOccupants[tile] |= obj << 20;
                objectData[obj][3] |= head << 4;
            }
        } else {
            tileOccupants[tile] |= obj << 20;
        }
        return tile;
    }

    /**
     * Removes an object from its tile's chain, with the tile recomputed from [1] and [2]. It must
     * run before the position changes, as applyDeferredShifts does.
     */
    public final void unlinkObject(int obj) {
        int[] data = objectData[obj];
        int col = data[1] >> 13;
        int row = data[2] >> 13;
        int tile = row * mapCols + col;
        int head = tileOccupants[tile] >> 20;
        int next = nextInChain(obj);
        if (obj == head) {
            tileOccupants[tile] &= 0xfffff;
            tileOccupants[tile] |= next << 20;
        } else {
            int prev = findPrevious(head, obj);
            objectData[prev][3] &= ~0xfff0;
            objectData[prev][3] |= next << 4;
        }
        // Clears the object's own link so a later linkObject can OR in a fresh one.
        data[3] &= ~0xfff0;
        int type = objectData[obj][0] & 0xff;
        // Only types with unitTypes[type][1] == 0 blocked tiles. Flags 10 (2 | 8) clear the
        // blocking and obstacle bits over the footprint without the wall check. The footprint runs
        // width - 1 and height - 1 tiles up and left from the anchor.
        if (owner.unitTypes[type][1] == 0) {
            int width = (objectData[obj][0] & 0xf000000) >> 24;
            int height = (objectData[obj][0] & 0xf0000000) >> 28;
            setTileFlags(col - width, row - height, width + 1, height + 1, 10);
        }
    }

    /**
     * Follows links from start to the object whose next is target, recursing once per link. A
     * target of 0 returns the chain's last object, and the target must be reachable from start.
     */
    private final int findPrevious(int start, int target) {
        int next;
        if ((next = nextInChain(start)) == target) {
            return start;
        }
        return findPrevious(next, target);
    }

    /**
     * Covers the view plus one spare cell per axis. For example, a width of 176 gives 176 / 18 + 1
     * = 10 cells plus one for the 14-pixel remainder: 11 cells, 198 pixels. The image is allocated
     * only when none exists, so releaseCache must come first for a new size to take effect.
     */
    public final void createCache() {
        int height = this.viewHeight;
        int width = this.viewWidth;
        int visibleHeight = height - topMargin;
        cacheCols = width / 18 + 1;
        cacheRows = visibleHeight / 18 + 1;
        if (width % 18 != 0) {
            cacheCols++;
        }
        if (visibleHeight % 18 != 0) {
            cacheRows++;
        }
        if (cacheImage == null && cacheGraphics == null) {
            cacheImage = Image.createImage(cacheCols * 18, cacheRows * 18);
            cacheGraphics = cacheImage.getGraphics();
        }
        cacheDirty = true;
    }

    public final void releaseCache() {
        cacheImage = null;
        cacheGraphics = null;
    }

    /**
     * Renders the whole cache with its logical origin at image (0, 0) and resets the wrap. Both
     * strip ranges then describe one run of world pixels starting at the origin.
     */
    private void rebuildCache() {
        alignCacheOrigin();
        renderFloor(cacheOriginX, cacheOriginY, cacheImage.getWidth(), cacheImage.getHeight(), cacheGraphics, 0, 0);
        cacheShiftX = 0;
        cacheShiftY = 0;
        stripWidth = cacheImage.getWidth();
        stripHeight = cacheImage.getHeight();
        stripX = cacheOriginX;
        stripY = cacheOriginY;
        stripEndX = cacheOriginX + cacheImage.getWidth();
        stripEndY = cacheOriginY + cacheImage.getHeight();
        cacheDirty = false;
    }

    /**
     * Snaps the origin down to the 18-pixel grid. Division truncates toward zero, so a negative
     * scroll such as -5 gives origin 0, past the view; drawFloorCache's extra step for negative
     * deltas moves it back.
     */
    private void alignCacheOrigin() {
        updateScroll(false);
        cacheOriginX = scrollX / 18 * 18;
        cacheOriginY = scrollY / 18 * 18;
    }

    // Scrolls the wrapped floor cache by whole tiles, redrawing only the exposed strips.
    private void drawFloorCache(Graphics g) {
        int width = cacheImage.getWidth();
        int height = cacheImage.getHeight();
        int offsetX;
        int offsetY;
        if (!cacheDirty) {
            // deltaX is the distance from the cache origin to the view, and each whole 18 pixels
            // scrolls the cache one cell. A negative delta takes one extra step so the origin ends
            // at or left of the view: delta -5 gives one step left and a new delta of 13.
            int deltaX = scrollX - cacheOriginX;
            int deltaY = scrollY - cacheOriginY;
            int stepsX = Math.abs(deltaX) / 18;
            int stepsY = Math.abs(deltaY) / 18;
            if (deltaX < 0) {
                stepsX++;
            }
            if (deltaY < 0) {
                stepsY++;
            }
            for (; stepsX > 0; stepsX--) {
                int srcX;
                int destX;
                // Moving right: the world column just past the cache's right edge is drawn into
                // the image column that held the leftmost one, and the strip bounds record the new
                // wrap point.
                if (deltaX >= 18) {
                    srcX = cacheOriginX + width;
                    destX = cacheShiftX * 18;
                    stripEndX += 18;
                    stripWidth = destX + 18;
                    cacheOriginX += 18;
                    if (cacheShiftX == 0) {
                        stripX = srcX;
                        stripEndX = cacheOriginX;
                    } else if (cacheShiftX < 0) {
                        destX += width;
                        stripWidth += width;
                    }
                    cacheShiftX++;
                } else {
                    destX = cacheShiftX * 18 - 18;
                    stripEndX -= 18;
                    cacheOriginX -= 18;
                    if (cacheShiftX <= 0) {
                        destX += width;
                        if (cacheShiftX == 0) {
                            stripEndX = cacheOriginX;
                        }
                    }
                    stripWidth = destX;
                    cacheShiftX--;
                    srcX = cacheOriginX;
                }
                // After a full wrap, or once the first strip is empty, the image again matches a
                // fresh render, so the wrap state resets.
                if (cacheShiftX <= -cacheCols || cacheShiftX >= cacheCols || stripWidth == 0) {
                    cacheShiftX = 0;
                    stripWidth = width;
                    stripX = cacheOriginX;
                    stripEndX = cacheOriginX + width;
                }
                // When the cache is also wrapped vertically, the new column covers two world
                // ranges and is rendered in two parts.
                renderFloor(srcX, stripY, 18, stripHeight, cacheGraphics, destX, 0);
                if (stripHeight < height) {
                    renderFloor(srcX, stripEndY, 18, height - stripHeight, cacheGraphics, destX, stripHeight);
                }
            }
            // Rows wrap the same way. They use the horizontal strips already updated above, so
            // each new row is rendered across both horizontal ranges.
            for (; stepsY > 0; stepsY--) {
                int srcY;
                int destY;
                if (deltaY >= 18) {
                    srcY = cacheOriginY + height;
                    stripEndY += 18;
                    destY = cacheShiftY * 18;
                    stripHeight = destY + 18;
                    cacheOriginY += 18;
                    if (cacheShiftY == 0) {
                        stripY = srcY;
                        stripEndY = cacheOriginY;
                    } else if (cacheShiftY < 0) {
                        destY += height;
                        stripHeight += height;
                    }
                    cacheShiftY++;
                } else {
                    stripEndY -= 18;
                    destY = cacheShiftY * 18 - 18;
                    cacheOriginY -= 18;
                    if (cacheShiftY <= 0) {
                        destY += height;
                        if (cacheShiftY == 0) {
                            stripEndY = cacheOriginY;
                        }
                    }
                    stripHeight = destY;
                    cacheShiftY--;
                    srcY = cacheOriginY;
                }
                if (cacheShiftY <= -cacheRows || cacheShiftY >= cacheRows || stripHeight == 0) {
                    cacheShiftY = 0;
                    stripHeight = height;
                    stripY = cacheOriginY;
                    stripEndY = cacheOriginY + height;
                }
                renderFloor(stripX, srcY, stripWidth, 18, cacheGraphics, 0, destY);
                if (stripWidth < width) {
                    renderFloor(stripEndX, srcY, width - stripWidth, 18, cacheGraphics, stripWidth, destY);
                }
            }
            offsetY = scrollY - cacheOriginY;
            offsetX = scrollX - cacheOriginX;
        } else {
            rebuildCache();
            offsetX = scrollX - cacheOriginX;
            offsetY = scrollY - cacheOriginY;
        }
        // Offsets the image by the wrap so its logical first column lands at the left of the view.
        // The wrapped remainder is blitted again one cache width and/or height away, up to four
        // blits; anchor 20 is Graphics.TOP | Graphics.LEFT.
        int drawX = -cacheShiftX * 18 - offsetX;
        int drawY = -cacheShiftY * 18 - offsetY + topMargin;
        int drawY2;
        if (cacheShiftY >= 0) {
            drawY2 = drawY + height;
        } else {
            drawY2 = drawY - height;
        }
        g.drawImage(cacheImage, drawX, drawY, 20);
        if (drawY2 < viewHeight) {
            g.drawImage(cacheImage, drawX, drawY2, 20);
        }
        int drawX2;
        if (cacheShiftX >= 0) {
            drawX2 = drawX + width;
        } else {
            drawX2 = drawX - width;
        }
        if (drawX2 < viewWidth) {
            g.drawImage(cacheImage, drawX2, drawY, 20);
            if (drawY2 < viewHeight) {
                g.drawImage(cacheImage, drawX2, drawY2, 20);
            }
        }
    }

    /**
     * Draws floors and decorations of the world rectangle into g at (destX, destY) and leaves the
     * clip set to that area. It consumes firstRow while looping, so rows must be computed again
     * before reuse. Tiles with a ground wall are skipped because bits 9-15 then hold the wall id.
     */
    private void renderFloor(int worldX, int worldY, int width, int height, Graphics g, int destX, int destY) {
        computeVisibleRows(worldX, worldY, width, height);
        g.setClip(destX, destY, width, height);
        g.setColor(-15198444);
        g.fillRect(destX, destY, width, height);
        int shiftX = worldX - destX;
        int shiftY = worldY - destY;
        int rowStart = firstRow * mapCols;
        int spanIndex = firstRow << 1;
        while (firstRow <= lastRow) {
            int col = rowSpans[spanIndex++];
            int x = tileScreenX(col, firstRow) - shiftX;
            int y = tileScreenY(col, firstRow) - shiftY;
            int tile = rowStart + col;
            // end is the tile index of the row's last visible column.
            int end = rowSpans[spanIndex++] - col + tile;
            for (; tile <= end; tile++) {
                int flags;
                if (((flags = tileFlags[tile]) & 7) == 0) {
                    g.drawImage(tileImages[(flags >> 9 & 0x7f) + 43], x, y, 20);
                    int decoration;
                    if ((decoration = flags >> 23 & 0x7f) != 0) {
                        decoration += 43;
                        int info = spriteData[decoration];
                        // Decoration offsets come from the image's spriteData word: x in bits 4-11
                        // and y in bits 12-19, both minus the 127 bias.
                        int decorationY = ((info & 0xff000) >> 12) - 127;
                        g.drawImage(tileImages[decoration], x + (((info & 0xff0) >> 4) - 127), y + decorationY, 20);
                    }
                }
                // The next column of a row sits 18 pixels right and 9 down.
                x += 18;
                y += 9;
            }
            rowStart += mapCols;
            firstRow++;
        }
    }

    /**
     * Drops every per-level array and the floor cache. loadLevel allocates them again, so no
     * drawing or map query may run in between.
     */
    public final void releaseMap() {
        tileFlags = null;
        tileOccupants = null;
        tileInfo = null;
        doorList = null;
        regionNodes = null;
        regionVisible = null;
        rowSpans = null;
        hiddenObjects = null;
        objectData = null;
        drawOrder = null;
        placedObjects = null;
        releaseCache();
    }

    /**
     * Writes the floor id to bits 9-15 over a rectangle without bounds checks. Ground-wall tiles
     * are skipped because those bits then hold the wall id. preloadFrame marks that frame of
     * sprite 0 as needed.
     */
    private void fillFloor(int x, int y, int width, int height, int floor) {
        int bottom = height + y;
        preloadFrame(0, floor);
        int bits = floor << 9;
        for (; y < bottom; y++) {
            int tile = y * mapCols + x;
            for (int n = width; n > 0; n--) {
                if (!hasWall(tile, 0)) {
                    tileFlags[tile] &= ~0xfe00;
                    tileFlags[tile] |= bits;
                }
                tile++;
            }
        }
    }

    /**
     * Writes a decoration id into bits 23 and up over a rectangle, skipping ground-wall tiles, and
     * marks its image as needed.
     */
    private void fillDecoration(int x, int y, int width, int height, int decoration) {
        int bottom = height + y;
        preloadFrame(0, decoration);
        int bits = decoration << 23;
        for (; y < bottom; y++) {
            int tile = y * mapCols + x;
            for (int n = width; n > 0; n--) {
                if (!hasWall(tile, 0)) {
                    tileFlags[tile] &= 0x7fffff;
                    tileFlags[tile] |= bits;
                }
                tile++;
            }
        }
    }

    /**
     * Sets the image's low nibble to 3 only when it is still 0, so a mark already present is kept.
     */
    private void markSpriteUsed(int index) {
        if ((spriteData[index] & 0xf) == 0) {
            spriteData[index] &= ~0xf;
            spriteData[index] |= 3;
        }
    }

    // Writes a region id into the low (mode 8) and/or high (mode 4) byte of the occupant word.
    private void assignRegion(int x, int y, int width, int height, int region, int flags, int mode) {
        // Only single-row or single-column calls are clipped to the map. A row above the map or a
        // column left of it is dropped entirely.
        int value = region | flags;
        if (height == 1) {
            if (y < 0) {
                return;
            }
            if (x < 0) {
                width += x;
                x = 0;
            }
            if (x + width > mapCols) {
                width = mapCols - x;
            }
        } else if (width == 1) {
            if (x < 0) {
                return;
            }
            if (y < 0) {
                height += y;
                y = 0;
            }
            if (y + height > mapRows) {
                height = mapRows - y;
            }
        }
        int rowStart;
        int end = (rowStart = y * mapCols + x) + height * mapCols;
        for (; rowStart < end; rowStart += mapCols) {
            int tile = rowStart;
            for (int n = width; n > 0; n--) {
                boolean apply = false;
                boolean highFree = false;
                boolean lowFree = false;
                int tileMode = mode;
                // Mode bit 1 writes unconditionally. Bit 2 writes only into free bytes, with 4
                // restricting it to the second byte and 8 to the low byte. With 2 alone, the
                // second byte is taken when free (both bytes if both are free), otherwise the low
                // byte.
                if ((mode & 1) == 1) {
                    apply = true;
                } else if ((tileMode & 2) == 2) {
                    if ((tileOccupants[tile] & 0xff00) == 0) {
                        highFree = true;
                    }
                    if ((tileOccupants[tile] & 0xff) == 0) {
                        lowFree = true;
                    }
                    if ((tileMode & 4) == 4) {
                        if (highFree) {
                            apply = true;
                        }
                    } else if ((tileMode & 8) == 8) {
                        if (lowFree) {
                            apply = true;
                        }
                    } else if (highFree) {
                        apply = true;
                        if (!lowFree) {
                            tileMode = 4;
                        }
                    } else if (lowFree) {
                        apply = true;
                        tileMode = 8;
                    }
                }
                // The second byte is written unless the mode is low-only (8 without 4), and the
                // low byte unless it is second-only (4); mode 1 therefore writes both.
                if (apply) {
                    if ((tileMode & 4) == 4 || (tileMode & 8) == 0) {
                        tileOccupants[tile] &= ~0xff00;
                        tileOccupants[tile] |= value << 8;
                    }
                    if ((tileMode & 4) == 0) {
                        tileOccupants[tile] &= ~0xff;
                        tileOccupants[tile] |= value;
                    }
                }
                tile++;
            }
        }
    }

    // Joins touching region rectangles into groups until nothing changes.
    private void mergeRegions() {
        // Each pass compares every pair of rooms, and touching or overlapping rectangles take the
        // smaller group id (edges compare with >=, so adjacent rooms count). Passes repeat until
        // stable. For example, rooms 1, 2, 3 where 1 touches 2 and 2 touches 3 all end in group 1.
        int end = nodeCount << 4;
        boolean stable;
        do {
            stable = true;
            // Rebuilt every pass, so after the last pass regionMax is the largest group; adding
            // one sizes regionVisible.
            regionMax = 0;
            for (int first = 16; first < end; first += 16) {
                int firstGroup = regionNodes[first | 0];
                int firstX = regionNodes[first | 1] & 0xffff;
                int firstY = regionNodes[first | 2] & 0xffff;
                int firstWidth = regionNodes[first | 3] & 0xffff;
                int firstHeight = regionNodes[first | 4] & 0xffff;
                for (int second = 16; second < end; second += 16) {
                    int secondGroup = regionNodes[second | 0];
                    if (firstGroup != secondGroup) {
                        int secondX = regionNodes[second | 1] & 0xffff;
                        int secondWidth = regionNodes[second | 3] & 0xffff;
                        if (firstX + firstWidth >= secondX && firstX <= secondX + secondWidth) {
                            int secondY = regionNodes[second | 2] & 0xffff;
                            int secondHeight = regionNodes[second | 4] & 0xffff;
                            if (firstY + firstHeight >= secondY && firstY <= secondY + secondHeight) {
                                if (firstGroup < secondGroup) {
                                    regionNodes[second | 0] = firstGroup;
                                } else {
                                    regionNodes[first | 0] = secondGroup;
                                    firstGroup = secondGroup;
                                }
                                stable = false;
                            }
                        }
                    }
                }
                if (firstGroup > regionMax) {
                    regionMax = firstGroup;
                }
            }
        } while (!stable);
        regionMax++;
        regionVisible = new int[regionMax];
    }

    /**
     * Returns the offset (node index * 16) of the first room whose rectangle strictly contains (x,
     * y)..(x + width, y + height), or 0. Callers either shift it right by 4 or OR a field index
     * into it.
     */
    private int findRegion(int x, int y, int width, int height) {
        int end = nodeCount << 4;
        int right = width + x;
        int bottom = height + y;
        for (int node = 16; node < end; node += 16) {
            int nodeX = regionNodes[node | 1] & 0xffff;
            if (x >= nodeX) {
                int nodeY = regionNodes[node | 2] & 0xffff;
                if (y >= nodeY && right < nodeX + (regionNodes[node | 3] & 0xffff) && bottom < nodeY + (regionNodes[node | 4] & 0xffff)) {
                    return node;
                }
            }
        }
        return 0;
    }

    /**
     * Extends a room's region up and left of its outline, where its raised roof lands on screen.
     * One tile step up-left is 18 pixels up and each wall level is 35 pixels, so 35 * levels / 18
     * rings are written: 3 for two levels, 1 for one. Rings use flag 0x80 and only free bytes, so
     * earlier rooms keep their tiles.
     */
    private void assignRegionBorder(int x, int y, int width, int height, int levels, int region) {
        for (int n = 35 * levels / 18; n > 0; n--) {
            assignRegion(x, y - 1, width - 1, 1, region, 128, 2);
            assignRegion(x + width - 1, y - 1, 1, 1, region, 128, 6);
            assignRegion(x - 1, y, 1, height - 1, region, 128, 2);
            assignRegion(x - 1, y + height - 1, 1, 1, region, 128, 10);
            assignRegion(x, y, 1, 1, region, 128, 2);
            x--;
            y--;
        }
        assignRegion(x, y, 1, 1, region, 128, 2);
    }

    /**
     * Over two passes, the rectangle and its copy shifted one tile up-left lose flag 0x40 and gain
     * 0x80 in both region bytes, keeping the region ids. drawWalls and drawTiles skip only 0x40
     * tiles under a drawn roof, so these tiles show again.
     */
    private void markShadow(int x, int y, int width, int height) {
        for (int pass = 2; pass > 0; pass--) {
            int rowStart = y * mapCols + x;
            int right = x + width;
            for (int row = y; row < y + height; row++) {
                int tile = rowStart;
                for (int col = x; col < right; col++) {
                    if (inBounds(col, row)) {
                        tileOccupants[tile] &= ~0xc0c0;
                        tileOccupants[tile] |= 0x8080;
                    }
                    tile++;
                }
                rowStart += mapCols;
            }
            y--;
            x--;
        }
    }

    /**
     * For a room at least two tiles each way: floor inside the walls and a new region whose node
     * keeps the floor id. Interior bytes (0x40) cover all but the last row and column, which get
     * 0x80 like the outer ring. Then come walls: north and west inner, south and east outer. A
     * one-tile-thick rectangle is only a wall: it joins an enclosing room's free bytes, or else
     * takes region 0 with 0x80 and queues an edge band.
     */
    private void buildRoom(int x, int y, int width, int height, int levels, int style, int northSpec, int eastSpec, int southSpec, int westSpec, int pattern) {
        // Floor id comes from the low nibble of style, which must be below 3.
        byte floor = roomFloorIds[style & 0xf];
        if (width != 1 && height != 1) {
            queueEdge(x, y, width, height, levels);
            fillFloor(x + 1, y + 1, width - 2, height - 2, floor);
            int region = createRegion(x, y, width, height, levels, (pattern >> 25 & 1) == 1);
            regionNodes[region << 4 | 0xc] = floor;
            // Interior is written unconditionally first; the ring outside it then takes only free
            // bytes, so neighbouring rooms keep their claims.
            assignRegion(x, y, width - 1, height - 1, region, 64, 1);
            assignRegion(x, y + height - 1, width, 1, region, 128, 1);
            assignRegion(x + width - 1, y, 1, height - 1, region, 128, 1);
            assignRegionBorder(x, y, width, height, levels, region);
            buildWall(x, y, width - 1, 1, levels, style, false, pattern);
            buildWall(x, y + 1, 1, height - 2, levels, style, false, pattern);
            buildWall(x, y + height - 1, width, 1, levels, style, true, pattern);
            buildWall(x + width - 1, y, 1, height, levels, style, true, pattern);
        } else {
            boolean outer = true;
            int region;
            if ((region = findRegion(x, y, width, height)) != 0) {
                outer = false;
                assignRegion(x, y, width, height, region, 64, 2);
            } else {
                assignRegion(x, y, width, height, 0, 128, 1);
                queueEdge(x, y, width, height, levels);
            }
            buildWall(x, y, width, height, levels, style, outer, pattern);
        }
        // Each side's opening spec is applied after all walls exist, so it can remove or retile
        // them.
        buildOpening(northSpec, pattern, 1, floor, 1, style, x, y);
        buildOpening(eastSpec, pattern, 2, floor, 1, style, x + width - 1, y);
        buildOpening(southSpec, pattern, 4, floor, 1, style, x, y + height - 1);
        buildOpening(westSpec, pattern, 8, floor, 1, style, x, y);
    }

    // Spec holds length in the high bits and offset along the wall in the low byte.
    private void buildOpening(int spec, int pattern, int side, int floor, int levels, int style, int x, int y) {
        int length;
        if ((length = spec >> 8) > 0) {
            int offset = spec & 0xff;
            // Openings in the east and south (outer) walls refresh the wall just before the gap
            // and get 0x80 over the gap through markShadow.
            boolean outer = side == 2 || side == 4;
            int stepX = 0;
            int stepY = 0;
            if (side != 1 && side != 4) {
                if (side == 2 || side == 8) {
                    stepY = 1;
                    y += offset;
                }
            } else {
                stepX = 1;
                x += offset;
            }
            int wall = wallTile(style, outer, 0);
            if (outer) {
                int openWidth = 1;
                int openHeight = 1;
                if (side == 2) {
                    if (offset > 0) {
                        refreshWall(x, y - 1, 0, wall);
                    }
                    openHeight = 1 * length;
                } else {
                    if (offset > 0) {
                        refreshWall(x - 1, y, 0, wall);
                    }
                    openWidth = 1 * length;
                }
                markShadow(x, y, openWidth, openHeight);
            } else if (x > 0 && y > 0) {
                refreshWall(x - 1, y - 1, 0, wall);
            }
            // A single-tile opening records the tile just outside it when that tile lies on the
            // map.
            if (length == 1) {
                if (side == 1) {
                    if (y > 0) {
                        floodQueue[floodCount++] = x << 16 | y - 1;
                    }
                } else if (side == 2) {
                    if (x < mapCols - 1) {
                        floodQueue[floodCount++] = x + 1 << 16 | y;
                    }
                } else if (side == 4) {
                    if (y < mapRows - 1) {
                        floodQueue[floodCount++] = x << 16 | y + 1;
                    }
                } else if (x > 0) {
                    floodQueue[floodCount++] = x - 1 << 16 | y;
                }
            }
            // If the pattern holds this side's bit, a single-tile opening becomes a door. The wall
            // is swapped for its door tile, the tile gets bit 0x40000, and the entry floor << 16 |
            // tile lets openDoor restore the floor later.
            if (length == 1 && (pattern & side) == side) {
                placeWall(x, y, 0, doorTile(wall));
                int tile = y * mapCols + x;
                tileOccupants[tile] |= 0x40000;
                doorList[doorCount++] = floor << 16 | tile;
                return;
            }
            // Otherwise the gap is carved one tile at a time along the side: walls removed, floor
            // set.
            for (; length > 0; length--) {
                removeWalls(x, y, levels);
                setFloorTile(y * mapCols + x, floor);
                x += stepX;
                y += stepY;
            }
        }
    }

    /**
     * Draws a filled triangle length rows long, from a 1-pixel tip at (x, y), widening 2 pixels
     * per row and shifting 1 pixel to stay centred. Direction 0 widens downward (points up), 1
     * upward (points down), 2 rightward (points left), 3 leftward (points right). The fill
     * alternates on bit 10 of frameClock; row ends and the closing base use the outline color.
     */
    private void drawArrow(int x, int y, int length, int direction, Graphics g) {
        int stepX = -1;
        int stepY = -1;
        int sizeX = 1;
        int sizeY = 1;
        int growX = 2;
        int growY = 0;
        int color;
        if ((frameClock >> 10 & 1) == 0) {
            color = -5632;
        } else {
            color = -258035;
        }
        if (direction == 0) {
            stepY = 1;
        } else if (direction != 1) {
            growY = 2;
            growX = 0;
            if (direction == 2) {
                stepX = 1;
            }
        }
        for (; length > 0; length--) {
            g.setColor(color);
            g.fillRect(x, y, sizeX, sizeY);
            g.setColor(-8847360);
            g.fillRect(x, y, 1, 1);
            g.fillRect(x + (sizeX - 1), y + (sizeY - 1), 1, 1);
            x += stepX;
            y += stepY;
            sizeX += growX;
            sizeY += growY;
        }
        g.fillRect(x, y, sizeX, sizeY);
    }

    /**
     * Maps a wall id to its door tile: 15 and 24 give 6, 17 gives 7, 21 and 26 give 8, and any
     * other id gives 0.
     */
    private int doorTile(int wall) {
        int door = 0;
        int[][] pairs = {{15, 6}, {24, 6}, {17, 7}, {21, 8}, {26, 8}};
        for (int n = 0; n < pairs.length; n++) {
            if (wall == pairs[n][0]) {
                door = pairs[n][1];
            }
        }
        return door;
    }

    /**
     * Opens a door listed in doorList: removes its wall, shows the tile under roofs, restores
     * the stored floor and forces a full cache render. The entry stays listed, and a tile without
     * an entry is ignored.
     */
    public final void openDoor(int x, int y) {
        int tile = y * mapCols + x;
        for (int n = 0; n < doorCount; n++) {
            if (tile == (doorList[n] & 0xffff)) {
                removeWalls(x, y, 1);
                markShadow(x, y, 1, 1);
                cacheDirty = true;
                setTileBits(doorList[n] >> 16, tile, 9);
                return;
            }
        }
    }

    // Stores the screen corners of a room's roof as a 16-int region node.
    private int createRegion(int x, int y, int width, int height, int levels, boolean split) {
        int[] cornersX = new int[4];
        int[] cornersY = new int[4];
        // The node index doubles as its first group id; mergeRegions later lowers it.
        int node = nodeCount;
        int fullWidth = width;
        int fullHeight = height;
        width--;
        height--;
        int right = x + width;
        int bottom = y + height;
        levels--;
        // Corner 0 is the top, 1 and 2 the side corners and 3 the bottom. levels is lowered by one
        // so wallTop gives the y of the highest wall level.
        cornersX[0] = tileLeft(x, y, 0);
        cornersY[0] = wallTop(x, y, levels) - 9;
        cornersX[0] += 16;
        cornersX[1] = tileLeft(x, bottom, 0);
        cornersY[1] = wallTop(x, bottom, levels) - 1;
        cornersX[3] = tileLeft(right, bottom, 18);
        cornersY[3] = wallTop(right, bottom, levels) + 9;
        cornersX[2] = tileLeft(right, y, 18) + 18;
        cornersY[2] = wallTop(right, y, levels) - 1;
        // Keeps the higher side corner (smaller y) in slot 1; drawRoof relies on this to split the
        // polygon into three bands.
        if (cornersY[1] > cornersY[2]) {
            cornersY[1] ^= cornersY[2];
            cornersY[2] ^= cornersY[1];
            cornersY[1] ^= cornersY[2];
            cornersX[1] ^= cornersX[2];
            cornersX[2] ^= cornersX[1];
            cornersX[1] ^= cornersX[2];
        }
        // Screen values move to the high halves. The low halves of the first two corners carry the
        // tile rectangle that findRegion and mergeRegions read.
        for (int n = 0; n < 4; n++) {
            cornersX[n] <<= 16;
            cornersY[n] <<= 16;
        }
        cornersX[0] |= x;
        cornersY[0] |= y;
        cornersX[1] |= fullWidth;
        cornersY[1] |= fullHeight;
        int pos = node << 4;
        regionNodes[pos++] = nodeCount;
        for (int n = 0; n < 4; n++) {
            regionNodes[pos++] = cornersX[n];
            regionNodes[pos++] = cornersY[n];
        }
        // [9] roof color and [10] the original wall levels; [11] stays 0 unless the roof is split.
        regionNodes[pos++] = roofColors[levels];
        regionNodes[pos] = levels + 1;
        pos++;
        if (split) {
            regionNodes[pos] = 1;
        }
        nodeCount++;
        return node;
    }

    /**
     * Draws the roof of every room whose group is flagged in regionVisible. It then draws those
     * rooms' roof-top objects raised 35 pixels per wall level, subtracting the current scroll from
     * the stored screen corners.
     */
    private void drawRegions(Graphics g) {
        int end = nodeCount << 4;
        for (int node = 16; node < end; node += 16) {
            if (regionVisible[regionNodes[node]] != 0) {
                int pos = node | 1;
                for (int n = 0; n < 4; n++) {
                    edgeX[n] = (regionNodes[pos++] >> 16) - scrollX;
                    edgeY[n] = (regionNodes[pos++] >> 16) - scrollY;
                }
                drawRoof(regionNodes[node | 9], regionNodes[node | 0xb] == 1, g);
            }
        }
        for (int n = 0; n < placedCount; n++) {
            int node = (placedObjects[n] >> 16 & 0xff) << 4;
            if (regionVisible[regionNodes[node]] != 0) {
                int levels = regionNodes[node | 0xa];
                int col = placedObjects[n] >> 8 & 0xff;
                int row = placedObjects[n] & 0xff;
                int frame = placedObjects[n] >> 24 & 0xff;
                // 0x1000 is half a tile in 13-bit fixed point, so the object sits at the tile
                // centre.
                int fx = col << 13 | 0x1000;
                int fy = row << 13 | 0x1000;
                int x = screenX(fx, fy) - scrollX;
                int y = screenY(fx, fy) - scrollY;
                drawSprite(frame, x, y - 35 * levels, 41, g);
            }
        }
    }

    /**
     * Flag 0x10 picks floor 1, otherwise 0x20 picks floor 13, otherwise floor 3. Bits 1, 2, 4 and
     * 8 then overlay floor 10 along the north, east, south and west edges.
     */
    private void buildFloorArea(int x, int y, int width, int height, int flags) {
        if ((flags & 0x10) == 16) {
            fillFloor(x, y, width, height, 1);
        } else if ((flags & 0x20) == 32) {
            fillFloor(x, y, width, height, 13);
        } else {
            fillFloor(x, y, width, height, 3);
        }
        if ((flags & 1) == 1) {
            fillFloor(x, y, width, 1, 10);
        }
        if ((flags & 2) == 2) {
            fillFloor(x + width - 1, y, 1, height, 10);
        }
        if ((flags & 4) == 4) {
            fillFloor(x, y + height - 1, width, 1, 10);
        }
        if ((flags & 8) == 8) {
            fillFloor(x, y, 1, height, 10);
        }
    }

    public final boolean inBounds(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
            return true;
        }
        return false;
    }

    /**
     * Appends one rectangle; pendingQueue is sized in loadLevel from the header counts.
     */
    private void queueEdge(int x, int y, int width, int height, int levels) {
        int pos = pendingCount * 5;
        pendingQueue[pos++] = x;
        pendingQueue[pos++] = y;
        pendingQueue[pos++] = width;
        pendingQueue[pos++] = height;
        pendingQueue[pos] = levels;
        pendingCount++;
    }

    /**
     * In queue order, swaps floor ids below each rectangle: columns x..x + width - 1 and up to 2 *
     * levels rows from y + height, applying every pair of edgeFloorSwaps. The queue is freed
     * afterwards, so this runs once per load.
     */
    private void processEdges() {
        int pos = 0;
        while (pendingCount > 0) {
            int x = pendingQueue[pos++];
            int y = pendingQueue[pos++];
            int width = pendingQueue[pos++];
            int height = pendingQueue[pos++];
            int reach = pendingQueue[pos++] << 1;
            int bottom = y + height;
            int length = edgeFloorSwaps.length;
            for (int n = 0; n < length; n++) {
                byte[] pair = edgeFloorSwaps[n];
                replaceFloorArea(x, bottom, width, reach, pair[0], pair[1]);
            }
            pendingCount--;
        }
        pendingQueue = null;
    }

    // Follows a shot from (fromX, fromY) towards the target and marks a hole in the first wall it hits.
    public final void traceShot(int targetX, int targetY, int fromX, int fromY) {
        int curX = fromX;
        int curY = fromY;
        int endX = targetX;
        int endY = targetY;
        int dx = endX - curX;
        int dy = endY - curY;
        // Steps tile by tile along the longer axis, carrying the other coordinate in 16.16 fixed
        // point, and the first wall met becomes the target. For example, from (2, 2) to (10, 5)
        // the slope is (3 << 16) / 8, 0.375 tiles of y per column.
        if (dx != 0 || dy != 0) {
            if (Math.abs(dx) > Math.abs(dy)) {
                int slope = (dy << 16) / Math.abs(dx);
                int step = 1;
                if (endX < curX) {
                    step = -1;
                }
                int fixedY = curY << 16;
                for (; curX != targetX; curX += step) {
                    if (inBounds(curX, fixedY >> 16) && hasWall((fixedY >> 16) * mapCols + curX, 0)) {
                        targetX = curX;
                        targetY = fixedY >> 16;
                        break;
                    }
                    fixedY += slope;
                }
            } else {
                int slope = (dx << 16) / Math.abs(dy);
                int step = 1;
                if (endY < curY) {
                    step = -1;
                }
                int fixedX = curX << 16;
                for (; curY != targetY; curY += step) {
                    if (inBounds(fixedX >> 16, curY) && hasWall(curY * mapCols + (fixedX >> 16), 0)) {
                        targetX = fixedX >> 16;
                        targetY = curY;
                        break;
                    }
                    fixedX += slope;
                }
            }
        }
        if (inBounds(targetX, targetY)) {
            int tile = targetY * mapCols + targetX;
            if (hasWall(tile, 0)) {
                int face = -1;
                int sides;
                // Face 0 is the east face and needs the shooter at or east of the wall. Face 1 is
                // the south face and needs the shooter at or south of it. A wall showing both
                // faces takes the south face when the shooter is further south.
                if (((sides = tileFlags[tile] >> 0 & 7) & 2) == 2) {
                    if (targetX > fromX) {
                        return;
                    }
                    face = 0;
                    if ((sides & 1) == 1 && targetY < fromY) {
                        face = 1;
                    }
                } else if ((sides & 1) == 1) {
                    if (targetY > fromY) {
                        return;
                    }
                    face = 1;
                }
                if (face != -1) {
                    int shift = 7 + 3 * face;
                    int mask = 7 << shift;
                    int holes;
                    // Each face holds up to 5 holes in three bits; further hits change nothing.
                    if ((holes = tileInfo[tile] >> shift & 7) < 5) {
                        holes++;
                        tileInfo[tile] &= ~mask;
                        tileInfo[tile] |= holes << shift;
                        return;
                    }
                }
            } else {
                // A shot ending on open ground creates an object of type 42 on that tile.
                owner.createObject(42, 0, targetX, targetY);
            }
        }
    }

    /**
     * Changes the floor only on tiles without a ground wall whose floor id equals from.
     */
    private boolean replaceFloor(int tile, int from, int to) {
        int flags;
        if (((flags = tileFlags[tile]) & 7) == 0 && (flags >> 9 & 0x7f) == from) {
            setFloorTile(tile, to);
            return true;
        }
        return false;
    }

    /**
     * Rows and columns are clipped to the map one by one, so partly off-map bands still apply.
     */
    private void replaceFloorArea(int x, int y, int width, int height, int from, int to) {
        int bottom = height + y;
        int right = width + x;
        if (y < 0) {
            y = 0;
        }
        if (bottom > mapRows) {
            bottom = mapRows;
        }
        for (; y < bottom; y++) {
            int tile = y * mapCols + x;
            for (int col = x; col < right; col++) {
                if (col >= 0 && col < mapCols) {
                    replaceFloor(tile, from, to);
                }
                tile++;
            }
        }
    }

    /**
     * Holds an entry for later: byte 0 is the type, followed by length - 1 payload bytes from the
     * stream.
     */
    private void storeChunk(int type, int length, DataInputStream stream) throws IOException {
        pendingChunks[chunkCount] = new byte[length];
        pendingChunks[chunkCount][0] = (byte) type;
        stream.read(pendingChunks[chunkCount], 1, length - 1);
        chunkCount++;
    }

    /**
     * Applies held entries in reverse reading order once all rooms exist. Type 9 needs findRegion
     * to attach a roof-top object to its room, and types 27 and 29 paint features over finished
     * floors. The list is freed afterwards.
     */
    private void processChunks() {
        chunkCount--;
        while (chunkCount >= 0) {
            byte[] chunk = pendingChunks[chunkCount];
            switch (chunk[0]) {
                case 9:
                    {
                        int col = chunk[1] & 0xff;
                        int row = chunk[2] & 0xff;
                        byte frame = chunk[3];
                        preloadSprite(41);
                        // Packs frame << 24 | col << 8 | row; the room's node index is ORed into
                        // bits 16-23 next.
                        placedObjects[placedCount] = frame << 24 | col << 8 | row << 0;
                        int region = findRegion(col, row, 0, 0) >> 4;
                        placedObjects[placedCount++] |= region << 16;
                        break;
                    }
                case 27:
                    placeFeature(chunk[1] & 0xff, chunk[2] & 0xff, chunk[3] & 0xff, chunk[4] & 0xff, chunk[5]);
                    break;
                case 29:
                    {
                        int x = chunk[1] & 0xff;
                        int y = chunk[2] & 0xff;
                        int width = chunk[3] & 0xff;
                        int height = chunk[4] & 0xff;
                        // A flag of 1 selects feature 51 instead of 50.
                        if ((chunk[5] & 0xff) == 1) {
                            placeFeature(x, y, width, height, 51);
                            break;
                        }
                        placeFeature(x, y, width, height, 50);
                        break;
                    }
                default:
                    break;
            }
            chunkCount--;
        }
        pendingChunks = null;
    }

    /**
     * ORs bits into tileInfo over a rectangle, so overlapping entries combine. Type-17 entries use
     * it to set zone values in bits 0-6.
     */
    private void markTiles(int x, int y, int width, int height, int bits) {
        int bottom = height + y;
        for (; y < bottom; y++) {
            int tile = y * mapCols + x;
            for (int n = 0; n < width; n++) {
                tileInfo[tile++] |= bits;
            }
        }
    }

    // Clears the zone label of the rectangle of equal zone values around the tile.
    public final void clearZone(int tile) {
        // The box comes from walking along the tile's own row and column only, so an irregular
        // zone is cleared within the box spanned by those two runs. For example, a tile whose row
        // matches from column 2 to 7 and whose column matches from row 4 to 6 clears columns 2-7
        // of rows 4-6. left and top overshoot by one and are corrected; right and bottom end
        // exclusive.
        int zone = zoneAt(tile);
        int row = tile / mapCols;
        int col = tile % mapCols;
        int right = col;
        int left = col;
        int bottom = row;
        int top = row;
        for (int pos = tile; left >= 0 && zoneAt(pos) == zone; pos--, left--) {}
        left++;
        for (int pos = tile; right < mapCols && zoneAt(pos) == zone; pos++, right++) {}
        for (int pos = tile; top >= 0 && zoneAt(pos) == zone; pos -= mapCols, top--) {}
        top++;
        for (int pos = tile; bottom < mapRows && zoneAt(pos) == zone; pos += mapCols, bottom++) {}
        int rowStart = top * mapCols + left;
        for (int y = top; y < bottom; y++) {
            int pos = rowStart;
            for (int x = left; x < right; x++) {
                tileInfo[pos++] &= ~0x7f;
            }
            rowStart += mapCols;
        }
    }

    public final int zoneAt(int tile) {
        return tileInfo[tile] & 0x7f;
    }

    /**
     * Marks sprites and frames that every level uses, whatever its content; it is called while
     * reading the player entry.
     */
    private void preloadCommonSprites() {
        preloadFrame(0, 2);
        preloadSprite(45);
        preloadSprite(36);
        preloadSprite(56);
        preloadSprite(18);
        preloadSprite(23);
        preloadSprite(3);
        preloadSprite(47);
        preloadSprite(28);
        preloadSprite(19);
        preloadSprite(12);
        preloadSprite(35);
        preloadSprite(49);
        preloadSprite(16);
        preloadSprite(17);
        preloadSprite(9);
        preloadSprite(13);
        preloadSprite(46);
        preloadSprite(7);
        preloadFrame(0, 5);
        preloadFrame(0, 9);
        preloadFrame(0, 36);
        preloadFrame(0, 33);
        preloadFrame(0, 35);
        preloadFrame(0, 34);
    }

    /**
     * ORs the sprite into bits 23-29 and the frame into bits 16-22 of [3], so those bits must be
     * clear. A mirrored frame (bit 30) becomes bit 30 of [3]: 0x40000002 stores frame 2 plus the
     * mirror bit.
     */
    public final void setObjectSprite(int obj, int sprite, int frame, boolean preload) {
        if (preload) {
            preloadFrame(sprite, frame);
        }
        if ((frame & 0x40000000) != 0) {
            objectData[obj][3] |= 0x40000000;
            frame &= 0xbfffffff;
        }
        objectData[obj][3] |= sprite << 23 | frame << 16;
    }

    /**
     * Stores width - 1 and height - 1 in bits 24-27 and 28-31 of [0]; the footprint extends up and
     * left from the object's tile. Rotation swaps the two. If the object was taller than wide, its
     * tiles are blocked only after applyDeferredShifts moves it right by height - width. For
     * example, 2 by 3 rotated becomes 3 by 2 and moves one tile.
     */
    private void setObjectSize(int obj, int width, int height, boolean rotated) {
        boolean block = true;
        if (rotated) {
            if (height > width) {
                deferredShifts[deferredCount] = height - width << 16 | obj;
                block = false;
                deferredCount++;
            }
            // XOR swap of width and height.
            int swap = width ^ height;
            height ^= swap;
            width = swap ^ height;
        }
        width--;
        height--;
        objectData[obj][0] |= width << 24 | height << 28;
        if (block) {
            blockObjectTiles(obj);
        }
    }

    /**
     * Sets the blocking bit over the footprint on tiles without a ground wall. Types with
     * unitTypes[type][4] == 1 also get the obstacle bit (flag 4) on every footprint tile.
     */
    private void blockObjectTiles(int obj) {
        int[] data = objectData[obj];
        int col = data[1] >> 13;
        int row = data[2] >> 13;
        int width = (data[0] & 0xf000000) >> 24;
        int height = (data[0] & 0xf0000000) >> 28;
        int type = data[0] & 0xff;
        setTileFlags(col - width, row - height, width + 1, height + 1, 1 | 4 * owner.unitTypes[type][4]);
    }

    /**
     * Moves each deferred object right by its stored tile count: unlink at the old tile, shift [1]
     * by whole tiles, relink, then block the footprint at the new place. The list is then freed.
     */
    private void applyDeferredShifts() {
        for (int n = 0; n < deferredCount; n++) {
            int obj = deferredShifts[n] & 0xffff;
            unlinkObject(obj);
            objectData[obj][1] += deferredShifts[n] >> 16 << 13;
            linkObject(obj);
            blockObjectTiles(obj);
        }
        deferredShifts = null;
    }

    /**
     * Stores the spec in the first empty slot.
     */
    private void addHole(int x, int y, int width, int height, int levels, int locked) {
        int slot;
        for (slot = 0; holeSpecs[slot] != null; slot++) {}
        holeSpecs[slot] = new int[6];
        int[] spec = holeSpecs[slot];
        spec[0] = x;
        spec[1] = y;
        spec[2] = width;
        spec[3] = height;
        spec[4] = levels;
        spec[5] = locked;
    }

    /**
     * Each hole first gets shadeArea flags around it. An unlocked hole is carved along its longer
     * side, removing walls up to levels and restoring the floor of the room containing each tile.
     * A locked hole turns its first tile into a door that openDoor can open, restoring that room's
     * floor.
     */
    private void generateHoles() {
        for (int n = 0; n < holeSpecs.length; n++) {
            int[] spec = holeSpecs[n];
            int x = spec[0];
            int y = spec[1];
            int width = spec[2];
            int height = spec[3];
            int levels = spec[4];
            shadeArea(x, y, width, height, levels);
            int length = width;
            int stepX = 1;
            int stepY = 0;
            if (height > length) {
                length = height;
                stepX = 0;
                stepY = 1;
            }
            boolean locked = spec[5] == 1;
            if (!locked) {
                for (; length > 0; length--) {
                    removeWalls(x, y, levels);
                    int region;
                    if ((region = findRegion(x, y, 0, 0)) != 0) {
                        setFloorTile(y * mapCols + x, regionNodes[region | 0xc]);
                    }
                    x += stepX;
                    y += stepY;
                }
            } else {
                // findRegion returns a node offset, so ORing 0xc reads the room's floor directly.
                int region = findRegion(x, y, 0, 0);
                int tile = y * mapCols + x;
                placeWall(x, y, 0, doorTile(tileField(tileFlags[tile], 9)));
                tileOccupants[tile] |= 0x40000;
                doorList[doorCount++] = regionNodes[region | 0xc] << 16 | tile;
            }
        }
        holeSpecs = null;
    }

    /**
     * Works like markShadow, but the pass count is the wall height in tiles rounded up. 35 *
     * levels pixels over 18 gives 4 passes for two levels (70 pixels) and 2 for one (35 pixels).
     */
    private void shadeArea(int x, int y, int width, int height, int levels) {
        int pixels;
        if ((pixels = 35 * levels) % 18 != 0) {
            pixels += 18;
        }
        for (int pass = pixels / 18; pass > 0; pass--) {
            int rowStart = y * mapCols + x;
            int right = x + width;
            for (int row = y; row < y + height; row++) {
                int tile = rowStart;
                for (int col = x; col < right; col++) {
                    if (inBounds(col, row)) {
                        tileOccupants[tile] &= ~0xc0c0;
                        tileOccupants[tile] |= 0x8080;
                    }
                    tile++;
                }
                rowStart += mapCols;
            }
            y--;
            x--;
        }
    }

    /**
     * Reads one level from a multi-level stream. After one byte and `level` ints, the next int is
     * the distance from just past it to this level's data. For level 2 it skips 9 bytes, reads the
     * third int and skips that many bytes.
     */
    public final void loadLevel(DataInputStream stream, int level) throws IOException {
        stream.skip((level << 2) + 1);
        stream.skip(stream.readInt());
        mapCols = stream.read();
        mapRows = stream.read();
        // The map spans (rows + cols) * 9 pixels vertically and twice that horizontally. originX
        // puts the left edge of tile (0, 0) so the map fills x = 0..mapPixelWidth: a 10 by 10 map
        // is 360 pixels wide with originX 162.
        maxScrollY = -1 + (mapRows + mapCols) * 9;
        mapPixelWidth = (mapRows + mapCols) * 18;
        originX = (mapPixelWidth >> 1) - 18;
        originX += (mapRows - mapCols) * 36 >> 2;
        minScrollY = 0;
        topMargin = 49;
        viewX = 0;
        // The owner must prepare its object tables before they are read here.
        owner.initUnits();
        objectData = owner.units;
        int[][] zones = owner.spawnData;
        int[][] scripts = owner.scripts;
        tileImages = owner.sprites;
        int tileCount = mapCols * mapRows;
        tileFlags = new int[tileCount];
        tileOccupants = new int[tileCount];
        tileInfo = new int[tileCount];
        // Every tile starts with floor 2; room and floor entries overwrite it.
        fillFloor(0, 0, mapCols, mapRows, 2);
        placedObjects = new int[stream.read()];
        placedCount = 0;
        hiddenObjects = new int[stream.read() + 1];
        int extraEdges = stream.read();
        int roomCount = stream.read();
        doorList = new int[roomCount << 2];
        doorCount = 0;
        floodQueue = new int[roomCount << 2];
        floodCount = 0;
        roofColors[0] = -12570845;
        roofColors[1] = -12570845;
        regionNodes = new int[roomCount + 1 << 4];
        nodeCount = 1;
        // Room for one edge per room, per count read here, and per extra edge from the header.
        pendingQueue = new int[(roomCount + stream.read() + extraEdges) * 5];
        pendingCount = 0;
        holeSpecs = new int[stream.read()][];
        int entryCount = stream.readShort();
        chunkCount = 0;
        // entryCount entries follow; each starts with a type byte and its fields are read in
        // order.
        pendingChunks = new byte[entryCount][];
        deferredCount = 0;
        deferredShifts = new int[objectData.length];
        selectedIndex = 0;
        // After the last entry the deferred steps run in a fixed order. Regions are merged before
        // generateHoles and processChunks look rooms up, and holes and features are applied only
        // after every room is built.
        while (true) {
            if (entryCount <= 0) {
                mergeRegions();
                generateHoles();
                processChunks();
                applyDeferredShifts();
                processEdges();
                // Two ints per row for computeVisibleRows.
                rowSpans = new int[mapRows << 1];
                // shakeEnd equals the starting clock, so the first frame does not shake.
                frameClock = 128;
                flashPending = false;
                shakeEnd = frameClock;
                focusIndex = 1;
                drawOrder = new short[objectData.length];
                int[] trimmed = new int[doorCount];
                System.arraycopy(doorList, 0, trimmed, 0, doorCount);
                doorList = trimmed;
                // Fills regionVisible for the player's start tile before the first paint.
                update(0);
                cacheDirty = true;
                return;
            }
            entryCount--;
            int type;
            switch (type = stream.read()) {
                // Player entry: five level settings, then the player object. The lines below write
                // objectData[1], so the created player is object 1.
                case 0:
                    {
                        owner.stats[0] = stream.read();
                        owner.stats[1] = stream.read();
                        owner.stats[2] = stream.read();
                        owner.stats[3] = stream.read();
                        owner.stats[4] = stream.read();
                        owner.createObject(0, 1, stream.read(), stream.read());
                        setObjectSprite(1, 3, 0, true);
                        int direction = stream.read();
                        objectData[1][3] |= direction;
                        // The weapon number plus one is stored twice in [4], at bits 16 and up and
                        // at bits 4-15; the drawing code reads both copies.
                        int weapon = stream.read() + 1;
                        objectData[1][4] |= weapon << 16;
                        objectData[1][4] |= weapon << 4;
                        if (weapon == 2) {
                            preloadSprite(48);
                        } else {
                            preloadSprite(26);
                        }
                        // Sets the state byte to 12 (0xc0000).
                        objectData[1][0] &= ~0xff0000;
                        objectData[1][0] |= 0xc0000;
                        int mode;
                        // Mode 4 gives difficulty 2, mode 2 gives 1, anything else 0. Entries
                        // 44-46 create objects only when difficulty is non-zero.
                        if ((mode = stream.read()) == 4) {
                            owner.difficulty = 2;
                        } else if (mode == 2) {
                            owner.difficulty = 1;
                        } else {
                            owner.difficulty = 0;
                        }
                        owner.stats[10] = mode;
                        // One byte is read and discarded.
                        stream.read();
                        owner.stats[8] = stream.read();
                        preloadCommonSprites();
                        continue;
                    }
                case 1:
                    {
                        // Entries 1-8 store a script by id. Element 0 holds a kind code (6, 2, 3,
                        // 1, 5, 0, 7, 8 for entries 1-8) and the rest hold the values in reading
                        // order.
                        int id = stream.read();
                        int value = stream.read();
                        scripts[id] = new int[2];
                        scripts[id][0] = 6;
                        scripts[id][1] = value;
                        continue;
                    }
                case 2:
                    {
                        int id = stream.read();
                        int count = stream.read();
                        scripts[id] = new int[1 + count];
                        scripts[id][0] = 2;
                        int pos = 1;
                        for (; count > 0; count--) {
                            scripts[id][pos++] = stream.read();
                        }
                        continue;
                    }
                case 3:
                    {
                        int id = stream.read();
                        int value = stream.read();
                        scripts[id] = new int[2];
                        scripts[id][0] = 3;
                        scripts[id][1] = value;
                        continue;
                    }
                case 4:
                    {
                        int id = stream.read();
                        int value = stream.read();
                        int count = stream.read();
                        scripts[id] = new int[2 + count];
                        scripts[id][0] = 1;
                        scripts[id][1] = value;
                        int pos = 2;
                        for (; count > 0; count--) {
                            scripts[id][pos++] = stream.read();
                        }
                        continue;
                    }
                case 5:
                    {
                        int first = stream.read();
                        int second = stream.read();
                        int id = stream.read();
                        scripts[id] = new int[3];
                        scripts[id][0] = 5;
                        scripts[id][1] = first;
                        scripts[id][2] = second;
                        continue;
                    }
                case 6:
                    {
                        int id = stream.read();
                        // Entry 6 reads count pairs, so twice count values.
                        int count = stream.read() << 1;
                        scripts[id] = new int[1 + count];
                        scripts[id][0] = 0;
                        int pos = 1;
                        for (int n = 0; n < count; n++) {
                            scripts[id][pos++] = stream.read();
                        }
                        continue;
                    }
                case 7:
                    {
                        int id = stream.read();
                        int value = stream.read();
                        scripts[id] = new int[2];
                        scripts[id][0] = 7;
                        scripts[id][1] = value;
                        continue;
                    }
                case 8:
                    {
                        int first = stream.read();
                        int second = stream.read();
                        int id = stream.read();
                        int third = stream.read();
                        // Five slots, with the last one left 0.
                        scripts[id] = new int[5];
                        scripts[id][0] = 8;
                        scripts[id][1] = first;
                        scripts[id][2] = second;
                        scripts[id][3] = third;
                        continue;
                    }
                case 9:
                    // Held for processChunks.
                    storeChunk(type, 4, stream);
                    continue;
                case 11:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        int frame = stream.read();
                        int mirrored = stream.read();
                        int value = stream.read();
                        preloadSprite(40);
                        // With owner.stats[7] at 0 the object is type 15 and always uses frame
                        // 2. Otherwise it is type 14, keeps the read frame and stores value in [4]
                        // bits 4 and up.
                        if (owner.stats[7] == 0) {
                            frame = 2;
                        }
                        int obj = owner.createObject(owner.stats[7] == 0 ? 15 : 14, 0, x, y);
                        if (mirrored == 1) {
                            frame |= 0x40000000;
                        }
                        setObjectSprite(obj, 40, frame, true);
                        if (owner.stats[7] != 0) {
                            objectData[obj][4] |= value << 4;
                        }
                        continue;
                    }
                case 14:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        int kind = stream.read();
                        int variant = stream.read();
                        // The kind is stored one below its object type. preloadActorSprites picks
                        // the body sprite, and kind 6 occupies 2 by 2 tiles.
                        kind++;
                        int sprite = preloadActorSprites(kind);
                        int obj = owner.createObject(kind, variant, x, y);
                        if (kind == 6) {
                            setObjectSize(obj, 2, 2, false);
                        }
                        // Three values go to [5] bits 16 and up, [4] bits 4 and up, and [4] bits
                        // 16 and up. The direction goes into the low bits of both [3] and [4].
                        objectData[obj][5] |= stream.read() << 16;
                        objectData[obj][4] |= stream.read() << 4;
                        objectData[obj][4] |= stream.read() << 16;
                        int direction = stream.read();
                        setObjectSprite(obj, sprite, 0, true);
                        objectData[obj][3] |= direction << 0;
                        objectData[obj][4] |= direction << 0;
                        continue;
                    }
                case 16:
                    {
                        int id = stream.read();
                        // Trigger zone: four tile values stored in 13-bit fixed point, plus one
                        // raw value.
                        zones[id] = new int[5];
                        zones[id][0] = stream.read() << 13;
                        zones[id][1] = stream.read() << 13;
                        zones[id][2] = stream.read() << 13;
                        zones[id][3] = stream.read() << 13;
                        zones[id][4] = stream.read();
                        continue;
                    }
                case 17:
                    markTiles(stream.read(), stream.read(), stream.read(), stream.read(), stream.read());
                    continue;
                case 18:
                    {
                        int obj = owner.createObject(11, 0, stream.read(), stream.read());
                        objectData[obj][4] |= stream.read() << 4;
                        setObjectSprite(obj, 10, 0, true);
                        continue;
                    }
                case 19:
                    setObjectSprite(owner.createObject(28, 0, stream.read(), stream.read()), 24, 0, true);
                    continue;
                case 20:
                    {
                        owner.createObject(37, 0, stream.read(), stream.read());
                        continue;
                    }
                case 21:
                    // This object becomes the one drawOffscreenPointer points at.
                    selectedIndex = owner.createObject(19, 0, stream.read(), stream.read());
                    continue;
                case 22:
                    setObjectSprite(owner.createObject(26, 0, stream.read(), stream.read()), 10, 1, true);
                    preloadFrame(10, 4);
                    continue;
                case 23:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        setObjectSprite(owner.createObject(38, 0, x, y), 10, 2, true);
                        preloadFrame(10, 5);
                        continue;
                    }
                case 25:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        int kind = stream.read();
                        int decoration = -1;
                        // Kinds 0-5 map to decorations 14, 17, 15, 16, 29 and 30; other kinds are
                        // ignored.
                        switch (kind) {
                            case 0:
                                decoration = 14;
                                break;
                            case 1:
                                decoration = 17;
                                break;
                            case 2:
                                decoration = 15;
                                break;
                            case 3:
                                decoration = 16;
                                break;
                            case 4:
                                decoration = 29;
                                break;
                            case 5:
                                decoration = 30;
                                break;
                            default:
                                break;
                        }
                        if (decoration != -1) {
                            fillDecoration(x, y, 1, 1, decoration);
                        }
                        continue;
                    }
                case 26:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        int wallLevel = stream.read();
                        int kind = stream.read();
                        int wall = -1;
                        // Kinds 0-7 map to wall ids. refreshWall only retiles a wall that already
                        // exists at that level and never adds one.
                        switch (kind) {
                            case 0:
                                wall = 10;
                                break;
                            case 1:
                                wall = 11;
                                break;
                            case 2:
                                wall = 12;
                                break;
                            case 3:
                                wall = 13;
                                break;
                            case 4:
                                wall = 14;
                                break;
                            case 5:
                                wall = 16;
                                break;
                            case 6:
                                wall = 18;
                                break;
                            case 7:
                                wall = 20;
                                break;
                            default:
                                break;
                        }
                        if (wall != -1) {
                            refreshWall(x, y, wallLevel, wall);
                        }
                        continue;
                    }
                case 27:
                    // Held for processChunks with five payload bytes.
                    storeChunk(type, 6, stream);
                    continue;
                case 28:
                    buildFloorArea(stream.read(), stream.read(), stream.read(), stream.read(), stream.read());
                    continue;
                case 29:
                    storeChunk(type, 6, stream);
                    continue;
                case 30:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        int frame = stream.read();
                        int value = stream.read() << 4;
                        int rotated = stream.read();
                        int obj = owner.createObject(12, 0, x, y);
                        int width = 2;
                        int height = 3;
                        // Object 12 with a footprint chosen by frame; unknown frames keep 2 by 3.
                        // A rotated entry swaps the footprint and uses the mirrored frame.
                        switch (frame) {
                            case 0:
                                height = 4;
                                width = 2;
                                break;
                            case 1:
                                height = 4;
                                width = 3;
                                break;
                            case 2:
                                height = 3;
                                width = 2;
                                break;
                            case 3:
                                height = 2;
                                width = 2;
                                break;
                            case 4:
                                height = 4;
                                width = 2;
                                break;
                            case 5:
                                height = 3;
                                width = 3;
                                break;
                            default:
                                break;
                        }
                        setObjectSize(obj, width, height, rotated == 1);
                        if (rotated == 1) {
                            frame |= 0x40000000;
                        }
                        setObjectSprite(obj, 14, frame, true);
                        objectData[obj][4] |= value;
                        continue;
                    }
                case 31:
                    setObjectSprite(owner.createObject(9, 0, stream.read(), stream.read()), 15, stream.read(), true);
                    continue;
                case 32:
                    {
                        // Three bytes read and discarded.
                        stream.read();
                        stream.read();
                        stream.read();
                        continue;
                    }
                case 33:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        preloadSprite(42);
                        int obj = owner.createObject(13, 0, x, y);
                        setObjectSize(obj, 5, 4, false);
                        setObjectSprite(obj, 42, 0, true);
                        continue;
                    }
                case 34:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        setObjectSprite(owner.createObject(18, 0, x, y), 50, 0, true);
                        continue;
                    }
                case 35:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        int frame = stream.read();
                        setObjectSprite(owner.createObject(16, 0, x, y), 51, frame, true);
                        continue;
                    }
                case 36:
                    {
                        // Places type-17 objects every second tile around a rectangle's outline.
                        // West and east sides get 1 by 2 objects and north and south get 2 by 1,
                        // each starting two tiles in. The frame is read doubled so frame + 1 is
                        // the horizontal variant, and a rectangle one tile thick also blocks its
                        // first tile.
                        int x = stream.read();
                        int y = stream.read();
                        int width = stream.read();
                        int height = stream.read();
                        int frame = stream.read() << 1;
                        for (int row = y + 2; row < y + height; row += 2) {
                            int obj = owner.createObject(17, 0, x, row);
                            setObjectSprite(obj, 39, frame, true);
                            setObjectSize(obj, 1, 2, false);
                            if (width > 1) {
                                int other = owner.createObject(17, 0, x + width - 1, row);
                                setObjectSprite(other, 39, frame, true);
                                setObjectSize(other, 1, 2, false);
                            }
                        }
                        for (int col = x + 2; col < x + width; col += 2) {
                            int obj = owner.createObject(17, 0, col, y);
                            setObjectSprite(obj, 39, frame + 1, true);
                            setObjectSize(obj, 2, 1, false);
                            if (height > 1) {
                                int other = owner.createObject(17, 0, col, y + height - 1);
                                setObjectSprite(other, 39, frame + 1, true);
                                setObjectSize(other, 2, 1, false);
                            }
                        }
                        if (width != 1 && height != 1) {
                            continue;
                        }
                        setTileFlags(x, y, 1, 1, 1);
                        continue;
                    }
                case 37:
                    {
                        int obj = owner.createObject(10, 0, stream.read(), stream.read());
                        int frame = stream.read();
                        if (stream.read() == 1) {
                            frame |= 0x40000000;
                        }
                        setObjectSprite(obj, 11, frame + 1, true);
                        continue;
                    }
                case 38:
                    setObjectSprite(owner.createObject(22, 0, stream.read(), stream.read()), 11, stream.read() * 3, true);
                    continue;
                case 39:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        int frame = stream.read();
                        int mirrored = stream.read();
                        // Frames above 0 move up by 2. Frame 0 makes type 33 and also blocks the
                        // neighbour to the north (mirrored) or west and marks it as an obstacle;
                        // other frames make type 22.
                        if (frame > 0) {
                            frame += 2;
                        }
                        int obj = owner.createObject(frame == 0 ? 33 : 22, 0, x, y);
                        if (mirrored == 1) {
                            frame |= 0x40000000;
                        }
                        setObjectSprite(obj, 33, frame, true);
                        setObjectSize(obj, 2, 1, mirrored == 1);
                        if (frame == 0) {
                            if (mirrored == 1) {
                                setTileFlags(x, y - 1, 1, 1, 4);
                                continue;
                            }
                            setTileFlags(x - 1, y, 1, 1, 4);
                        }
                        continue;
                    }
                case 40:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        int mirrored = stream.read();
                        preloadSprite(53);
                        int frame = 0;
                        if (mirrored == 1) {
                            frame = 0 | 0x40000000;
                        }
                        int obj = owner.createObject(23, 0, x, y);
                        setObjectSprite(obj, 53, frame, true);
                        setObjectSize(obj, 2, 1, mirrored == 1);
                        continue;
                    }
                case 41:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        int frame = stream.read();
                        if (stream.read() == 1) {
                            frame |= 0x40000000;
                        }
                        setObjectSprite(owner.createObject(24, 0, x, y), 54, frame, true);
                        continue;
                    }
                case 42:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        setObjectSprite(owner.createObject(25, 0, x, y), 43, 0, true);
                        continue;
                    }
                case 43:
                    {
                        // Two bytes read and discarded.
                        stream.read();
                        stream.read();
                        continue;
                    }
                case 44:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        int kind = stream.read();
                        int size = stream.read();
                        int variant = stream.read();
                        int delay = stream.read() * 1000;
                        // The kind is stored two above its read value in bits 8-15 of a type-39
                        // object, the size in bits 24 and up, and the delay (read value * 1000) in
                        // both halves of [4]. Sprites are marked even when difficulty 0 skips the
                        // object.
                        kind += 2;
                        preloadActorSprites(kind);
                        if (owner.difficulty != 0) {
                            int obj = owner.createObject(39, variant, x, y);
                            objectData[obj][0] |= kind << 8;
                            objectData[obj][0] |= size << 24;
                            objectData[obj][4] |= delay << 0;
                            objectData[obj][4] |= delay << 16;
                        }
                        continue;
                    }
                case 45:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        int variant = stream.read();
                        int delay = stream.read() * 1000;
                        if (owner.difficulty != 0) {
                            int obj = owner.createObject(40, variant, x, y);
                            preloadFrame(10, 1);
                            preloadFrame(10, 4);
                            objectData[obj][4] |= delay << 0;
                            objectData[obj][4] |= delay << 16;
                        }
                        continue;
                    }
                case 46:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        if (owner.difficulty != 0) {
                            owner.createObject(41, 0, x, y);
                        }
                        continue;
                    }
                case 47:
                    {
                        // Room entry. style packs bits 16-19 inner wall style, 12-15 level-0 outer
                        // style, 8-11 level-1 outer style, bit 7 always set, and the floor style
                        // in the low bits. A wall style of 8 makes a one-level room; otherwise it
                        // has two levels.
                        int levels = 2;
                        int x = stream.read();
                        int y = stream.read();
                        int width = stream.read();
                        int height = stream.read();
                        int style = stream.read() << 16 | stream.read() << 12;
                        int wallStyle = stream.read();
                        style |= wallStyle << 8;
                        if (wallStyle == 8) {
                            levels = 1;
                        }
                        style |= 0x80;
                        if (levels == 3) {
                            levels = 2;
                        }
                        style |= stream.read();
                        // pattern packs window and gap counts at bits 7 and 10 for level 0 and at
                        // 13 and 16 for level 1, plus the split-roof flag at bit 25. Door-side
                        // bits 0-3 stay clear.
                        int pattern = 0 | stream.read() << 7;
                        pattern |= stream.read() << 10;
                        pattern |= stream.read() << 13;
                        pattern |= stream.read() << 16;
                        pattern |= stream.read() << 25;
                        buildRoom(x, y, width, height, levels, style, 0, 0, 0, 0, pattern);
                        continue;
                    }
                case 48:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        int width = stream.read();
                        int height = stream.read();
                        int style = stream.read();
                        // One-level room: the same style value fills the inner (16-19) and level-0
                        // outer (12-15) fields, with floor style 0.
                        buildRoom(x, y, width, height, 1, 0 | style << 12 | style << 16, 0, 0, 0, 0, 0);
                        continue;
                    }
                case 49:
                    {
                        int x = stream.read();
                        int y = stream.read();
                        setObjectSprite(owner.createObject(20, 0, x, y), 10, 3, true);
                        continue;
                    }
                case 52:
                    // Six values per hole, applied by generateHoles after the regions are merged.
                    addHole(stream.read(), stream.read(), stream.read(), stream.read(), stream.read(), stream.read());
                    continue;
                default:
                    // Any entry type not handled above stops loading with an exception.
                    throw new IllegalArgumentException(new StringBuffer().append("objectType == ").append(type)
                            .append(" not supported").toString());
            }
        }
    }

    /**
     * Applies a feature kind to a rectangle. Most kinds set one floor id over it, some first
     * change neighbouring rows or block the area. Kinds that set height to 1 floor only the first
     * row, and kind 14 floors the row above after decorating the area.
     */
    private void placeFeature(int x, int y, int width, int height, int kind) {
        int floor = -1;
        switch (kind) {
            case 0:
                floor = 1;
                break;
            case 1:
                fillFloor(x, y + 1, width, 1, 26);
                setTileFlags(x, y, width, height, 1);
                height = 1;
                floor = 7;
                break;
            case 2:
                {
                    // Type-17 objects every second row down the west side and, when wider than
                    // one, the east side; decoration 28 fills the column just east of the area.
                    for (int row = y + 2; row < y + height; row += 2) {
                        int obj = owner.createObject(17, 0, x, row);
                        setObjectSprite(obj, 44, 0, true);
                        setObjectSize(obj, 1, 2, false);
                        if (width > 1) {
                            int other = owner.createObject(17, 0, x + width - 1, row);
                            setObjectSprite(other, 44, 0, true);
                            fillDecoration(x + width, row, 1, 1, 28);
                            setObjectSize(other, 1, 2, false);
                        }
                    }
                    for (int row = y; row < y + height; row++) {
                        fillDecoration(x + width, row, 1, 1, 28);
                    }
                    break;
                }
            case 3:
                floor = 4;
                break;
            case 4:
                fillDecoration(x, y, width, height, 32);
                break;
            case 5:
                fillFloor(x, y, 1, height, 22);
                fillFloor(x + 1, y, 1, height, 23);
                break;
            case 6:
                floor = 12;
                break;
            case 7:
                floor = 6;
                break;
            case 8:
                floor = 11;
                break;
            case 9:
                height = 1;
                floor = 19;
                break;
            case 10:
                height = 1;
                floor = 18;
                break;
            case 11:
                height = 1;
                floor = 21;
                break;
            case 12:
                height = 1;
                floor = 20;
                break;
            case 13:
                fillDecoration(x, y, width, height, 31);
                break;
            case 14:
                fillDecoration(x, y, width, height, 27);
                y--;
                height = 1;
                floor = 25;
                break;
            case 50:
                fillFloor(x, y, width, height, 0);
                setTileFlags(x, y, width, height, 1);
                height = 1;
                floor = 24;
                break;
            case 51:
                fillFloor(x, y, width, height, 0);
                setTileFlags(x, y, width, height, 1);
                fillFloor(x, y + 1, width, 1, 26);
                fillFloor(x, y + 2, width, 1, 24);
                height = 1;
                floor = 7;
                break;
            default:
                break;
        }
        if (floor != -1) {
            fillFloor(x, y, width, height, floor);
        }
    }

    /**
     * Masked to 28 bits, so the value is never negative and % n gives 0..n-1.
     */
    public final int nextRandom() {
        return random.nextInt() & 0xfffffff;
    }

    // Fills the roof polygon described by edgeX/edgeY line by line.
    private void drawRoof(int color, boolean split, Graphics g) {
        // Skipped when the polygon is wholly above the top margin, below the view, or beside it;
        // which side corner is further left decides the horizontal test.
        if (edgeY[3] > topMargin && edgeY[0] < viewHeight) {
            int leftSide;
            if (edgeX[1] > edgeX[0]) {
                if (edgeX[2] >= viewWidth || edgeX[1] <= this.viewX) {
                    return;
                }
                leftSide = 1;
            } else {
                if (edgeX[1] >= viewWidth || edgeX[2] <= this.viewX) {
                    return;
                }
                leftSide = 0;
            }
            int x = edgeX[0];
            int y = edgeY[0];
            int shadeColor = -9148330;
            if (color == -12570845) {
                shadeColor = -9148330;
            } else if (color == -12570845) {
                shadeColor = -9148330;
            }
            g.setColor(color);
            // The left edge moves 2 pixels per screen row, the 2:1 slope of a tile diamond. The
            // first band grows 4 pixels a row from the top corner, the second keeps its width and
            // slides toward the lower side corner, and the third shrinks 4 a row to the bottom
            // corner.
            int stepX = -2;
            int width = 4;
            int growth = 4;
            int edge = 0;
            while (edge < 3) {
                if (edge == 1) {
                    if (leftSide == 0) {
                        stepX = 2;
                    }
                    growth = 0;
                } else if (edge == 2) {
                    if (leftSide == 1) {
                        stepX = 2;
                    }
                    growth = -4;
                }
                edge++;
                int edgeEnd;
                // A band ending above the top margin is skipped in one step by advancing x, y and
                // width as if its rows had been drawn.
                if ((edgeEnd = edgeY[edge]) < topMargin) {
                    int skip = edgeEnd - y;
                    y += skip;
                    x += stepX * skip;
                    width += growth * skip;
                    continue;
                }
                if (edgeEnd > viewHeight) {
                    edgeEnd = viewHeight;
                }
                for (; y < edgeEnd; y++) {
                    int right = x + width;
                    // A split roof paints the part of each row past the bottom corner's x in the
                    // shade color.
                    if (split && right >= edgeX[3] && x < edgeX[3]) {
                        g.setColor(shadeColor);
                        if (edgeX[3] >= edgeX[0]) {
                            g.fillRect(edgeX[3], y, right - edgeX[3], 1);
                            g.setColor(color);
                            g.fillRect(x, y, edgeX[3] - x, 1);
                        } else {
                            g.fillRect(x, y, edgeX[3] - x, 1);
                            g.setColor(color);
                            g.fillRect(edgeX[3], y, right - edgeX[3], 1);
                        }
                    } else {
                        g.fillRect(x, y, width, 1);
                    }
                    width += growth;
                    x += stepX;
                }
                // Reaching the bottom of the view ends the drawing.
                if (edgeEnd == viewHeight) {
                    return;
                }
            }
        }
    }

    /**
     * Lays one straight wall, along x when width >= height and along y otherwise, once per level.
     * Outer walls get windows: between the first and last tiles, each cycle of windows + gaps
     * tiles starts with windows face tiles. For example, length 8 with 2 windows and 1 gap gives W
     * F F W F F W W.
     */
    private void buildWall(int x, int y, int width, int height, int levels, int style, boolean outer, int pattern) {
        int top;
        // Lowers minScrollY to the wall's top so the camera can scroll up far enough to show it.
        if ((top = wallTop(x, y, 0) - 9) < minScrollY) {
            minScrollY = top;
        }
        int length = width;
        int stepX = 1;
        int stepY = 0;
        if (height > width) {
            length = height;
            stepX = 0;
            stepY = 1;
        }
        int level = 0;
        while (level < levels) {
            int col = x;
            int row = y;
            // Level 0 reads its face style from bits 12-15 of style and level 1 from bits 8-11;
            // the window and gap counts sit 6 bits further per level in pattern.
            int faceStyle = style >> 12 - level * 4 & 0xf;
            int windowBits = pattern >> 7 + level * 6;
            int gapBits = pattern >> 10 + level * 6;
            int windows = windowBits & 7;
            int gaps = gapBits & 7;
            if (!outer) {
                windows = 0;
            }
            int period = gaps + windows;
            int wall = wallTile(style, outer, level);
            byte face = faceTileTable[faceStyle << 1];
            byte altFace = faceTileTable[faceStyle << 1 | 1];
            int counter = 0;
            int altMask = 1 << 4 + level;
            // Pattern bit 4 + level picks the alternate face tile when the table has one; face
            // style 12 above ground always uses tile 36.
            if (altFace != -1 && (pattern & altMask) == altMask) {
                face = altFace;
            }
            if (faceStyle == 12 && level > 0) {
                face = 36;
            }
            int remaining = length;
            while (true) {
                if (remaining <= 0) {
                    // Outer walls of tile 30 or 25 get cap tile 29 or 26 at both ends.
                    if (outer) {
                        int cap = -1;
                        int last = length - 1;
                        if (wall == 30) {
                            cap = 29;
                        } else if (wall == 25) {
                            cap = 26;
                        }
                        if (cap != -1) {
                            placeWall(x, y, level, cap);
                            placeWall(x + stepX * last, y + stepY * last, level, cap);
                        }
                    }
                    level++;
                    break;
                }
                int tile = wall;
                if (windows != 0 && remaining != length && remaining != 1) {
                    if (counter < windows) {
                        tile = face;
                    }
                    if (++counter == period) {
                        counter = 0;
                    }
                }
                placeWall(col, row, level, tile);
                col += stepX;
                row += stepY;
                remaining--;
            }
        }
    }

    private int innerWallTile(int style) {
        return innerWallTiles[style >> 16 & 0xf];
    }

    /**
     * Outer walls use their level's style field (bits 12-15 for level 0, 8-11 for level 1) through
     * outerWallTiles; inner walls use bits 16-19 through innerWallTiles at every level.
     */
    private int wallTile(int style, boolean outer, int level) {
        if (outer) {
            return outerWallTiles[style >> 12 - level * 4 & 0xf];
        }
        return innerWallTile(style);
    }

    // Advances the clock and shows every roof except the one the player stands under.
    public final void update(int delta) {
        // The player is object 1, and [5]'s low half is its tile. The second region byte applies
        // when the x fraction is at most the y fraction, otherwise the low byte.
        int[] player = objectData[1];
        frameClock += delta;
        int tile = player[5] & 0xffff;
        int regions = tileOccupants[tile];
        if ((player[1] & 0x1fff) <= (player[2] & 0x1fff)) {
            regions >>= 8;
        }
        // Outside any room the lookup reads node 0, whose group is 0; regionVisible[0] is never
        // set, so no roof is drawn for it.
        int group = regionNodes[(regions & 0x3f) << 4];
        for (int n = 1; n < regionMax; n++) {
            regionVisible[n] = 1;
        }
        regionVisible[group] = 0;
    }

    /**
     * Reads a 7-bit tile id field at the given shift.
     */
    private final int tileField(int value, int shift) {
        return value >> shift & 0x7f;
    }

    /**
     * Centres the view on the focus object, optionally shaking it by -8..8 pixels per axis.
     * Vertically it is clamped between minScrollY and maxScrollY minus the visible height;
     * horizontally it is clamped to 0 on the left and to mapPixelWidth minus the width on the
     * right.
     */
    private void updateScroll(boolean shake) {
        int height = this.viewHeight;
        int width = this.viewWidth;
        int visibleHeight = height - topMargin;
        int fx = objectData[focusIndex][1];
        int fy = objectData[focusIndex][2];
        scrollX = screenX(fx, fy) - (width >> 1);
        scrollY = screenY(fx, fy) - (visibleHeight >> 1);
        if (shake) {
            scrollX += nextRandom() % 17 - 8;
            scrollY += nextRandom() % 17 - 8;
        }
        if (scrollY < minScrollY) {
            scrollY = minScrollY;
        } else if (scrollY + visibleHeight > maxScrollY) {
            scrollY = maxScrollY - visibleHeight;
        }
        if (scrollX < 0) {
            scrollX = 0;
            return;
        }
        if (scrollX + width > mapPixelWidth) {
            scrollX = mapPixelWidth - width;
        }
    }

    public final void paint(Graphics g) {
        int height = this.viewHeight;
        int width = this.viewWidth;
        int visibleHeight = height - topMargin;
        g.setClip(viewX, topMargin, width, visibleHeight);
        // A pending flash replaces this frame with a white fill and clears itself; nothing else is
        // drawn.
        if (!flashPending) {
            hasCrosshair = false;
            // The view shakes while shakeEnd is ahead of the clock.
            updateScroll(this.shakeEnd > frameClock);
            drawFloorCache(g);
            // Rows are computed again because the floor cache consumed firstRow. The area is wider
            // here: 36 pixels each side and 105 more below, so tiles just outside whose walls and
            // sprites rise into view still get drawn.
            int rowsHeight = visibleHeight;
            rowsHeight += 105;
            computeVisibleRows(scrollX - 36, scrollY, width + 72, rowsHeight);
            // From here on scrollY includes the top margin, so screenY - scrollY lands inside the
            // map area; the next updateScroll recomputes it.
            scrollY -= topMargin;
            // checkHiddenObject refills hiddenObjects while drawTiles runs.
            hiddenCount = 0;
            drawTiles(g);
            drawRegions(g);
            if (!hideOverlay) {
                if (hiddenCount > 0) {
                    drawHiddenMarkers(g);
                }
                if (selectedIndex != 0) {
                    drawOffscreenPointer(g);
                }
                // The crosshair is drawn last, over everything, for the targeted object found
                // while drawing chains.
                if (hasCrosshair) {
                    drawCrosshair(crosshairX, crosshairY, crosshairImage, g);
                    return;
                }
            }
        } else {
            g.setColor(-1);
            g.fillRect(viewX, topMargin, width, visibleHeight);
            flashPending = false;
        }
    }

    private void drawTiles(Graphics g) {
        // First pass: collect the tiles whose objects must be drawn, in drawing order.
        int count = 0;
        // For an object wider than one tile, the column just left of its footprint is checked one
        // and two rows below. A head there at least that many tiles tall is flagged (bit 31) and
        // queued ahead of this tile, since its footprint reaches up into these rows.
        int rowStart = firstRow * mapCols;
        int spanIndex = firstRow << 1;
        for (int row = firstRow; row <= lastRow; row++) {
            int col = rowSpans[spanIndex++];
            int lastCol = rowSpans[spanIndex++];
            int tile = rowStart + col;
            for (; col <= lastCol; col++) {
                int obj;
                if ((obj = tileOccupants[tile] >> 20) != 0) {
                    int objWidth = (objectData[obj][0] & 0xf000000) >> 24;
                    if (col > objWidth) {
                        objWidth++;
                        int below = tile - objWidth + mapCols;
                        int belowCol = col - objWidth;
                        int belowRow = row + 1;
                        int nextSpan = spanIndex;
                        for (int depth = 1; depth <= 2; depth++) {
                            if (belowRow <= lastRow) {
                                int spanStart = rowSpans[nextSpan++];
                                int spanEnd = rowSpans[nextSpan++];
                                int other;
                                if (belowCol >= spanStart && belowCol <= spanEnd && (other = tileOccupants[below] >> 20) != 0
                                        && (objectData[other][0] & 0xf0000000) >> 28 >= depth) {
                                    objectData[other][3] |= 0x80000000;
                                    drawOrder[count++] = (short) below;
                                }
                                belowRow++;
                                below += mapCols;
                            }
                        }
                    }
                    // A head already flagged by an earlier tile is not queued twice.
                    if ((objectData[obj][3] & 0x80000000) == 0) {
                        drawOrder[count++] = (short) tile;
                    }
                }
                tile++;
            }
            rowStart += mapCols;
        }
        // The -1 end marker compares as 65535 after masking, larger than any tile index, so the
        // do-while below stops on it.
        drawOrder[count] = -1;
        // Second pass: walls, objects and floor effects.
        int orderIndex = 0;
        int rowBase = firstRow * mapCols;
        int spanPos = firstRow << 1;
        for (int row = firstRow; row <= lastRow; row++) {
            int col = rowSpans[spanPos++];
            int lastCol = rowSpans[spanPos++];
            int tile = rowBase + col;
            for (; col <= lastCol; col++) {
                // A tile with a ground wall draws its wall stack and bullet holes; its objects and
                // effects are not drawn.
                if (!drawWalls(col, row, tile, g)) {
                    // Draws every queued chain up to and including this tile, including those the
                    // first pass pulled forward.
                    if (tile == (drawOrder[orderIndex] & 0xffff)) {
                        do {
                            int orderTile = drawOrder[orderIndex] & 0xffff;
                            int obj = tileOccupants[orderTile] >> 20;
                            int visibleTiles = 1;
                            // Counts footprint tiles not hidden under a drawn roof; a chain whose
                            // whole footprint is hidden is skipped and its flag cleared. The
                            // selected object is always drawn when its type is 9 or above.
                            if (selectedIndex != obj || (objectData[obj][0] & 0xff) < 9) {
                                int objHeight = (objectData[obj][0] & 0xf0000000) >> 28;
                                int objWidth = (objectData[obj][0] & 0xf000000) >> 24;
                                visibleTiles = (objHeight + 1) * (objWidth + 1);
                                int left = (objectData[obj][1] >> 13) - objWidth;
                                int top = (objectData[obj][2] >> 13) - objHeight;
                                int lineStart = top * mapCols + left;
                                for (; objHeight >= 0; objHeight--) {
                                    int pos = lineStart;
                                    for (int n = objWidth; n >= 0; n--) {
                                        int occupant;
                                        if (((occupant = tileOccupants[pos]) & 0x40) != 0) {
                                            if (isRegionVisible(regionNodes[(occupant & 0x3f) << 4])) {
                                                visibleTiles--;
                                            } else if (isRegionVisible(regionNodes[(occupant >> 8 & 0x3f) << 4])) {
                                                visibleTiles--;
                                            }
                                        }
                                        pos++;
                                    }
                                    lineStart += mapCols;
                                }
                            }
                            if (visibleTiles != 0) {
                                drawObjectChain(tileOccupants[orderTile] >> 20, g);
                            } else {
                                objectData[tileOccupants[orderTile] >> 20][3] &= 0x7fffffff;
                            }
                            orderIndex++;
                        } while ((drawOrder[orderIndex] & 0xffff) < tile);
                    }
                    int effect;
                    // An effect is live while its expiry is ahead of the clock, and age counts
                    // down. Types 0x20000000 and 0x30000000 play sprite 35 or 49 through
                    // drawEffect. Any other type loops four frames of sprite 9, changing every 256
                    // units, during its last 6000.
                    if ((effect = tileInfo[tile] & 0xfffffff) > frameClock) {
                        int fx = col << 13 | 0x1000;
                        int fy = row << 13 | 0x1000;
                        int x = screenX(fx, fy) - scrollX;
                        int y = screenY(fx, fy) - scrollY;
                        int age = effect - frameClock;
                        if ((tileInfo[tile] & 0xf0000000) == 536870912) {
                            drawEffect(tile, age, x, y, 35, g);
                        } else if ((tileInfo[tile] & 0xf0000000) == 805306368) {
                            drawEffect(tile, age, x, y, 49, g);
                        } else if (age < 6000) {
                            drawSprite((age >> 8) & 3, x, y, 9, g);
                        }
                    }
                } else {
                    drawBulletHoles(tile, col, row, g);
                }
                tile++;
            }
            rowBase += mapCols;
        }
    }

    /**
     * Plays the animation while age is between 4600 and 6000, the first 1400 units of a 6000-unit
     * effect. Progress 0..1400 maps to frames 0..frames - 1: age 6000 gives frame 0 and age 4600
     * gives 1400 * 9 / 1401 = 8. Below 4600 it ends the effect by keeping only the type bits.
     */
    private void drawEffect(int tile, int age, int x, int y, int sprite, Graphics g) {
        if (age >= 4600) {
            int progress = 1400 - (age - 4600);
            int frames = 9;
            if (sprite == 49) {
                frames = 7;
            }
            drawSprite(progress * frames / 1401, x, y, sprite, g);
            return;
        }
        tileInfo[tile] &= 0xf0000000;
    }

    /**
     * Draws each hole as a dark pixel placed by a hash of tile, face and hole number, so holes
     * stay in place across frames. The east face (bits 7-9) starts 18 pixels right of the tile's
     * left edge and the south face (bits 10-12) at it. y follows each face's half-pixel slope
     * within the 35-pixel wall height.
     */
    private void drawBulletHoles(int tile, int col, int row, Graphics g) {
        if ((tileInfo[tile] & 0x1f80) != 0) {
            int x = tileLeft(col, row, 18) - scrollX;
            int y = wallTop(col, row, 0) - scrollY;
            int shift = 7;
            g.setColor(-14079454);
            for (int face = 0; face < 2; face++) {
                int holes = tileInfo[tile] >> shift & 7;
                int seed = (tile << 16) + (face << 8) + 19088743;
                if (face == 0) {
                    for (; holes > 0; holes--) {
                        int hash = (seed ^ holes << tile) & 0xfffffff;
                        int offset = hash % 18;
                        g.fillRect(offset + x, (hash >> 8) % 35 + y + 8 - (offset >> 1), 1, 1);
                    }
                } else {
                    for (; holes > 0; holes--) {
                        int hash = (seed ^ holes << tile) & 0xfffffff;
                        int offset = hash % 18;
                        g.fillRect(offset + x, (hash >> 8) % 35 + y + (offset >> 1), 1, 1);
                    }
                }
                x -= 18;
                shift += 3;
            }
        }
    }

    /**
     * Records a row's first (side 0) or last (side 1) visible column, clamped to the map; rows off
     * the map are ignored. Setting the first also sets the last, so a row reached only from the
     * left edges still has a one-column span.
     */
    private void setRowSpan(int col, int row, int side) {
        if (row >= 0 && row < mapRows) {
            if (side == 0) {
                if (col < 0) {
                    col = 0;
                }
            } else if (col >= mapCols) {
                col = mapCols - 1;
            }
            int pos = row << 1;
            rowSpans[pos | side] = col;
            if (side == 0) {
                rowSpans[pos | 1] = col;
            }
        }
    }

    // Computes, for each map row, the range of columns covering the given screen rectangle.
    private void computeVisibleRows(int x, int y, int width, int height) {
        // Walks the rectangle's edges in tile space. From the top-right corner it goes left along
        // the top edge, then down the left edge, recording first columns. From the bottom-left
        // corner it goes right along the bottom edge, then up the right edge, recording last
        // columns. Tile diamonds are 36 by 18 pixels, so the tests use half-sizes 18 and 9.
        int right = x + width - 1;
        int bottom = y + height - 1;
        int packed = screenToTile(right, y);
        // screenToTile biases both values by 16384 so negative tiles fit in 16 bits; the bias is
        // removed here.
        int col = (packed >> 16) - 16384;
        firstRow = (packed & 0xffff) - 16384;
        int edge = tileScreenX(col, firstRow);
        if (y - tileScreenY(col, firstRow) < 8) {
            setRowSpan(col, firstRow, 0);
            col--;
            edge -= 18;
        }
        int row = firstRow;
        int limit = x - 36;
        while (edge > limit) {
            setRowSpan(col, row, 0);
            edge -= 36;
            col--;
            row++;
        }
        int packedLeft = screenToTile(x, y);
        int leftCol = (packedLeft >> 16) - 16384;
        int leftRow = (packedLeft & 0xffff) - 16384;
        int leftEdge = tileScreenY(leftCol, leftRow);
        if (x - tileScreenX(leftCol, leftRow) < 18) {
            setRowSpan(leftCol, leftRow, 0);
            leftEdge += 9;
            leftRow++;
        }
        while (leftEdge <= bottom) {
            setRowSpan(leftCol, leftRow, 0);
            leftEdge += 18;
            leftCol++;
            leftRow++;
        }
        int packedBottom = screenToTile(x, bottom);
        int bottomCol = (packedBottom >> 16) - 16384;
        lastRow = (packedBottom & 0xffff) - 16384;
        int bottomEdge = tileScreenX(bottomCol, lastRow);
        setRowSpan(bottomCol, lastRow, 0);
        if (x - bottomEdge < 18) {
            setRowSpan(bottomCol - 1, lastRow, 0);
        }
        if (bottom - tileScreenY(bottomCol, lastRow) > 8) {
            setRowSpan(bottomCol, lastRow, 1);
            bottomEdge += 18;
            bottomCol++;
        }
        int bottomRow = lastRow;
        while (bottomEdge <= right) {
            setRowSpan(bottomCol, bottomRow, 1);
            bottomEdge += 36;
            bottomCol++;
            bottomRow--;
        }
        int packedCorner = screenToTile(right, bottom);
        int cornerCol = (packedCorner >> 16) - 16384;
        int cornerRow = (packedCorner & 0xffff) - 16384;
        int cornerEdge = tileScreenY(cornerCol, cornerRow);
        if (right - tileScreenX(cornerCol, cornerRow) >= 18) {
            setRowSpan(cornerCol, cornerRow, 1);
            cornerRow--;
            cornerEdge -= 9;
        }
        y -= 17;
        while (cornerEdge > y) {
            setRowSpan(cornerCol, cornerRow, 1);
            cornerEdge -= 18;
            cornerCol--;
            cornerRow--;
        }
        // Only the row range is clamped to the map here; columns were clamped in setRowSpan.
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastRow >= mapRows) {
            lastRow = mapRows - 1;
        }
    }

    /**
     * Draws every object in the chain from obj in link order, clearing the head's queued flag
     * first. The type picks the sprite and frame; actors go through drawActor and are checked for
     * being hidden. A drawn object equal to owner.targetUnit becomes the crosshair anchor.
     */
    public final void drawObjectChain(int obj, Graphics g) {
        objectData[obj][3] &= 0x7fffffff;
        int[] data;
        do {
            data = objectData[obj];
            int fx = data[1];
            int fy = data[2];
            int x = screenX(fx, fy) - scrollX;
            int y = screenY(fx, fy) - scrollY;
            int frame = -1;
            int sprite = -1;
            int drawn = -1;
            int direction = data[3] & 0xf;
            int type;
            switch (type = data[0] & 0xff) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    {
                        // Type 1 draws a shadow and then sprite 25: frame 2 with a zero state,
                        // otherwise its stored frame. When it is targeted and the frame is 0,
                        // frame bit 1 is ORed in for later frames.
                        if (type == 1) {
                            drawSprite(0, x, y, 16, g);
                            if ((data[0] & 0xff0000) == 0) {
                                sprite = 25;
                                frame = 2;
                                break;
                            }
                            sprite = 25;
                            frame = (data[3] & 0x7f0000) >> 16;
                            if (owner.targetUnit == obj && frame == 0) {
                                setObjectSprite(obj, 25, 1, false);
                            }
                            break;
                        }
                        drawn = drawActor(data, x, y, (data[3] & 0x3f800000) >> 23, g);
                        break;
                    }
                case 7:
                    {
                        sprite = 8;
                        frame = 0;
                        // Math.abs keeps the remainder non-negative even for a negative clock; the
                        // second frame shows for the last quarter of each 2000 units.
                        if (Math.abs(frameClock) % 2000 > 1500) {
                            frame++;
                        }
                        drawSprite(0, x, y, 16, g);
                        break;
                    }
                case 8:
                    {
                        sprite = 8;
                        frame = 2;
                        drawSprite(0, x, y, 16, g);
                        break;
                    }
                case 14:
                    sprite = 40;
                    drawPointer(data, spriteBase[40], g);
                    frame = 0;
                    break;
                case 19:
                case 37:
                case 39:
                case 40:
                case 41:
                    break;
                case 23:
                    {
                        sprite = 53;
                        int clock = Math.abs(frameClock);
                        // The mirror bit of [3] selects frames 2-3 instead of 0-1, and the second
                        // of each pair shows for half of every 5000 units.
                        if (((data[3] & ~0xffff) & 0x40000000) == 1073741824) {
                            frame = 2;
                        } else {
                            frame = 0;
                        }
                        if (clock % 5000 > 2500) {
                            frame++;
                        }
                        break;
                    }
                case 26:
                    {
                        sprite = 10;
                        frame = 1;
                        if (Math.abs(frameClock) % 1000 > 500) {
                            frame = 4;
                        }
                        break;
                    }
                case 28:
                    {
                        int col = fx >> 13;
                        int row = fy >> 13;
                        // On the owner's countdown tile, shows sprite 24 with the countdown in
                        // whole thousands above it. Otherwise it draws a diamond outline that
                        // blinks between two colors every 128 units.
                        if (owner.timer > 0 && col == owner.rallyX && row == owner.rallyY) {
                            sprite = 24;
                            frame = 0;
                            int tileX = tileScreenX(col, row) - scrollX;
                            int tileY = tileScreenY(col, row) - scrollY;
                            owner.drawNumber(owner.timer / 1000, 0, tileX + 18, tileY - 9, g);
                            break;
                        }
                        int color = -65536;
                        if ((frameClock >> 7 & 1) == 0) {
                            color = -256;
                        }
                        g.setColor(color);
                        drawTileMarker(fx >> 13, fy >> 13, g);
                        break;
                    }
                case 29:
                    {
                        sprite = 55;
                        int clock = Math.abs(frameClock);
                        frame = 0;
                        int phase;
                        // Cycles frames 0, 1, 2, 1 over 4000 units, changing every 1000.
                        if ((phase = clock % 4000) > 3000) {
                            frame++;
                            break;
                        }
                        if (phase > 2000) {
                            frame += 2;
                            break;
                        }
                        if (phase > 1000) {
                            frame++;
                        }
                        break;
                    }
                case 38:
                    {
                        sprite = 10;
                        frame = 2;
                        if (Math.abs(frameClock) % 1000 > 500) {
                            frame = 5;
                        }
                        break;
                    }
                case 42:
                    {
                        sprite = 17;
                        // Frame 0 or 1 from the value in bits 8 and up: 2 * value / 221, so 110
                        // gives 0 and 111 gives 1.
                        frame = ((data[0] & ~0xff) >> 8) * 2 / 221;
                        break;
                    }
                case 43:
                case 44:
                    {
                        drawSprite(0, x, y, 16, g);
                        if (type == 43) {
                            sprite = 7;
                        } else {
                            sprite = 32;
                        }
                        frame = 0;
                        // Directions 4 and above use the mirrored frame; the sprite is raised by
                        // bounceOffset.
                        if (direction >= 4) {
                            frame = 1073741824;
                        }
                        y -= bounceOffset(data);
                        break;
                    }
                default:
                    {
                        int spriteBits = data[3] & 0x3f800000;
                        int frameBits = data[3] & 0x7f0000;
                        sprite = spriteBits >> 23;
                        frame = frameBits >> 16;
                        if ((data[3] & 0x40000000) != 0) {
                            frame |= 0x40000000;
                        }
                        break;
                    }
            }
            // drawSprite returns -1 for off-screen images, so those never become the crosshair
            // anchor.
            if (frame != -1) {
                frame = drawSprite(frame, x, y, sprite, g);
            } else if (drawn != -1) {
                frame = drawn;
                checkHiddenObject(obj, frame);
                int health;
                // Types below 9 with a non-zero value in the low half of [9] get a status icon.
                if (type < 9 && (health = data[9] & 0xffff) > 0) {
                    drawStatusIcon(x, y, health, g);
                }
            }
            if (frame != -1 && owner.targetUnit == obj) {
                crosshairX = x;
                crosshairY = y;
                crosshairImage = frame;
                hasCrosshair = true;
            }
        } while ((obj = (data[3] & 0xfff0) >> 4) != 0);
    }

    /**
     * Lifts the object along a sine arc plus a steady rise, from the elapsed value in bits 8 and
     * up of [0] against the total in [4]. The rise goes linearly from 0 to 14 pixels, and the arc
     * uses table steps 128..0 (half a turn). For example, total 1000 and elapsed 500 give 7 +
     * (16384 * (43 + 5) >> 15) = 31. Elapsed must stay within 0..total.
     */
    private int bounceOffset(int[] data) {
        int value = data[0] & ~0xff;
        int total = data[4];
        int elapsed = value >> 8;
        int rise = 14 * elapsed / data[4];
        int phase = (total - elapsed) * 128 / data[4];
        int amplitude = total * 43 >> 13;
        return rise + (sineTable[phase] * (43 + amplitude) >> 15);
    }

    public final int occupantAt(int tile) {
        return tileOccupants[tile] >> 20;
    }

    public final int nextInChain(int obj) {
        return (objectData[obj][3] & 0xfff0) >> 4;
    }

    /**
     * Marks every tile with squared distance <= radius² from (x, y) with an effect expiring
     * duration units from now, type in the top four bits. Hole counts are overwritten and the zone
     * is kept. With jitter, expiry varies by up to a quarter of distSq * jitter / radius² either
     * way: radius 3, jitter 4000 at distance 3 varies by ±1000.
     */
    public final void spreadEffect(int x, int y, int radius, int type, int duration, int jitter) {
        int centerX = x;
        int centerY = y;
        int bottom = y + radius;
        int right = x + radius;
        int top = y - radius;
        int left = x - radius;
        if (top < 0) {
            top = 0;
        }
        if (left < 0) {
            left = 0;
        }
        if (bottom >= mapRows) {
            bottom = mapRows - 1;
        }
        if (right >= mapCols) {
            right = mapCols - 1;
        }
        int radiusSq = radius * radius;
        int value = (duration | type) + frameClock;
        for (; top <= bottom; top++) {
            int tile = top * mapCols + left;
            int dy = top - centerY;
            int dySq = dy * dy;
            for (int col = left; col <= right; col++) {
                int dx = col - centerX;
                int distSq = dx * dx + dySq;
                if (distSq <= radiusSq) {
                    int zone = tileInfo[tile] & 0x7f;
                    tileInfo[tile] = value;
                    int spread;
                    if (radiusSq != 0 && (spread = distSq * jitter / radiusSq) != 0) {
                        tileInfo[tile] += (nextRandom() % spread >> 1) - (spread >> 2);
                    }
                    tileInfo[tile] &= ~0x7f;
                    tileInfo[tile] |= zone;
                }
                tile++;
            }
        }
    }

    /**
     * Destroys ground walls and damages tiles in range, then lays effects. Radius above 2 covers
     * the whole circle with a 6000-unit type 0x10000000 effect. The centre gets a 6000 - jitter
     * effect of type 0x30000000 for radius 2 and up, otherwise 0x20000000. A 1000-unit shake is
     * set, extended by 1000 with a white flash frame from radius 3.
     */
    public final void explode(int x, int y, int radius, int jitter, int source) {
        blastArea(x, y, radius, source);
        if (radius <= 2) {
            if (radius >= 3) {
                spreadEffect(x, y, radius, 268435456, 6000, 4000);
            }
        } else {
            spreadEffect(x, y, radius, 268435456, 6000, 0);
        }
        if (radius >= 0) {
            this.shakeEnd = frameClock + 1000;
            if (radius >= 0) {
                if (radius >= 2) {
                    spreadEffect(x, y, 0, 805306368, 6000 - jitter, jitter);
                } else {
                    spreadEffect(x, y, 0, 536870912, 6000 - jitter, jitter);
                }
            }
            if (radius >= 3) {
                flashPending = true;
                this.shakeEnd += 1000;
            }
            owner.vibrate(200);
        }
    }

    /**
     * Draws a one-tile diamond outline with 2-pixel dots in the current color: 8 rows widening
     * from a point 16 pixels in to the full 36-pixel width, a middle row, then 8 rows narrowing
     * back.
     */
    public final void drawTileMarker(int col, int row, Graphics g) {
        int x = tileScreenX(col, row) - scrollX;
        int y = tileScreenY(col, row) - scrollY;
        int center = x + 16;
        int left = center;
        int right = center + 2;
        for (int n = 0; n < 8; n++) {
            g.fillRect(left, y, 2, 2);
            g.fillRect(right, y, 2, 2);
            y++;
            left -= 2;
            right += 2;
        }
        g.fillRect(left, y, 2, 1);
        g.fillRect(right, y, 2, 1);
        y--;
        for (int n = 0; n < 8; n++) {
            y++;
            left += 2;
            right -= 2;
            g.fillRect(left, y, 2, 2);
            g.fillRect(right, y, 2, 2);
        }
    }

    // Remembers objects hidden behind a roof or wall so a marker can be drawn over them.
    private void checkHiddenObject(int obj, int frame) {
        int[] data = objectData[obj];
        int fx = data[1];
        int fy = data[2];
        boolean hidden = false;
        int tile = data[5] & 0xffff;
        int subX = fx & 0x1fff;
        int subY = fy & 0x1fff;
        int regions = tileOccupants[tile];
        // Uses the same half-tile rule as update to pick the region byte.
        if (subX <= subY) {
            regions >>= 8;
        }
        int region;
        // The object counts as hidden under a drawn roof, or behind a ground wall on the tile
        // south-east of it. It also counts as hidden behind the east or south neighbour, whichever
        // faces the half it stands in.
        if ((region = regions & 0x3f) != 0 && isRegionVisible(region)) {
            hidden = true;
        } else {
            int col = fx >> 13;
            int row = fy >> 13;
            int lastCol = mapCols - 1;
            int lastRowIndex = mapRows - 1;
            if (col < lastCol && row < lastRowIndex && hasWall(tile + mapCols + 1, 0)) {
                hidden = true;
            } else if (col < lastCol && subX > subY && hasWall(tile + 1, 0)) {
                hidden = true;
            } else if (row < lastRowIndex && subX <= subY && hasWall(tile + mapCols, 0)) {
                hidden = true;
            }
        }
        if (hidden) {
            // frame is the image index from drawSprite, and obj goes to bits 16 and up, so image
            // indices must fit in 16 bits.
            hiddenObjects[hiddenCount++] = frame | obj << 16;
        }
    }

    /**
     * After all tiles are drawn, puts a colored square, 8 pixels by default, at the centre of each
     * hidden object's sprite. For types below 9, the value in [9] blends the color toward white
     * and grows the square. blend = value * 33554 >> 16, so 250 gives 127 and a size of 11, and
     * 500 gives 255 and a size of 15.
     */
    private void drawHiddenMarkers(Graphics g) {
        for (int n = 0; n < hiddenCount; n++) {
            int entry = hiddenObjects[n];
            int obj = (entry & 0xfff0000) >> 16;
            int frame = entry & 0xf000ffff;
            int[] data = objectData[obj];
            int fx = data[1];
            int fy = data[2];
            int x = screenX(fx, fy) - scrollX;
            int y = screenY(fx, fy) - scrollY;
            int info = spriteData[frame];
            Image image = tileImages[frame];
            int top = y + (((info & 0xff000) >> 12) - 127);
            int left = x + (((info & 0xff0) >> 4) - 127);
            int type = data[0] & 0xff;
            int color = markerColor(type);
            int size = 8;
            int health;
            if (type < 9 && (health = data[9] & 0xffff) > 0) {
                int blend = (health >> 0) * 33554 >> 16;
                int keep = 256 - blend;
                color = 0xff000000 | (16711680 * blend >> 8) + ((color & 0xff0000) * keep >> 8) & 0xff0000
                        | (65280 * blend >> 8) + ((color & 0xff00) * keep >> 8) & 0xff00
                        | (255 * blend >> 8) + ((color & 0xff) * keep >> 8);
                size = 8 + (8 * blend >> 8);
            }
            g.setColor(color);
            g.fillRect(left + (image.getWidth() - size >> 1), top + (image.getHeight() - size >> 1), size, size);
        }
    }

    // Draws one frame of a sprite if it is on screen; returns the image index or -1.
    public final int drawSprite(int frame, int x, int y, int sprite, Graphics g) {
        // A mirrored frame counts back from the sprite's last image: frame 2 of an 8-frame sprite
        // uses image base + 5.
        int index = frame & 0xbfffffff;
        if ((frame & 0x40000000) != 0) {
            index = spriteCounts[sprite] - index - 1;
        }
        int imageIndex = index + spriteBase[sprite];
        int info = spriteData[imageIndex];
        Image image = tileImages[imageIndex];
        int top;
        int left;
        // Culls against the map area using the image size and its stored offsets.
        if ((top = y + (((info & 0xff000) >> 12) - 127)) < viewHeight && top + image.getHeight() > topMargin
                && (left = x + (((info & 0xff0) >> 4) - 127)) < viewWidth && left + image.getWidth() > viewX) {
            g.drawImage(image, left, top, 20);
            return imageIndex;
        }
        return -1;
    }

    /**
     * Picks one of four frames from the action progress in bits 16 and up of [8], measured against
     * unitTypes[5][4]. Progress 0 gives frame 3 and progress at the total gives 0; with total 300
     * and progress 150, 3 - 600 / 301 = 2. Direction pairs 2-3, 4-5 and 6-7 add 4, 8 and 12.
     */
    private int actionFrame(int[] data) {
        int value = data[8];
        int direction = data[3] & 0xf;
        int progress = value >> 16;
        int total = owner.unitTypes[5][4];
        int frame = 3 - progress * 4 / (total + 1);
        switch (direction) {
            case 2:
            case 3:
                frame += 4;
                break;
            case 4:
            case 5:
                frame += 8;
                break;
            case 6:
            case 7:
                frame += 12;
                break;
            default:
                break;
        }
        return frame;
    }

    /**
     * Draws an actor only when the top nibble of [5] is set. A non-zero state draws a shadow and
     * the body, first swapping in state sprites: the player's 3 becomes its weapon sprite, 47 or
     * action sprite 28, and 4, 5, 6 become 29, 30, 34. A zero state draws a corpse image facing
     * the opposite way. Only living actors return an image index.
     */
    private int drawActor(int[] data, int x, int y, int sprite, Graphics g) {
        if ((data[5] & 0xf0000000) != 0) {
            int state = data[0] & 0xff0000;
            int direction = data[3] & 0xf;
            if (state != 0) {
                drawSprite(0, x, y, 16, g);
                if (sprite == 31 && state == 786432) {
                    return drawSprite(actionFrame(data), x, y, 27, g);
                }
                if (sprite == 3) {
                    int weapon = (objectData[1][4] & 0xfff0) >> 4;
                    if (state == 327680 || state == 131072) {
                        if (weapon == 2) {
                            sprite = 48;
                        } else {
                            sprite = 26;
                        }
                    }
                    if (state == 983040) {
                        return drawSprite(actionFrame(data), x, y, 28, g);
                    }
                    if (state == 786432) {
                        sprite = 47;
                    }
                } else if (state == 327680 || state == 524288) {
                    if (sprite == 6) {
                        sprite = 34;
                    } else if (sprite == 5) {
                        sprite = 30;
                    } else if (sprite == 4) {
                        sprite = 29;
                    }
                }
                return drawAnimatedActor(data, x, y, sprite, g);
            }
            int frame = 0;
            int corpse;
            if (sprite != 29 && sprite != 4) {
                if (sprite != 6 && sprite != 4) {
                    if (sprite != 5 && sprite != 30) {
                        if (sprite == 37) {
                            corpse = 38;
                        } else if (sprite != 3 && sprite != 26 && sprite != 48 && sprite != 47 && sprite != 28) {
                            corpse = 20;
                        } else {
                            corpse = 19;
                        }
                    } else {
                        corpse = 20;
                    }
                } else {
                    corpse = 21;
                }
            } else {
                corpse = 22;
            }
            if (corpse == 19) {
                if (corpse == 38) {
                    return -1;
                }
                // Corpse sprite 19 has four frames, so the reversed direction is halved; other
                // corpses use all eight directions.
                frame = (direction + 4 & 7) >> 1;
            } else if (corpse != 38) {
                frame = direction + 4 & 7;
            }
            drawSprite(frame, x, y, corpse, g);
        }
        return -1;
    }

    private void drawCrosshair(int x, int y, int frame, Graphics g) {
        int mode;
        // Only while aimMode is non-zero. The gap between the marks grows with the player's action
        // progress, up to 3 pixels at the weapon's cooldown. Outside mode 2 it also grows with
        // alertTimer once chaseCount passes the weapon's threshold. Mode 2 starts tighter, moves
        // the mark up a quarter of the sprite height and draws its second pass in another color.
        if ((mode = owner.aimMode) != 0) {
            int info = spriteData[frame];
            Image image = tileImages[frame];
            int top = y + (((info & 0xff000) >> 12) - 127);
            int left = x + (((info & 0xff0) >> 4) - 127);
            int centerX = left + (image.getWidth() >> 1);
            int weaponBits;
            if ((weaponBits = objectData[1][4] & 0xfff0) != 10) {
                int centerY = top + (image.getHeight() >> 1);
                int weapon = weaponBits >> 4;
                int cooldown = owner.upgradeTable[weapon][1];
                int progress = 0;
                if ((objectData[1][0] & 0xff0000) == 327680) {
                    progress = objectData[1][8] >> 16;
                }
                boolean close = false;
                int gap = 3 * progress / cooldown;
                centerY += 2;
                g.setColor(-12429213);
                if (mode == 2) {
                    close = true;
                    centerY -= image.getHeight() >> 2;
                    gap += 10;
                } else {
                    gap += 14;
                    if (owner.chaseCount > owner.upgradeTable[weapon][3]) {
                        gap += owner.alertTimer * 14 / (cooldown + 500);
                    }
                }
                // Drawn twice: a shadow, then the colored crosshair one pixel higher.
                for (int pass = 0; pass < 2; pass++) {
                    // Weapon 0 draws four bars, weapon 1 four corner brackets, and other weapons
                    // four chevrons.
                    if (weapon == 0) {
                        g.fillRect(centerX - gap, centerY, 6, 2);
                        g.fillRect(centerX + (gap - 6), centerY, 6, 2);
                        g.fillRect(centerX, centerY - gap, 2, 6);
                        g.fillRect(centerX, centerY + (gap - 6), 2, 6);
                    } else if (weapon != 1) {
                        for (int n = 0; n < 6; n++) {
                            int rightX = centerX + n;
                            int leftX = centerX - n;
                            int upY = centerY - n;
                            int downY = centerY + n;
                            g.fillRect(leftX, downY - gap, 2, 1);
                            g.fillRect(rightX, downY - gap, 2, 1);
                            g.fillRect(leftX, upY + gap, 2, 1);
                            g.fillRect(rightX, upY + gap, 2, 1);
                            int innerLeft = rightX - gap;
                            g.fillRect(innerLeft, upY, 2, 1);
                            g.fillRect(innerLeft, downY, 2, 1);
                            int innerRight = leftX + gap;
                            g.fillRect(innerRight, upY, 2, 1);
                            g.fillRect(innerRight, downY, 2, 1);
                        }
                    } else {
                        int cornerLeft = centerX - gap;
                        int cornerRight = centerX + gap;
                        int cornerTop = centerY - gap;
                        int cornerBottom = centerY + gap;
                        g.fillRect(cornerLeft, cornerTop + 2, 2, 4);
                        g.fillRect(cornerLeft + 1, cornerTop + 1, 2, 2);
                        g.fillRect(cornerLeft + 2 + 1, cornerTop, 4, 2);
                        g.fillRect(cornerRight, cornerTop + 2, 2, 4);
                        g.fillRect(cornerRight - 1, cornerTop + 1, 2, 2);
                        g.fillRect(cornerRight - 5, cornerTop, 4, 2);
                        g.fillRect(cornerLeft, cornerBottom - 5, 2, 4);
                        g.fillRect(cornerLeft + 1, cornerBottom - 2, 2, 2);
                        g.fillRect(cornerLeft + 2 + 1, cornerBottom - 1, 4, 2);
                        g.fillRect(cornerRight, cornerBottom - 5, 2, 4);
                        g.fillRect(cornerRight - 1, cornerBottom - 2, 2, 2);
                        g.fillRect(cornerRight - 5, cornerBottom - 1, 4, 2);
                    }
                    if (close) {
                        g.setColor(-65536);
                    } else {
                        g.setColor(-1);
                    }
                    centerY--;
                }
                return;
            }
        }
    }

    /**
     * A bob of -4..4 pixels that follows the sine table, one cycle per 3072 units (256 entries of
     * 12 units each).
     */
    private int bobOffset() {
        return sineTable[frameClock / 12 & 0xff] * 4 >> 14;
    }

    /**
     * Chooses the body frame for a living actor and draws it with any attack overlay. Sprites 26,
     * 48 and the listed action states have eight directions (frame count / 8 each); the rest have
     * four, so the direction is halved. Plain states advance a frame every 200 units, the player's
     * state 12 (0xc0000) every 500, and action states move to their second frame past half their
     * limit.
     */
    private int drawAnimatedActor(int[] data, int x, int y, int sprite, Graphics g) {
        int direction = data[3] & 0xf;
        int state = data[0] & 0xff0000;
        int type = data[0] & 0xff;
        short frameCount = spriteCounts[sprite];
        int framesPerDirection;
        if (state != 327680 && state != 1114112 && state != 524288 && sprite != 26 && sprite != 48) {
            framesPerDirection = frameCount / 4;
        } else {
            framesPerDirection = frameCount / 8;
        }
        int facing = direction;
        int overlayValue = -1;
        int overlayFrame = -1;
        int overlaySprite = 13;
        int overlayDirection = facing;
        if (state != 327680 && state != 1114112 && state != 524288 && sprite != 26 && sprite != 48 && sprite != 37) {
            facing = overlayDirection >> 1;
            overlayDirection |= 1;
        }
        int limit = 0;
        // The overlay shows only in the last span units of the action, where overlayValue =
        // progress - (limit - span) > 0. For the player, limit is the weapon's cooldown but at
        // least span; for example, limit 1000, span 250 and progress 900 give 150.
        if (state == 327680 || state == 524288 && type != 5 || type == 6 && (state == 327680 || state == 524288)) {
            int span = 250;
            int progress = data[8] >> 16;
            if (type == 4) {
                overlaySprite = 46;
            } else if (type == 6) {
                overlaySprite = 52;
                span = 750;
            }
            if (type == 0) {
                int weapon = (objectData[1][4] & ~0xffff) >> 16;
                limit = owner.upgradeTable[weapon][1];
                if (weapon == 1) {
                    span = 225;
                } else if (weapon == 2) {
                    span = 99;
                    overlaySprite = 46;
                }
                if (limit < span) {
                    limit = span;
                }
            } else {
                limit = owner.unitTypes[type >> 0][4];
            }
            if ((overlayValue = progress - (limit - span)) > 0) {
                int perDirection = spriteCounts[overlaySprite] >> 3;
                if (overlaySprite == 52) {
                    overlayFrame = overlayDirection * perDirection;
                    if ((overlayValue & 1) == 1) {
                        overlayFrame++;
                    }
                } else {
                    overlayFrame = overlayDirection * perDirection + (perDirection - 1 - overlayValue * perDirection / (span + 1));
                }
                // For facing directions 3-5 the overlay goes under the body; otherwise it is drawn
                // after it.
                if (direction >= 3 && direction <= 5) {
                    drawSprite(overlayFrame, x, y, overlaySprite, g);
                    overlayValue = -1;
                }
            } else {
                overlayValue = -1;
            }
        }
        int frame = facing;
        if (framesPerDirection > 1) {
            frame *= framesPerDirection;
            if (state != 327680 && state != 524288 && state != 131072 && state != 786432) {
                frame += (data[8] & 0xffff) / 200 % framesPerDirection;
            } else if (state == 786432 && type == 0) {
                frame += (data[8] & 0xffff) / 500 % framesPerDirection;
            } else {
                if (state != 131072 && (data[8] & ~0xffff) >> 16 > limit >> 1) {
                    frame++;
                }
            }
        }
        int drawn;
        // Type 6 ignores the computed frame and shows one of two poses per stance, depending on
        // the low nibble of [4].
        if (type == 6) {
            int pose;
            if ((pose = (data[4] & 0xf) >> 0) == 1) {
                if (state != 327680 && state != 524288) {
                    frame = 0;
                } else {
                    frame = 1;
                }
            } else if (pose == 7) {
                if (state != 327680 && state != 524288) {
                    frame = 3;
                } else {
                    frame = 2;
                }
            }
            drawn = drawSprite(frame, x, y, sprite, g);
        } else {
            drawn = drawSprite(frame, x, y, sprite, g);
        }
        // State 0xb0000 adds a four-frame loop of sprite 9 on top.
        if (state == 720896) {
            drawSprite(((data[8] & 0xffff) >> 8) % 4, x, y, 9, g);
        }
        if (overlayValue != -1) {
            drawSprite(overlayFrame, x, y, overlaySprite, g);
        }
        // Non-player actors with a value in bits 4-15 of [4] get the bobbing arrow.
        if (drawn != -1 && type != 0 && (data[4] & 0xfff0) >> 4 > 0) {
            drawPointer(data, drawn, g);
        }
        return drawn;
    }

    /**
     * 2 * value / 501 is 0 for values up to 250 and 1 up to 500, so frames 1 and 0 of sprite 12.
     */
    public final void drawStatusIcon(int x, int y, int value, Graphics g) {
        drawSprite(1 - 2 * value / 501, x, y, 12, g);
    }

    // Screen position of a fixed-point (13 fractional bits) map position.
    private int screenX(int fx, int fy) {
        // One tile (8192) in x moves 18 pixels right and one in y 18 left. The added 18 makes a
        // tile centre land half a tile right of tileScreenX, the middle of its 36-pixel box.
        return originX + 18 - ((fy - fx) * 18 >> 13);
    }

    /**
     * A tile centre maps to 9 * (row + col) + 9, the middle of its 18-pixel diamond.
     */
    private static final int screenY(int fx, int fy) {
        return (fy + fx) * 9 >> 13;
    }

    /**
     * True only when the tile has a wall height and a face or presence bit at that level;
     * placeWall sets both and removeWalls clears them.
     */
    public final boolean hasWall(int tile, int level) {
        if ((tileOccupants[tile] & 0x30000) == 0) {
            return false;
        }
        if ((tileFlags[tile] & 7 << 0 + level * 3) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Flag 2 clears the blocking and obstacle bits instead of setting blocking. Flag 8 applies the
     * change even on ground-wall tiles. Flag 4 also sets the obstacle bit on every in-bounds tile,
     * and tiles off the map are skipped.
     */
    private void setTileFlags(int x, int y, int width, int height, int flags) {
        int keepMask = -1;
        int setBits = 1073741824;
        int occupantMask = -1;
        if ((flags & 2) == 2) {
            keepMask = -1073741825;
            occupantMask = -524289;
            setBits = 0;
        }
        int bottom = height + y;
        int right = width + x;
        for (; y < bottom; y++) {
            for (int col = x; col < right; col++) {
                if (inBounds(col, y)) {
                    int tile = y * mapCols + col;
                    if ((flags & 8) == 8 || !hasWall(tile, 0)) {
                        tileFlags[tile] = tileFlags[tile] & keepMask | setBits;
                        tileOccupants[tile] &= occupantMask;
                    }
                    if ((flags & 4) == 4) {
                        tileOccupants[tile] |= 0x80000;
                    }
                }
            }
        }
    }

    /**
     * Returns 5 while a timed effect on the tile has less than 6000 units left, otherwise 0.
     */
    public final int hazardAt(int tile) {
        int effect;
        if ((effect = tileInfo[tile] & 0xfffffff) > frameClock && effect - frameClock < 6000) {
            return 5;
        }
        return 0;
    }

    /**
     * Blocked by the tile's own bit or by any object in its chain whose type has unitTypes[type][1]
     * == 0.
     */
    public final boolean isBlocked(int tile) {
        if ((tileFlags[tile] & 0x40000000) != 0) {
            return true;
        }
        for (int obj = tileOccupants[tile] >> 20; obj != 0; obj = (objectData[obj][3] & 0xfff0) >> 4) {
            int type = objectData[obj][0] & 0xff;
            if (owner.unitTypes[type][1] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * An obstacle by the tile's bit 19 or by any chained object whose type has unitTypes[type][4]
     * == 1.
     */
    public final boolean isObstacle(int tile) {
        if ((tileOccupants[tile] & 0x80000) != 0) {
            return true;
        }
        for (int obj = tileOccupants[tile] >> 20; obj != 0; obj = (objectData[obj][3] & 0xfff0) >> 4) {
            int type = objectData[obj][0] & 0xff;
            if (owner.unitTypes[type][4] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a room node index and reports whether that room's group roof is currently drawn.
     */
    private final boolean isRegionVisible(int region) {
        if (regionVisible[regionNodes[region << 4]] != 0) {
            return true;
        }
        return false;
    }

    // Draws the wall stack of a tile; returns whether the tile has a wall at ground level.
    private final boolean drawWalls(int col, int row, int tile, Graphics g) {
        int occupant = tileOccupants[tile];
        int heightBits = occupant & 0x30000;
        boolean solid = false;
        if (heightBits != 0) {
            int flags;
            solid = ((flags = tileFlags[tile]) & 7) != 0;
            int levels;
            // With the roof over the tile not drawn (the player is inside), only the ground level
            // is drawn so upper walls don't cover the room. With it drawn, 0x40 tiles lie under
            // the roof and draw nothing, and other tiles draw their full height.
            if (!isRegionVisible(occupant & 0x3f)) {
                levels = 1;
            } else {
                if ((occupant & 0x40) != 0) {
                    return solid;
                }
                levels = heightBits >> 16;
            }
            int y;
            int x;
            // Culls the tile's wall column, which is 36 pixels wide and reaches 43 pixels below
            // the level slot, against the map area.
            if ((y = 9 * (row + col) - 26 - scrollY) + 43 > topMargin && (x = originX - 18 * (row - col) + 0 - scrollX) < viewWidth && x + 36 > this.viewX) {
                int sides = 0;
                int sideShift = 0;
                int tileShift = 9;
                for (; levels > 0; levels--) {
                    sides = flags >> sideShift & 7;
                    int wall = flags >> tileShift & 0x7f;
                    if (y < viewHeight) {
                        // The east face goes in the right half and the south face in the left,
                        // bottom-aligned in the 43-pixel slot; each level sits 35 pixels higher.
                        if ((sides & 2) != 0) {
                            Image image = tileImages[wall + 83];
                            g.drawImage(image, x + 18, y + (43 - image.getHeight()), 20);
                        }
                        if ((sides & 1) != 0) {
                            Image image = tileImages[wall + 110];
                            g.drawImage(image, x, y + (43 - image.getHeight()), 20);
                        }
                    }
                    y -= 35;
                    // Stops once the remaining levels would be drawn above the map area.
                    if (levels != 1 && y <= topMargin - 43) {
                        return solid;
                    }
                    sideShift += 3;
                    tileShift += 7;
                }
                // A wall cut down to one level gets image 52 drawn over its top.
                if (sides != 0 && !isRegionVisible(occupant & 0x3f)) {
                    y += 26;
                    g.drawImage(tileImages[52], x, y, 20);
                }
                return solid;
            }
        }
        return solid;
    }

    // Places a wall tile on a level and updates which faces of it and its neighbours are shown.
    private void placeWall(int x, int y, int level, int wall) {
        int lastCol = mapCols - 1;
        int lastRowIndex = mapRows - 1;
        int shift = 0 + level * 3;
        int tile = y * mapCols + x;
        // Current wall height in levels, raised below if this level is higher.
        int height = (tileOccupants[tile] & 0x30000) >> 16;
        preloadFrame(1, wall);
        preloadFrame(2, wall);
        // The wall id goes into the level's 7-bit field; at level 0 this is the field floors use.
        setTileBits(wall, tile, 9 + 7 * level);
        if (level >= height) {
            tileOccupants[tile] &= ~0x30000;
            tileOccupants[tile] |= level + 1 << 16;
        }
        // Presence bit for this level; a ground wall also blocks movement and counts as an
        // obstacle.
        tileFlags[tile] |= 4 << shift;
        if (level == 0) {
            tileFlags[tile] |= 0x40000000;
            tileOccupants[tile] |= 0x80000;
        }
        int tileShift = 9 + 7 * level;
        int below = -1;
        int above = -1;
        int leftWall = -1;
        int rightWall = -1;
        if (y < lastRowIndex) {
            below = tileField(tileFlags[tile + mapCols], tileShift);
        }
        if (y > 0) {
            above = tileField(tileFlags[tile - mapCols], tileShift);
        }
        if (x > 0) {
            leftWall = tileField(tileFlags[tile - 1], tileShift);
        }
        if (x < lastCol) {
            rightWall = tileField(tileFlags[tile + 1], tileShift);
        }
        // The east face shows at the map edge or when the east neighbour has no wall at this level
        // or holds wall 15. The south face follows the same rule toward the south neighbour.
        if (x == lastCol || x < lastCol && (!hasWall(tile + 1, level) || rightWall == 15)) {
            tileFlags[tile] |= 2 << shift;
        }
        if (y == lastRowIndex || y < lastRowIndex && (!hasWall(tile + mapCols, level) || below == 15)) {
            tileFlags[tile] |= 1 << shift;
        }
        // The west and north neighbours lose the face that now meets this wall, except that a wall
        // 15 hides only another wall 15's face.
        if (x > 0 && hasWall(tile - 1, level) && (wall != 15 || leftWall == 15)) {
            tileFlags[tile - 1] &= ~(2 << shift);
        }
        int aboveTile = tile - mapCols;
        if (y > 0 && hasWall(aboveTile, level)) {
            if (wall == 15 && above != 15) {
                return;
            }
            tileFlags[aboveTile] &= ~(1 << shift);
        }
    }

    /**
     * Over the clipped square: reveals tiles hidden under roofs, then, within the circle, removes
     * ground walls (setting floor 9) and has the owner damage each tile with 10 and source. Scorch
     * decorations go on a 2 by 2 block ending at the centre for radius 2 and up, else one on the
     * centre if it is not blocked. The floor cache is re-rendered at once.
     */
    private void blastArea(int x, int y, int radius, int source) {
        int centerX = x;
        int centerY = y;
        int right = x + radius;
        int bottom = y + radius;
        int left = x - radius;
        int top;
        if ((top = y - radius) < 0) {
            top = 0;
        }
        if (left < 0) {
            left = 0;
        }
        if (bottom >= mapRows) {
            bottom = mapRows - 1;
        }
        if (right >= mapCols) {
            right = mapCols - 1;
        }
        markShadow(left, top, right - left + 1, bottom - top + 1);
        int rowStart = top * mapCols + left;
        int radiusSq = radius * radius;
        for (; top <= bottom; top++) {
            int tile = rowStart;
            int dy = top - centerY;
            int dySq = dy * dy;
            for (int col = left; col <= right; col++) {
                int dx = col - centerX;
                if (dx * dx + dySq <= radiusSq) {
                    if (hasWall(tile, 0)) {
                        removeWalls(col, top, 1);
                        setTileBits(9, tile, 9);
                    }
                    owner.damageArea(col, top, 10, source);
                }
                tile++;
            }
            rowStart += mapCols;
        }
        if (radiusSq >= 2) {
            fillDecoration(centerX - 1, centerY, 1, 1, 33);
            fillDecoration(centerX, centerY - 1, 1, 1, 34);
            fillDecoration(centerX - 1, centerY - 1, 1, 1, 35);
            fillDecoration(centerX, centerY, 1, 1, 36);
        } else if (!isBlocked(centerY * mapCols + centerX)) {
            fillDecoration(centerX, centerY, 1, 1, 5);
        }
        rebuildCache();
    }

    /**
     * Clears the blocking and obstacle bits and the face bits of the first levels. It then
     * refreshes the north and west neighbours so placeWall shows faces that now border open floor.
     * Height is cleared only when every level went, and tileInfo keeps just the zone. The id field
     * still holds the wall id, so callers set a floor afterwards.
     */
    private void removeWalls(int x, int y, int levels) {
        int tile = y * mapCols + x;
        int height = (tileOccupants[tile] & 0x30000) >> 16;
        int tileShift = 9;
        tileFlags[tile] &= 0xbfffffff;
        tileOccupants[tile] &= ~0x80000;
        int sideShift = 0;
        for (int level = 0; level < levels; level++) {
            tileFlags[tile] &= ~(7 << sideShift);
            if (y > 0) {
                refreshWall(x, y - 1, level, tileField(tileFlags[tile - mapCols], tileShift));
            }
            if (x > 0) {
                refreshWall(x - 1, y, level, tileField(tileFlags[tile - 1], tileShift));
            }
            sideShift += 3;
            tileShift += 7;
        }
        if (height == levels) {
            tileOccupants[tile] &= ~0x30000;
        }
        tileInfo[tile] &= 0x7f;
    }

    /**
     * Re-runs placeWall on an existing wall so its faces and id are recomputed; a tile without a
     * wall at that level is left alone.
     */
    private void refreshWall(int x, int y, int level, int wall) {
        if (hasWall(y * mapCols + x, level)) {
            placeWall(x, y, level, wall);
        }
    }

    /**
     * Left edge of the tile's 36-pixel-wide image box.
     */
    private int tileScreenX(int col, int row) {
        return originX - 18 * (row - col);
    }

    /**
     * Top edge of the tile's 18-pixel-tall diamond.
     */
    private static final int tileScreenY(int col, int row) {
        return 9 * (row + col);
    }

    /**
     * Top of the wall image slot for a level: 26 pixels above the tile top, 35 higher per level.
     */
    private static final int wallTop(int col, int row, int level) {
        return 9 * (row + col) - 26 - 35 * level;
    }

    /**
     * Tile left edge plus an offset, used for the right-hand corners and faces.
     */
    private int tileLeft(int col, int row, int offset) {
        return originX - 18 * (row - col) + offset;
    }

    /**
     * Replaces the 7-bit field at shift; value must fit in 7 bits.
     */
    private void setTileBits(int value, int tile, int shift) {
        tileFlags[tile] &= ~(127 << shift);
        tileFlags[tile] |= value << shift;
    }

    /**
     * Marks the floor image as needed, then writes the id into bits 9-15.
     */
    private void setFloorTile(int tile, int floor) {
        preloadFrame(0, floor);
        setTileBits(floor, tile, 9);
    }

    // Builds PLTE (and tRNS when present) chunks from a packed RGB565 palette resource.
    public final byte[] loadPalette(int resource, int index) {
        try {
            byte[] transparency = null;
            DataInputStream stream = ResourceLoader.openStream(resource);
            int transparencyLength = 0;
            // Each earlier entry is skipped: flag byte, count byte, two bytes per color plus a
            // 4-byte CRC. Flagged entries then add a length byte, the alpha bytes and their CRC.
            for (int n = 0; n < index; n++) {
                byte skipAlpha = stream.readByte();
                stream.skip((stream.read() << 1) + 4);
                if (skipAlpha == 1) {
                    stream.skip(stream.readByte() + 4);
                }
            }
            byte hasAlpha = stream.readByte();
            int length;
            // A count of 0 means 256 colors, 768 bytes.
            if ((length = stream.read() * 3) == 0) {
                length = 768;
            }
            // Twelve extra bytes frame the chunk: a 4-byte length whose top two bytes stay 0, the
            // 4-byte type, then the data and a 4-byte CRC.
            byte[] palette = new byte[length + 12];
            palette[2] = (byte) (length >> 8 & 0xff);
            palette[3] = (byte) (length & 0xff);
            palette[4] = 80;
            palette[5] = 76;
            palette[6] = 84;
            palette[7] = 69;
            int pos = 8;
            for (int n = 0; n < length; n += 3) {
                // Expands RGB565 by moving each field to the top of its byte: 0xFFFF gives 0xF8,
                // 0xFC, 0xF8.
                short color = stream.readShort();
                palette[pos++] = (byte) ((color & 0xf800) >> 8);
                palette[pos++] = (byte) ((color & 0x7e0) >> 3);
                palette[pos++] = (byte) ((color & 0x1f) << 3);
            }
            // The CRC is copied from the resource rather than computed.
            int crc = stream.readInt();
            palette[pos++] = (byte) (crc >> 24);
            palette[pos++] = (byte) (crc >> 16 & 0xff);
            palette[pos++] = (byte) (crc >> 8 & 0xff);
            palette[pos] = (byte) (crc & 0xff);
            if (hasAlpha == 1) {
                // The tRNS length fits in one byte; its data and CRC are read in a single call.
                transparency = new byte[(transparencyLength = stream.read()) + 12];
                transparency[3] = (byte) transparencyLength;
                transparency[4] = 116;
                transparency[5] = 82;
                transparency[6] = 78;
                transparency[7] = 83;
                stream.read(transparency, 8, transparencyLength + 4);
            }
            stream.close();
            length += 12;
            byte[] result;
            // PLTE followed by tRNS when present; any failure returns null.
            if (hasAlpha == 1) {
                transparencyLength += 12;
                result = new byte[length + transparencyLength];
                System.arraycopy(transparency, 0, result, length, transparencyLength);
            } else {
                result = new byte[length];
            }
            System.arraycopy(palette, 0, result, 0, length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // Converts a screen position to a tile; returns (col + 16384) << 16 | (row + 16384).
    private int screenToTile(int x, int y) {
        // Coarse cell of 18 by 9 pixels, rounded down for negatives: x = -5 gives column -1.
        int col = x / 18;
        int row = y / 9;
        if (y < 0 && y - row * 9 != 0) {
            row--;
        }
        if (x < 0 && x - col * 18 != 0) {
            col--;
        }
        int baseRow = row;
        int tileCol;
        int tileRow;
        // Converts the cell to the tile whose box starts there by counting diagonals from originX.
        // Below the last row, the count starts from the map's bottom-left edge instead.
        if (row < mapRows) {
            int diagonal;
            if ((diagonal = col - originX / 18 + row) < 0) {
                diagonal &= ~1;
            }
            int half = diagonal >> 1;
            tileCol = half;
            tileRow = row - half;
        } else {
            int over = row - mapRows;
            over++;
            int diagonal;
            if ((diagonal = col - over) < 0) {
                diagonal &= ~1;
            }
            int half = diagonal >> 1;
            tileCol = over + half;
            tileRow = mapRows - 1 - half;
        }
        int offsetY = y - baseRow * 9;
        int offsetX;
        // The diamond's four slanted edges inside its 36 by 18 box decide whether the point
        // belongs to a neighbour: upper-left to col - 1, lower-left to row + 1, upper-right to row
        // - 1, lower-right to col + 1.
        if ((offsetX = x - tileScreenX(tileCol, tileRow)) < 18) {
            if (offsetY <= 8) {
                if (offsetX < 18 - (offsetY + 1 << 1)) {
                    tileCol--;
                }
            } else if (offsetX < offsetY - 8 << 1) {
                tileRow++;
            }
        } else if (offsetY <= 8) {
            if (offsetX >= 18 + (offsetY + 1 << 1)) {
                tileRow--;
            }
        } else if (offsetX >= 36 - (offsetY - 8 << 1)) {
            tileCol++;
        }
        return tileCol + 16384 << 16 | tileRow + 16384;
    }

    // Rebuilds a complete PNG file from the stripped image data in the stream.
    public final byte[] decodeImage(DataInputStream stream, byte[] palette, int index, boolean skip, boolean noPalette) {
        try {
            // Skip mode consumes one record: 13 fixed bytes (two offsets, header length, width,
            // height, header CRC), then the data length and the data plus its 4-byte CRC.
            if (skip) {
                stream.skip(13L);
                stream.skip((stream.readShort() & 0xffff) + 4);
                return null;
            }
            int offsetX = stream.readShort();
            int offsetY = stream.readShort();
            // Images belonging to sprite 0 get 18 and 9 added to their offsets.
            if (index >= spriteBase[0] && index < spriteBase[0] + spriteCounts[0]) {
                offsetX += 18;
                offsetY += 9;
            }
            // Offsets are stored with a +127 bias in 8-bit fields, so they must lie between -127
            // and 128; the ORs need the word's fields clear.
            offsetX += 127;
            offsetY += 127;
            spriteData[index] |= offsetX << 4 | offsetY << 12;
            int headerLength = stream.read();
            short width = stream.readShort();
            short height = stream.readShort();
            int headerCrc = stream.readInt();
            // IHDR bytes after its length: the type, headerLength data bytes and the CRC from the
            // resource. Only width, height, bit depth 8 and color type 3 (palette) are filled; the
            // rest stay 0.
            byte[] header = new byte[headerLength + 8];
            header[0] = 73;
            header[1] = 72;
            header[2] = 68;
            header[3] = 82;
            header[6] = (byte) (width >> 8);
            header[7] = (byte) (width & 0xff);
            header[10] = (byte) (height >> 8);
            header[11] = (byte) (height & 0xff);
            header[12] = 8;
            header[13] = 3;
            header[headerLength + 4] = (byte) (headerCrc >> 24);
            header[headerLength + 5] = (byte) (headerCrc >> 16 & 0xff);
            header[headerLength + 6] = (byte) (headerCrc >> 8 & 0xff);
            header[headerLength + 7] = (byte) (headerCrc & 0xff);
            int dataLength = stream.readShort() & 0xffff;
            int paletteLength = 0;
            if (!noPalette) {
                paletteLength = palette.length;
            }
            // 44 framing bytes: the 8-byte signature, 12 around IHDR's data, 12 around IDAT's and
            // 12 for IEND.
            byte[] png = new byte[headerLength + paletteLength + dataLength + 44];
            png[0] = -119;
            png[1] = 80;
            png[2] = 78;
            png[3] = 71;
            png[4] = 13;
            png[5] = 10;
            png[6] = 26;
            png[7] = 10;
            png[8] = (byte) (headerLength >> 24);
            png[9] = (byte) (headerLength >> 16 & 0xff);
            png[10] = (byte) (headerLength >> 8 & 0xff);
            png[11] = (byte) (headerLength & 0xff);
            headerLength += 8;
            System.arraycopy(header, 0, png, 12, headerLength);
            int pos = 12 + headerLength;
            // With noPalette the PLTE (and tRNS) bytes are left out.
            if (!noPalette) {
                System.arraycopy(palette, 0, png, pos, palette.length);
                pos += palette.length;
            }
            png[pos++] = (byte) (dataLength >> 24);
            png[pos++] = (byte) (dataLength >> 16 & 0xff);
            png[pos++] = (byte) (dataLength >> 8 & 0xff);
            png[pos++] = (byte) (dataLength & 0xff);
            dataLength += 4;
            png[pos++] = 73;
            png[pos++] = 68;
            png[pos++] = 65;
            png[pos++] = 84;
            // Reads the compressed data and its CRC straight into place.
            stream.read(png, pos, dataLength);
            int end = pos + dataLength;
            // Steps over IEND's zero length field, then writes the IEND type and its fixed CRC.
            end += 4;
            png[end++] = 73;
            png[end++] = 69;
            png[end++] = 78;
            png[end++] = 68;
            png[end++] = -82;
            png[end++] = 66;
            png[end++] = 96;
            png[end] = -126;
            return png;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws a downward arrow bobbing 8 pixels above the image that frame names, centred on its
     * width.
     */
    private void drawPointer(int[] data, int frame, Graphics g) {
        int x = screenX(data[1], data[2]) - scrollX;
        int y = screenY(data[1], data[2]) - scrollY;
        int info = spriteData[frame];
        Image image = tileImages[frame];
        int top = y + (((info & 0xff000) >> 12) - 127);
        int left = x + (((info & 0xff0) >> 4) - 127);
        int centerX = left + (image.getWidth() >> 1);
        int arrowY = top + bobOffset();
        arrowY -= 8;
        drawArrow(centerX, arrowY, 9, 1, g);
    }

    // Points at the selected object from the screen edge when it is off screen.
    private void drawOffscreenPointer(Graphics g) {
        boolean outsideX = false;
        boolean outsideY = false;
        int left = this.viewX;
        int right = this.viewWidth;
        int top = topMargin;
        int bottom = this.viewHeight;
        // Inset bounds: 2 pixels at the top and sides, 10 at the bottom.
        left += 2;
        top += 2;
        right -= 2;
        bottom -= 10;
        int fx = objectData[selectedIndex][1];
        int fy = objectData[selectedIndex][2];
        int x = screenX(fx, fy) - scrollX;
        int y = screenY(fx, fy) - scrollY;
        int width = this.viewWidth;
        int visibleHeight = this.viewHeight - topMargin;
        int halfWidth = width >> 1;
        int centerY = (visibleHeight >> 1) + topMargin;
        int dx = x - halfWidth;
        int dy = y - centerY;
        int pointerX = halfWidth + dx;
        int pointerY = centerY + dy;
        if (x < left || x > right) {
            outsideX = true;
        }
        if (y < top || y > bottom) {
            outsideY = true;
        }
        // When the object is off screen on both axes, the one with the larger distance from the
        // view centre decides where the arrow goes.
        if (outsideY && Math.abs(dy) > Math.abs(dx)) {
            outsideX = false;
        }
        // The arrow sits on the side edge nearest the object, at least 8 pixels from the corners,
        // and points toward it.
        if (outsideX) {
            if (pointerX < left) {
                pointerX = left;
            } else if (pointerX >= right) {
                pointerX = right - 1;
            }
            if (pointerY < top + 8) {
                pointerY = top + 8;
            } else if (pointerY >= bottom - 8) {
                pointerY = bottom - 9;
            }
            if (x > right) {
                drawArrow(pointerX, pointerY, 9, 3, g);
                return;
            }
            drawArrow(pointerX, pointerY, 9, 2, g);
            return;
        }
        // Same for the top and bottom edges, with the arrow kept 8 pixels from the sides.
        if (outsideY) {
            if (pointerY < top) {
                pointerY = top;
            } else if (pointerY >= bottom - 1) {
                pointerY = bottom - 1;
            }
            if (pointerX < left + 8) {
                pointerX = left + 8;
            } else if (pointerX >= right - 8) {
                pointerX = right - 9;
            }
            if (y > bottom) {
                drawArrow(pointerX, pointerY, 9, 1, g);
                return;
            }
            drawArrow(pointerX, pointerY, 9, 0, g);
        }
    }

    /**
     * Marker color per object type for drawHiddenMarkers; unlisted types get -1.
     */
    private int markerColor(int type) {
        switch (type) {
            case 0:
                return -2093575;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return -2408938;
            case 7:
            case 8:
                return -16074108;
            case 12:
                return -3291999;
            case 26:
                return -65536;
            default:
                return -1;
        }
    }

    /**
     * Marks every frame of a sprite as needed.
     */
    private void preloadSprite(int sprite) {
        for (int frame = 0; frame < spriteCounts[sprite]; frame++) {
            preloadFrame(sprite, frame);
        }
    }

    /**
     * Marks the image a frame will draw from, using the same mirrored indexing as drawSprite.
     */
    private void preloadFrame(int sprite, int frame) {
        if ((frame & 0x40000000) == 0) {
            markSpriteUsed(spriteBase[sprite] + (frame & 0xbfffffff));
            return;
        }
        markSpriteUsed(spriteBase[sprite] + spriteCounts[sprite] - 1 - (frame & 0xbfffffff));
    }

    /**
     * Standard CRC-32 table for the reflected polynomial 0xEDB88320, the one PNG chunks use.
     */
    private static int[] buildCrcTable() {
        int[] table = new int[256];
        for (int n = 0; n < 256; n++) {
            int value = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) == 0) {
                    value >>>= 1;
                } else {
                    value = 0xedb88320 ^ value >>> 1;
                }
            }
            table[n] = value;
        }
        return table;
    }

    /**
     * Table-driven CRC-32 that starts from all ones and inverts the result; a length of 0 gives 0.
     */
    private int crc32(byte[] data, int offset, int length) {
        int crc = -1;
        while (true) {
            int remaining = length;
            length = remaining - 1;
            if (remaining <= 0) {
                return ~crc;
            }
            int value = data[offset++] & 0xff;
            crc = crcTable[(crc ^ value) & 0xff] ^ crc >>> 8;
        }
    }

    // Mirrors an uncompressed palette PNG horizontally in place and fixes its checksums.
    public final void mirrorImage(byte[] png, int index) {
        // Width and height come from the low two bytes of the IHDR fields, with bit depth and
        // color type right after them.
        int width = (png[18] & 0xff) << 8 | png[19] & 0xff;
        int height = (png[22] & 0xff) << 8 | png[23] & 0xff;
        byte bitDepth = png[24];
        byte colorType = png[25];
        int channels = 1;
        if (colorType == 6) {
            channels = 4;
        }
        // Bytes per row including the leading filter byte. An 8-bit width of 4 gives 5; a 4-bit
        // width of 5 gives 2 + 1, plus 1 for the odd width, so 4.
        int stride = (width * bitDepth * channels >> 3) + 1;
        if (bitDepth == 4 && (width & 1) == 1) {
            stride++;
        }
        int dataLength = stride * height;
        int pos;
        // Scans for the IDAT type from byte 33, just past the signature and a 13-byte IHDR. It
        // then skips the 4-byte type, the 2-byte zlib header and the 5-byte stored-block header,
        // so the data must be one uncompressed block.
        for (pos = 33; png[pos] != 73 || png[pos + 1] != 68 || png[pos + 2] != 65 || png[pos + 3] != 84; pos++) {}
        pos += 11;
        int dataStart = pos;
        switch (colorType) {
            case 3:
                switch (bitDepth) {
                    case 4:
                        {
                            // Swaps bytes from both ends of each row and, within each byte, its
                            // two pixels; for odd widths the end index moves in by one.
                            int half = stride >> 1;
                            int last = stride;
                            if ((width & 1) == 1) {
                                last--;
                            }
                            for (int row = 0; row < height; row++) {
                                for (int n = 1; n < half; n++) {
                                    int pair = (png[pos + n] & 0xff) << 16 | png[pos + last - n] & 0xff;
                                    int swapped = pair << 4 | pair >> 4;
                                    png[pos + n] = (byte) swapped;
                                    png[pos + last - n] = (byte) (swapped >> 16);
                                }
                                pos += stride;
                            }
                            break;
                        }
                    case 8:
                        {
                            int half = stride >> 1;
                            for (int row = 0; row < height; row++) {
                                // Byte 0 is the filter byte, so bytes 1..stride - 1 are reversed:
                                // with stride 5, bytes 1 and 4 swap, then 2 and 3.
                                for (int n = 1; n <= half; n++) {
                                    byte swap = png[pos + n];
                                    png[pos + n] = png[pos + stride - n];
                                    png[pos + stride - n] = swap;
                                }
                                pos += stride;
                            }
                            break;
                        }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // The zlib Adler-32 of the raw data follows it. The IDAT CRC then covers dataLength + 15
        // bytes from the start of the IDAT type: type, both headers, data and the Adler value.
        int out = dataStart + dataLength;
        int checksum = adler32(png, dataStart, dataLength);
        png[out++] = (byte) (checksum >> 24);
        png[out++] = (byte) (checksum >> 16);
        png[out++] = (byte) (checksum >> 8);
        png[out++] = (byte) checksum;
        int crc = crc32(png, dataStart - 11, dataLength + 15);
        png[out++] = (byte) (crc >> 24);
        png[out++] = (byte) (crc >> 16);
        png[out++] = (byte) (crc >> 8);
        png[out] = (byte) crc;
    }

    /**
     * Standard Adler-32 with modulus 65521, starting the low sum at 1; reducing every byte keeps
     * both sums small.
     */
    private static int adler32(byte[] data, int offset, int length) {
        int low = 1;
        int high = 0;
        int end = length + offset;
        for (int pos = offset; pos < end; pos++) {
            low = (low + (data[pos] & 0xff)) % 65521;
            high = (high + low) % 65521;
        }
        return (high << 16) + low;
    }

    /**
     * Maps an actor kind to its body sprite and marks the sprites drawActor and drawAnimatedActor
     * switch to for it. For example, kind 3 uses body 6, state sprite 34 and corpse 21. Kinds 7
     * and 8 use sprite 8, kind 1 uses 25, and other kinds use the player's 3.
     */
    private int preloadActorSprites(int kind) {
        int sprite = 3;
        if (kind == 2) {
            sprite = 5;
            preloadSprite(30);
            preloadSprite(20);
        } else if (kind == 5) {
            sprite = 31;
            preloadSprite(27);
            preloadSprite(32);
            preloadSprite(20);
        } else if (kind == 3) {
            sprite = 6;
            preloadSprite(34);
            preloadSprite(21);
        } else if (kind == 4) {
            sprite = 4;
            preloadSprite(29);
            preloadSprite(22);
        } else if (kind == 6) {
            sprite = 37;
            preloadSprite(52);
            preloadSprite(38);
        } else if (kind != 7 && kind != 8) {
            if (kind == 1) {
                sprite = 25;
            }
        } else {
            sprite = 8;
        }
        preloadSprite(sprite);
        return sprite;
    }
}

/*
 * Holds one palette-indexed sprite sheet and draws its frames by three routes: drawRegion on a
 * loaded sheetImage, DirectGraphics drawPixels on ARGB4444 arrays decoded per frame, and software
 * compositing into the shared static scratchBuffer for a Clip. load must run first, since it reads
 * each frame's size and offsets and sums totalPixels, which decodePixels then uses to read the
 * index bytes; decodeRemaining needs those bytes too. A decoded frame is marked by storing
 * placeholderImage in frameImages. For flipped frames the DirectGraphics and clip routes mirror
 * the offsets inside a 32-pixel cell.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet handler for loading and managing game sprites.
 * Manages individual frame data, rendering, and image manipulation.
 */
public final class SpriteSheet {
    /** Number of frames in this sprite sheet */
    public int frameCount;

    /** Cumulative pixel count for all frames */
    public int totalPixels = 0;

    /** Width of each frame in pixels */
    public short[] frameWidths;

    /** Height of each frame in pixels */
    public short[] frameHeights;

    /** X offset for each frame */
    public short[] frameXOffsets;

    /** Y offset for each frame */
    public short[] frameYOffsets;

    /** Whether palette index 0 is transparent in each frame */
    public boolean[] frameTransparent;

    /** Pixel data start index for each frame */
    public int[] framePixelStart;

    /** Raw pixel color indices */
    public byte[] pixelIndices;

    /** Per-frame marker: the placeholder image once decoded, otherwise null */
    public Image[] frameImages;

    /** ARGB4444 pixel data for direct rendering */
    public short[][] framePixels;

    /** Sprite sheet image (if loaded from file) */
    public Image sheetImage;

    /**
     * Multiplied by paletteCount to give the size passed to readPalette.
     */
    private byte paletteShift;
    /**
     * Copy of MainCanvas.paletteIndex taken when this sheet's palette is read; decodePixels adds
     * it to each raw index to look up MainCanvas.palette. With no palette it keeps its value, 0
     * for a new sheet.
     */
    private int paletteBase;
    private short paletteCount;
    /**
     * Shared by every sheet: decoding uses it as staging before copying into framePixels, and the
     * Clip methods treat it as a clip.width by clip.height row-major buffer. It is not allocated
     * here, so it must exist and be large enough for the largest frame and clip before any of them
     * run.
     */
    public static short[] scratchBuffer;
    /**
     * Never drawn; its identity in frameImages is the marker that framePixels holds decoded data
     * for that frame.
     */
    public Image placeholderImage = Image.createImage(1, 1);

    /**
     * Draws a frame using viewport coordinates.
     */
    public final void drawAtViewport(int frameIndex, int worldX, int worldY, int transform, Viewport vp) {
        // World to screen: subtract the camera and add the viewport origin, e.g. worldX 100,
        // cameraX 40, vp.x 8 gives screen x 68.
        drawFrame(frameIndex,
                worldX - vp.cameraX + vp.x,
                worldY - vp.cameraY + vp.y,
                transform);
    }

    /**
     * Draws a frame with optional raw coordinates bypass.
     */
    public final void drawAtViewportOpt(int frameIndex, int worldX, int worldY, int transform, Viewport vp, boolean rawMode) {
        // rawMode skips the camera conversion and passes the coordinates straight through.
        if (rawMode) {
            drawFrame(frameIndex, worldX, worldY, transform);
        } else {
            drawFrame(frameIndex,
                    worldX - vp.cameraX + vp.x,
                    worldY - vp.cameraY + vp.y,
                    transform);
        }
    }

    /**
     * Draws the entire sprite sheet at specified position.
     */
    public final void drawAt(final int x, final int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so x, y is the image's top-left
        // corner.
        MainCanvas.graphics.drawImage(this.sheetImage, x, y, 20);
    }

    /**
     * Core frame rendering with transformation support.
     * Transformations: 0=normal, 1=flip X, 2=flip Y, 3=flip both
     */
    private void drawFrame(int frameIndex, int x, int y, int transform) {
        // Offsets here are the frame's source rectangle inside sheetImage, not a draw offset. The
        // transform numbers map to Sprite constants: 1 to TRANS_MIRROR (2), 2 to
        // TRANS_MIRROR_ROT180 (1), 3 to TRANS_ROT180 (3); any other value draws nothing.
        switch (transform) {
            case 0:
                MainCanvas.graphics.drawRegion(sheetImage,
                        frameXOffsets[frameIndex],
                        frameYOffsets[frameIndex],
                        frameWidths[frameIndex],
                        frameHeights[frameIndex],
                        0, x, y, 20);
                return;
            case 1:
                MainCanvas.graphics.drawRegion(sheetImage,
                        frameXOffsets[frameIndex],
                        frameYOffsets[frameIndex],
                        frameWidths[frameIndex],
                        frameHeights[frameIndex],
                        2, x, y, 20);
                return;
            case 2:
                MainCanvas.graphics.drawRegion(sheetImage,
                        frameXOffsets[frameIndex],
                        frameYOffsets[frameIndex],
                        frameWidths[frameIndex],
                        frameHeights[frameIndex],
                        1, x, y, 20);
                return;
            case 3:
                MainCanvas.graphics.drawRegion(sheetImage,
                        frameXOffsets[frameIndex],
                        frameYOffsets[frameIndex],
                        frameWidths[frameIndex],
                        frameHeights[frameIndex],
                        3, x, y, 20);
                return;
            default:
                return;
        }
    }

    /**
     * Direct graphics rendering using pre-computed pixel data.
     * Uses DirectGraphics for fast blitting to the screen.
     */
    public final void drawDirect(int frameIndex, int x, int y, int transform, Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // Only the two low bits of transform are tested in each branch chain; a non-zero value
        // with both clear, such as 4, draws nothing.
        if (this.frameImages[frameIndex] == this.placeholderImage) {
            // Frame has been decoded into framePixels
            if (transform == 0) {
                // Format 4444 is DirectGraphics.TYPE_USHORT_4444_ARGB; the scanlength equals the
                // frame width because framePixels rows are packed, and the true flag lets alpha-0
                // pixels show through.
                dg.drawPixels(this.framePixels[frameIndex], true, 0,
                        this.frameWidths[frameIndex],
                        this.frameXOffsets[frameIndex] + x,
                        this.frameYOffsets[frameIndex] + y,
                        this.frameWidths[frameIndex],
                        this.frameHeights[frameIndex],
                        0, 4444);
            } else if ((transform & 1) != 0 && (transform & 2) != 0) {
                // The combined case is tested before the single-bit cases; otherwise transform 3
                // would be taken by the bit-1 branch. Flipping both ways is ROTATE_180 (180), and a
                // vertical flip alone is FLIP_HORIZONTAL (8192) plus ROTATE_180: 8372.
                dg.drawPixels(this.framePixels[frameIndex], true, 0,
                        this.frameWidths[frameIndex],
                        -(this.frameXOffsets[frameIndex] + this.frameWidths[frameIndex]) + 32 + x,
                        -(this.frameYOffsets[frameIndex] + this.frameHeights[frameIndex]) + 32 + y,
                        this.frameWidths[frameIndex],
                        this.frameHeights[frameIndex],
                        180, 4444);
            } else if ((transform & 1) != 0) {
                // A horizontal flip mirrors the frame inside a 32-pixel cell: offset 4 and width
                // 10 place it at x + 18, leaving 4 px on the right instead of the left. 8192 is
                // FLIP_HORIZONTAL.
                dg.drawPixels(this.framePixels[frameIndex], true, 0,
                        this.frameWidths[frameIndex],
                        -(this.frameXOffsets[frameIndex] + this.frameWidths[frameIndex]) + 32 + x,
                        this.frameYOffsets[frameIndex] + y,
                        this.frameWidths[frameIndex],
                        this.frameHeights[frameIndex],
                        8192, 4444);
            } else if ((transform & 2) != 0) {
                // A vertical flip mirrors the y offset the same way, e.g. yOffset 2 and height 20
                // give y + 10.
                dg.drawPixels(this.framePixels[frameIndex], true, 0,
                        this.frameWidths[frameIndex],
                        this.frameXOffsets[frameIndex] + x,
                        -(this.frameYOffsets[frameIndex] + this.frameHeights[frameIndex]) + 32 + y,
                        this.frameWidths[frameIndex],
                        this.frameHeights[frameIndex],
                        8372, 4444);
            }
        } else {
            // Any other frame is drawn the same way
            if (transform == 0) {
                dg.drawPixels(this.framePixels[frameIndex], true, 0,
                        this.frameWidths[frameIndex],
                        this.frameXOffsets[frameIndex] + x,
                        this.frameYOffsets[frameIndex] + y,
                        this.frameWidths[frameIndex],
                        this.frameHeights[frameIndex],
                        0, 4444);
            } else if ((transform & 1) != 0 && (transform & 2) != 0) {
                dg.drawPixels(this.framePixels[frameIndex], true, 0,
                        this.frameWidths[frameIndex],
                        -(this.frameXOffsets[frameIndex] + this.frameWidths[frameIndex]) + 32 + x,
                        -(this.frameYOffsets[frameIndex] + this.frameHeights[frameIndex]) + 32 + y,
                        this.frameWidths[frameIndex],
                        this.frameHeights[frameIndex],
                        180, 4444);
            } else if ((transform & 1) != 0) {
                dg.drawPixels(this.framePixels[frameIndex], true, 0,
                        this.frameWidths[frameIndex],
                        -(this.frameXOffsets[frameIndex] + this.frameWidths[frameIndex]) + 32 + x,
                        this.frameYOffsets[frameIndex] + y,
                        this.frameWidths[frameIndex],
                        this.frameHeights[frameIndex],
                        8192, 4444);
            } else if ((transform & 2) != 0) {
                dg.drawPixels(this.framePixels[frameIndex], true, 0,
                        this.frameWidths[frameIndex],
                        this.frameXOffsets[frameIndex] + x,
                        -(this.frameYOffsets[frameIndex] + this.frameHeights[frameIndex]) + 32 + y,
                        this.frameWidths[frameIndex],
                        this.frameHeights[frameIndex],
                        8372, 4444);
            }
        }
    }

    /**
     * Loads sprite sheet header data from the main data stream.
     */
    public final void load() {
        // Stream order: palette shift byte, palette count short, optional palette, a boolean,
        // frame count, then one record per frame; reads must keep this order.
        this.paletteShift = MainCanvas.readByte();
        this.paletteCount = MainCanvas.readShort();

        if (this.paletteCount != 0) {
            // The first readPalette argument is true only for sheet 0.
            this.paletteBase = MainCanvas.paletteIndex;
            MainCanvas.readPalette(this == MainCanvas.spriteSheets[0], this.paletteShift * this.paletteCount);
        }

        MainCanvas.readBoolean(); // unused flag
        this.frameCount = MainCanvas.readShort();

        // Allocate frame metadata arrays
        this.frameWidths = new short[this.frameCount];
        this.frameHeights = new short[this.frameCount];
        this.frameXOffsets = new short[this.frameCount];
        this.frameYOffsets = new short[this.frameCount];
        this.frameTransparent = new boolean[this.frameCount];
        this.frameImages = new Image[this.frameCount];
        this.framePixels = new short[this.frameCount][];
        this.framePixelStart = new int[this.frameCount];
        this.totalPixels = 0;

        for (int i = 0; i < this.frameCount; i++) {
            // Sizes are unsigned bytes, 0 to 255: a stored byte of -56 becomes 200.
            this.frameWidths[i] = (short)(MainCanvas.readByte() & 255);
            this.frameHeights[i] = (short)(MainCanvas.readByte() & 255);
            this.frameTransparent[i] = MainCanvas.readBoolean();
            this.frameXOffsets[i] = MainCanvas.readShort();
            this.frameYOffsets[i] = MainCanvas.readShort();
            // Frames are packed back to back in pixelIndices: a 10x10 frame then a 4x8 frame start
            // at 0 and 100, and totalPixels ends at 132.
            this.framePixelStart[i] = this.totalPixels;
            this.totalPixels += this.frameWidths[i] * this.frameHeights[i];
        }
    }

    /**
     * Copies pixel data to the output array.
     */
    private static void copyPixels(short[] source, int width, int height, short[] dest) {
        // Copies width * height entries from the start of source; callers fill source from index
        // 0.
        System.arraycopy(source, 0, dest, 0, width * height);
    }

    /**
     * Reads the pixel indices and, for the first sprite sheet only, decodes
     * frames marked for pixel access (tileFlags > 1).
     * Converts 8-bit palette indices to 16-bit ARGB format.
     */
    public final int decodePixels() {
        // Reads totalPixels bytes, so load must have run on this sheet first to size the read and
        // the frame starts.
        this.pixelIndices = new byte[this.totalPixels];
        MainCanvas.readBytes(this.pixelIndices, 0, this.totalPixels);

        // Only sheet 0 decodes here, and tileFlags is indexed by frame number; frames with a flag
        // above 1 become ARGB4444 now, the rest are marked null for decodeRemaining.
        if (this == MainCanvas.spriteSheets[0]) {
            for (int frameIdx = 0; frameIdx < this.frameCount; frameIdx++) {
                if (MainCanvas.tileFlags[frameIdx] > 1) {
                    int width = this.frameWidths[frameIdx];
                    int height = this.frameHeights[frameIdx];
                    int startIdx = this.framePixelStart[frameIdx];
                    int outIdx = 0;
                    // Source rows are packed, so the stride equals the width and startIdx moves
                    // one row per outer pass while outIdx fills scratchBuffer contiguously.
                    int srcStride = this.frameWidths[frameIdx];

                    if (this.frameTransparent[frameIdx]) {
                        int row = height;
                        while (row-- > 0) {
                            int col = width;
                            int srcIdx = startIdx;
                            while (col-- > 0) {
                                int palIdx = this.pixelIndices[srcIdx] & 255;
                                if (palIdx != 0) {
                                    // Takes four bits at shifts 11, 6 and 1 of the palette entry
                                    // as the red, green and blue nibbles and ORs in alpha 0xF000
                                    // (61440); e.g. entry 0x7FFF gives 0xFFFF.
                                    short color = MainCanvas.palette[this.paletteBase + palIdx];
                                    scratchBuffer[outIdx] = (short)(61440
                                            | (color >> 11 & 15) << 8
                                            | (color >> 6 & 15) << 4
                                            | (color >> 1 & 15));
                                } else {
                                    // 0 in ARGB4444 has alpha 0, so index 0 draws nothing when
                                    // drawPixels is asked for transparency.
                                    scratchBuffer[outIdx] = 0;
                                }
                                outIdx++;
                                srcIdx++;
                            }
                            startIdx += srcStride;
                        }
                    } else {
                        int row = height;
                        while (row-- > 0) {
                            int col = width;
                            int srcIdx = startIdx;
                            while (col-- > 0) {
                                // Opaque frames convert index 0 through the palette like any other
                                // index.
                                int palIdx = this.pixelIndices[srcIdx] & 255;
                                short color = MainCanvas.palette[this.paletteBase + palIdx];
                                scratchBuffer[outIdx] = (short)(61440
                                        | (color >> 11 & 15) << 8
                                        | (color >> 6 & 15) << 4
                                        | (color >> 1 & 15));
                                outIdx++;
                                srcIdx++;
                            }
                            startIdx += srcStride;
                        }
                    }

                    this.frameImages[frameIdx] = this.placeholderImage;
                    // Each decoded frame gets its own exact-size array, since scratchBuffer is
                    // overwritten by the next frame.
                    this.framePixels[frameIdx] = new short[this.frameWidths[frameIdx] * this.frameHeights[frameIdx]];
                    copyPixels(scratchBuffer, this.frameWidths[frameIdx],
                            this.frameHeights[frameIdx], this.framePixels[frameIdx]);
                } else {
                    // null here, together with a tileFlags value of 1, is what lets
                    // decodeRemaining pick the frame up later.
                    this.frameImages[frameIdx] = null;
                }
            }
        }
        return this.totalPixels;
    }

    /**
     * Decodes remaining frames not yet decoded (tileFlags == 1).
     * Uses shade table for decoding.
     */
    public final void decodeRemaining() {
        // Runs on any sheet, using this sheet's frame numbers to index tileFlags, and needs
        // pixelIndices from decodePixels. Frames already holding placeholderImage are skipped, so
        // a repeated call decodes nothing twice; on sheets other than 0, frameImages entries stay
        // null from load until decoded here.
        for (int frameIdx = 0; frameIdx < this.frameCount; frameIdx++) {
            if (MainCanvas.tileFlags[frameIdx] == 1 && this.frameImages[frameIdx] == null) {
                int width = this.frameWidths[frameIdx];
                int height = this.frameHeights[frameIdx];
                int startIdx = this.framePixelStart[frameIdx];
                int outIdx = 0;
                int srcStride = this.frameWidths[frameIdx];

                int row = height;
                while (row-- > 0) {
                    int col = width;
                    int srcIdx = startIdx;
                    while (col-- > 0) {
                        int palIdx = this.pixelIndices[srcIdx] & 255;
                        if (palIdx != 0) {
                            // shadeTable is indexed by the raw index without paletteBase. Index 0
                            // is always transparent here, whatever frameTransparent says, and other
                            // entries are forced opaque.
                            scratchBuffer[outIdx] = (short)(61440 | MainCanvas.shadeTable[palIdx]);
                        } else {
                            scratchBuffer[outIdx] = 0;
                        }
                        outIdx++;
                        srcIdx++;
                    }
                    startIdx += srcStride;
                }

                this.frameImages[frameIdx] = this.placeholderImage;
                this.framePixels[frameIdx] = new short[this.frameWidths[frameIdx] * this.frameHeights[frameIdx]];
                copyPixels(scratchBuffer, this.frameWidths[frameIdx],
                        this.frameHeights[frameIdx], this.framePixels[frameIdx]);
            }
        }
    }

    /**
     * Clears the scratch buffer for a given clip region.
     */
    public static void clearBuffer(Clip clip) {
        // Resets every pixel of the clip area to index 0 before frames are composited into it.
        int size = clip.width * clip.height;
        for (int i = 0; i < size; i++) {
            scratchBuffer[i] = 0;
        }
    }

    /**
     * Loads a sprite sheet image from resources.
     */
    public final void loadImage(String path) {
        try {
            // On failure sheetImage keeps its previous value, null if never set, and no error
            // reaches the caller.
            this.sheetImage = Image.createImage(path);
        } catch (Exception e) {
            // Ignore load failures
        }
    }

    /**
     * Draws a frame clipped to the specified viewport region.
     * Renders into the clip's scratch buffer with transformation support.
     */
    public final void drawClipped(final int frame, final int x, final int y, final int transform, final Clip clip) {
        // Writes raw palette indices (0 to 255), not colours, into scratchBuffer; remapBuffer
        // later turns them into colours through shadeTable.
        int width = frameWidths[frame];
        int height = frameHeights[frame];
        int startX = 0;
        int startY = 0;
        int dstX = x - clip.x;
        int dstY = y - clip.y;

        // Calculate destination position with offset
        if ((transform & 1) == 0) {
            // As in drawDirect, offsets place the frame in a 32-pixel cell and are mirrored when
            // flipped.
            dstX += frameXOffsets[frame];
        } else {
            dstX += 32 - (frameXOffsets[frame] + frameWidths[frame]);
        }
        if ((transform & 2) == 0) {
            dstY += frameYOffsets[frame];
        } else {
            dstY += 32 - (frameYOffsets[frame] + frameHeights[frame]);
        }

        // Clip to left edge
        if (dstX < 0) {
            // Left clip: dstX -3 with width 10 skips 3 source columns, leaving width 7 drawn from
            // dstX 0.
            startX = -dstX;
            width += dstX;
            dstX = 0;
        }
        // If dstX is already past the clip width this makes width negative and the method returns;
        // a width of exactly 0 continues but copies no pixels.
        if (dstX + width > clip.width) {
            width = clip.width - dstX;
        }
        if (width < 0) return;

        // Clip to top edge
        if (dstY < 0) {
            startY = -dstY;
            height += dstY;
            dstY = 0;
        }
        if (dstY + height > clip.height) {
            height = clip.height - dstY;
        }
        if (height < 0) return;

        // Calculate iteration parameters based on transform
        int outPos = dstY * clip.width + dstX;
        int srcBase = this.framePixelStart[frame];
        int step = 1;
        if ((transform & 1) != 0) {
            // When mirrored, reading starts from the far edge and walks backwards: width 10 with 3
            // clipped columns starts at source column 6 and steps -1.
            startX = frameWidths[frame] - 1 - startX;
            step = -1;
        }
        int sourceStep = frameWidths[frame];
        if ((transform & 2) != 0) {
            startY = frameHeights[frame] - 1 - startY;
            // A vertical flip reads rows bottom-up by making the row step negative.
            sourceStep = -frameWidths[frame];
        }

        int srcPos = srcBase + startY * frameWidths[frame] + startX;

        // Transparent frames skip index 0 and keep what scratchBuffer already holds there, so
        // earlier layers show through.
        if (this.frameTransparent[frame]) {
            // Skip transparent pixels (index 0)
            while (height-- != 0) {
                int col = width;
                int srcIdx = srcPos;
                while (col-- != 0) {
                    byte palIdx = this.pixelIndices[srcIdx];
                    if (palIdx != 0) {
                        // & 255 stores the index unsigned, so byte -1 becomes 255.
                        scratchBuffer[outPos] = (short)(palIdx & 255);
                    }
                    srcIdx += step;
                    outPos++;
                }
                srcPos += sourceStep;
                // Skips the part of the clip row the frame does not cover, landing on the next
                // row's start.
                outPos += clip.width - width;
            }
        } else {
            // Copy every pixel
            while (height-- != 0) {
                int col = width;
                int srcIdx = srcPos;
                while (col-- != 0) {
                    byte palIdx = this.pixelIndices[srcIdx];
                    scratchBuffer[outPos] = (short)(palIdx & 255);
                    srcIdx += step;
                    outPos++;
                }
                srcPos += sourceStep;
                outPos += clip.width - width;
            }
        }
    }

    /**
     * Remaps the clip's scratch buffer using the shade table.
     */
    public static void remapBuffer(Clip clip) {
        // Each entry is used directly as a shadeTable index, so every entry in the area must be a
        // valid non-negative index, as drawClipped's 0 to 255 values are.
        short[] shadeTable = MainCanvas.shadeTable;
        int size = clip.width * clip.height;
        for (int i = 0; i < size; i++) {
            scratchBuffer[i] = shadeTable[scratchBuffer[i]];
        }
    }

    /**
     * Draws a frame with alpha blending.
     * Blends the frame using the specified tint and intensity.
     */
    public final void drawBlended(final int frame, final int tint, final int intensity,
                                  final int x, final int y, final int transform, final Clip clip) {
        // Unlike drawClipped, x and y are used without the frame offsets or the 32-pixel cell, and
        // frameTransparent is ignored.
        int width = frameWidths[frame];
        int height = frameHeights[frame];
        int startX = 0;
        int startY = 0;
        int dstX = x - clip.x;
        int dstY = y - clip.y;

        // Clip to left edge
        if (dstX < 0) {
            startX = -dstX;
            width += dstX;
            dstX = 0;
        }
        if (dstX + width > clip.width) {
            width = clip.width - dstX;
        }
        if (width < 0) return;

        // Clip to top edge
        if (dstY < 0) {
            startY = -dstY;
            height += dstY;
            dstY = 0;
        }
        if (dstY + height > clip.height) {
            height = clip.height - dstY;
        }
        if (height < 0) return;

        int outPos = dstY * clip.width + dstX;
        int step = 1;
        if ((transform & 1) != 0) {
            startX = frameWidths[frame] - 1 - startX;
            step = -1;
        }
        int sourceStep = frameWidths[frame];
        if ((transform & 2) != 0) {
            startY = frameHeights[frame] - 1 - startY;
            sourceStep = -frameWidths[frame];
        }

        int srcPos = startY * frameWidths[frame] + startX + this.framePixelStart[frame];

        // tint goes to bit 13 and up, and threshold sets how much of each source index counts:
        // intensity 31 gives threshold 0, intensity 0 gives 31.
        int tintMask = tint << 13;
        int threshold = 31 - intensity;

        while (height-- != 0) {
            int col = width;
            int srcIdx = srcPos;
            while (col-- != 0) {
                int palIdx = pixelIndices[srcIdx] & 255;
                // Only the part of the index above threshold is added to bits 8 to 12 of the
                // existing entry, capped at 31; its low byte is kept and bits 13 up become the
                // tint. E.g. intensity 31 and index 5 on an entry whose bits 8 to 12 hold 20 give
                // 25; indices at or below threshold leave the entry untouched.
                int blend = palIdx - threshold;
                if (blend > 0) {
                    int destColor = scratchBuffer[outPos];
                    int blended = blend + (destColor >> 8 & 31);
                    if (blended > 31) blended = 31;
                    scratchBuffer[outPos] = (short)(tintMask | (blended << 8) | (destColor & 255));
                }
                srcIdx += step;
                outPos++;
            }
            srcPos += sourceStep;
            outPos += clip.width - width;
        }
    }
}

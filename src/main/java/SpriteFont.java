import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite set and bitmap font renderer.
 * Loads sprite resources, draws character frames, tiles, primitives and text,
 * and manages colour palettes and cached palette images.
 */
public final class SpriteFont {

    /** Format flags from the file header */
    private int flags;

    // Unused PNG building blocks
    private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };

    private static final byte[] PNG_CHUNK_HEADER = { 0x49, 0x48, 0x44, 0x52 }; // "IHDR"

    private static final byte[] PNG_CHUNK_PLT   = { 0x50, 0x4C, 0x54, 0x45 }; // "PLTE"

    private static final byte[] PNG_CHUNK_tRNS = { 0x74, 0x52, 0x4E, 0x53 }; // "tRNS"

    private static final byte[] PNG_CHUNK_DATA  = { 0x49, 0x44, 0x41, 0x54 }; // "IDAT"

    private static final byte[] PNG_CHUNK_FOOTER = { 0x49, 0x45, 0x4E, 0x44 }; // "IEND"

    private static final byte[] TC_MODE_ONE  = {
            (byte) 8, (byte) 6, 0, 0, 0
    };

    private static final byte[] TC_MODE_ZERO = {
            (byte) 8, (byte) 3, 0, 0, 0
    };

    private static final byte[] IEND_CHUNK = {
            0, 0, 0, 0, 0x49, 0x45, 0x4E, 0x44,
            (byte) 0xAE, 0x42, 0x60, (byte) 0x82
    };

    private static final byte[] ZLIB_HEADER = { 120, (byte) 156, 1 };

    private int glyphCount;             // Total number of glyphs

    private short[] originX;             // Glyph origin X offset (FeatureFlags.ORIGINS only)
    private short[] originY;             // Glyph origin Y offset (FeatureFlags.ORIGINS only)

    private short[] widths;              // Glyph sizes (FeatureFlags.WIDE_SIZES)
    private short[] heights;
    private byte[] narrowWidths;          // Glyph sizes (without FeatureFlags.WIDE_SIZES)
    private byte[] narrowHeights;


    private short[] primitiveParams;       // Primitive parameter pool (FeatureFlags.PRIMITIVES)
    private short[] primitiveIndex;        // Primitive glyph mapping table (FeatureFlags.PRIMITIVES)

    private byte[] frameCounts;          // Frame count per character
    private short[] firstFrame;           // Index of first frame per character
    private byte[] boundsBytes;          // Per-character bounding boxes (FeatureFlags.BOUNDS_TABLE)
    private short[] boundsShorts;

    private byte[] glyphIndex;   // Glyph index per frame
    private short[] frameDxShorts;        // Frame position offsets (FeatureFlags.WIDE_FRAME_OFFSETS)
    private short[] frameDyShorts;
    private byte[] frameDxBytes;
    private byte[] frameDyBytes;
    private byte[] frameFlags;

    private byte[] charFlags;      // Per-entry byte value
    short[] charStart;             // First tile per entry

    private byte[] tileChars;           // Character drawn by each tile
    private byte[] tileValues;          // Tile values
    private short[] tileOffsetX;          // Tile position offsets (FeatureFlags.WIDE_TILE_OFFSETS)
    private short[] tileOffsetY;
    private byte[] tileOffsetXBytes;
    private byte[] tileOffsetYBytes;
    private byte[] tileFlags;

    private byte[] pixelData;          // Encoded pixel data blob
    private int[] pixelOffsets;       // Offset of each glyph in the pixel data blob

    private int[][] palettes;          // ARGB colour palettes
    int paletteCount;          // Number of palettes
    private int currentPalette;           // Currently active palette
    private boolean hasAlpha;             // Whether any palette entry has alpha

    private short formatCode;             // Pixel format code
    private int indexMask;                // Indexed format bit mask
    private int indexShift;               // Indexed format bit shift

    Image[][] paletteImages;

    // Maps the 3 flip/rotate flag bits to a drawRegion transform
    static private final int[] flipTable = {
            Sprite.TRANS_NONE,
            Sprite.TRANS_MIRROR,
            Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT90,
            Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT270,
            Sprite.TRANS_ROT270
    };

    private byte[] primitiveKinds;    // Primitive type
    private int[] primitiveColors;  // Primitive color



    private static int[] boundsBuffer = new int[4];
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;

    final void releaseBuffers() {
        if (FeatureFlags.ORIGINS)
        {
            originY = null;
            originX = null;
        }

        if (FeatureFlags.WIDE_SIZES)
        {
            widths = null;
            heights = null;
        }
        else
        {
            narrowWidths = null;
            narrowHeights = null;
        }

        this.frameCounts = null;
        this.firstFrame = null;

        this.boundsBytes = null;
        this.boundsShorts = null;

        this.charFlags = null;
        this.charStart = null;
        if (FeatureFlags.RGB_PIXELS)
        {
            if(palettes != null) {
                for (int i = 0; i < palettes.length; i++)
                {
                    palettes[i] = null;
                }
            }
        }
        this.pixelData = null;
        this.pixelOffsets = null;
        if(paletteImages != null)
        {
            for (int i = 0; i < paletteImages.length; i++)
            {
                paletteImages[i] = null;
            }
        }
    }
    /**
     * Main loader, parses sprite data from a byte array.
     * Sections: [flags][glyphs][frames][characters][tiles][entries][palettes and pixels]
     */
    final void loadFromBytes(byte[] data, int size) {
        int i;
        byte[] d;
        int pos;
        int sectionCount;

        if (data == null) return;


        try {
            System.gc();
            d = data;
            pos = 2;
            // Flags (32-bit little endian)
            flags = d[pos++] & 0xFF;
            flags += (d[pos++] & 0xFF) << 8;
            flags += (d[pos++] & 0xFF) << 16;
            flags += (d[pos++] & 0xFF) << 24;

            glyphCount = (short) ((d[pos++] & 0xFF) + ((d[pos++] & 0xFF) << 8));
            if (glyphCount > 0) {
                if (FeatureFlags.ORIGINS)
                {
                    boolean readOrigins = !FeatureFlags.FORMAT_FLAGS || (flags & 0x22) != 0;
                    if (readOrigins) {
                        originX = new short[glyphCount];
                        originY = new short[glyphCount];
                    }
                }

                if (FeatureFlags.WIDE_SIZES)
                {
                    widths = new short[glyphCount];
                    heights = new short[glyphCount];
                }
                else
                {
                    narrowWidths = new byte[glyphCount];
                    narrowHeights = new byte[glyphCount];
                }

                int primitiveRecords = 0;
                int primitiveParamShorts = 0;
                short[][] primitiveParamLists = null;

                if (FeatureFlags.PRIMITIVES)
                {
                    primitiveKinds = new byte[glyphCount];
                    primitiveColors = new int[glyphCount];
                }

                // These carry over to the next glyph when its type byte is not recognised
                boolean hasColor = false;
                boolean hasOrigin = false;
                boolean hasDimensions = false;

                for (i = 0; i < glyphCount; ++i) {
                    boolean isArc = false;       // Has arc angles
                    boolean isPolygon = false;      // Has triangle points

                    if (FeatureFlags.PRIMITIVES)
                    {
                        // Parse Type Byte for Primitives
                        if ((d[pos] & 255) == 0)
                        {
                            // 0x00 Normal Sprite
                            pos++;
                            primitiveKinds[i] = 0;
                            hasColor = false;
                            hasOrigin = true;
                            hasDimensions = true;
                        }
                        else if ((d[pos] & 255) == 0xFF)
                        {
                            // 0xFF Rectangle
                            pos++;
                            primitiveKinds[i] = 1;
                            hasColor = true;
                            hasOrigin = false;
                            hasDimensions = true;
                        }
                        else if ((d[pos] & 255) == 0xFE)
                        {
                            // 0xFE Filled Rect
                            pos++;
                            primitiveKinds[i] = 2;
                            hasColor = true;
                            hasOrigin = false;
                            hasDimensions = true;
                        }
                        else if ((d[pos] & 255) == 0xFD)
                        {
                            // 0xFD Size only
                            pos++;
                            primitiveKinds[i] = 5;
                            hasColor = false;
                            hasOrigin = false;
                            hasDimensions = true;
                        }
                        else if ((d[pos] & 255) == 0xFC)
                        {
                            // 0xFC Arc outline
                            pos++;
                            primitiveKinds[i] = 3;
                            hasColor = true;
                            hasOrigin = false;
                            hasDimensions = true;
                            isArc = true;
                        }
                        else if ((d[pos] & 255) == 0xFB)
                        {
                            // 0xFB Filled arc
                            pos++;
                            primitiveKinds[i] = 4;
                            hasColor = true;
                            hasOrigin = false;
                            hasDimensions = true;
                            isArc = true;
                        }
                        else if ((d[pos] & 255) == 0xFA)
                        {
                            // 0xFA Triangle outline
                            pos++;
                            primitiveKinds[i] = 6;
                            hasColor = true;
                            hasOrigin = false;
                            hasDimensions = false;
                            isPolygon = true;
                        }
                        else if ((d[pos] & 255) == 0xF9)
                        {
                            // 0xF9 Filled triangle
                            pos++;
                            primitiveKinds[i] = 7;
                            hasColor = true;
                            hasOrigin = false;
                            hasDimensions = false;
                            isPolygon = true;
                        }

                    }
                    else
                    {
                        if ((d[pos] & 255) == 0x00)
                        {
                            // 0x00 Normal Sprite
                            pos++;
                            if (primitiveKinds != null) primitiveKinds[i] = 0;
                            hasColor = false;
                            hasOrigin = true;
                            hasDimensions = true;
                        }
                    }

                    // Read Color for primitives
                    if (FeatureFlags.PRIMITIVES && hasColor) {
                        primitiveColors[i] = (d[pos++] & 255) + ((d[pos++] & 255) << 8) + ((d[pos++] & 255) << 16) + ((d[pos++] & 255) << 24);
                    }

                    // Read Origin
                    if (hasOrigin) {
                        if (!FeatureFlags.ORIGINS || (FeatureFlags.FORMAT_FLAGS && (flags & 0x20) == 0));
                        else {
                            originX[i] = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                            originY[i] = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                        }
                    }

                    // Read Dimensions
                    if (hasDimensions) {
                        if (FeatureFlags.WIDE_SIZES) {
                            boolean isWordSize = !FeatureFlags.FORMAT_FLAGS || (flags & 0x10) != 0;
                            if (!isWordSize) {
                                widths[i] = (short) (d[pos++] & 255);
                                heights[i] = (short) (d[pos++] & 255);
                            } else {
                                widths[i] = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                                heights[i] = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                            }
                        } else {
                            narrowWidths[i] = d[pos++];
                            narrowHeights[i] = d[pos++];
                        }
                    }

                    // Read Primitive Parameters
                    if (FeatureFlags.PRIMITIVES) {
                        if (isArc) {
                            if (primitiveParamLists == null) {
                                primitiveParamLists = new short[glyphCount][];
                            }
                            short[] p = new short[2];
                            p[0] = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8)); // start angle
                            p[1] = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8)); // arc angle
                            primitiveParamLists[i] = p;
                            primitiveRecords++;
                            primitiveParamShorts += 2;
                        }

                        if (isPolygon) {
                            if (primitiveParamLists == null) {
                                primitiveParamLists = new short[glyphCount][];
                            }
                            short[] p = new short[4];
                            p[0] = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                            p[1] = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                            p[2] = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                            p[3] = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                            primitiveParamLists[i] = p;
                            primitiveRecords++;
                            primitiveParamShorts += 4;
                        }
                    }
                }

                // Consolidate Primitive Params
                if (FeatureFlags.PRIMITIVES && primitiveRecords > 0) {
                    primitiveParams = new short[primitiveParamShorts];
                    primitiveIndex = new short[primitiveRecords << 1];
                    int ptr = 0;
                    int idx = 0;

                    for (int k = 0; k < glyphCount; k++) {
                        int count;
                        if (primitiveKinds[k] == 3 || primitiveKinds[k] == 4) {
                            count = 2; // Arc
                        } else if (primitiveKinds[k] == 6 || primitiveKinds[k] == 7) {
                            count = 4; // Triangle
                        } else {
                            count = -1;
                        }

                        if (count > 0) {
                            primitiveIndex[idx << 1] = (short) k;
                            primitiveIndex[(idx << 1) + 1] = (short) ptr;

                            for (int m = 0; m < count; m++) {
                                primitiveParams[ptr++] = primitiveParamLists[k][m];
                            }
                            primitiveParamLists[k] = null;
                            idx++;
                        }
                    }
                }
            }

            // ========================================
            // Character Frames
            // ========================================
            // Each frame: glyph index, dx, dy, flags
            sectionCount = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
            if (sectionCount > 0) {
                glyphIndex = new byte[sectionCount];
                if (FeatureFlags.WIDE_FRAME_OFFSETS) {
                    frameDxShorts = new short[sectionCount];
                    frameDyShorts = new short[sectionCount];
                } else {
                    frameDxBytes = new byte[sectionCount];
                    frameDyBytes = new byte[sectionCount];
                }
                frameFlags = new byte[sectionCount];

                for (i = 0; i < sectionCount; ++i) {
                    glyphIndex[i] = d[pos++];

                    if (FeatureFlags.WIDE_FRAME_OFFSETS) {
                        if (!FeatureFlags.FORMAT_FLAGS || (flags & 0x400) != 0) {
                            frameDxShorts[i] = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                            frameDyShorts[i] = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                        } else {
                            frameDxShorts[i] = d[pos++]; // Signed byte
                            frameDyShorts[i] = d[pos++]; // Signed byte
                        }
                    } else {
                        frameDxBytes[i] = d[pos++];
                        frameDyBytes[i] = d[pos++];
                    }
                    frameFlags[i] = d[pos++];
                }
            }

            // ========================================
            // Characters
            // ========================================
            sectionCount = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
            if (sectionCount > 0) {
                frameCounts = new byte[sectionCount];
                firstFrame = new short[sectionCount];
                int j;
                for (j = 0; j < sectionCount; ++j) {
                    frameCounts[j] = d[pos++];
                    pos++; // skipped byte
                    firstFrame[j] = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                }

                // Bounding boxes

                if (FeatureFlags.BOUNDS_TABLE) {
                    int count = sectionCount << 2;
                    if ((flags & 0x400) == 0) {
                        boundsBytes = new byte[count];
                        for (int k = 0; k < count; k++) {
                            boundsBytes[k] = d[pos++];
                        }
                    } else {
                        boundsShorts = new short[count];
                        for (int k = 0; k < count; k++) {
                            boundsShorts[k] = (short) ((d[pos++] & 0xFF) + ((d[pos++] & 0xFF) << 8));
                        }
                    }
                } else {
                    if ((flags & 0x400) == 0) {
                        pos += (sectionCount << 2);
                    } else {
                        pos += (sectionCount << 3);
                    }
                }
            }

            // Tiles
            sectionCount = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
            if (sectionCount > 0) {
                tileChars = new byte[sectionCount];
                tileValues = new byte[sectionCount];
                if (FeatureFlags.WIDE_TILE_OFFSETS) {
                    tileOffsetX = new short[sectionCount];
                    tileOffsetY = new short[sectionCount];
                } else {
                    tileOffsetXBytes = new byte[sectionCount];
                    tileOffsetYBytes = new byte[sectionCount];
                }
                tileFlags = new byte[sectionCount];

                for (i = 0; i < sectionCount; ++i) {
                    tileChars[i] = d[pos++];
                    tileValues[i] = d[pos++];


                    if (FeatureFlags.WIDE_TILE_OFFSETS) {
                        if (!FeatureFlags.FORMAT_FLAGS || (flags & 0x40000) != 0) {
                            tileOffsetX[i] = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                            tileOffsetY[i] = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                        } else {
                            tileOffsetX[i] = d[pos++]; // Signed byte
                            tileOffsetY[i] = d[pos++];
                        }
                    } else {
                        tileOffsetXBytes[i] = d[pos++];
                        tileOffsetYBytes[i] = d[pos++];
                    }


                    tileFlags[i] = d[pos++];
                }
            }

            // ========================================
            // Tile groups
            // ========================================

            sectionCount = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
            if (sectionCount > 0) {
                charFlags = new byte[sectionCount];
                charStart = new short[sectionCount];
                int j;
                for (j = 0; j < sectionCount; ++j) {
                    charFlags[j] = d[pos++];
                    pos++; // skipped byte
                    charStart[j] = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                }
            }

            if (glyphCount <= 0) {
                System.gc();
                return;
            }

            // ========================================
            // Palettes and pixel data (FeatureFlags.PIXEL_DATA)
            // ========================================
            if (!FeatureFlags.PIXEL_DATA || (FeatureFlags.FORMAT_FLAGS && (flags & 0x1000000) == 0) || pos >= d.length)
                ;
            else {
                short format = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                paletteCount = d[pos++] & 255;
                paletteSize = d[pos++] & 255;
                if (FeatureFlags.PIXELS_8BPP || FeatureFlags.PIXELS_MIXED_RLE) {
                    if (paletteSize == 0) paletteSize = 256;
                }


                if (palettes == null) palettes = new int[FeatureFlags.MAX_PALETTES][];

                for (i = 0; i < paletteCount; ++i) {
                    palettes[i] = new int[paletteSize];
                    int j;
                    if (FeatureFlags.PALETTE_8888 && format == (short) 0x8888) {
                        for (j = 0; j < paletteSize; ++j) {
                            int rgb = (d[pos++] & 255) + ((d[pos++] & 255) << 8)
                                    + ((d[pos++] & 255) << 16) + ((d[pos++] & 255) << 24);
                            if ((rgb & 0xFF000000) != 0xFF000000) hasAlpha = true;
                            palettes[i][j] = rgb;
                        }
                    } else if (FeatureFlags.PALETTE_4444 && format == 0x4444) {
                        for (j = 0; j < paletteSize; ++j) {
                            short entry = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                            if ((entry & 0xF000) != 0xF000) hasAlpha = true;
                            palettes[i][j] = ((entry & 0xF000) << 16) | ((entry & 0xF000) << 12) | ((entry & 0x0F00) << 12) | ((entry & 0x0F00) << 8)
                                    | ((entry & 0x00F0) << 8) | ((entry & 0x00F0) << 4) | ((entry & 0x000F) << 4) | (entry & 0x000F);
                        }
                    } else if (FeatureFlags.PALETTE_1555 && format == 0x5515) {
                        for (j = 0; j < paletteSize; ++j) {
                            short entry = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                            int alpha = (entry & 0x8000) == 0x8000 ? 0xFF000000 : 0x00000000; // top bit set = opaque

                            if(alpha == 0){
                                hasAlpha = true;

                            }
                            palettes[i][j] = alpha | ((entry & 0x7C00) << 9) | ((entry & 0x03E0) << 6) | ((entry & 0x001F) << 3);
                        }
                    } else if (FeatureFlags.PALETTE_565 && format == 0x6505) {
                        for (j = 0; j < paletteSize; ++j) {
                            short entry = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));
                            int alpha = entry == (short) 0xF81F ?   0x00000000: 0xFF000000; // magenta is transparent

                            if(alpha == 0){
                                hasAlpha = true;

                            }
                            palettes[i][j] = alpha |  ((entry & 0xF800) << 8) | ((entry & 0x07E0) << 5) | ((entry & 0x001F) << 3);
                        }
                    }

                }

                // Pixel Format Code (2 bytes)
                formatCode = (short) ((d[pos++] & 255) + ((d[pos++] & 255) << 8));

                if (FeatureFlags.PIXELS_PACKED_RUN && formatCode == 0x64F0) {
                    // Mask and shift cover the bits needed for (paletteSize - 1)
                    int count = paletteSize - 1;
                    indexMask = 1;
                    indexShift = 0;
                    while (count != 0) {
                        count >>= 1;
                        indexMask <<= 1;
                        indexShift++;
                    }
                    indexMask--;

                }

                // Pixel data: [length][encoded pixels] per glyph
                if (glyphCount > 0) {
                    pixelOffsets = new int[glyphCount];
                    int totalPixels = 0;
                    int startPos = pos;

                    for (i = 0; i < glyphCount; ++i) {
                        int len;

                        if ((flags & 0x80) != 0) // 32-bit lengths
                        {
                            len = (d[pos++] & 255) + ((d[pos++] & 255) << 8)
                                    + ((d[pos++] & 255) << 16) + ((d[pos++] & 255) << 24);
                        } else {
                            len = (d[pos++] & 255) + ((d[pos++] & 255) << 8);
                        }

                        pixelOffsets[i] = totalPixels;
                        totalPixels += len;
                        pos += len;
                    }

                    // Second pass copies the encoded pixels into one blob
                    pixelData = new byte[totalPixels];
                    int p = startPos;
                    for (i = 0; i < glyphCount; ++i) {
                        int len;
                        if ((flags & 0x80) != 0) {
                            len = (d[p++] & 255) + ((d[p++] & 255) << 8)
                                    + ((d[p++] & 255) << 16) + ((d[p++] & 255) << 24);
                        } else {
                            len = (d[p++] & 255) + ((d[p++] & 255) << 8);
                        }
                        System.arraycopy(d, p, pixelData, pixelOffsets[i], len);
                        p += len;
                    }

                }
            }

            System.gc();



        } catch (Exception e) {
        } // Ignore loading errors
    }

    // =========================================================================
    // Glyph metrics
    // =========================================================================

    final int getTileValue(int tileIdx, int sub) {
        return tileValues[charStart[tileIdx] + sub] & 255;
    }

    final int getCharFlag(int idx) {
        return charFlags[idx] & 255;
    }

    final int getGlyphWidth(int a) {
        if (FeatureFlags.WIDE_SIZES)
            return widths[a] & 65535;
        return narrowWidths[a] & 255;
    }

    final int getGlyphHeight(int a) {
        if (FeatureFlags.WIDE_SIZES)
            return heights[a] & 65535;
        return narrowHeights[a] & 255;
    }

    final int getTileOffsetX(int fIdx) {
        if (FeatureFlags.WIDE_TILE_OFFSETS)
            return tileOffsetX[fIdx];
        return tileOffsetXBytes[fIdx];
    }

    final int getGlyphDx(int fIdx) {
        if (FeatureFlags.WIDE_FRAME_OFFSETS)
            return frameDxShorts[fIdx];
        return frameDxBytes[fIdx];
    }

    final int getGlyphDy(int fIdx) {
        if (FeatureFlags.WIDE_FRAME_OFFSETS)
            return frameDyShorts[fIdx];
        return frameDyBytes[fIdx];
    }

    /**
     * Returns the height of character 'ch' from the bounding box table or by measuring its frames.
     */
    final int getCharHeight(int ch) {
        if (FeatureFlags.BOUNDS_TABLE) {
            if (boundsBytes != null)
                return (boundsBytes[(ch << 2) + 3] & 255);
            return (boundsShorts[(ch << 2) + 3] & 65535);
        }
        int[] buf = boundsBuffer;
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;

        drawMode = DRAW_MODE_BOUNDS;
        drawChar(null, ch, 0, 0);
        drawMode = DRAW_MODE_DIRECT;
        buf[0] = boundsMinX;
        buf[1] = boundsMinY;
        buf[2] = boundsMaxX;
        buf[3] = boundsMaxY;
        return boundsBuffer[3] - boundsBuffer[1];
    }

    /**
     * Returns the horizontal advance distance for a character.
     */
    private int getCharAdvance(int ch) {
        return getGlyphDx(firstFrame[ch]);
    }

    /**
     * Reads a line metric stored as a frame Y offset of the first character.
     */
    private int getMetricY(int ch) {
        return getGlyphDy(firstFrame[0] + ch);
    }

    /**
     * Returns the total count of characters (logical entries) in the set.
     */
    final int getCharCount() {
        return (frameCounts == null) ? 0 : frameCounts.length;
    }

    // =========================================================================
    // Drawing
    // =========================================================================

    /**
     * Draws a single tile of a tile group.
     */
    final void drawTile(Graphics g, int tileGroup, int subTile, int baseX, int baseY, int parentFlip, int fontStyle) {
        int tIdx = charStart[tileGroup] + subTile;

        // Character drawn by this tile
        int ch = tileChars[tIdx] & 0xFF;

        int tOffX = -getTileOffsetX(tIdx);
        int tOffY = -(FeatureFlags.WIDE_TILE_OFFSETS ? tileOffsetY[tIdx] : tileOffsetYBytes[tIdx]);

        // Only the tile's own flags are used
        int finalFlip = tileFlags[tIdx] & 0x0F;

        drawCharFrames(g, ch, baseX - tOffX, baseY - tOffY, finalFlip, tOffX, tOffY);
    }


    final void drawChar(Graphics g, int ch, int tx, int ty) {
        drawCharFrames(g, ch, tx, ty, 0, 0, 0);
    }

    /**
     * Draws all frames of a character at the given position.
     */
    final void drawCharFrames(Graphics g, int ch, int tx, int ty, int flip, int fontStyle, int fontExtra) {
        int count = frameCounts[ch] & 255;

        int i = 0;
        for (; i < count; ++i) {
            drawFrame(g, ch, i, tx, ty, flip, fontStyle, fontExtra);
        }
    }

    /**
     * Draws a single frame: a nested character, a primitive or a glyph image.
     */
    private void drawFrame(Graphics g, int ch, int offset, int baseX, int baseY, int pxFlip, int pxFontStyle, int pxFontExtra) {
        int frameIdx = firstFrame[ch] + offset;
        int frFlags = frameFlags[frameIdx] & 255;
        int fIdx = glyphIndex[frameIdx] & 255;
        int faX;
        int faY;

        if (FeatureFlags.ROTATION && (pxFlip & 4) != 0) {
            // Rotated: the frame offsets swap axes
            if (FeatureFlags.NESTED_FRAMES && (frFlags & 16) != 0) {
                if (FeatureFlags.FLIPPING) {
                    if ((pxFlip & 1) != 0) {
                        faY = baseY - getGlyphDx(frameIdx);
                    } else {
                        faY = baseY + getGlyphDx(frameIdx);
                    }

                    if ((pxFlip & 2) != 0) {
                        faX = baseX - getGlyphDy(frameIdx);
                    } else {
                        faX = baseX + getGlyphDy(frameIdx);
                    }
                } else {
                    faY = baseY + getGlyphDx(frameIdx);
                    faX = baseX + getGlyphDy(frameIdx);
                }
            } else {
                if (FeatureFlags.FLIPPING) {
                    if ((pxFlip & 1) != 0) {
                        faY = baseY - (getGlyphDx(frameIdx) + getGlyphWidth(fIdx));
                    } else {
                        faY = baseY + getGlyphDx(frameIdx);
                    }

                    if ((pxFlip & 2) != 0) {
                        faX = baseX - (getGlyphDy(frameIdx) + getGlyphHeight(fIdx));
                    } else {
                        faX = baseX + getGlyphDy(frameIdx);
                    }
                } else {
                    faY = baseY + getGlyphDx(frameIdx);
                    faX = baseX + getGlyphDy(frameIdx);
                }
            }
        } else {
            if (FeatureFlags.NESTED_FRAMES && (frFlags & 16) != 0) {
                if (FeatureFlags.FLIPPING) {
                    if ((pxFlip & 1) != 0) {
                        faX = baseX - getGlyphDx(frameIdx);
                    } else {
                        faX = baseX + getGlyphDx(frameIdx);
                    }

                    if ((pxFlip & 2) != 0) {
                        faY = baseY - getGlyphDy(frameIdx);
                    } else {
                        faY = baseY + getGlyphDy(frameIdx);
                    }
                } else {
                    faX = baseX + getGlyphDx(frameIdx);
                    faY = baseY + getGlyphDy(frameIdx);
                }
            } else {
                if (FeatureFlags.FLIPPING) {
                    if ((pxFlip & 1) != 0) {
                        faX = baseX - (getGlyphDx(frameIdx) + getGlyphWidth(fIdx));
                    } else {
                        faX = baseX + getGlyphDx(frameIdx);
                    }

                    if ((pxFlip & 2) != 0) {
                        faY = baseY - (getGlyphDy(frameIdx) + getGlyphHeight(fIdx));
                    } else {
                        faY = baseY + getGlyphDy(frameIdx);
                    }
                } else {
                    faX = baseX + getGlyphDx(frameIdx);
                    faY = baseY + getGlyphDy(frameIdx);
                }
            }
        }

        if (FeatureFlags.NESTED_FRAMES && (frFlags & 16) != 0) {
            // The frame refers to another character
            drawCharFrames(g, fIdx, faX, faY, pxFlip ^ (frFlags & 0x0F), pxFontStyle, pxFontExtra);
            return;
        }
        int dFlip = pxFlip ^ (frFlags & 0x0F);

        if (FeatureFlags.PRIMITIVES && primitiveKinds[fIdx] != 0 && g != null) {
            g.setColor(primitiveColors[fIdx]);
            switch (primitiveKinds[fIdx]) {
                case 1: // rectangle
                    g.drawRect(faX, faY, getGlyphWidth(fIdx), getGlyphHeight(fIdx));
                    break;
                case 2: // filled rectangle
                    g.fillRect(faX, faY, getGlyphWidth(fIdx), getGlyphHeight(fIdx));
                    break;
                case 3: // arc
                case 4: { // filled arc
                    int ptIdx = findPrimitive(fIdx);
                    if (ptIdx != -1) {
                        short p1 = primitiveParams[ptIdx];
                        short p2 = primitiveParams[ptIdx + 1];

                        // p1 = start angle, p2 = arc angle

                        if (primitiveKinds[fIdx] == 3) {
                            g.drawArc(faX, faY, getGlyphWidth(fIdx), getGlyphHeight(fIdx), p1, p2);
                        } else {
                            g.fillArc(faX, faY, getGlyphWidth(fIdx), getGlyphHeight(fIdx), p1, p2);
                        }
                    }
                }

                break;
                case 6: // triangle
                case 7: { // filled triangle
                    int ptIdx = findPrimitive(fIdx);
                    if (ptIdx != -1) {
                        short x2 = primitiveParams[ptIdx];
                        short y2 = primitiveParams[ptIdx + 1];
                        short x3 = primitiveParams[ptIdx + 2];
                        short y3 = primitiveParams[ptIdx + 3];

                        if (primitiveKinds[fIdx] == 6) {
                            g.drawLine(faX, faY, faX + x2, faY + y2);
                            g.drawLine(faX + x2, faY + y2, faX + x3, faY + y3);
                            g.drawLine(faX, faY, faX + x3, faY + y3);
                        } else {
                            g.fillTriangle(faX, faY, faX + x2, faY + y2, faX + x3, faY + y3);
                        }
                    }
                }

                break;
            }
            return;
        }

        int sW = getGlyphWidth(fIdx);
        int sH = getGlyphHeight(fIdx);

        if (FeatureFlags.MEASURE_BOUNDS && drawMode == DRAW_MODE_BOUNDS) {
            if (faX < boundsMinX) boundsMinX = faX;
            if (faY < boundsMinY) boundsMinY = faY;
            if (faX + sW > boundsMaxX) boundsMaxX = faX + sW;
            if (faY + sH > boundsMaxY) boundsMaxY = faY + sH;
            return;
        }

        if (sW <= 0 || sH <= 0) return;


        if (g != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            if (faX + sW < clipX || faY + sH < clipY || faX >= clipX + clipW || faY >= clipY + clipH) return;
        }

        Image img = null;


        if (FeatureFlags.PIXEL_DATA && (!FeatureFlags.FORMAT_FLAGS || (flags & 0x1000000) != 0)) {

            if (paletteImages != null && paletteImages[currentPalette] != null) {
                img = paletteImages[currentPalette][fIdx];
            }
            if (img == null) {
                int[] pixels = decodePixels(fIdx);
                if (pixels == null) return;
                img = Image.createRGBImage(pixels, sW, sH, hasAlpha);
            }

            int frameWidth = img.getWidth();
            int frameHeight = img.getHeight();
            int renderDrawX = faX;
            int renderDrawY = faY;

            if (img != null) {
                if (FeatureFlags.COLLECT_DRAWS && drawMode != DRAW_MODE_DIRECT) {
                    if (drawMode == DRAW_MODE_COLLECT) {
                        // Queue the draw instead of painting it
                        ((Object[]) null)[drawCount] = img;
                        ((short[]) null)[drawCount] = (short) renderDrawX;
                        ((short[]) null)[drawCount] = (short) renderDrawY;
                        ((short[]) null)[drawCount] = (short) frameWidth;
                        ((short[]) null)[drawCount] = (short) frameHeight;
                        ((int[]) null)[drawCount] = flipTable[dFlip & 7];
                        if (!FeatureFlags.PIXEL_DATA) {
                            ((short[]) null)[drawCount] = 0;
                            ((short[]) null)[drawCount] = 0;
                        }
                        drawCount++;
                        return;
                    }
                    return;
                }
                if (flipTable[dFlip & 7] == Sprite.TRANS_NONE) {
                    g.drawImage(img, faX, faY, 0);
                } else {
                    g.drawRegion(img, 0, 0, frameWidth, frameHeight, flipTable[dFlip & 7], faX, faY, 0);
                }
            }

        }

    }

    // =========================================================================
    // Palette system
    // =========================================================================

    /**
     * Pre-builds and caches all glyph images for a given palette.
     */
    final void buildPalette(int i, int startCh, int endCh, int xorVal) {


        if (paletteImages == null) paletteImages = new Image[paletteCount][];

        if (glyphCount == 0) return;

        int start = 0;
        int end = glyphCount - 1;

        if (!FeatureFlags.PIXEL_DATA || (FeatureFlags.FORMAT_FLAGS && (flags & 0x1000000) == 0))
            ;
        else {
            if (paletteImages[i] == null) {
                paletteImages[i] = new Image[glyphCount];
            }
            int oldPal = currentPalette;
            currentPalette = i;

            System.gc();

            for (int j = start; j <= end; ++j) {

                if (FeatureFlags.PRIMITIVES && primitiveKinds[j] != 0) continue;


                int w = getGlyphWidth(j);
                int h = getGlyphHeight(j);
                if (w <= 0 || h <= 0) continue;

                int[] pixels = decodePixels(j);
                if (pixels == null) continue;

                boolean hasAlphaVal = false;
                int len = w * h;
                for (int k = 0; k < len; ++k) {
                    if ((pixels[k] & 0xFF000000) != 0xFF000000) {
                        hasAlphaVal = true;
                        break;
                    }
                }

                paletteImages[i][j] = Image.createRGBImage(pixels, w, h, hasAlphaVal);
            }
            System.gc();
            currentPalette = oldPal;
        }

        System.gc();
    }

    // =========================================================================
    // Pixel data
    // =========================================================================

    /**
     * Releases the encoded pixel data.
     */
    final void clearCache() {
        pixelData = null;
        pixelOffsets = null;
        System.gc();
    }

    private int findPrimitive(int fIdx) {
        if (primitiveIndex == null) return -1;
        for (int i = 0; i < primitiveIndex.length; i += 2) {
            if (primitiveIndex[i] == fIdx) {
                return primitiveIndex[i + 1];
            }
        }
        return -1;
    }

    private static int[] rowPixels;

    private static byte[] rowBytes;

    /**
     * Decodes the pixels of a glyph into the shared pixel buffer.
     */
    private int[] decodePixels(int ch) {
        int op = 0;

        if (FeatureFlags.RGB_PIXELS) {

            if (pixelOffsets == null) return null;
            if (pixelData == null) return null;



            byte[] seq = pixelData;
            int pos = pixelOffsets[ch];
            int w = getGlyphWidth(ch);
            int h = getGlyphHeight(ch);
            int size = w * h;


            if (FeatureFlags.RGB_PIXELS) {
                if (rowPixels == null) rowPixels = new int[FeatureFlags.PIXEL_BUFFER_SIZE];
            } else if (rowBytes == null) rowBytes = new byte[FeatureFlags.PIXEL_BUFFER_SIZE];

            int[] pal = null;
            if (FeatureFlags.RGB_PIXELS) {
                if (palettes == null) return rowPixels;
                pal = palettes[currentPalette];
            }

            int color = 0;
            byte byteColorIdx = 0;

            if (FeatureFlags.PIXELS_PACKED_RUN && formatCode == 0x64F0) {
                // Low bits: colour index, high bits: extra repeat count
                while (op < size) {
                    int b = seq[pos++] & 255;
                    int colorIdx = b & indexMask;
                    if (FeatureFlags.RGB_PIXELS) {
                        color = pal[colorIdx];
                    } else {
                        byteColorIdx = (byte) (colorIdx);
                    }

                    int rep = b >> indexShift;

                    while (rep-- >= 0) {
                        if (FeatureFlags.RGB_PIXELS) {
                            rowPixels[op++] = color;
                        } else {
                            rowBytes[op++] = byteColorIdx;
                        }
                    }
                }
                return rowPixels;
            }


            if (FeatureFlags.PIXELS_RLE && formatCode == 0x27F1) {
                // Bit 7 set: run of the following colour, else a single colour index
                while (op < size) {
                    int b = seq[pos++] & 255;
                    if (b > 127) {
                        b -= 128;
                        byte colorIdx = seq[pos++];
                        if (FeatureFlags.RGB_PIXELS) {
                            color = pal[colorIdx & 0xFF];
                        } else {
                            byteColorIdx = colorIdx;
                        }

                        while (b-- > 0) {
                            if (FeatureFlags.RGB_PIXELS) {
                                rowPixels[op++] = color;
                            } else {
                                rowBytes[op++] = byteColorIdx;
                            }
                        }


                    } else {
                        // Single pixel
                        if (FeatureFlags.RGB_PIXELS) {
                            rowPixels[op++] = pal[b];
                        } else {
                            rowBytes[op++] = (byte) b;
                        }

                    }
                }
                return rowPixels;
            }
            if (FeatureFlags.PIXELS_MIXED_RLE && formatCode == 0x56F2) {

                while (op < size) {
                    int b = seq[pos++] & 255;
                    if (b > 127) {
                        // Literal pixels
                        int count = b - 128;
                        while (count-- > 0) {
                            if (FeatureFlags.RGB_PIXELS) {
                                rowPixels[op++] = pal[seq[pos++] & 0xFF];
                            } else {
                                rowBytes[op++] = seq[pos++];
                            }
                        }
                        continue;
                    }
                    // Run
                    byte colorIdx = seq[pos++];
                    if (FeatureFlags.RGB_PIXELS) {
                        color = pal[colorIdx & 0xFF];
                    } else {
                        byteColorIdx = colorIdx;
                    }

                    while (b-- > 0) {
                        if (FeatureFlags.RGB_PIXELS) {
                            rowPixels[op++] = color;
                        } else {
                            rowBytes[op++] = byteColorIdx;
                        }
                    }

                }

                return rowPixels;
            }
            if (FeatureFlags.PIXELS_4BPP && formatCode == 0x1600) {
                // Two pixels per byte
                while (op < size) {
                    byte b = seq[pos++];
                    if (FeatureFlags.RGB_PIXELS) {
                        rowPixels[op++] = pal[(b >> 4) & 0x0F];
                        rowPixels[op++] = pal[b & 0x0F];
                    } else {
                        rowBytes[op++] = (byte) ((b >> 4) & 0x0F);
                        rowBytes[op++] = (byte) (b & 0x0F);
                    }

                }



                return rowPixels;
            }

            if (FeatureFlags.PIXELS_2BPP && formatCode == 0x0400) {
                // Four pixels per byte
                while (op < size) {
                    byte b = seq[pos++];
                    if (FeatureFlags.RGB_PIXELS) {
                        rowPixels[op++] = pal[(b >> 6) & 0x03];
                        rowPixels[op++] = pal[(b >> 4) & 0x03];
                        rowPixels[op++] = pal[(b >> 2) & 0x03];
                        rowPixels[op++] = pal[b & 0x03];
                    } else {
                        rowBytes[op++] = (byte) ((b >> 6) & 0x03);
                        rowBytes[op++] = (byte) ((b >> 4) & 0x03);
                        rowBytes[op++] = (byte) ((b >> 2) & 0x03);
                        rowBytes[op++] = (byte) (b & 0x03);
                    }

                }

                return rowPixels;
            }

            if (FeatureFlags.PIXELS_1BPP && formatCode == 0x0200) {
                // Eight pixels per byte
                while (op < size) {
                    byte b = seq[pos++];
                    if (FeatureFlags.RGB_PIXELS) {
                        rowPixels[op++] = pal[(b >> 7) & 0x01];
                        rowPixels[op++] = pal[(b >> 6) & 0x01];
                        rowPixels[op++] = pal[(b >> 5) & 0x01];
                        rowPixels[op++] = pal[(b >> 4) & 0x01];
                        rowPixels[op++] = pal[(b >> 3) & 0x01];
                        rowPixels[op++] = pal[(b >> 2) & 0x01];
                        rowPixels[op++] = pal[(b >> 1) & 0x01];
                        rowPixels[op++] = pal[b & 0x01];
                    } else {
                        rowBytes[op++] = (byte) ((b >> 7) & 0x01);
                        rowBytes[op++] = (byte) ((b >> 6) & 0x01);
                        rowBytes[op++] = (byte) ((b >> 5) & 0x01);
                        rowBytes[op++] = (byte) ((b >> 4) & 0x01);
                        rowBytes[op++] = (byte) ((b >> 3) & 0x01);
                        rowBytes[op++] = (byte) ((b >> 2) & 0x01);
                        rowBytes[op++] = (byte) ((b >> 1) & 0x01);
                        rowBytes[op++] = (byte) (b & 0x01);
                    }

                }

                return rowPixels;
            }


            if (FeatureFlags.PIXELS_8BPP && formatCode == 0x5602) {
                // One colour index per byte
                while (op < size) {
                    int b = seq[pos++] & 255;
                    if (FeatureFlags.RGB_PIXELS) {
                        rowPixels[op++] = pal[b];
                    } else {
                        rowBytes[op++] = (byte) b;
                    }

                }

                return rowPixels;
            }

            return rowPixels;
        }
        return null;

    }

    // =========================================================================
    // Character code table and line metrics
    // =========================================================================

    private short[][] charBuckets;        // Character code buckets: [code, index, code, index, ...]
    private short bucketCount;            // Number of buckets
    private int lineSpacing;
    private int fontHeight;
    private int baselineOffset;
    private int ascent;
    private int spaceWidth;

    /**
     * Loads the character code table and computes line spacing and base height.
     */
    final void loadKerning(short[] data) {
        if (FeatureFlags.CHAR_MAP) {
            int i;
            int pos = 1;
            bucketCount = data[0];
            charBuckets = new short[bucketCount][];
            for (i = 0; i < bucketCount; ++i) {
                charBuckets[i] = new short[2];
                charBuckets[i][0] = data[pos++];
                charBuckets[i][1] = data[pos++];
            }

            for (; pos < data.length; ) {
                short charCode = data[pos++];
                short pairCount = data[pos++];

                // Extend the bucket with additional code/index pairs
                short[] oldEntry = charBuckets[charCode];
                short[] newEntry = new short[(pairCount << 1) + 2];

                newEntry[0] = oldEntry[0];
                newEntry[1] = oldEntry[1];
                i = 0;
                for (; i < pairCount; ++i) {
                    newEntry[(i << 1) + 2] = data[pos++];
                    newEntry[(i << 1) + 3] = data[pos++];
                }
                charBuckets[charCode] = newEntry;

            }

            baselineOffset = -getMetricY(0);
            ascent = getMetricY(1);


            if (FeatureFlags.CHAR_MAP) {
                lineSpacing = getMetricY(2) - getMetricY(1);
            } else {
                lineSpacing = (getGlyphHeight(0)) >> 1;
            }

            fontHeight = baselineOffset + ascent;


            if (FeatureFlags.CHAR_MAP) {
                spaceWidth = getCharAdvance(mapCharIndex(32));
            } else {
                spaceWidth = getGlyphWidth(0);
            }
        }

    }

    /**
     * Maps a character code to a font character index; unknown codes map to 1.
     */
    private int mapCharIndex(int cc) {
        int key = cc % bucketCount;

        if (charBuckets[key][0] == cc) return charBuckets[key][1];

        int slen = 2;
        int klen = charBuckets[key].length;
        for (; slen < klen; slen += 2) {
            if (charBuckets[key][slen] == cc) {
                break;
            }
        }
        if (slen >= klen) return 1;
        return charBuckets[key][slen + 1];
    }

    /**
     * Returns the vertical distance between two successive lines.
     */
    final int getLineSpacing() {
        return lineSpacing;
    }

    /**
     * Sets the vertical distance between text lines.
     */
    final void setLineSpacing(int h) {
        lineSpacing = h;
    }

    /**
     * Returns the font height.
     */
    final int getFontHeight() {
        if (FeatureFlags.CHAR_MAP) {
            return fontHeight;
        }
        if (FeatureFlags.WIDE_SIZES) {
            return heights[0] & 0xFF;
        }
        return narrowHeights[0] & 0xFF;
    }

    /**
     * Returns the extra line advance added to the line spacing.
     */
    private int getLeading() {
        if (!FeatureFlags.CHAR_MAP) return 0;

        return fontHeight;
    }

    // =========================================================================
    // Word wrapping
    // =========================================================================

    private static final int DRAW_MODE_DIRECT = 0;
    private static final int DRAW_MODE_BOUNDS = 1;
    private static final int DRAW_MODE_COLLECT = 2;

    private static short[] wrapBuffer;   // Reusable result array
    private static int rangeStart = -1;  // Start offset for partial drawing (-1=disabled)
    private static int rangeEnd = -1;    // End offset for partial drawing
    private boolean underlineOn = false; // Underline effect active
    private boolean extraSpacing = false;      // Draw each character twice, one pixel apart
    private int savedPalette;             // Palette saved before drawing text for restore
    private static int drawCount = -1;
    private static int drawMode = DRAW_MODE_DIRECT;

    private int paletteSize;              // Number of colors per palette

    /**
     * Breaks text into lines no wider than lineWidth.
     * Result: [0] = line count, then (end offset, width) per line.
     */
    final short[] wrapLines(String txt, int lineWidth) {
        if (wrapBuffer == null) wrapBuffer = new short[FeatureFlags.WRAP_BUFFER_SIZE];
        int textLen = txt.length();
        short currentLineWidth = 0;
        short lineNumber = 1;
        short lastBreakPos = 0;
        boolean wordBreak = false;
        short wordWidth = 0;
        boolean spaceAdded = extraSpacing;
        char ch;

        for (int i = 0; i < textLen; i++) {
            ch = txt.charAt(i);
            if (ch == ' ') {
                currentLineWidth += spaceWidth;
                lastBreakPos = (short) i;
                wordBreak = true;
                wordWidth = 0;
                if (currentLineWidth > lineWidth) {
                    wordBreak = false;
                    int back = lastBreakPos;
                    while (back >= 0 && txt.charAt(back) == ' ') {
                        back--;
                        currentLineWidth -= spaceWidth;
                    }

                    while (lastBreakPos < textLen && txt.charAt(lastBreakPos) == ' ') lastBreakPos++;
                    i = --lastBreakPos;
                    wrapBuffer[lineNumber++] = (short) (lastBreakPos + 1); // End index of this segment
                    wrapBuffer[lineNumber++] = currentLineWidth;   // Width of segment (excluding trailing spaces)
                    currentLineWidth = 0;

                    continue;
                }
            } else if (FeatureFlags.TEXT_ESCAPES && ch == '\\') {
                i++;
                ch = txt.charAt(i);
                if (ch == '^') {
                    spaceAdded = !spaceAdded;
                }
            } else if (ch == '\n') {
                wrapBuffer[lineNumber++] = (short) i;
                wrapBuffer[lineNumber++] = currentLineWidth;
                currentLineWidth = 0;
                wordWidth = 0;
                wordBreak = false;
            } else {
                int c;
                if (ch < ' ') {
                    if (ch == '\u0001') {
                        i++;
                        continue;
                    }
                    if (ch != '\u0002') continue;
                    i++;
                    c = txt.charAt(i);
                } else if (FeatureFlags.CHAR_MAP) c = mapCharIndex((short) ch);
                else {
                    c = ((byte[]) null)[ch] & 255;
                }

                int w;
                if (FeatureFlags.CHAR_MAP) {
                    if (c >= getCharCount()) {
                        c = 0;
                    }
                    w = getCharAdvance(c);

                } else {
                    if (c >= (frameCounts[0] & 0xFF)) {
                        c = 0; // Fallback to first char
                    }

                    int fr = glyphIndex[c] & 0xFF;
                    if(fr >= glyphCount){
                        fr = 0;
                        c = 0;
                    }
                    w = (getGlyphWidth(fr) - getGlyphDx(c));
                }

                if (spaceAdded) w++;

                wordWidth += w;

                if ((currentLineWidth += w) > lineWidth && wordBreak) {
                    // Break before the current word
                    wordBreak = false;
                    int back = lastBreakPos;
                    while (back >= 0 && txt.charAt(back) == ' ') {
                        back--;
                        currentLineWidth -= spaceWidth;
                    }
                    wrapBuffer[lineNumber++] = (short) (lastBreakPos + 1);
                    wrapBuffer[lineNumber++] = (short) (currentLineWidth - wordWidth);
                    currentLineWidth = 0;
                    i = lastBreakPos;
                }
            }
        }

        if (currentLineWidth != 0) {
            wrapBuffer[lineNumber++] = (short) textLen;
            wrapBuffer[lineNumber++] = currentLineWidth;

        }
        wrapBuffer[0] = (short) (lineNumber / 2);
        return wrapBuffer;
    }

    /**
     * Draws lines produced by wrapLines, starting at firstLine; lineCount -1 draws all.
     */
    final void drawLines(Graphics g, String str, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
        short totalLines = lines[0];
        int leading = getLeading();
        if (lineCount == -1) {
            lineCount = totalLines;
        }
        if (firstLine + lineCount > totalLines) {
            lineCount = totalLines - firstLine;
        }
        int lineHeight = lineSpacing + leading;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight * (lineCount - 1);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight * (lineCount - 1) >> 1;
        }
        savedPalette = currentPalette;
        int drawn = 0;
        for (; firstLine < totalLines && drawn <= lineCount - 1; firstLine++, drawn++) {
            rangeStart = firstLine > 0 ? lines[((firstLine - 1) << 1) + 1] : 0;
            rangeEnd = lines[(firstLine << 1) + 1];
            if (rangeStart < str.length() && str.charAt(rangeStart) == '\n') {
                rangeStart++;
            }
            int lineX = x;
            int lineY = y + drawn * lineHeight;
            if ((anchor & 0x2B) != 0) {
                if ((anchor & Graphics.RIGHT) != 0) {
                    lineX = x - lines[(firstLine + 1) << 1];
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    lineX = x - (lines[(firstLine + 1) << 1] >> 1);
                }
                if ((anchor & Graphics.BOTTOM) != 0) {
                    if (FeatureFlags.CHAR_MAP) {
                        lineY -= getLeading();
                    } else {
                        lineY -= getGlyphHeight(1);
                    }
                } else if ((anchor & Graphics.VCENTER) != 0) {
                    if (FeatureFlags.CHAR_MAP) {
                        lineY -= getLeading() >> 1;
                    } else {
                        lineY -= getGlyphHeight(1) >> 1;
                    }
                }
            }
            drawTextInternal(g, str, lineX, lineY, 0, false);
        }
        rangeStart = -1;
        rangeEnd = -1;
        currentPalette = savedPalette;
    }

    // =========================================================================
    // Text measuring and rendering
    // =========================================================================

    static int maxLineWidth;
    private static int textHeight;

    /**
     * Measures the width and height of a text string in pixels.
     */
    final void measureText(String txt) {
        measureInternal(txt, null, 0, 0);
    }

    /**
     * Measures text into maxLineWidth and textHeight, honouring escape sequences.
     */
    private void measureInternal(String str, char[] chars, int cx, int cy) {
        maxLineWidth = 0;
        textHeight = getLeading();
        int lineWidth = 0;

        int j;
        int end;

        if (str != null) {
            j = rangeStart >= 0 ? rangeStart : 0;
            end = rangeEnd >= 0 ? rangeEnd : str.length();
        } else {
            j = rangeStart >= 0 ? rangeStart : 0;
            end = rangeEnd >= 0 ? rangeEnd : 0;
        }

        boolean tempSpacing = extraSpacing;
        for (; j < end; j++) {
            char charI = str != null ? str.charAt(j) : ((char[]) null)[j];

            if (FeatureFlags.TEXT_ESCAPES && charI == '\\') {
                // Escape sequence: the next character is a command
                j++;
                if ((str != null ? str.charAt(j) : ((char[]) null)[j]) == '^') {
                    tempSpacing = !tempSpacing;
                }
            } else {
                int charIdx;

                if (charI > ' ') {
                    if (FeatureFlags.CHAR_MAP) {
                        charIdx = mapCharIndex(charI);
                    } else {
                        charIdx = ((byte[]) null)[charI] & 0xFF;
                    }
                } else {
                    if (charI == ' ') {
                        lineWidth += spaceWidth;
                        continue;
                    }
                    if (charI == '\n') {
                        if (lineWidth > maxLineWidth) maxLineWidth = lineWidth;
                        lineWidth = 0;
                        textHeight += lineSpacing + getLeading();
                        continue;
                    }
                    if (charI == '\u0001') {
                        // Palette change: skip the palette index
                        j++;
                        continue;
                    }
                    if (charI != '\u0002') {
                        continue;
                    }
                    // Character index follows
                    j++;
                    charIdx = str != null ? str.charAt(j) : ((char[]) null)[j];
                }

                if (FeatureFlags.CHAR_MAP) {
                    lineWidth += getCharAdvance(charIdx);
                } else {
                    lineWidth += (getGlyphWidth(glyphIndex[charIdx] & 0xFF) + getGlyphDx(charIdx));
                }

                if (tempSpacing) {
                    lineWidth++;
                }
            }
        }
        if (lineWidth > maxLineWidth) maxLineWidth = lineWidth;
    }

    /**
     * Draws a text string at (x,y) with the given anchor flags.
     */
    final void drawText(Graphics g, String str, int alignX, int alignY, int anchor) {
        drawTextInternal(g, str, alignX, alignY, anchor, true);
    }

    private void drawTextInternal(Graphics g, String str, int alignX, int alignY, int anchor, boolean isFullTextDraw) {
        int baseX = alignX;
        int baseY = alignY;
        if (FeatureFlags.CHAR_MAP) {
            baseY += baselineOffset;
        } else {
            baseY -= getGlyphDy(0);
        }

        int y = baseY;
        int lineHeight = lineSpacing + getLeading();
        // Calculate text bounds for alignment
        measureInternal(str, null, 0, 0);

        if ((anchor & 0x2B) != 0) {
            // X Alignment
            if ((anchor & Graphics.RIGHT) != 0) {
                baseX -= maxLineWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                baseX -= (maxLineWidth >> 1);
            }

            // Y Alignment
            if ((anchor & Graphics.BOTTOM) != 0) {

                y -= textHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= (textHeight >> 1);
            }
        }

        int lineStartX = baseX;

        int end;
        if (isFullTextDraw) {
            savedPalette = currentPalette;
        }

        int startRange;

        if (str != null) {
            startRange = rangeStart >= 0 ? rangeStart : 0;
            end = rangeEnd >= 0 ? rangeEnd : str.length();
        } else {
            startRange = rangeStart >= 0 ? rangeStart : 0;
            end = rangeEnd >= 0 ? rangeEnd : 0;
        }

        int j = startRange;
        char mchar;

        while (j < end) {
            mchar = str != null ? str.charAt(j) : ((char[]) null)[j];
            j++;

            if (FeatureFlags.TEXT_ESCAPES && mchar == '\\') {
                mchar = str != null ? str.charAt(j) : ((char[]) null)[j];
                j++;
                if (mchar == '_') { // Underline toggle
                    underlineOn = !underlineOn;
                    continue;
                } else if (mchar == '^') { // Spacing toggle
                    extraSpacing = !extraSpacing;
                    continue;
                }
                // A digit selects the palette
                setPalette((mchar & 0xFF) - 48);
                continue;
            }

            int charIdx;

            if (mchar > ' ') {

                if (FeatureFlags.CHAR_MAP) {
                    charIdx = mapCharIndex(mchar);
                } else {
                    charIdx = ((byte[]) null)[mchar] & 0xFF;
                }


                if (FeatureFlags.CHAR_MAP) {
                    drawChar(g, charIdx, lineStartX, y);

                    if (underlineOn) {
                        int uIdx = mapCharIndex('_');
                        drawChar(g, uIdx, lineStartX + ((getCharAdvance(charIdx) - getCharAdvance(uIdx)) >> 1), y);
                    }

                    if (extraSpacing) {
                        lineStartX += 1;

                        drawChar(g, charIdx, lineStartX, y);

                    }

                    int w = getCharAdvance(charIdx);

                    lineStartX += w;

                } else {
                    int innerFrIdx = glyphIndex[charIdx] & 0xFF;

                    // Underline centred under the character
                    if (underlineOn) {
                        int ulCharIdx = ((byte[]) null)[95] & 0xFF; // '_'

                        int ulInnerFIdx = glyphIndex[ulCharIdx] & 0xFF;
                        int ulX = lineStartX + ((getGlyphWidth(innerFrIdx) - getGlyphWidth(ulInnerFIdx)) >> 1);
                        drawFrame(g, 0, ulCharIdx, ulX, y, 0, 0, 0);
                    }

                    drawFrame(g, 0, charIdx, lineStartX, y, 0, 0, 0);
                    int w = getGlyphWidth(innerFrIdx);
                    w += getGlyphDx(charIdx);

                    lineStartX += w;
                }



            } else if (mchar == ' ') {
                if (underlineOn) {
                    if (FeatureFlags.CHAR_MAP) {
                        int uIdx = mapCharIndex(95); // '_'
                        drawChar(g, uIdx, lineStartX + ((spaceWidth - getCharAdvance(uIdx)) >> 1), y);

                    } else {
                        int uBase = (((byte[]) null)[95] & 0xFF); // '_'
                        int ulGlyph = glyphIndex[uBase] & 0xFF;

                        int sx = lineStartX + ((spaceWidth - getGlyphWidth(ulGlyph)) >> 1);
                        drawFrame(g, 0, uBase, sx, y, 0, 0, 0);
                    }

                }
                lineStartX += spaceWidth;

            } else if (mchar == '\n') {
                lineStartX = baseX;
                y += lineHeight;

            } else if (mchar == '\u0001') {
                // Palette change: next character is the palette index
                mchar = str != null ? str.charAt(j) : ((char[]) null)[j];
                j++;

                if (mchar < paletteCount) {
                    currentPalette = mchar;
                }
                if (mchar == 255) {
                    currentPalette = savedPalette; // 255 restores the saved palette
                }

            } else if (mchar == '\u0002') {
                // Character index follows
                mchar = str != null ? str.charAt(j) : ((char[]) null)[j];
                j++;


                if (FeatureFlags.CHAR_MAP) {
                    charIdx = mchar;
                    drawChar(g, charIdx, lineStartX, y);

                    if (underlineOn) {
                        int uIdx = mapCharIndex('_');
                        drawChar(g, uIdx, lineStartX + ((getCharAdvance(charIdx) - getCharAdvance(uIdx)) >> 1), y);
                    }

                    if (extraSpacing) {
                        lineStartX += 1;
                        drawChar(g, charIdx, lineStartX, y);
                    }

                    int w = getCharAdvance(charIdx);

                    lineStartX += w;

                } else {

                    charIdx = mchar;
                    int innerFrIdx = glyphIndex[charIdx] & 0xFF;

                    // Underline centred under the character
                    if (underlineOn) {
                        int ulCharIdx = ((byte[]) null)[95] & 0xFF; // '_'

                        int ulInnerFIdx = glyphIndex[ulCharIdx] & 0xFF;
                        int ulX = lineStartX + ((getGlyphWidth(innerFrIdx) - getGlyphWidth(ulInnerFIdx)) >> 1);
                        drawFrame(g, 0, ulCharIdx, ulX, y, 0, 0, 0);
                    }
                    drawFrame(g, 0, charIdx, lineStartX, y, 0, 0,  0);
                    int w = getGlyphWidth(innerFrIdx);
                    w += getGlyphDx(charIdx);

                    lineStartX += w;
                }


            }
        }


        if (isFullTextDraw) {
            currentPalette = savedPalette;
        }

    }

    /**
     * Sets the current palette index for rendering.
     */
    final void setPalette(int n) {
        if (n >= 0 && n < paletteCount) {
            currentPalette = n;
        }

    }

    SpriteFont() {}
}

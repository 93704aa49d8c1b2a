/**
 * Compile-time switches and sizes of SpriteFont.
 */
public final class FeatureFlags {

    // Draws are painted at once, never queued (nothing sets the collect mode)
    static final boolean COLLECT_DRAWS = false;

    // Text maps character codes through the character map of loadKerning
    static final boolean CHAR_MAP = true;

    // File layout: the file's own flags choose narrow or wide fields
    static final boolean FORMAT_FLAGS = true;
    static final boolean WIDE_SIZES = true;
    static final boolean WIDE_FRAME_OFFSETS = true;
    static final boolean WIDE_TILE_OFFSETS = true;
    static final boolean ORIGINS = true;
    static final boolean BOUNDS_TABLE = true;
    static final boolean MEASURE_BOUNDS = true;

    // Glyph kinds and how frames are drawn
    static final boolean PRIMITIVES = true;
    /**
     * Frames flip in x by flag 1, in y by flag 2 and rotate by flag 4, as the tests' frames set
     * them.
     */
    static final boolean ROTATION = true;
    static final boolean FLIPPING = true;
    static final boolean NESTED_FRAMES = true;
    static final boolean TEXT_ESCAPES = true;

    // Palettes and pixel data, decoded to ARGB pixels
    static final boolean PIXEL_DATA = true;
    static final boolean RGB_PIXELS = true;
    static final boolean PALETTE_8888 = true;
    static final boolean PALETTE_4444 = true;
    static final boolean PALETTE_1555 = true;
    static final boolean PALETTE_565 = true;
    static final boolean PIXELS_PACKED_RUN = true;
    static final boolean PIXELS_RLE = true;
    static final boolean PIXELS_MIXED_RLE = true;
    static final boolean PIXELS_8BPP = true;
    static final boolean PIXELS_4BPP = true;
    static final boolean PIXELS_2BPP = true;
    static final boolean PIXELS_1BPP = true;

    // Sizes: palettes a file may hold, pixels of the largest glyph, wrapLines' result (1 + 2 per line)
    static final int MAX_PALETTES = 16;
    /**
     * 65536 ARGB pixels: a glyph fits while width times height stays within it, e.g. 256x256 or
     * 512x128.
     */
    static final int PIXEL_BUFFER_SIZE = 256 * 256;
    /**
     * One count plus two shorts a line leaves room for 127 lines: 1 + 2 * 127 = 255.
     */
    static final int WRAP_BUFFER_SIZE = 256;
}

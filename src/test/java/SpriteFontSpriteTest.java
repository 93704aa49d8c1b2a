import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * SpriteFont's sprite jobs: loading, characters, pixels and palettes, primitives, tiles, palette images.
 */
public class SpriteFontSpriteTest {

    static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, K = 0xFF000000, W = 0xFFFFFFFF;

    static SpriteFont load(Bytes file) {
        SpriteFont sprites = new SpriteFont();
        byte[] data = file.bytes();
        sprites.loadFromBytes(data, data.length);
        return sprites;
    }

    /** The start of a file whose palettes and pixels follow: one w x h glyph, drawn by character 0 at (0, 0). */
    static Bytes oneGlyph(int w, int h) {
        // Flags 0x1000000 say palettes and pixels follow; then one glyph of kind 0, one frame at
        // (0, 0), one character of 1 frame from frame 0, and zero bounds.
        return new Bytes().u16(0).u32(0x1000000).u16(1).u8(0, w, h).u16(1).u8(0, 0, 0, 0).u16(1).u8(1, 0).u16(0).u32(0);
    }

    /** One 2x1 red glyph, a frame, a character and a tile, with each field narrow or wide by the file's flags. */
    static SpriteFont loadOne(boolean wide) {
        // Narrow values pin sign handling: -100 must read back signed and 200 unsigned, while 300
        // needs the wide fields.
        Bytes file = new Bytes().u16(0).u32(wide ? 0x10404B0 : 0x1000000).u16(1).u8(0);
        if (wide) file.u16(5, 6); // origin
        file.w16(wide, 2, 1)
                .u16(1).u8(0).w16(wide, -100, wide ? 300 : 50).u8(0)
                .u16(1).u8(1, 0).u16(0).w16(wide, 0, 0, 2, wide ? 300 : 200)
                .u16(1).u8(0, 7).w16(wide, wide ? -300 : -100, 5).u8(0)
                .u16(1).u8(9, 0).u16(0)
                .u16(0x8888).u8(1, 2).u32(0, R).u16(0x0200);
        // Pixel lengths are 32-bit in the wide file and 16-bit in the narrow one; 0xC0 sets both
        // 1-bit pixels to index 1, red.
        return load(wide ? file.u32(1).u8(0xC0) : file.u16(1).u8(0xC0));
    }

    @Test
    public void loadsNarrowAndWideFields() {
        for (boolean wide : new boolean[] { false, true }) {
            SpriteFont sprites = loadOne(wide);
            assertEquals(1, sprites.getCharCount());
            assertEquals(2, sprites.getGlyphWidth(0));
            assertEquals(1, sprites.getGlyphHeight(0));
            assertEquals(-100, sprites.getGlyphDx(0));
            assertEquals(wide ? 300 : 50, sprites.getGlyphDy(0));
            assertEquals(wide ? -300 : -100, sprites.getTileOffsetX(0));
            assertEquals(7, sprites.getTileValue(0, 0));
            assertEquals(9, sprites.getCharFlag(0));
            assertEquals(wide ? 300 : 200, sprites.getCharHeight(0));
            // The pixels, after lengths of 16 or 32 bits
            Image img = TestDevice.image(2, 1);
            // Drawing at (100, -dy) cancels the frame's offset: 100 + -100 puts the glyph at x 0,
            // row 0.
            sprites.drawChar(img.getGraphics(), 0, 100, -sprites.getGlyphDy(0));
            assertEquals("RR\n", TestDevice.picture(img));
            sprites.releaseBuffers();
            assertEquals(0, sprites.getCharCount());
        }
    }

    /** A 2x2 glyph of red, green / blue, black; character 0 is character 1 nested at (1, 1). */
    static SpriteFont loadFrames() {
        // Pixel byte 0x1B holds the 2-bit indices 0, 1, 2, 3 in row order, R G / B K; frame flags
        // 1, 2 and 4 flip in x, flip in y and rotate, and 16 nests a character.
        return load(new Bytes().u16(0).u32(0x1000000)
                .u16(1).u8(0, 2, 2)
                // Frames: character 1 nested; the glyph plain, flipped in x, flipped in y, rotated
                .u16(5).u8(1, 1, 1, 16).u8(0, 0, 0, 0).u8(0, 3, 0, 1).u8(0, 6, 0, 2).u8(0, 9, 0, 4)
                .u16(2).u8(1, 0).u16(0).u8(4, 0).u16(1).u32(0, 0)
                .u16(0).u16(0)
                .u16(0x8888).u8(1, 4).u32(R, G, B, K).u16(0x0400)
                .u16(1).u8(0x1B));
    }

    @Test
    public void drawCharDrawsItsFrames() {
        SpriteFont sprites = loadFrames();
        Image img = TestDevice.image(12, 3);
        // Nesting at (1, 1) leaves row 0 and column 0 empty; the rotated frame turns R G / B K
        // into B R / K G.
        sprites.drawChar(img.getGraphics(), 0, 0, 0);
        assertEquals("............\n"
                   + ".RG.GR.BK.BR\n"
                   + ".BK.KB.RG.KG\n", TestDevice.picture(img));
        // A parent flip in x mirrors the frames' places about x 11
        img = TestDevice.image(12, 2);
        // The frame at dx 9, width 2, lands at 11 - 9 - 2 = 0; the one at dx 0 lands at column 9.
        sprites.drawCharFrames(img.getGraphics(), 1, 11, 0, 1, 0, 0);
        assertEquals("KG.KB.RG.GR.\n"
                   + "BR.GR.BK.KB.\n", TestDevice.picture(img));
        // Frames that reach into the clip are drawn there, the others left out
        img = TestDevice.image(12, 2);
        Graphics g = img.getGraphics();
        g.setClip(4, 0, 3, 2);
        // The frames at x 3 and 6 show only their one column inside 4 to 6; those at 0 and 9 fall
        // outside.
        sprites.drawChar(g, 1, 0, 0);
        assertEquals("....R.B.....\n"
                   + "....B.R.....\n", TestDevice.picture(img));
    }

    /** Draws a 4x1 glyph of the given palette and pixels, and reads it back. */
    static int[] colours(int paletteFormat, int[] palette, int pixelFormat, int... pixels) {
        Bytes file = oneGlyph(4, 1).u16(0).u16(0)
                .u16(paletteFormat).u8(1, palette.length);
        if (paletteFormat == 0x8888) file.u32(palette); else file.u16(palette);
        Image img = TestDevice.image(4, 1);
        load(file.u16(pixelFormat).u16(pixels.length).u8(pixels)).drawChar(img.getGraphics(), 0, 0, 0);
        return TestDevice.pixels(img);
    }

    @Test
    public void pixelFormatsAndPalettesGiveTheirColours() {
        // Entry 3 has alpha 0, so the white image shows through and reads back W.
        int[] argb = { R, G, B, 0 };
        int[] rgbw = { R, G, B, W };
        assertArrayEquals(rgbw, colours(0x8888, argb, 0x5602, 0, 1, 2, 3));
        assertArrayEquals(rgbw, colours(0x8888, argb, 0x1600, 0x01, 0x23));
        assertArrayEquals(rgbw, colours(0x8888, argb, 0x0400, 0x1B));
        // 0x60 is the bits 0110, high bit first: indices 0, 1, 1, 0.
        assertArrayEquals(new int[] { R, G, G, R }, colours(0x8888, argb, 0x0200, 0x60));
        // Runs: RLE, mixed RLE (a run, then literals), packed runs (index and extra repeats)
        int[] rrgb = { R, R, G, B };
        assertArrayEquals(rrgb, colours(0x8888, argb, 0x27F1, 0x82, 0, 1, 2));
        assertArrayEquals(rrgb, colours(0x8888, argb, 0x56F2, 2, 0, 0x82, 1, 2));
        assertArrayEquals(rrgb, colours(0x8888, argb, 0x64F0, 4, 1, 2));
        // 16-bit palettes, each with its transparent entry
        assertArrayEquals(rgbw, colours(0x4444, new int[] { 0xFF00, 0xF0F0, 0xF00F, 0x0FFF }, 0x5602, 0, 1, 2, 3));
        // Five-bit channels read back shifted up by 3, so 0x1F becomes 0xF8; 0x7FFF, lacking its
        // top bit, is the transparent entry. The six-bit green of the next palette reads back 0x3F
        // as 0xFC.
        assertArrayEquals(new int[] { 0xFFF80000, 0xFF00F800, 0xFF0000F8, W },
                colours(0x5515, new int[] { 0xFC00, 0x83E0, 0x801F, 0x7FFF }, 0x5602, 0, 1, 2, 3));
        assertArrayEquals(new int[] { 0xFFF80000, 0xFF00FC00, 0xFF0000F8, W },
                colours(0x6505, new int[] { 0xF800, 0x07E0, 0x001F, 0xF81F }, 0x5602, 0, 1, 2, 3));
    }

    @Test
    public void primitivesAreDrawnInTheirColours() {
        // File flags 0 mean no palettes or pixels follow, so each primitive carries its own ARGB
        // colour.
        SpriteFont sprites = load(new Bytes().u16(0).u32(0)
                // Rectangle, filled rectangle, arc, filled arc, triangle, filled triangle, size only
                .u16(7).u8(0xFF).u32(R).u8(2, 2).u8(0xFE).u32(G).u8(2, 2)
                .u8(0xFC).u32(B).u8(4, 4).u16(0, 360).u8(0xFB).u32(K).u8(4, 4).u16(0, 360)
                .u8(0xFA).u32(R).u16(2, 0, 0, 2).u8(0xF9).u32(G).u16(2, 0, 0, 2).u8(0xFD, 3, 3)
                // Frames set them apart, the size-only glyph at (7, 0)
                .u16(7).u8(0, 0, 0, 0).u8(1, 4, 0, 0).u8(2, 0, 4, 0).u8(3, 5, 4, 0)
                .u8(4, 10, 0, 0).u8(5, 10, 3, 0).u8(6, 7, 0, 0)
                .u16(1).u8(7, 0).u16(0).u32(0)
                .u16(0).u16(0));
        Image img = TestDevice.image(13, 9);
        sprites.drawChar(img.getGraphics(), 0, 0, 0);
        // A 2x2 outline rectangle covers 3x3 pixels, since drawRect spans width + 1; the filled
        // one covers 2x2.
        assertEquals("RRR.GG....RRR\n"
                   + "R.R.GG....RR.\n"
                   + "RRR.......R..\n"
                   + "..........GG.\n"
                   + ".BBB......G..\n"
                   + "B...B.KKK....\n"
                   + "B...BKKKK....\n"
                   + "B...B.KKK....\n"
                   + ".BBB.........\n", TestDevice.picture(img));
    }

    @Test
    public void drawTileDrawsTheTileAtItsOffsetWithItsFlip() {
        SpriteFont sprites = load(oneGlyph(2, 1)
                // Tiles: character 0 plain at (0, 0), flipped in x at (3, 1); group 1 starts at tile 1
                .u16(2).u8(0, 0, 0, 0, 0).u8(0, 0, 3, 1, 1)
                .u16(2).u8(0, 0).u16(0).u8(0, 0).u16(1)
                .u16(0x8888).u8(1, 2).u32(R, G).u16(0x0200)
                .u16(1).u8(0x40));
        Image img = TestDevice.image(4, 3);
        // The tile flipped in x turns the glyph's R G into G R.
        sprites.drawTile(img.getGraphics(), 1, 0, 1, 1, 0, 0);
        assertEquals("....\n....\n..GR\n", TestDevice.picture(img));
    }

    @Test
    public void paletteImagesDrawAfterTheCacheIsCleared() {
        SpriteFont sprites = load(oneGlyph(1, 1).u16(0).u16(0)
                .u16(0x8888).u8(2, 1).u32(R).u32(G).u16(0x5602)
                .u16(1).u8(0));
        sprites.buildPalette(0, 0, 0, 0);
        sprites.buildPalette(1, 0, 0, 0);
        sprites.clearCache();
        Image img = TestDevice.image(3, 1);
        Graphics g = img.getGraphics();
        sprites.drawChar(g, 0, 0, 0);
        sprites.setPalette(1);
        sprites.drawChar(g, 0, 1, 0);
        sprites.setPalette(2);
        sprites.drawChar(g, 0, 2, 0);
        assertEquals("RGG\n", TestDevice.picture(img));
    }
}

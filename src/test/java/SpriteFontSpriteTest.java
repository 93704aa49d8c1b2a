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

    /** One 2x1 red glyph, a frame, a character and a tile, with each field narrow or wide by the file's flags. */
    static SpriteFont loadOne(boolean wide) {
        Bytes file = new Bytes().u16(0).u32(wide ? 0x10404B0 : 0x1000000).u16(1).u8(0);
        if (wide) file.u16(5, 6); // origin
        file.w16(wide, 2, 1)
                .u16(1).u8(0).w16(wide, -100, wide ? 300 : 50).u8(0)
                .u16(1).u8(1, 0).u16(0).w16(wide, 0, 0, 2, wide ? 300 : 200)
                .u16(1).u8(0, 7).w16(wide, wide ? -300 : -100, 5).u8(0)
                .u16(1).u8(9, 0).u16(0)
                .u16(0x8888).u8(1, 2).u32(0, R).u16(0x0200);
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
            sprites.drawChar(img.getGraphics(), 0, 100, -sprites.getGlyphDy(0));
            assertEquals("RR\n", TestDevice.picture(img));
            sprites.releaseBuffers();
            assertEquals(0, sprites.getCharCount());
        }
    }
}

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * SpriteFont's text jobs, on a small font built here.
 */
public class SpriteFontTextTest {

    /**
     * Characters: 0 line metrics, 1 fallback (blue), 2 'A' (red), 3 'B' (green), 4 space, 5 '_' (a blue bar).
     * Letters advance 4 and are 3x3 at the text's top; the space advances 2; a line advances 6.
     */
    static SpriteFont font() {
        Bytes b = new Bytes().u16(0).u32(0x1000000)
                // Glyphs: size only; red, green, blue 3x3; blue bar 3x1
                .u16(5).u8(0xFD, 0, 0).u8(0, 3, 3).u8(0, 3, 3).u8(0, 3, 3).u8(0, 3, 1)
                // Frames (glyph, dx, dy, flags): metrics -3, 1, 3; then an advance and an image per character
                .u16(12).u8(0, 0, -3, 0).u8(0, 0, 1, 0).u8(0, 0, 3, 0)
                .u8(0, 4, 0, 0).u8(3, 0, -3, 0)
                .u8(0, 4, 0, 0).u8(1, 0, -3, 0)
                .u8(0, 4, 0, 0).u8(2, 0, -3, 0)
                .u8(0, 2, 0, 0)
                .u8(0, 4, 0, 0).u8(4, 0, 0, 0)
                // Characters (frame count, skipped, first frame), bounds
                .u16(6).u8(3, 0).u16(0).u8(2, 0).u16(3).u8(2, 0).u16(5).u8(2, 0).u16(7)
                .u8(1, 0).u16(9).u8(2, 0).u16(10).u32(0, 0, 0, 0, 0, 0)
                // No tiles, no tile groups
                .u16(0).u16(0)
                // One ARGB palette: transparent, red, green, blue; 2-bit pixels
                .u16(0x8888).u8(1, 4).u32(0, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF).u16(0x0400)
                .u16(0).u16(3).u8(0x55, 0x55, 0x55).u16(3).u8(0xAA, 0xAA, 0xAA)
                .u16(3).u8(0xFF, 0xFF, 0xFF).u16(1).u8(0xFF);
        SpriteFont font = new SpriteFont();
        byte[] data = b.bytes();
        font.loadFromBytes(data, data.length);
        // Buckets by code % 4: ' ', 'A', 'B', '_'
        font.loadKerning(new short[] { 4, 32, 4, 65, 2, 66, 3, 95, 5 });
        return font;
    }

    static String draw(SpriteFont font, String text, int w, int h, int x, int y, int anchor) {
        Image img = TestDevice.image(w, h);
        font.drawText(img.getGraphics(), text, x, y, anchor);
        return TestDevice.picture(img);
    }

    @Test
    public void drawTextDrawsItsLetters() {
        assertEquals("RRR.GGG..\n"
                   + "RRR.GGG..\n"
                   + "RRR.GGG..\n"
                   + ".........\n", draw(font(), "AB", 9, 4, 0, 0, 0));
    }
}

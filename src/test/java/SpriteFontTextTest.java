import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * SpriteFont's text jobs, on a small font built here.
 */
public class SpriteFontTextTest {

    /**
     * Characters: 0 line metrics, 1 fallback (blue), 2 'A' (red), 3 'B' and 'C' (green), 4 space, 5 '_' (a blue bar).
     * Letters advance 4 and are 3x3 at the text's top; the space advances 2; a line advances 6.
     * Palette 1 draws them all black.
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
                // Two ARGB palettes: transparent, red, green, blue; transparent, black; 2-bit pixels
                .u16(0x8888).u8(2, 4).u32(0, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF)
                .u32(0, 0xFF000000, 0xFF000000, 0xFF000000).u16(0x0400)
                .u16(0).u16(3).u8(0x55, 0x55, 0x55).u16(3).u8(0xAA, 0xAA, 0xAA)
                .u16(3).u8(0xFF, 0xFF, 0xFF).u16(1).u8(0xFF);
        SpriteFont font = SpriteFontSpriteTest.load(b);
        // Buckets by code % 4: ' ', 'A', 'B', '_'; an overflow record adds 'C' to bucket 3
        font.loadKerning(new short[] { 4, 32, 4, 65, 2, 66, 3, 95, 5, 3, 1, 67, 3 });
        return font;
    }

    static String draw(SpriteFont font, String text, int w, int h, int x, int y, int anchor) {
        Image img = TestDevice.image(w, h);
        font.drawText(img.getGraphics(), text, x, y, anchor);
        return TestDevice.picture(img);
    }

    @Test
    public void fontMapsCodesAndKeepsLineMetrics() {
        SpriteFont font = font();
        assertEquals(4, font.getFontHeight());
        assertEquals(2, font.getLineSpacing());
        // 'C' through the overflow record, 'Z' through no bucket: character 1
        assertEquals("RRR.GGG.BBB.\n"
                   + "RRR.GGG.BBB.\n"
                   + "RRR.GGG.BBB.\n", draw(font, "ACZ", 12, 3, 0, 0, 0));
        font.setLineSpacing(0);
        assertEquals("RRR\nRRR\nRRR\n...\nGGG\nGGG\nGGG\n...\n", draw(font, "A\nB", 3, 8, 0, 0, 0));
    }

    @Test
    public void measureTextTakesTheWidestLine() {
        SpriteFont font = font();
        font.measureText("A B\nAB");
        assertEquals(10, SpriteFont.maxLineWidth);
        font.measureText("\\^AB");
        assertEquals(10, SpriteFont.maxLineWidth);
        font.measureText("\u0001\u0001A\u0002\u0003");
        assertEquals(8, SpriteFont.maxLineWidth);
    }

    @Test
    public void drawTextDrawsLettersByAnchorAndEscape() {
        SpriteFont font = font();
        // RIGHT | BOTTOM: two lines end at (8, 10); HCENTER | VCENTER: one letter centred on (3, 3)
        assertEquals("....RRR.\n"
                   + "....RRR.\n"
                   + "....RRR.\n"
                   + "........\n"
                   + "........\n"
                   + "........\n"
                   + "....GGG.\n"
                   + "....GGG.\n"
                   + "....GGG.\n"
                   + "........\n", draw(font, "A\nB", 8, 10, 8, 10, Graphics.RIGHT | Graphics.BOTTOM));
        assertEquals(".....\n.RRR.\n.RRR.\n.RRR.\n", draw(font, "A", 5, 4, 3, 3, Graphics.HCENTER | Graphics.VCENTER));
        // Underline, one extra pixel, palette 1 by digit, palette 255 restores, character 3 by index, palette 1 by index
        String row = "RRR.RRRR.KKK.RRR.GGG.KKK.\n";
        assertEquals(row + row + row + "BBB......................\n",
                draw(font, "\\_A\\_\\^A\\^\\1A\u0001\u00ffA\u0002\u0003\u0001\u0001A", 25, 4, 0, 0, 0));
    }

    static short[] wrap(SpriteFont font, String text, int width) {
        short[] lines = font.wrapLines(text, width);
        return Arrays.copyOf(lines, 1 + 2 * lines[0]);
    }

    @Test
    public void wrapLinesAndDrawLines() {
        SpriteFont font = font();
        // (line count, then end and width a line): breaks at a space
        assertArrayEquals(new short[] { 2, 6, 18, 8, 8 }, wrap(font, "AB AB AB", 20));
        // at a newline, after which a word wider than the line stays whole
        assertArrayEquals(new short[] { 2, 5, 18, 12, 24 }, wrap(font, "AB AB\nABABAB", 20));
        // Line 1 only, right-aligned at x 10
        String text = "AB\nBA\nAA";
        Image img = TestDevice.image(10, 10);
        font.drawLines(img.getGraphics(), text, wrap(font, text, 20), 10, 0, 1, 1, Graphics.RIGHT);
        String empty = "..........\n";
        String row = "..GGG.RRR.\n";
        assertEquals(row + row + row + empty + empty + empty + empty + empty + empty + empty, TestDevice.picture(img));
    }
}

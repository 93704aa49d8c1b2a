import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Example MIDlet: draws a line and a wrapped sentence with a SpriteFont, as a game would.
 */
public class SpriteFontDemo extends MIDlet {

    /** Sprite file of the font, one value a byte (little endian), see shared/FORMAT.md */
    private static final int[] FONT = {
            0, 0, 0x00, 0x00, 0x00, 0x01,   // 2 skipped bytes, flags: palettes and pixels follow

            // Glyphs: 12; 0 is size only (never drawn), 1 to 11 are 8x7 images of C E F I N O P R S T X
            12, 0,
            0xFD, 0, 0,
            0, 8, 7,  0, 8, 7,  0, 8, 7,  0, 8, 7,  0, 8, 7,  0, 8, 7,
            0, 8, 7,  0, 8, 7,  0, 8, 7,  0, 8, 7,  0, 8, 7,

            // Frames: 26 of glyph, dx, dy, flags
            26, 0,
            0, 0, -6, 0,  0, 0, 1, 0,  0, 0, 4, 0,   // line metrics: baseline 6 down, font height 7, 3 between lines
            0, 3, 0, 0,                              // space: advances 3
            0, 6, 0, 0,  1, 0, -6, 0,                // each letter: advances 6, then its image
            0, 6, 0, 0,  2, 0, -6, 0,
            0, 6, 0, 0,  3, 0, -6, 0,
            0, 6, 0, 0,  4, 0, -6, 0,
            0, 6, 0, 0,  5, 0, -6, 0,
            0, 6, 0, 0,  6, 0, -6, 0,
            0, 6, 0, 0,  7, 0, -6, 0,
            0, 6, 0, 0,  8, 0, -6, 0,
            0, 6, 0, 0,  9, 0, -6, 0,
            0, 6, 0, 0,  10, 0, -6, 0,
            0, 6, 0, 0,  11, 0, -6, 0,

            // Characters: 13 of frame count, skipped byte, first frame; 0 metrics, 1 space, 2 to 12 the letters
            13, 0,
            3, 0, 0, 0,  1, 0, 3, 0,
            2, 0, 4, 0,  2, 0, 6, 0,  2, 0, 8, 0,  2, 0, 10, 0,  2, 0, 12, 0,  2, 0, 14, 0,
            2, 0, 16, 0,  2, 0, 18, 0,  2, 0, 20, 0,  2, 0, 22, 0,  2, 0, 24, 0,
            // Bounds table (x, y, w, h a character), not read by this demo
            0, 0, 0, 0,  0, 0, 0, 0,  0, 0, 0, 0,  0, 0, 0, 0,  0, 0, 0, 0,  0, 0, 0, 0,  0, 0, 0, 0,
            0, 0, 0, 0,  0, 0, 0, 0,  0, 0, 0, 0,  0, 0, 0, 0,  0, 0, 0, 0,  0, 0, 0, 0,

            // No tiles, no tile groups
            0, 0,
            0, 0,

            // One ARGB palette (0x8888) of 2 colours: transparent and dark blue
            0x88, 0x88, 1, 2,
            0x00, 0x00, 0x00, 0x00,
            0x80, 0x20, 0x20, 0xFF,

            // Pixels: 1 bit each (0x0200), a row a byte, high bit first; per glyph its length, then its bytes
            0x00, 0x02,
            0, 0,
            7, 0, 0x70, 0x88, 0x80, 0x80, 0x80, 0x88, 0x70, // C
            7, 0, 0xF8, 0x80, 0x80, 0xF0, 0x80, 0x80, 0xF8, // E
            7, 0, 0xF8, 0x80, 0x80, 0xF0, 0x80, 0x80, 0x80, // F
            7, 0, 0x70, 0x20, 0x20, 0x20, 0x20, 0x20, 0x70, // I
            7, 0, 0x88, 0xC8, 0xA8, 0x98, 0x88, 0x88, 0x88, // N
            7, 0, 0x70, 0x88, 0x88, 0x88, 0x88, 0x88, 0x70, // O
            7, 0, 0xF0, 0x88, 0x88, 0xF0, 0x80, 0x80, 0x80, // P
            7, 0, 0xF0, 0x88, 0x88, 0xF0, 0xA0, 0x90, 0x88, // R
            7, 0, 0x70, 0x88, 0x80, 0x70, 0x08, 0x88, 0x70, // S
            7, 0, 0xF8, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, // T
            7, 0, 0x88, 0x88, 0x50, 0x20, 0x50, 0x88, 0x88, // X
    };

    /** Character map: 1 bucket holding the space, then an overflow record of that bucket with the 11 letters */
    private static final short[] MAP = {
            1, ' ', 1,
            0, 11, 'C', 2, 'E', 3, 'F', 4, 'I', 5, 'N', 6, 'O', 7, 'P', 8, 'R', 9, 'S', 10, 'T', 11, 'X', 12,
    };

    private static final String SENTENCE = "SPRITE FONTS PRINT TEXT ON SCREEN";

    /**
     * The font loads once, when the canvas is built, not on each paint.
     */
    private final Canvas canvas = new Canvas() {
        private final SpriteFont font = new SpriteFont();

        {
            byte[] data = new byte[FONT.length];
            // The cast keeps the low 8 bits, so FONT may list -6 or 0xFD plainly and both become
            // the file's bytes.
            for (int i = 0; i < data.length; i++) data[i] = (byte) FONT[i];
            font.loadFromBytes(data, data.length);
            // Codes missing from MAP fall back to character 1, which in this font is the space.
            font.loadKerning(MAP);
        }

        protected void paint(Graphics g) {
            // Every paint clears to white first: palette entry 0 is transparent, so glyphs draw
            // only their dark pixels.
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            // TOP | HCENTER centres the title on the canvas, its top 10 pixels down.
            font.drawText(g, "SPRITE FONT", getWidth() / 2, 10, Graphics.TOP | Graphics.HCENTER);
            // Subtracting 16 leaves 8 pixels on each side, matching the x of 8 passed to
            // drawLines.
            short[] lines = font.wrapLines(SENTENCE, getWidth() - 16);
            font.drawLines(g, SENTENCE, lines, 8, 40, 0, -1, 0);
        }
    };

    protected void startApp() {
        // Showing the canvas is what makes the platform call paint.
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

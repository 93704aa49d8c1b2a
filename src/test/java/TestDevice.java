/*
 * Installs a MicroEmulator J2SE device once, then serves the tests' images. `image` gives a fresh
 * drawable image, `pixels` reads its ARGB values, and `picture` turns them into a text grid the
 * tests compare against.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * Sets MicroEmulator's J2SE device, so that mutable Images are drawn headless.
 */
final class TestDevice {

    /**
     * Set only after the device is installed, so a failing `init` leaves it false and the next
     * call tries again.
     */
    private static boolean ready;

    static synchronized void install() {
        if (ready) return;
        // The context supplies just a display and a font manager for drawing into images; the
        // other hooks return null or false.
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return null; }
            public boolean platformRequest(String url) { return false; }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
        ready = true;
    }

    /** A white mutable image to draw into. */
    static Image image(int w, int h) {
        // Makes sure the device exists before the first image is created.
        install();
        return Image.createImage(w, h);
    }

    /** The image's ARGB pixels, row by row. */
    static int[] pixels(Image img) {
        int w = img.getWidth();
        int[] rgb = new int[w * img.getHeight()];
        // A scanlength of w with offset 0 packs rows back to back, so pixel (x, y) sits at index y
        // * w + x.
        img.getRGB(rgb, 0, w, 0, 0, w, img.getHeight());
        return rgb;
    }

    /** The image's pixels, a line a row: . white, R red, G green, B blue, K black, ? other. */
    static String picture(Image img) {
        int w = img.getWidth();
        int[] rgb = pixels(img);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is masked off. Each entry is six hex digits and a space, seven characters, so
            // a match falls only at an entry's start and k / 7 picks the letter: 0000FF is found
            // at 21, and 21 / 7 = 3 gives B.
            int k = "FFFFFF FF0000 00FF00 0000FF 000000 ".indexOf(String.format("%06X ", rgb[i] & 0xFFFFFF));
            s.append(k < 0 ? '?' : ".RGBK".charAt(k / 7));
            // The newline comes after a row's last pixel, where i % w is w - 1.
            if (i % w == w - 1) s.append('\n');
        }
        return s.toString();
    }
}

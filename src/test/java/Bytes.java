import java.io.ByteArrayOutputStream;

/**
 * Builds little-endian test data for SpriteFont.loadFromBytes.
 */
final class Bytes {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Bytes u8(int... values) {
        for (int v : values) out.write(v);
        return this;
    }

    Bytes u16(int... values) {
        for (int v : values) u8(v, v >> 8);
        return this;
    }

    Bytes u32(int... values) {
        for (int v : values) u16(v, v >> 16);
        return this;
    }

    byte[] bytes() {
        return out.toByteArray();
    }
}

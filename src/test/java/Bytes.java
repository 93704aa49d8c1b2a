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
        // Low byte first: 0x1234 writes 0x34, then 0x12; write keeps only the low 8 bits, so -100
        // gives 0x9C.
        for (int v : values) u8(v, v >> 8);
        return this;
    }

    Bytes u32(int... values) {
        for (int v : values) u16(v, v >> 16);
        return this;
    }

    /** 16-bit values where the file's flag asks for them, else 8-bit ones. */
    Bytes w16(boolean wide, int... values) {
        return wide ? u16(values) : u8(values);
    }

    byte[] bytes() {
        return out.toByteArray();
    }
}

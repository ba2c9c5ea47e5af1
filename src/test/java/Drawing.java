import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a drawing in the format that DiDrawApplet.run and readShape read: byte 16, the size, the
 * background, the shape count, the font table and the palette, then the shapes field by field,
 * all stored as raw deflate.
 */
final class Drawing {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * Starts a drawing of w by h with background bg (0xRRGGBB), the given number of top-level
     * shapes, and fonts given as name and size pairs.
     */
    static Drawing of(int w, int h, int bg, int shapes, Object... fonts) throws IOException {
        Drawing d = new Drawing().b(16).s(w, h).rgb(bg).i(shapes).b(fonts.length / 2);
        for (int i = 0; i < fonts.length; i += 2) {
            d.utf((String) fonts[i]).s((Integer) fonts[i + 1]);
        }
        return d;
    }

    /**
     * Writes the palette, each entry as 0xRRGGBB.
     */
    Drawing palette(int... colors) throws IOException {
        s(colors.length);
        for (int c : colors) {
            rgb(c);
        }
        return this;
    }

    Drawing b(int... values) throws IOException {
        for (int v : values) {
            out.writeByte(v);
        }
        return this;
    }

    Drawing s(int... values) throws IOException {
        for (int v : values) {
            out.writeShort(v);
        }
        return this;
    }

    Drawing i(int value) throws IOException {
        out.writeInt(value);
        return this;
    }

    Drawing utf(String value) throws IOException {
        out.writeUTF(value);
        return this;
    }

    private Drawing rgb(int c) throws IOException {
        return b(c >> 16 & 255, c >> 8 & 255, c & 255);
    }

    /**
     * Stores the bytes written so far as raw deflate (no zlib header), as the applet's Inflater
     * expects.
     */
    void save(File file) throws IOException {
        try (OutputStream os = new DeflaterOutputStream(new FileOutputStream(file), new Deflater(Deflater.BEST_COMPRESSION, true))) {
            bytes.writeTo(os);
        }
    }
}

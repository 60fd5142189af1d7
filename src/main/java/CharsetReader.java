import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the charset resource, the characters of the fonts in glyph order, and turns
 * strings into glyph codes: 8 bits each, packed four to an int, the first character
 * in the lowest byte. Code 0 is padding, so the first character of the charset is code 1.
 */
public final class CharsetReader {
    private String chars;

    /**
     * @param utf true when the resource is one DataOutputStream.writeUTF record (a .JUTF file),
     *            false when it holds the characters as plain ISO-8859-1 bytes
     */
    public CharsetReader(String resource, boolean utf) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
        if (utf) {
            chars = in.readUTF();
        } else {
            byte[] bytes = new byte[in.available()];
            in.readFully(bytes);
            chars = new String(bytes, "ISO-8859-1");
        }
        in.close();
    }

    /** The glyph codes of s, packed; characters the charset lacks are left out. */
    public int[] toCodes(String s) {
        int[] glyphs = new int[s.length()];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            int code = chars.indexOf(s.charAt(i)) + 1;
            if (code > 0) {
                glyphs[n++] = code;
            }
        }
        return VectorFont.pack(glyphs, 0, n);
    }
}

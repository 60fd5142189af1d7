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
     * @param utf whether the resource is a DataOutputStream.writeUTF record (a .JUTF file);
     *            the game passes true, and that is the only form read
     */
    public CharsetReader(String resource, boolean utf) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
        chars = in.readUTF();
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

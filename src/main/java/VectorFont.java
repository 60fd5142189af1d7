import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A vector font: each glyph is a few strokes drawn with Graphics line calls.
 *
 * The font resource is ASCII text. Its first line is "lineHeight top weight": the
 * height of a text line, the rows left free above a glyph, and how many pixels wide
 * a stroke is (2 for a bold font). Each further line is one glyph, in the order of
 * the charset (glyph code 1 first): its advance in pixels, then its strokes, each a
 * run of digit pairs "xy", the points of a polyline on a grid where y = 0 is the top
 * of a capital, 6 the baseline and 8 the bottom of a descender.
 *
 * Texts are glyph codes packed four to an int, the first in the lowest byte, 0 as padding.
 */
public final class VectorFont {
    public int lineHeight;

    private int top;

    private int weight;

    private int[] advances;

    private byte[][][] strokes;

    public VectorFont(String resource) throws IOException {
        InputStream in = getClass().getResourceAsStream(resource);
        if (in == null) {
            throw new IOException(resource);
        }
        StringBuffer text = new StringBuffer();
        int c;
        while ((c = in.read()) >= 0) {
            text.append((char) c);
        }
        in.close();
        String[] lines = split(text.toString().trim(), '\n');
        String[] header = split(lines[0], ' ');
        lineHeight = Integer.parseInt(header[0]);
        top = Integer.parseInt(header[1]);
        weight = Integer.parseInt(header[2]);
        advances = new int[lines.length];
        strokes = new byte[lines.length][][];
        for (int i = 1; i < lines.length; i++) {
            String[] parts = split(lines[i], ' ');
            advances[i] = Integer.parseInt(parts[0]) + weight - 1;
            strokes[i] = new byte[parts.length - 1][];
            for (int j = 1; j < parts.length; j++) {
                strokes[i][j - 1] = new byte[parts[j].length()];
                for (int k = 0; k < parts[j].length(); k++) {
                    strokes[i][j - 1][k] = (byte) (parts[j].charAt(k) - '0');
                }
            }
        }
    }

    public void drawText(Graphics g, int[] codes, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measureWidth(codes) / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        y += top;
        int[] glyphs = unpack(codes);
        for (int i = 0; i < glyphs.length; i++) {
            byte[][] glyph = strokes[glyphs[i]];
            for (int s = 0; s < glyph.length; s++) {
                byte[] p = glyph[s];
                for (int w = 0; w < weight; w++) {
                    if (p.length == 2) {
                        // a stroke of one point is a dot
                        g.drawLine(x + w + p[0], y + p[1], x + w + p[0], y + p[1]);
                    }
                    for (int k = 2; k < p.length; k += 2) {
                        g.drawLine(x + w + p[k - 2], y + p[k - 1], x + w + p[k], y + p[k + 1]);
                    }
                }
            }
            x += advances[glyphs[i]];
        }
    }

    public int measureWidth(int[] codes) {
        int[] glyphs = unpack(codes);
        return measure(glyphs, 0, glyphs.length);
    }

    /**
     * Breaks a text into lines no wider than maxWidth: at every breakCode, and at the
     * last space that lets a line fit; a word wider than a line is cut where it no
     * longer fits. Always at least one line, empty for an empty text.
     */
    public int[][] wrapLines(int[] codes, int maxWidth, int spaceCode, int breakCode) {
        int[] glyphs = unpack(codes);
        Vector lines = new Vector();
        int lineStart = 0;
        int lastSpace = -1;
        int width = 0;
        for (int i = 0; i <= glyphs.length; i++) {
            if (i == glyphs.length || glyphs[i] == breakCode) {
                lines.addElement(pack(glyphs, lineStart, i));
                lineStart = i + 1;
                lastSpace = -1;
                width = 0;
                continue;
            }
            width += advances[glyphs[i]];
            if (glyphs[i] == spaceCode) {
                lastSpace = i;
            }
            while (width > maxWidth && i > lineStart) {
                int end = i;
                int next = i;
                if (lastSpace > lineStart) {
                    end = lastSpace;
                    next = lastSpace + 1;
                }
                lines.addElement(pack(glyphs, lineStart, end));
                lineStart = next;
                lastSpace = -1;
                width = measure(glyphs, lineStart, i + 1);
            }
        }
        int[][] result = new int[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /** The codes without their first n glyphs. */
    public static int[] dropLeading(int[] codes, int n) {
        int[] glyphs = unpack(codes);
        return pack(glyphs, n, glyphs.length);
    }

    /** Packs glyphs[from..to) four to an int; at least one int, 0 for no glyph. */
    static int[] pack(int[] glyphs, int from, int to) {
        int[] codes = new int[Math.max(1, (to - from + 3) / 4)];
        for (int i = from; i < to; i++) {
            codes[(i - from) / 4] |= glyphs[i] << ((i - from) % 4 * 8);
        }
        return codes;
    }

    private static int[] unpack(int[] codes) {
        int[] glyphs = new int[codes.length * 4];
        int n = 0;
        for (int i = 0; i < glyphs.length; i++) {
            int code = codes[i / 4] >> (i % 4 * 8) & 0xff;
            if (code != 0) {
                glyphs[n++] = code;
            }
        }
        int[] result = new int[n];
        System.arraycopy(glyphs, 0, result, 0, n);
        return result;
    }

    private int measure(int[] glyphs, int from, int to) {
        int width = 0;
        for (int i = from; i < to; i++) {
            width += advances[glyphs[i]];
        }
        return width;
    }

    private static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == separator) {
                if (i > start) {
                    parts.addElement(s.substring(start, i).trim());
                }
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}

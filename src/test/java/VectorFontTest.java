/*
 * Tests packed glyph codes and the vector font by comparing measured widths, wrapped lines and
 * drawn line extents. Drawing goes to a Graphics whose drawLine only records a bounding box.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The charset's packed glyph codes and the vector font's measuring, wrapping and drawing. */
public class VectorFontTest {
    private final CharsetReader charset;

    private final VectorFont font;

    private final int space;

    private final int lineBreak;

    public VectorFontTest() throws Exception {
        charset = new CharsetReader("/charset.txt.JUTF", true);
        font = new VectorFont("/ls_10.font");
        // A one-character string packs into the lowest byte of a single int, so element 0 is that
        // character's code.
        space = charset.toCodes(" ")[0];
        lineBreak = charset.toCodes("\\")[0];
    }

    @Test
    public void codesArePackedFourToAnIntFirstInTheLowestByte() {
        int a = charset.toCodes("A")[0];
        int b = charset.toCodes("b")[0];
        assertTrue(a > 0 && a < 256 && b > 0 && b < 256 && a != b);
        // The first four codes share one int, lowest byte first, and the fifth starts a second int
        // on its own.
        assertArrayEquals(new int[] {a | b << 8 | a << 16 | b << 24, a}, charset.toCodes("AbAbA"));
        // Even empty text yields one zero int.
        assertArrayEquals(new int[] {0}, charset.toCodes(""));
    }

    @Test
    public void wrapBreaksAtTheMarkAtSpacesAndInsideLongWords() {
        assertLines(new String[] {"one", "two three"}, "one\\two three", 200);
        int width = font.measureWidth(charset.toCodes("one two"));
        assertLines(new String[] {"one two", "three"}, "one two three", width);
        // With the width of "three", "threefold" cannot fit and is cut inside the word.
        assertLines(new String[] {"a", "three", "fold"}, "a threefold", font.measureWidth(charset.toCodes("three")));
        int[][] empty = font.wrapLines(charset.toCodes(""), 100, space, lineBreak);
        assertEquals(1, empty.length);
        // Empty text still gives one line, and its first int is zero.
        assertEquals(0, empty[0][0]);
    }

    @Test
    public void boldFontIsWiderAndDropLeadingTakesTheBoldMarkOff() throws Exception {
        int regular = font.measureWidth(charset.toCodes("Story"));
        // For "Story" the bold font is exactly 5 wider.
        assertEquals(regular + 5, new VectorFont("/ls_10_b.font").measureWidth(charset.toCodes("Story")));
        assertEquals(2 * regular, font.measureWidth(charset.toCodes("StoryStory")));
        // Dropping one leading code removes the star, and the rest is repacked so it matches
        // "Story" packed directly.
        assertArrayEquals(charset.toCodes("Story"), VectorFont.dropLeading(charset.toCodes("*Story"), 1));
    }

    @Test
    public void drawTextPutsItsInkWhereTheAnchorSays() {
        int[] codes = charset.toCodes("Ship");
        int width = font.measureWidth(codes);
        // Anchor 20 is TOP|LEFT, 17 is HCENTER|TOP, and 33 is HCENTER|BOTTOM. With a bottom anchor
        // at y 50, the ink lies in 40..50.
        assertInk(codes, 10, 20, 20, 10, 10 + width, 20, 30);
        assertInk(codes, 64, 20, 17, 64 - width / 2, 64 + width / 2 + 1, 20, 30);
        assertInk(codes, 64, 50, 33, 64 - width / 2, 64 + width / 2 + 1, 40, 50);
    }

    private void assertLines(String[] expected, String text, int width) {
        int[][] lines = font.wrapLines(charset.toCodes(text), width, space, lineBreak);
        assertEquals(expected.length, lines.length);
        for (int i = 0; i < lines.length; i++) {
            assertArrayEquals(expected[i], charset.toCodes(expected[i]), lines[i]);
            assertTrue(font.measureWidth(lines[i]) <= width);
        }
    }

    /** All ink inside left..right, top..bottom, and touching the left and top quarter of it. */
    private void assertInk(int[] codes, int x, int y, int anchor, int left, int right, int top, int bottom) {
        // Minimums start at 999 and maximums at -1, so the first recorded line sets all four
        // bounds.
        final int[] box = {999, 999, -1, -1};
        Graphics g = new Graphics() {
            public void drawLine(int x1, int y1, int x2, int y2) {
                box[0] = Math.min(box[0], Math.min(x1, x2));
                box[1] = Math.min(box[1], Math.min(y1, y2));
                box[2] = Math.max(box[2], Math.max(x1, x2));
                box[3] = Math.max(box[3], Math.max(y1, y2));
            }
        };
        font.drawText(g, codes, x, y, anchor);
        // The ink must start within three pixels of the expected left and top edges.
        assertTrue("left " + box[0], box[0] >= left && box[0] < left + 3);
        assertTrue("right " + box[2], box[2] < right);
        assertTrue("top " + box[1], box[1] >= top && box[1] < top + 3);
        assertTrue("bottom " + box[3], box[3] < bottom);
    }
}

/*
 * Walks from the main menu into the instructions page, checks the bold heading and the scroll
 * arrows at both ends, then returns with fire and opens About. Each step waits on a canvas field
 * rather than a delay, so the test moves on only once the state has changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Instructions and About; up and down scroll, with their arrows; bold lines; fire goes back. */
public class TextPagesTest {
    private static final int ARROW = 0xFF8000;

    @Test
    public void instructionsScrollShowBoldLinesAndGoBackToAbout() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        // Two right presses move the menu selection to entry 2, which fire then opens as screen
        // state 5.
        GameHarness.waitFor("scrollOffset", 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("screenState", 5);
        // The page counts as open only when its slide has grown to the full help height.
        GameHarness.waitFor("slideHeight", ScenarioCanvas.helpHeight);

        // "*Story" opens the help text: drawn without its mark, in the bold font
        Image screen = GameHarness.screen();
        GameHarness.assertText(screen, "/ls_10_b.font", "Story", 60, 19, 29);
        assertEquals(ARROW, GameHarness.pixel(screen, 121, 136)); // more below
        assertEquals(0xFFCCFF, GameHarness.pixel(screen, 121, 22)); // nothing above

        int[][] lines = (int[][]) GameHarness.get("frameLines");
        GameHarness.press(GameHarness.DOWN, lines.length);
        // Pressing down once per line goes past the end, and scrolling stops with twelve lines on
        // screen.
        assertEquals(lines.length - 12, GameHarness.get("lineScroll"));
        screen = GameHarness.screen();
        assertEquals(ARROW, GameHarness.pixel(screen, 121, 22));
        assertEquals(0xFFCCFF, GameHarness.pixel(screen, 121, 136));
        GameHarness.press(GameHarness.UP);
        assertEquals(lines.length - 13, GameHarness.get("lineScroll"));

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("screenState", 3);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.waitFor("scrollOffset", 3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("screenState", 5);
        // About reuses the same line field, so the identical array must be in place, not just
        // equal content.
        assertSame(GameHarness.get("aboutLines"), GameHarness.get("frameLines"));
    }
}

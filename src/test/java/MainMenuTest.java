/*
 * Checks the main menu carousel and wrapIndex. A right key moves cursorIndex at once, while
 * scrollOffset follows over several paints, with scrollPixels non-zero meanwhile. FIRE is ignored
 * during that move. Left keys wrap the offset from 0 to 4 (Exit), then go to 3 (About), which
 * opens screen state 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu carousel. */
public class MainMenuTest {
    @Test
    public void leftAndRightScrollAnimatedAndFireSelects() {
        GameHarness.toMainMenu();
        // The arrow position is taken before the move; the comparison after the scroll shows the
        // arrows moved.
        int arrowPos = ScenarioCanvas.getIconPos(GameHarness.canvas);
        GameHarness.ready();
        // keyPressed is called directly rather than through press, so no 100 ms pause lets the
        // carousel settle before the FIRE below.
        GameHarness.canvas.keyPressed(GameHarness.RIGHT);
        assertEquals(1, ScenarioCanvas.getCursorIndex(GameHarness.canvas));
        // fire is ignored while the carousel still moves
        GameHarness.screen();
        GameHarness.canvas.keyPressed(GameHarness.FIRE);
        assertEquals(3, ScenarioCanvas.getScreenState());
        int moved = 0;
        // Samples scrollPixels every 5 ms, at most 100 times, keeping the largest absolute value
        // seen until scrollOffset reaches 1.
        for (int i = 0; i < 100 && ScenarioCanvas.getScrollOffset(GameHarness.canvas) != 1; i++) {
            moved = Math.max(moved, Math.abs(ScenarioCanvas.getScrollPixels(GameHarness.canvas)));
            GameHarness.sleep(5);
        }
        assertTrue(moved > 0);
        GameHarness.waitFor("scrollPixels", 0);
        assertTrue(arrowPos != ScenarioCanvas.getIconPos(GameHarness.canvas)); // the arrows bounce

        // From offset 1, two lefts go 1 to 0 and then wrap to 4.
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.waitFor("scrollOffset", 4); // wrapped round to Exit
        GameHarness.waitFor("cursorIndex", 4);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.waitFor("scrollOffset", 3);
        GameHarness.press(GameHarness.FIRE); // About
        GameHarness.waitFor("screenState", 5);
    }

    @Test
    public void wrapIndexWrapsBothWays() {
        // The result stays in 0..4 for either sign: 7 gives 2, and -7 gives -7 + 10 = 3.
        assertEquals(2, ScenarioCanvas.wrapIndex(7, 5));
        assertEquals(0, ScenarioCanvas.wrapIndex(5, 5));
        assertEquals(4, ScenarioCanvas.wrapIndex(-1, 5));
        assertEquals(0, ScenarioCanvas.wrapIndex(-5, 5));
        assertEquals(3, ScenarioCanvas.wrapIndex(-7, 5));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** After a hit, the winning texts lead to the E frame, then the finish screen; fire returns to the menu. */
public class FinishTest {
    @Test
    public void endFrameLeadsToTheFinishScreenAndBack() throws Exception {
        GameHarness.toAimingFrame();
        GameHarness.press(GameHarness.FIRE, 3);
        GameHarness.aim("dragOffsetX", true);
        GameHarness.waitFor("arcadeState", 3);
        GameHarness.aim("dragOffsetY", true);
        GameHarness.waitFor("arcadeState", 4);
        // Fire on the hit result shows the winning text, index 3.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(3, GameHarness.get("choiceIndex")); // the winning text
        GameHarness.press(GameHarness.FIRE, 2);
        assertEquals(7, GameHarness.frameId());
        // Side 1 is the E frame's first text; its second text appears on the finish screen.
        assertEquals(1, ScenarioCanvas.getFrameSide(GameHarness.canvas)); // its own text first

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("screenState", 89);
        // The panel must stop at height 30 before pixels are compared, or the text rows would be
        // offset.
        GameHarness.waitFor("slideHeight", 30);
        // its second text on top, FINISH_END_TEXT below
        GameHarness.assertText(GameHarness.screen(), "/ls_12_b.font", "Saved!", 64, 56, 68);
        GameHarness.assertText(GameHarness.screen(), "/ls_12_b.font", "The End", 64, 92, 104);

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("screenState", 3);
        assertEquals(1, GameHarness.get("layoutMode")); // the main menu
        assertFalse(ScenarioCanvas.arcadeAvailable); // a win offers no Arcade
    }
}

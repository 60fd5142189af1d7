import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu on the right soft key or #; Continue resumes, Go to main menu resets the game. */
public class InGameMenuTest {
    @Test
    public void continueResumesAndGoToMainMenuResets() {
        GameHarness.newGame();
        // Two fires reach frame 1, side 1.
        GameHarness.press(GameHarness.FIRE, 2);
        assertEquals(1, GameHarness.frameId());

        // MENU opens the in-game menu: screenState 3 with layoutMode 2.
        GameHarness.press(GameHarness.MENU);
        GameHarness.waitFor("screenState", 3);
        assertEquals(2, GameHarness.get("layoutMode"));
        // Unchanged arrows show that the game loop is paused while the menu is open.
        assertFalse(tiltMoves()); // the game loop stands
        GameHarness.press(GameHarness.FIRE); // Continue
        GameHarness.waitFor("screenState", 10);
        assertTrue(tiltMoves()); // and runs again
        assertEquals(1, GameHarness.frameId());
        GameHarness.press(GameHarness.FIRE);
        // Continue kept the frame, so fire still moves it on to side 2.
        assertEquals(2, ScenarioCanvas.getFrameSide(GameHarness.canvas));

        // The '#' key opens the same menu.
        GameHarness.press('#');
        GameHarness.waitFor("screenState", 3);
        // LEFT from Continue wraps round to Go to main menu at offset 4.
        GameHarness.press(GameHarness.LEFT);
        GameHarness.waitFor("scrollOffset", 4);
        GameHarness.press(GameHarness.FIRE); // Go to main menu
        GameHarness.waitFor("layoutMode", 1);
        assertNull(GameHarness.get("currentFrame"));
        assertFalse(ScenarioCanvas.arcadeAvailable);
    }

    /** Whether the choice arrows of the D frame swing, as the game loop makes them. */
    private static boolean tiltMoves() {
        int tilt = ScenarioCanvas.getArrowTilt(GameHarness.canvas);
        for (int i = 0; i < 10; i++) {
            GameHarness.sleep(30);
            if (tilt != ScenarioCanvas.getArrowTilt(GameHarness.canvas)) {
                return true;
            }
        }
        return false;
    }
}

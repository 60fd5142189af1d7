import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options; up and down move, left and right toggle the sound and set the volume 1..10, OK goes back. */
public class OptionsTest {
    @Test
    public void soundToggleVolumeLimitsAndOk() {
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.waitFor("scrollOffset", 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("screenState", 6);
        // The cursor starts on OK, index 0; UP raises the index and wraps 2 → 0.
        assertEquals(0, GameHarness.get("menuCursor")); // OK

        GameHarness.press(GameHarness.UP); // sound
        GameHarness.press(GameHarness.LEFT);
        assertFalse(ScenarioCanvas.soundEnabled);
        GameHarness.press(GameHarness.RIGHT);
        assertTrue(ScenarioCanvas.soundEnabled);

        GameHarness.press(GameHarness.UP); // volume
        assertEquals(2, GameHarness.get("menuCursor"));
        // More presses than the range allows, so the volume stops at 10 and at 1.
        GameHarness.press(GameHarness.RIGHT, 7);
        assertEquals(10, ScenarioCanvas.volume);
        GameHarness.press(GameHarness.LEFT, 11);
        assertEquals(1, ScenarioCanvas.volume);

        GameHarness.press(GameHarness.UP); // wraps round to OK
        assertEquals(0, GameHarness.get("menuCursor"));
        GameHarness.press(GameHarness.DOWN); // and back down to the volume
        assertEquals(2, GameHarness.get("menuCursor"));
        // Two DOWNs go 2 → 1 → 0, back to OK.
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("screenState", 3);
    }
}

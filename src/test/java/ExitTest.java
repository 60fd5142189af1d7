import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu; the panel slides out, the settings are saved, the MIDlet ends. */
public class ExitTest {
    @Test
    public void exitSlidesOutSavesTheSettingsAndEnds() {
        GameHarness.toMainMenu();
        // A non-default volume, so that reading it back after exit shows it was stored.
        ScenarioCanvas.volume = 7;
        // LEFT from New game wraps round to Exit at offset 4.
        GameHarness.press(GameHarness.LEFT);
        GameHarness.waitFor("scrollOffset", 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("screenState", -1);
        assertEquals(0, ScenarioCanvas.getSlideHeight(GameHarness.canvas));
        assertNull(ScenarioCanvas.player);
        assertTrue(MIDletBridge.getCurrentMIDlet() != Main.currentMidlet);

        // what the next start reads
        ScenarioCanvas.volume = 1;
        ScenarioCanvas.soundEnabled = false;
        ScenarioCanvas.loadSettings();
        assertEquals(7, ScenarioCanvas.volume);
        assertTrue(ScenarioCanvas.soundEnabled);
    }
}

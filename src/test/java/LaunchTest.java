import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The splash, then the loading screen; a key goes on once loading is done. */
public class LaunchTest {
    @Test
    public void splashThenLoadingScreenThenAKeyGoesOn() {
        GameHarness.start();
        // Checked before any settings are stored, so these are the defaults.
        assertTrue(ScenarioCanvas.soundEnabled); // no stored settings: the defaults
        assertEquals(5, ScenarioCanvas.volume);
        Image splash = GameHarness.screen();
        // Polls up to 2 s until the splash has drawn its centre.
        for (int i = 0; i < 100 && GameHarness.pixel(splash, 64, 80) != 0x0000A0; i++) {
            GameHarness.sleep(20);
            splash = GameHarness.screen();
        }
        assertEquals(0xFFFFFF, GameHarness.pixel(splash, 0, 0));
        assertEquals(0x0000A0, GameHarness.pixel(splash, 64, 80));

        // a key during the splash does nothing
        GameHarness.press(GameHarness.FIRE);
        // The state stays 1, the splash.
        assertEquals(1, ScenarioCanvas.getScreenState());

        GameHarness.waitFor("loadPercent", 100);
        GameHarness.waitFor("loadingPhase", Boolean.TRUE);
        // The loading screen's background colour.
        assertEquals(0x28508C, GameHarness.pixel(GameHarness.screen(), 0, 0));
        GameHarness.press(GameHarness.FIRE);
        // layoutMode 3 is the music choice, drawn in the same menu state 3.
        GameHarness.waitFor("layoutMode", 3);
        assertEquals(3, ScenarioCanvas.getScreenState());
    }
}

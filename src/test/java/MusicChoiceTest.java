import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The music choice, preselected from the setting; on starts the music; then the main menu. */
public class MusicChoiceTest {
    @Test
    public void choiceFollowsTheSettingAndOnStartsTheMusic() {
        GameHarness.start();
        // Set after start but before the choice appears.
        ScenarioCanvas.soundEnabled = false; // as read from a stored "off"
        GameHarness.waitFor("loadPercent", 100);
        GameHarness.waitFor("loadingPhase", Boolean.TRUE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("slideHeight", 40);
        // Index 0 is preselected because sound is off.
        assertEquals(0, ScenarioCanvas.getCursorIndex(GameHarness.canvas)); // "Music off"

        GameHarness.press(GameHarness.RIGHT);
        // Offset 1 is already there right after the press.
        assertEquals(1, ScenarioCanvas.getScrollOffset(GameHarness.canvas)); // "Music on"
        GameHarness.press(GameHarness.FIRE);
        assertTrue(ScenarioCanvas.soundEnabled);
        assertTrue(ScenarioCanvas.gameStarted);
        GameHarness.waitFor("layoutMode", 1);
        // Choosing Music on starts the player at once.
        assertEquals(Player.STARTED, ScenarioCanvas.player.getState());
        assertFalse(ScenarioCanvas.arcadeAvailable);
        // A fresh game offers no Arcade, so New game is first.
        assertEquals(0, ScenarioCanvas.getCursorIndex(GameHarness.canvas)); // "New game" first
    }
}

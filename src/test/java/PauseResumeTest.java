/*
 * Calls pauseApp and startApp through MicroEmulator's MIDlet access and checks that the music
 * player goes STARTED, PREFETCHED, STARTED, with screen state still 3 at the end.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** pauseApp stops the music, startApp again restarts it. */
public class PauseResumeTest {
    @Test
    public void pauseStopsAndResumeRestartsTheMusic() throws Exception {
        GameHarness.toMainMenu();
        waitForPlayer(Player.STARTED);
        MIDletBridge.getMIDletAccess(Main.currentMidlet).pauseApp();
        waitForPlayer(Player.PREFETCHED); // stopped
        MIDletBridge.getMIDletAccess(Main.currentMidlet).startApp();
        waitForPlayer(Player.STARTED);
        assertEquals(3, ScenarioCanvas.getScreenState());
    }

    /**
     * Polls at most 100 times 20 ms; PREFETCHED is where a stopped JSR-135 Player rests.
     */
    private static void waitForPlayer(int state) {
        for (int i = 0; i < 100 && ScenarioCanvas.player.getState() != state; i++) {
            GameHarness.sleep(20);
        }
        assertEquals(state, ScenarioCanvas.player.getState());
    }
}

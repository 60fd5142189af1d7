/*
 * Plays a new game to aiming frame 5, misses on purpose, then checks the lose branch, the Arcade
 * entry it unlocks and a winning replay. GameHarness.aim fires once the marker offset, read at
 * paint, is at its far end 5 (a miss) or within 1 (a hit). Each axis is aimed in turn: arcade
 * state 2 aims X, 3 aims Y, and 4 holds the result in winner.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The aiming minigame; a miss shows Zb and takes the lose branch, Arcade replays, a hit wins. */
public class AimingTest {
    /**
     * The colour the Zb picture shows at the screen centre (64, 80) after a miss.
     */
    private static final int ZB = 0xC80000;

    @Test
    public void missLosesArcadeReplaysAndAHitWins() {
        GameHarness.toAimingFrame();
        assertEquals(5, GameHarness.frameId());
        // RIGHT and then three FIREs must leave the minigame in arcade state 2, where the X marker
        // moves.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE, 3);
        assertEquals(2, ScenarioCanvas.getArcadeState(GameHarness.canvas));
        GameHarness.aim("dragOffsetX", false);
        GameHarness.waitFor("arcadeState", 3);
        GameHarness.aim("dragOffsetY", false);
        GameHarness.waitFor("arcadeState", 4);
        assertFalse(((Boolean) GameHarness.get("winner")).booleanValue());
        assertEquals(ZB, GameHarness.pixel(GameHarness.screen(), 64, 80));

        GameHarness.press(GameHarness.FIRE);
        assertEquals(6, GameHarness.frameId()); // the lose branch
        GameHarness.press(GameHarness.FIRE, 3);
        // The three presses run through the lose texts to screen state 89, the finish screen; one
        // more FIRE returns to the menu, state 3.
        GameHarness.waitFor("screenState", 89);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("screenState", 3);
        assertTrue(ScenarioCanvas.arcadeAvailable);
        GameHarness.press(GameHarness.FIRE); // Arcade, first in the menu now
        GameHarness.waitFor("screenState", 10);
        assertEquals(5, GameHarness.frameId());
        // Arcade restarts at frame 5 in arcade state 1, the same point toAimingFrame reaches.
        assertEquals(1, ScenarioCanvas.getArcadeState(GameHarness.canvas));

        GameHarness.press(GameHarness.FIRE, 3);
        GameHarness.aim("dragOffsetX", true);
        GameHarness.waitFor("arcadeState", 3);
        GameHarness.aim("dragOffsetY", true);
        GameHarness.waitFor("arcadeState", 4);
        assertTrue(((Boolean) GameHarness.get("winner")).booleanValue());
        assertEquals(0x9696AA, GameHarness.pixel(GameHarness.screen(), 64, 80)); // no Zb
    }
}

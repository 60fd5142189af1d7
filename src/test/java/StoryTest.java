import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The story; fire advances, choices in D and C frames, J and V follow earlier choices. */
public class StoryTest {
    private static final int HEAD = 0xC8A078;

    private static final int ARROW = 0xFF8000;

    @Test
    public void playsTheFramesOfTheFirstBranch() {
        GameHarness.newGame();
        // Frame 0, side 1, choice 0.
        expect(0, 1, 0);
        Image screen = GameHarness.screen();
        assertEquals(0xE6D296, GameHarness.pixel(screen, 64, 40)); // a.png
        assertEquals(0xFFFFFF, GameHarness.pixel(screen, 16, 157)); // no speaker: white box
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0xE6D296, GameHarness.pixel(GameHarness.screen(), 16, 157)); // the picture alone

        GameHarness.press(GameHarness.FIRE);
        expect(1, 1, 0);
        screen = GameHarness.screen();
        // The D frame shows its head and the choice arrow.
        assertEquals(HEAD, GameHarness.pixel(screen, 10, 120));
        assertEquals(ARROW, GameHarness.pixel(screen, 9, 146));
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE); // its answer is "(-)": skipped
        // A V frame picks its text by visit: choice 0 on the first, 1 on the second.
        expect(2, 1, 0); // V, first visit
        GameHarness.press(GameHarness.FIRE, 2);
        expect(1, 1, 0);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        expect(2, 1, 1); // V, second visit
        GameHarness.press(GameHarness.FIRE, 2);
        // After the answer, fire brings side 2 of frame 1.
        GameHarness.press(GameHarness.FIRE);
        expect(1, 2, 0);
        assertEquals(0xCCCCFF, GameHarness.pixel(GameHarness.screen(), 16, 157)); // speaker B: blue box

        GameHarness.press(GameHarness.FIRE);
        // 5 is binary 101, bits 0 and 2 set.
        expect(3, 1, 0); // C: its mask 5 shows parts 1 and 3
        screen = GameHarness.screen();
        assertEquals(0xFF00FF, GameHarness.pixel(screen, 10, 12));
        assertEquals(0xFFFF00, GameHarness.pixel(screen, 1, 1));
        assertEquals(0xFFFFCC, GameHarness.pixel(screen, 16, 157)); // speaker D: yellow box
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE, 2);
        // A J frame shows the text for the choice made earlier in frame 3, here index 2.
        expect(4, 1, 2); // J: the text for the second choice of frame 3
    }

    private static void expect(int frame, int side, int choice) {
        assertEquals(frame, GameHarness.frameId());
        assertEquals(side, ScenarioCanvas.getFrameSide(GameHarness.canvas));
        assertEquals(choice, GameHarness.get("choiceIndex"));
    }
}

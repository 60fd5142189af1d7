/*
 * Writes a scenario.txt.JUTF from string records, starts the game on it through startWith, and
 * reads the loaded frames or the error message by reflection. Each header record, "[id]" followed
 * by a background char, a kind char, a number, type chars and three-digit jump targets, is
 * followed by its text records. The text and jump counts depend on the kind: the J header says 2
 * but has 3 texts, and the A header says 1 but has 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** loadScenario: the counts each kind derives from its header, and the errors of a bad header. */
public class ScenarioLoadTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void eachKindDerivesItsTextsAndJumps() throws Exception {
        Vector frames = load(new String[] {
                "[000]aI 1 @@ 001", "A picture.",
                "[001]bD 2 AB@D 002 003", "One#Reply one", "Two#(-)",
                "[002]@C 2 @@@@ 003 003 005", "Coat#Warm", "Lamp#Bright",
                "[003]aJ 2 @@@@@@ 002 004 004 005", "None#-", "Coat#-", "Lamp#-",
                "[004]aV 1 @@ 005", "Seen#-",
                "[005]cA 1 AAAAAA 007 003 006", "Aim#Go", "Steady#Away", "Hit#Saved",
                "[007]aE 1 @@ 000", "Lost#Stranded",
                "[006]bE 1 @@ 000", "Won#Home",
        });
        // Frames 0 to 7, one per header.
        assertEquals(8, frames.size());
        // Each pair holds {optionCount, number of jump targets}, indexed by frame id.
        int[][] counts = {{1, 1}, {2, 2}, {2, 3}, {3, 4}, {1, 1}, {3, 3}, {1, 1}, {1, 1}};
        for (int k = 0; k < counts.length; k++) {
            Object frame = frames.elementAt(k);
            // The file gives frame 7 before frame 6, yet element k has id k.
            assertEquals(new Integer(k), GameHarness.get(frame, "frameId"));
            assertEquals("texts of " + k, new Integer(counts[k][0]), GameHarness.get(frame, "optionCount"));
            assertEquals("jumps of " + k, counts[k][1], ints(frame, "jumpTargets").length);
            assertEquals(2 * counts[k][0], ints(frame, "optionTypes").length);
        }
        Object d = frames.elementAt(1);
        // The background is kept as the char code, here 'b'.
        assertEquals(new Integer('b'), GameHarness.get(d, "backgroundId"));
        assertEquals(0, ints(d, "optionTypes")[0]); // A: the first head
        assertEquals(-1, ints(d, "optionTypes")[2]); // @: no speaker
        assertEquals(3, ints(d, "jumpTargets")[1]);
        assertEquals(5, ints(frames.elementAt(2), "jumpTargets")[2]); // C: the parts mask
        assertNull(GameHarness.get(frames.elementAt(0), "secondaryLines")); // I: no second text
    }

    @Test
    public void badHeadersShowTheirErrors() throws Exception {
        // Covers a repeated id, non-digits in the id, and a one-digit jump target; the last two
        // messages join "at" and the header record with a backslash.
        assertError(new String[] {"[000]aI 1 @@ 001", "A", "[000]aI 1 @@ 001", "B"}, "Frame 0 already exists!");
        assertError(new String[] {"[0x0]aI 1 @@ 001", "A"}, "Can't parse some numbers at\\[0x0]aI 1 @@ 001");
        assertError(new String[] {"[000]aI 1 @@ 0", "A"}, "Can't parse header at\\[000]aI 1 @@ 0");
    }

    private void assertError(String[] scenario, String message) throws Exception {
        // Screen state 99 is the error screen, where errorMessage is set.
        assertEquals(message, GameHarness.get(canvas(scenario, "screenState", 99), "errorMessage"));
    }

    private Vector load(String[] scenario) throws Exception {
        // Waiting for loadPercent 100 lets the frames Vector fill before it is read.
        return (Vector) GameHarness.get(canvas(scenario, "loadPercent", 100), "frames");
    }

    private Displayable canvas(String[] scenario, String field, int value) throws Exception {
        Vector records = new Vector();
        for (int i = 0; i < scenario.length; i++) {
            records.addElement(scenario[i]);
        }
        // Each call gets a new folder, which startWith puts in front of the game's own files, so
        // each scenario replaces the built-in one.
        Displayable canvas = GameHarness.startWith(data.newFolder(), "scenario.txt.JUTF", records);
        GameHarness.waitFor(canvas, field, new Integer(value));
        return canvas;
    }

    /**
     * The frame class belongs to the MIDlet's loader, so its fields are read by reflection; int[]
     * is a system class, so the cast works across loaders.
     */
    private static int[] ints(Object frame, String field) {
        return (int[]) GameHarness.get(frame, field);
    }
}

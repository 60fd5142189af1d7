/**
 * One frame of the story, as read from one header record of the scenario file.
 */
public final class ScenarioFrame {
    public int frameId;

    public int backgroundId;

    public int kind;

    public int optionCount;

    public int[] optionTypes;

    public int[] jumpTargets;

    public int[][][] primaryLines;

    public int[][][] secondaryLines;

    public ScenarioFrame(int frameId, int backgroundChar, int kindChar, int optionCount, int jumpCount) {
        this.frameId = frameId;
        this.backgroundId = backgroundChar;
        this.kind = kindChar;
        this.optionCount = optionCount;
        this.optionTypes = new int[optionCount * 2];
        this.jumpTargets = new int[jumpCount];
        this.primaryLines = new int[optionCount][][];
        // a picture frame ('I') has no second text: its second press shows the picture alone
        if (kindChar != 'I') {
            this.secondaryLines = new int[optionCount][][];
        }
    }
}

/*
 * Runs the whole user interface of a 128x160 branching-story game on a MIDP Canvas: a splash and
 * loading screen, a sliding carousel menu, an options screen, scrollable help and about pages, the
 * story view with its two-marker aiming game, a finish screen and an error screen. paint and
 * keyPressed both dispatch on the static screenState. Many transitions start ResourceLoader
 * objects, which reach this canvas's fields through the static accessors at the end. Text comes
 * from key=value resource files into textTable, is turned into code arrays by CharsetReader and is
 * drawn with VectorFont. Story frames parsed by loadScenario are walked by updateScenario, which
 * composes each background plus its unlocked part images into an off-screen image that
 * drawScenario copies to the screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ScenarioCanvas extends Canvas {

    /**
     * Soft key codes are read from the KEY_SOFTKEY1..3 entries in loadResources and are 0 until
     * then. keyPressed folds '*' and soft key 3 into soft key 1, and '#' into soft key 2, so the
     * handlers only ever test soft keys 1 and 2.
     */
    private static int softKey1Code;

    private static int softKey2Code;

    private static int softKey3Code;

    /**
     * Pixel offset at which renderFrame draws /part(j+1).png for bit j of unlockedMask;
     * partOffsetY is indexed the same way, so both arrays must keep the length of partMasks.
     */
    private static final int[] partOffsetX = {
            3,
            3,
            0,
            3,
            1,
            1,
            0,
            1
    };

    private static final int[] partOffsetY = {
            6,
            6,
            0,
            6,
            6,
            6,
            0,
            6
    };

    /**
     * White; used as the fill behind the splash image, the colour of outlined loading text and the
     * outer rim of the story text box.
     */
    private static int textColor = 0xFFFFFF;

    private static int inkColor = 0x0000;

    private static int fillColor = 0x0000;

    /**
     * Set once the player answers the sound prompt; before that hideNotify and showNotify leave
     * the music alone.
     */
    public static boolean gameStarted = false;

    private Image tileImage = null;

    private Image headsImage = null;

    private Image arrowImage = null;

    private Image overlayImage = null;

    /**
     * Current screen: 1 loading, 3 carousel menu, 4 and 5 text pages, 6 options, 10 story, 89
     * finish, 99 error, as paint and keyPressed map them. It is static, so all instances share it.
     */
    private static int screenState = -1;

    /**
     * Screen states to return to, pushed as Integer when a text page, the options screen or the
     * in-game menu opens and popped by the back, OK or continue actions; each pop relies on an
     * earlier push.
     */
    private Stack screenHistory;

    /**
     * The lookup methods read config numbers and texts from here, so it must already hold the
     * entries loadTexts returns before loadResources runs.
     */
    public Hashtable textTable;

    /**
     * Story frames indexed by their frame number; numbers skipped in the scenario file stay null
     * after setSize.
     */
    private Vector frames = null;

    /**
     * For each frame id, the option last taken there plus one, so 0 means never chosen; kind 74
     * and 86 frames read it back to choose their jump or text block.
     */
    private int[] chosenIndexes;

    public static boolean taskRunning = false;

    public static int blinkInterval = 750;

    public static boolean pressTextVisible = false;

    public static boolean introDone = false;

    public int slideStartHeight;

    public int slideTargetHeight;

    private VectorFont activeFont;

    private VectorFont boldFont;

    private VectorFont headerFont;

    private VectorFont bodyFont;

    private CharsetReader textLoader;

    private int boldMarkCode;

    private int breakCode;

    private int spaceCode;

    /**
     * Set for the length of a key dispatch; keyPressed refuses to re-enter and drawScenario skips
     * painting while it is set.
     */
    private boolean inKeyHandler;

    /**
     * Set when a key is accepted and cleared at the end of paint, so at most one key press is
     * handled per painted frame.
     */
    private boolean keyBusy;

    public static int maxVolume = 10;

    /**
     * The options screen keeps it between 1 and maxVolume; VolumeControl receives volume*10, so
     * the default 5 becomes level 50.
     */
    public static int volume = maxVolume / 2;

    public static boolean arcadeAvailable = false;

    /**
     * Frame id of the first kind 65 frame reached in this game, or -1; the arcade menu entry
     * restarts play from it.
     */
    public static int savedScenario = -1;

    private int loadPercent;

    private boolean loadingPhase;

    private Image splashImage;

    private Image loadingImage;

    private static int splashTime = 1500;

    public static boolean soundEnabled = false;

    public static Player player = null;

    private static int[] loadingText;

    private static int[] pressText = null;

    private static int[] pressTextLine2 = null;

    private static int barWidth;

    private static int barHeight;

    private static int menuFieldHeight;

    private static int menuBorderColor;

    private static int menuTextMargin;

    private static int menuIconsPosition;

    private static int menuAnimBaseInterval;

    private static int menuAnimOpenSpeed;

    private static int menuAnimCloseSpeed;

    private static int menuAnimOpenMinSpeed;

    /**
     * Tiles that fit across the carousel; gaps are (128 - width*visibleCount)/visibleCount, and
     * drawMenu draws one extra tile on each side.
     */
    private static int visibleCount = 3;

    private static int itemWidth;

    private static int menuStepCount = 6;

    private static int menuStepFactor = 4;

    private static int arrowMoveSize;

    private static int arrowMoveStep;

    private static int margin = 3;

    private static int[] mainMenuText;

    private static int[] instructionsText;

    private static int[] aboutText;

    private static int[] exitText;

    private static int[] continueText;

    private static int[] optionsText;

    private static int[] gotoMainText;

    private static int[] arcadeText;

    private static int[] debugText;

    private static int[] debugMarkText;

    private static int[] musicOnText;

    private static int[] musicOffText;

    /**
     * Changed only through setLayoutMode; value 3 makes drawMenu clip tiles to the slide band and
     * makes left/right move scrollOffset together with cursorIndex.
     */
    private int layoutMode;

    /**
     * 1 main menu, 2 in-game menu, 3 sound prompt, as set by the three open methods.
     */
    private int menuState;

    private Image backgroundImage;

    private Image titleImage;

    /**
     * Item the carousel currently shows; cursorIndex is the item picked. They differ while the
     * carousel moves, fire is ignored until they match, and both may leave 0..n-1 and are reduced
     * with wrapIndex.
     */
    private int scrollOffset;

    private int cursorIndex;

    /**
     * Set to 0 by the menu open methods that pass true, or to 1 by the sound prompt when sound is
     * on; read and written from outside through getPendingAction and setPendingAction.
     */
    private int pendingAction;

    private int[][] tileRows;

    /**
     * Per menu row, the text array that handleMenuKey compares by reference to pick the action.
     */
    private int[][] menuKeys;

    private int[][] subtitleRows;

    private int[] itemOffsets;

    private int[][] currentMenu;

    private int[] menuIndexes;

    /**
     * Half-height of the panel opened from the screen centre; drawSlideBackground paints nothing
     * over the background while it is 0 or less.
     */
    private int slideHeight;

    /**
     * Copy of slideHeight taken at each draw; the clip, the border lines and the text-page
     * visibility test all use it.
     */
    private int slideBand;

    public static boolean blockInput = false;

    public static boolean repeatLock = false;

    public static boolean quitRequested = false;

    private int itemGap;

    private int scrollPixels;

    private int iconPos;

    private int animPhase;

    private int menuCursor;

    private static int[][] mainMenuItems;

    private static int[] mainMenuIndexes;

    private static int[][] arcadeMenuItems;

    private static int[] arcadeMenuIndexes;

    private static int[][] gotoMenuItems;

    private static int[] gotoMenuIndexes;

    private static int[][] soundMenuItems;

    private static int[] soundMenuIndexes;

    private static int optionsHeight;

    private static String musicLabel;

    private static String soundLabel;

    private static String okLabel;

    private static String yesLabel;

    private static String noLabel;

    private static String[] optionLabels;

    private int optionSpacing;

    public int colorDark;

    public int colorMid;

    private int activeColorA;

    private int activeColorB;

    public static int helpHeight;

    public static int helpWidth;

    private static int lineSpacing = 0;

    /**
     * Help and about texts wrapped once in loadResources; frameLines points at whichever one the
     * open text page shows, and lineScroll is the index of its top visible line.
     */
    private int[][] helpLines;

    private int[][] aboutLines;

    private int[][] frameLines;

    private int lineScroll;

    private int visibleLines;

    private int lineGap;

    /**
     * finishHeight is the half-height of the finish panel and finishMargin the inset of its top
     * and bottom text from the panel edges.
     */
    private static int finishHeight;

    private static int finishMargin;

    private static int[] finishText;

    /**
     * Starting colour of a highlighted choice box; startGame copies it and defaultChoiceColorStep
     * into choiceColor and choiceColorStep, which are then changed from outside through the choice
     * colour accessors.
     */
    public static int defaultChoiceColor = 16777215;

    public static int pinkBoxColor = 16764108;

    public static int blueBoxColor = 13421823;

    public static int yellowBoxColor = 16777164;

    public static int whiteBoxColor = 16777215;

    public static int defaultChoiceColorStep = 1285;

    private static int[] arcadeParamText1;

    private static int[] arcadeParamText2;

    /**
     * arrowOffset is the inset of the choice arrows from the screen edges; arrowTilt is added to
     * it after division by 100, so arrowTilt 250 shifts each arrow 2 pixels inward.
     */
    private static int arrowOffset = 1;

    private static int arrowSpeed = 50;

    private static int arrowLimit = 500;

    private static int arcadeOffsetX;

    private static int arcadeOffsetY;

    private static int arcadeArrowSize;

    private static int arcadeArrowStep;

    private static int winRadius;

    /**
     * Part mask that a new game starts with; 15 sets the bits of partMasks[0..3]. When a kind 65
     * frame is first reached it becomes 1 if unlockedMask is below 16, otherwise 16.
     */
    private static int startMask = 15;

    private int arrowTilt;

    private int arrowTiltMax;

    public static boolean freshStart = false;

    private int choiceColor;

    private int choiceColorStep;

    /**
     * True while an aiming marker follows dragStartX; drawScenario copies dragStartX into
     * dragOffsetX in state 2 and into dragOffsetY in state 3.
     */
    private boolean dragActive;

    private int dragStartX;

    private int dragOffsetX;

    private int dragOffsetY;

    private ScenarioFrame currentFrame;

    /**
     * Frame left by the last jump; a jump target of 999 returns here.
     */
    private int previousFrameId;

    /**
     * 1 shows a frame's primaryLines, 2 its secondaryLines; 0 draws no text box, and -1 marks a
     * reset before the first frame.
     */
    private int frameSide;

    /**
     * Index of the text block shown from currentLines; on choice frames it is also the option
     * currently picked.
     */
    private int choiceIndex;

    private int[][][] currentLines;

    private boolean choosing;

    private boolean jumpPending;

    private boolean winner;

    private Image missImage;

    private int loadedBackgroundId;

    /**
     * -1 outside the aiming game; on kind 65 frames updateScenario steps it 1 pick option, 5 show
     * pick, 2 horizontal marker, 3 vertical marker, 4 result.
     */
    private int arcadeState;

    private boolean showResult;

    /**
     * Bit set of part images renderFrame overlays, one bit per partMasks entry.
     */
    private int unlockedMask;

    /**
     * When true, renderFrame overlays the part images even outside the aiming states; jumpToFrame
     * clears it whenever the background changes.
     */
    private boolean frameHasMask;

    /**
     * Index into jumpTargets to follow on the next advance instead of choiceIndex; -1 when unset.
     */
    private int pendingChoice;

    private int textHeight;

    /**
     * partMasks[j] is bit j, so bit j of unlockedMask selects /part(j+1).png.
     */
    public static final int partMasks[] = {
            1,
            2,
            4,
            8,
            16,
            32,
            64,
            128
    };

    /**
     * Length of an aiming marker; drawScenario uses it as the height of the vertical bar in state
     * 2 and the width of the horizontal bar in state 3.
     */
    private int itemHeight;

    private int arrowThickness;

    private int arrowStep;

    private int itemSpan;

    private int arrowGap;

    private int arrowHalf;

    /**
     * Set after a full story paint that drew a marker, so later paints in states 2 and 3 only
     * erase and redraw the marker instead of the whole screen.
     */
    public boolean redrawNeeded;

    private int barColor;

    /**
     * True only while drawScenario redraws a marker on the partial path; read from outside through
     * isDragging.
     */
    private boolean dragging;

    /**
     * Last rectangle drawn for each marker, kept so the next partial paint can cover it with
     * barColor before drawing the marker at its new place.
     */
    private int arrowX1;

    private int arrowY1;

    private int arrowH1;

    private int arrowX2;

    private int arrowY2;

    private int arrowW2;

    /**
     * Starts at -1; the markers, the overlay image and the parameter text are only drawn while it
     * is negative.
     */
    private int errorShown;

    private String errorMessage;

    /**
     * Loads the three vector fonts and the charset reader and works out the special character
     * codes; everything else waits for loadResources. If any of that throws, the error screen is
     * shown and the constructor returns before setting the loading state or full-screen mode.
     */
    public ScenarioCanvas() {
        screenHistory = new Stack();
        textTable = new Hashtable();
        frames = null;
        slideStartHeight = -1;
        slideTargetHeight = -1;
        inKeyHandler = false;
        keyBusy = false;
        loadPercent = 0;
        loadingPhase = false;
        loadingImage = null;
        splashImage = null;
        layoutMode = 0;
        menuState = 0;
        backgroundImage = null;
        titleImage = null;
        scrollOffset = 0;
        cursorIndex = 0;
        pendingAction = -1;
        tileRows = null;
        menuKeys = null;
        subtitleRows = null;
        itemOffsets = null;
        currentMenu = null;
        menuIndexes = null;
        slideHeight = 0;
        slideBand = 0;
        scrollPixels = 0;
        iconPos = 0;
        menuCursor = 0;
        colorDark = 0x202020;
        colorMid = 0x101010;
        activeColorA = colorDark;
        activeColorB = colorMid;
        helpLines = null;
        aboutLines = null;
        frameLines = null;
        lineScroll = 0;
        visibleLines = 0;
        lineGap = 1;
        arrowTilt = 0;
        dragActive = false;
        dragStartX = -5;
        dragOffsetX = -5;
        dragOffsetY = -5;
        currentFrame = null;
        previousFrameId = 0;
        frameSide = 0;
        choiceIndex = 0;
        currentLines = null;
        choosing = false;
        jumpPending = false;
        winner = false;
        missImage = null;
        loadedBackgroundId = -1;
        arcadeState = -1;
        showResult = false;
        frameHasMask = false;
        pendingChoice = -1;
        textHeight = 0;
        itemHeight = 10;
        arrowThickness = 2;
        arrowStep = 4;
        itemSpan = 10;
        // With itemSpan 10, arrowThickness 2 and arrowStep 4 this gives (10+2-8)/2 = 2 pixels of
        // gap, and arrowHalf -1 centres the 2-pixel-thick marker on its axis.
        arrowGap = (itemSpan + arrowThickness - arrowStep * 2) / 2;
        arrowHalf = -arrowThickness / 2;
        redrawNeeded = false;
        barColor = 65280;
        dragging = false;
        arrowX1 = 0;
        arrowY1 = 0;
        arrowH1 = 0;
        arrowX2 = 0;
        arrowY2 = 0;
        arrowW2 = 0;
        errorShown = -1;
        errorMessage = null;
        try {
            bodyFont = new VectorFont("/ls_10.font");
            headerFont = new VectorFont("/ls_12_b.font");
            boldFont = new VectorFont("/ls_10_b.font");
            activeFont = bodyFont;
            textLoader = new CharsetReader("/charset.txt.JUTF", true);
            // The first int of the result packs the three characters one per byte, low byte first,
            // so space, the backslash used as a line break and the asterisk used as the bold
            // marker come out in that order.
            int i = textLoader.toCodes(" \\*")[0];
            spaceCode = i & 0xff;
            breakCode = i >> 8 & 0xff;
            boldMarkCode = i >> 16 & 0xff;
        } catch (Exception e) {
            // The backslash between the message parts is the break code, so drawError puts the
            // exception text on its own line.
            showError((new StringBuffer()).append("Can't load vector fonts!\\").append(e.getMessage()).toString());
            System.out.println("Can't load vector fonts!");
            return;
        }
        // Reached only when the fonts loaded; paint then shows the splash and loading screen.
        screenState = 1;
        setFullScreenMode(true);
    }

    /**
     * Reads every layout number and menu text from textTable and builds the menu arrays. Call it
     * after textTable is filled and after arrowImage is set, because the help, about and scenario
     * wrap widths use the arrow width. Each absent or unparsable key switches to the error screen;
     * lookups whose result is dropped still do that, so their only effect is that check.
     */
    public final void loadResources() {
        menuFieldHeight = lookupInt("MENU_FIELD_HEIGHT");
        menuBorderColor = lookupInt("MENU_FIELD_BORDER_COLOR");
        menuTextMargin = lookupInt("MENU_TEXT_MARGIN");
        menuIconsPosition = lookupInt("MENU_ICONS_POSITION");
        menuAnimBaseInterval = lookupInt("MENU_ANIMATION_BASE_INTERVAL");
        menuAnimOpenSpeed = lookupInt("MENU_ANIMATION_OPENING_SPEED");
        menuAnimCloseSpeed = lookupInt("MENU_ANIMATION_CLOSING_SPEED");
        menuAnimOpenMinSpeed = lookupInt("MENU_ANIMATION_OPENING_MIN_SPEED");
        itemWidth = lookupInt("MENU_ICONS_WIDTH");
        lookupInt("MENU_ICONS_SMALL_WIDTH");
        arrowMoveSize = lookupInt("MENU_ARROW_MOVEMENT_SIZE");
        arrowMoveStep = lookupInt("MENU_ARROW_MOVEMENT_STEP");
        mainMenuText = textLoader.toCodes(lookupString("TEXT_MENU_MAIN_START"));
        instructionsText = textLoader.toCodes(lookupString("TEXT_MENU_INSTRUCTIONS"));
        aboutText = textLoader.toCodes(lookupString("TEXT_MENU_ABOUT"));
        exitText = textLoader.toCodes(lookupString("TEXT_MENU_EXIT"));
        continueText = textLoader.toCodes(lookupString("TEXT_MENU_CONTINUE"));
        optionsText = textLoader.toCodes(lookupString("TEXT_MENU_OPTIONS"));
        gotoMainText = textLoader.toCodes(lookupString("TEXT_MENU_GOTO_MAIN"));
        arcadeText = textLoader.toCodes(lookupString("TEXT_MENU_ARCADE"));
        debugText = textLoader.toCodes(lookupString("TEXT_MENU_FOTO_DEBUG"));
        debugMarkText = textLoader.toCodes("(debug-2)");
        musicOnText = textLoader.toCodes(lookupString("TEXT_MUSIC_ON"));
        musicOffText = textLoader.toCodes(lookupString("TEXT_MUSIC_OFF"));
        // Each item array runs parallel to its index array, so an entry and its index must be
        // added or removed at the same position.
        mainMenuItems = (new int[][]{
                mainMenuText, optionsText, instructionsText, aboutText, exitText
        });
        mainMenuIndexes = (new int[]{
                0, 3, 1, 2, 5
        });
        arcadeMenuItems = (new int[][]{
                arcadeText, mainMenuText, optionsText, instructionsText, aboutText,
                exitText
        });
        arcadeMenuIndexes = (new int[]{
                6, 0, 3, 1, 2, 5
        });
        gotoMenuItems = (new int[][]{
                continueText, optionsText, instructionsText, aboutText, gotoMainText
        });
        gotoMenuIndexes = (new int[]{
                6, 3, 1, 2, 4
        });
        soundMenuItems = (new int[][]{
                musicOffText, musicOnText
        });
        soundMenuIndexes = (new int[]{
                8, 7
        });
        musicLabel = lookupString("OPTION_TEXT_MUSIC");
        lookupString("OPTION_TEXT_SOUND");
        soundLabel = lookupString("OPTION_TEXT_ENABLE_SOUND");
        okLabel = lookupString("OPTION_TEXT_OK");
        lookupString("OPTION_TEXT_OFF");
        yesLabel = lookupString("OPTION_TEXT_YES");
        noLabel = lookupString("OPTION_TEXT_NO");
        optionLabels = (new String[]{
                okLabel, soundLabel, musicLabel
        });
        optionSpacing = 6;
        // Half the height of the options panel: with a header line height of 12 and spacing 6 it
        // is (3*(12+6)+12)/2 = 33.
        optionsHeight = (optionLabels.length * (headerFont.lineHeight + optionSpacing) + optionSpacing * 2) / 2;
        helpHeight = lookupInt("HELP_FIELD_HEIGHT");
        helpWidth = lookupInt("HELP_TEXT_WIDTH");
        // helpWidth is a percentage of the 128-pixel width, less half the arrow image width for
        // the scroll arrows; with 90 and a 16-pixel arrow image the width is 115-8 = 107.
        helpLines = bodyFont.wrapLines(textLoader.toCodes(lookupString("help.text")), 128 * helpWidth / 100 - arrowImage.getWidth() / 2, spaceCode, breakCode);
        // Fits as many lines as the configured panel height allows and then shrinks helpHeight to
        // hold exactly those: a configured 40 with lines of 11 gives 80/11 = 7 lines and a new
        // helpHeight of 1+(77+2+1)/2 = 41.
        visibleLines = 2 * helpHeight / (activeFont.lineHeight + lineSpacing);
        helpHeight = 1 + (((activeFont.lineHeight + lineSpacing) * visibleLines + (lineGap << 1) + 1) / 2);
        aboutLines = bodyFont.wrapLines(textLoader.toCodes(lookupString("ABOUT_TEXT")), 128 * helpWidth / 100 - arrowImage.getWidth() / 2, spaceCode, breakCode);
        lookupInt("ABOUT_FIELD_HEIGHT");
        arcadeOffsetX = lookupInt("ARCADE_ARROW_OFFSET_X");
        arcadeOffsetY = lookupInt("ARCADE_ARROW_OFFSET_Y");
        arcadeArrowSize = lookupInt("ARCADE_ARROW_MOVEMENT_SIZE");
        lookupInt("ARCADE_ARROW_MOVEMENT_SPEED");
        arcadeArrowStep = lookupInt("ARCADE_ARROW_MOVEMENT_STEP");
        winRadius = lookupInt("WINNING_AREA_RADIUS");
        // Both markers start as if offset by winRadius+2 steps, outside the winning area; with
        // winRadius 2 arrowX1 is 64-1+offsetX+2+16 = 81+offsetX.
        arrowX1 = 64 + arrowHalf + arcadeOffsetX + arrowGap + (winRadius + 2) * arrowStep;
        arrowY2 = 80 + arrowHalf + arcadeOffsetY + arrowGap + (winRadius + 2) * arrowStep;
        arcadeParamText1 = textLoader.toCodes(lookupString("ARCADE_PARAM_TEXT_1"));
        arcadeParamText2 = textLoader.toCodes(lookupString("ARCADE_PARAM_TEXT_2"));
        finishHeight = lookupInt("FINISH_FIELD_HEIGHT");
        finishMargin = lookupInt("FINISH_MARGIN");
        finishText = textLoader.toCodes(lookupString("FINISH_END_TEXT"));
        loadingText = textLoader.toCodes(lookupString("LOGO_TEXT_LOADING"));
        // The prompt is wrapped at 121 pixels; only its first two lines are kept, and
        // LOGO_BAR_COLOR is looked up only on the single-line path with its value dropped.
        int ai[][] = bodyFont.wrapLines(textLoader.toCodes(lookupString("LOGO_TEXT_PRESS")), 121, spaceCode, breakCode);
        pressText = ai[0];
        if (ai.length > 1)
            pressTextLine2 = ai[1];
        else
            lookupHexInt("LOGO_BAR_COLOR");
        barWidth = lookupInt("LOGO_BAR_WIDTH");
        barHeight = lookupInt("LOGO_BAR_HEIGHT");
        lookupInt("LOGO_BAR_POS");
        lookupInt("LOGO_TEXT_POS");
        softKey1Code = lookupInt("KEY_SOFTKEY1");
        softKey2Code = lookupInt("KEY_SOFTKEY2");
        softKey3Code = lookupInt("KEY_SOFTKEY3");
    }

    /**
     * Clears keyBusy after every paint, which lets keyPressed accept the next key.
     */
    public final void paint(Graphics g) {
        switch (screenState) {
        case 1:
            drawLoading(g);
            break;
        case 3:
            drawMenu(g);
            break;
        case 4:
            drawTextPage(g);
            break;
        case 5:
            drawTextPage(g);
            break;
        case 6:
            drawOptions(g);
            break;
        case 10:
            drawScenario(g);
            break;
        case 89:
            drawFinish(g);
            break;
        case 99:
            drawError(g);
            break;
        }
        keyBusy = false;
    }

    /**
     * Accepts one key per painted frame and dispatches it by screenState; blockInput drops keys
     * entirely.
     */
    public final void keyPressed(int keyCode) {
        if (keyBusy)
            return;
        if (blockInput)
            return;
        keyBusy = true;
        // 42 and 35 are the MIDP codes of the '*' and '#' keys.
        if (keyCode == 42)
            keyCode = softKey1Code;
        if (keyCode == 35)
            keyCode = softKey2Code;
        if (keyCode == softKey3Code)
            keyCode = softKey1Code;
        // A nested call returns here with keyBusy still set, so keys stay blocked until the next
        // paint.
        if (inKeyHandler)
            return;
        inKeyHandler = true;
        switch (screenState) {
        case 1:
            finishLoading();
            break;
        case 3:
            handleMenuKey(keyCode);
            break;
        case 4:
            handleTextPageKey(keyCode);
            break;
        case 5:
            handleTextPageKey(keyCode);
            break;
        case 6:
            handleOptionsKey(keyCode);
            break;
        case 10:
            handleScenarioKey(keyCode);
            break;
        case 89:
            handleFinishKey(keyCode);
            break;
        case 99:
            exitApp();
            break;
        }
        inKeyHandler = false;
    }

    /**
     * Repeats are ignored for fire, and, when repeatLock is set, while the carousel is still
     * moving towards the cursor.
     */
    public final void keyRepeated(int keyCode) {
        if (repeatLock && scrollOffset != cursorIndex)
            return;
        if (getGameAction(keyCode) == 8)
            return;
        keyPressed(keyCode);
    }

    /**
     * Maps the numeric keys '2', '8', '4', '6' and '5' (codes 50, 56, 52, 54, 53) to the MIDP
     * actions UP 1, DOWN 6, LEFT 2, RIGHT 5 and FIRE 8, and makes soft key 1 act as FIRE. Other
     * codes go to the platform mapping, and a code the platform rejects gives 0.
     */
    public final int getGameAction(int code) {
        if (code == 50)
            return 1;
        if (code == 56)
            return 6;
        if (code == 52)
            return 2;
        if (code == 54)
            return 5;
        if (code == 53)
            return 8;
        if (code == softKey1Code)
            return 8;
        try {
            return super.getGameAction(code);
        } catch (IllegalArgumentException _ex) {
            return 0;
        }
    }

    /**
     * Reads the sound flag and volume from record 1 of the "Settings" store. When the store does
     * not exist yet, opening without create throws RecordStoreException and the defaults are used,
     * with sound on and volume maxVolume/2.
     */
    public static void loadSettings() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("Settings", false);
            byte abyte0[] = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            soundEnabled = datainputstream.readBoolean();
            volume = datainputstream.readInt();
            datainputstream.close();
            recordstore.closeRecordStore();
        } catch (RecordStoreException recordstoreexception) {
            soundEnabled = true;
            arcadeAvailable = false;
            savedScenario = -1;
            volume = maxVolume / 2;
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    /**
     * The store is deleted and recreated so the single addRecord lands at record id 1, the id
     * loadSettings reads; a failed delete, for example on first save, is only printed.
     */
    public static void saveSettings() {
        try {
            RecordStore.deleteRecordStore("Settings");
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        }
        try {
            RecordStore recordstore = RecordStore.openRecordStore("Settings", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeBoolean(soundEnabled);
            dataoutputstream.writeInt(volume);
            dataoutputstream.flush();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            recordstore.addRecord(abyte0, 0, abyte0.length);
            dataoutputstream.close();
            recordstore.closeRecordStore();
        } catch (RecordStoreNotOpenException recordstorenotopenexception) {
            recordstorenotopenexception.printStackTrace();
        } catch (RecordStoreException recordstoreexception1) {
            recordstoreexception1.printStackTrace();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    public final void startLoadTask() {
        (new ResourceLoader(this, 1)).start();
    }

    /**
     * Later files override earlier ones for the same key, since put replaces; records without '='
     * are skipped, and the key is the text before the first '='.
     */
    public final Hashtable loadTexts() {
        String s = null;
        Hashtable hashtable = new Hashtable();
        String as[] = {
                "/lang.txt.JUTF", "/conf.txt.JUTF", "/about.txt.JUTF"
        };
        for (int i = 0; i < as.length; i++)
            try {
                DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(as[i]));
                // readUTF signals the end of a file with EOFException, an IOException, which ends
                // that file's loop and moves to the next file.
                while ((s = datainputstream.readUTF()) != null)
                    if (s.length() > 0 && s.indexOf('=') >= 0)
                        hashtable.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
                datainputstream.close();
            } catch (IOException _ex) {
            }
        return hashtable;
    }

    /**
     * Returns 0 and switches to the error screen when the key is absent or its value is not a
     * decimal int, so callers keep running with 0.
     */
    private int lookupInt(Object obj) {
        try {
            return Integer.parseInt((String)textTable.get(obj));
        } catch (Exception _ex) {
            showError((new StringBuffer()).append("Can't read ").append(obj).toString());
        }
        return 0;
    }

    /**
     * Same as lookupInt but parses the value as hexadecimal.
     */
    private int lookupHexInt(Object obj) {
        try {
            return Integer.parseInt((String)textTable.get(obj), 16);
        } catch (Exception _ex) {
            showError((new StringBuffer()).append("Can't read ").append(obj).toString());
        }
        return 0;
    }

    /**
     * Returns null and switches to the error screen when the key is absent.
     */
    private String lookupString(Object obj) {
        String s;
        if ((s = (String)textTable.get(obj)) == null) {
            showError((new StringBuffer()).append("Can't read '").append(obj).toString());
            return null;
        } else {
            return s;
        }
    }

    /**
     * Each frame is a header record followed by one text record per block. Header layout: chars
     * 1-3 frame number, char 5 backgroundId, char 6 kind letter, char 8 a digit n, then 2n
     * option-type letters from char 10, then three-digit jump targets four chars apart. Parsing
     * stops at end of file; a duplicate frame number or a malformed header switches to the error
     * screen.
     */
    public final void loadScenario() {
        InputStream inputstream;
        if ((inputstream = getClass().getResourceAsStream("scenario.txt.JUTF")) == null) {
            showError("Scenario file missing!");
            return;
        }
        DataInputStream datainputstream = new DataInputStream(inputstream);
        frames = new Vector(100);
        String s = null;
        try {
            do {
                if ((s = datainputstream.readUTF()).length() == 0)
                    continue;
                int k = Integer.parseInt(s.substring(1, 4));
                if (frames.size() > k && frames.elementAt(k) != null) {
                    showError((new StringBuffer()).append("Frame ").append(k).append(" already exists!").toString());
                    return;
                }
                char c = s.charAt(5);
                char c1 = s.charAt(6);
                // For kind 'A' n becomes n+2 blocks and 2n+1 targets, so a '3' gives 5 blocks and
                // 7 targets; 'C' adds one target; 'J' adds a block and two targets.
                int i = s.charAt(8) - 48;
                int l = i;
                if (c1 == 'A') {
                    l = (i << 1) + 1;
                    i += 2;
                } else if (c1 == 'C') {
                    l = i + 1;
                } else if (c1 == 'J') {
                    l++;
                    l++;
                    i++;
                }
                ScenarioFrame scenarioframe = new ScenarioFrame(k, c, c1, i, l);
                // Letters are stored relative to 'A', so 'A' is 0 and 'D' is 3; a character below
                // 'A' gives a negative type, which drawScenario treats as no head image.
                for (int j = 0; j < i * 2; j++)
                    scenarioframe.optionTypes[j] = s.charAt(10 + j) - 65;

                for (int i1 = 0; i1 < l; i1++)
                    scenarioframe.jumpTargets[i1] = Integer.parseInt(s.substring((i << 1) + 11 + i1 * 4, (i << 1) + 14 + i1 * 4));

                for (int j1 = 0; j1 < i; j1++) {
                    String s1 = datainputstream.readUTF();
                    // Kind 'I' blocks are one text; other kinds split each block at '#' into
                    // primary and secondary text, so such a record must contain '#'.
                    if (c1 == 'I') {
                        scenarioframe.primaryLines[j1] = bodyFont.wrapLines(textLoader.toCodes(s1), 112, spaceCode, breakCode);
                    } else {
                        int l1 = 112;
                        // Frames that show choice arrows wrap narrower to leave room for them.
                        if (i > 1 && (c1 == 'D' || c1 == 'C' || c1 == 'J' || c1 == 'V') || i > 3 && c1 == 'A')
                            l1 = 116 - arrowImage.getWidth();
                        int ai[] = textLoader.toCodes(s1.substring(0, s1.indexOf('#')));
                        int ai1[] = textLoader.toCodes(s1.substring(s1.indexOf('#') + 1));
                        scenarioframe.primaryLines[j1] = bodyFont.wrapLines(ai, l1, spaceCode, breakCode);
                        scenarioframe.secondaryLines[j1] = bodyFont.wrapLines(ai1, 112, spaceCode, breakCode);
                    }
                }

                // Frame numbers may arrive in any order; the vector grows so the frame can be
                // stored at its own index.
                if (frames.size() < k + 1)
                    frames.setSize(k + 1);
                frames.setElementAt(scenarioframe, k);
            } while (true);
        } catch (EOFException eofexception) {
        } catch (NumberFormatException numberformatexception) {
            numberformatexception.printStackTrace();
            showError((new StringBuffer()).append("Can't parse some numbers at\\").append(s).toString());
        } catch (StringIndexOutOfBoundsException stringindexoutofboundsexception) {
            stringindexoutofboundsexception.printStackTrace();
            showError((new StringBuffer()).append("Can't parse header at\\").append(s).toString());
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            showError((new StringBuffer()).append("Can't read frame at\\").append(s).toString());
        } catch (Exception exception) {
            exception.printStackTrace();
            showError((new StringBuffer()).append("Unknown error.\\").append(exception.getMessage()).toString());
        } finally {
            try {
                datainputstream.close();
            } catch (IOException ioexception1) {
            }
        }
    }

    public final void startMusicTask() {
        (new ResourceLoader(this, 10)).start();
    }

    public final void stopMusicTask() {
        (new ResourceLoader(this, 11)).start();
    }

    /**
     * Creates a looping MIDI player for /melody.mid and applies the stored volume;
     * setLoopCount(-1) repeats it without end.
     */
    public final void initMusic() {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/melody.mid"), "audio/midi");
            if (player == null) {
                soundEnabled = false;
                return;
            }
            player.realize();
            player.setLoopCount(-1);
        } catch (Exception exception) {
            exception.printStackTrace();
            showError((new StringBuffer()).append("Can't load music file!\\").append(exception.getMessage()).toString());
            return;
        }
        VolumeControl volumecontrol = (VolumeControl)player.getControl("VolumeControl");
        volumecontrol.setLevel(volume * 10);
    }

    /**
     * Before loadingPhase only the splash image on white is shown. During it the loading image
     * shows a progress bar until loadPercent reaches 100, then the blinking prompt while
     * pressTextVisible is set.
     */
    private void drawLoading(Graphics g) {
        System.gc();
        if (loadingPhase && loadingImage != null) {
            g.drawImage(loadingImage, 64, 80, 3);
            if (loadPercent >= 100) {
                if (pressTextVisible) {
                    g.setColor(textColor);
                    if (pressTextLine2 == null || pressTextLine2.length == 0) {
                        // One prompt line is centred on the screen middle; two lines sit just
                        // above and below it.
                        drawOutlinedText(g, pressText, 64, 80 - (bodyFont.lineHeight >> 1) + 1, 17, inkColor, activeFont);
                    } else {
                        drawOutlinedText(g, pressText, 64, 80 - bodyFont.lineHeight + 1, 17, inkColor, activeFont);
                        drawOutlinedText(g, pressTextLine2, 64, 81, 17, inkColor, activeFont);
                    }
                }
            } else {
                g.setColor(textColor);
                drawOutlinedText(g, loadingText, 64, 80, 33, inkColor, activeFont);
                g.setColor(inkColor);
                // The bar fills loadPercent*2*barWidth/100 pixels: with barWidth 40 at 50 percent,
                // 40 of 80 pixels.
                g.drawRect(64 - barWidth - 1, 80 + barHeight + 1, 2 * (barWidth + 2) - 3, 1 + barHeight);
                g.setColor(textColor);
                g.drawRect(64 - barWidth - 2, 80 + barHeight - 1 + 1, 2 * (barWidth + 2) - 1, barHeight + 3);
                g.fillRect(64 - barWidth, 80 + barHeight - 1 + 2 + 1, loadPercent * 2 * barWidth / 100, barHeight);
            }
        } else if (splashImage != null) {
            g.setColor(textColor);
            g.fillRect(0, 0, 128, 160);
            g.drawImage(splashImage, 64, 80, 3);
        }
    }

    /**
     * Any key during loading is ignored until the load is complete; then the loading image is
     * reused as the menu background and the sound prompt opens.
     */
    private void finishLoading() {
        if (loadPercent == 100 && loadingPhase) {
            introDone = true;
            splashImage = null;
            backgroundImage = loadingImage;
            titleImage = loadingImage;
            loadingImage = null;
            System.gc();
            openSoundMenu();
        }
    }

    /**
     * Chooses the arcade menu when an arcade restart point exists, otherwise the main menu. The
     * title image is the leftover loading image if there is one, else /title.png is loaded after
     * freeing the old one.
     */
    private void openMainMenu(boolean flag) {
        keyBusy = true;
        if (loadingImage != null) {
            titleImage = loadingImage;
            loadingImage = null;
        } else {
            titleImage = null;
            System.gc();
            try {
                titleImage = Image.createImage("/title.png");
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        menuState = 1;
        if (arcadeAvailable) {
            currentMenu = arcadeMenuItems;
            menuIndexes = arcadeMenuIndexes;
        } else {
            currentMenu = mainMenuItems;
            menuIndexes = mainMenuIndexes;
        }
        // With itemWidth 32 the gap is (128-96)/3 = 10 pixels.
        itemGap = (128 - itemWidth * visibleCount) / visibleCount;
        showResult = false;
        if (flag) {
            pendingAction = 0;
        }
        (new ResourceLoader(this, 4, 3)).start();
        keyBusy = false;
    }

    /**
     * Pushes the story screen so the continue entry can pop back to it.
     */
    private void openGameMenu(boolean flag) {
        screenHistory.addElement(new Integer(screenState));
        if (flag) {
            pendingAction = 0;
        }
        menuState = 2;
        currentMenu = gotoMenuItems;
        menuIndexes = gotoMenuIndexes;
        freshStart = true;
        (new ResourceLoader(this, 4, 3)).start();
    }

    /**
     * pendingAction is 1 when sound is on, matching the music-on entry's index in soundMenuItems.
     */
    private void openSoundMenu() {
        if (soundEnabled)
            pendingAction = 1;
        else
            pendingAction = 0;
        menuState = 3;
        currentMenu = soundMenuItems;
        menuIndexes = soundMenuIndexes;
        itemGap = (128 - tileImage.getHeight() * visibleCount) / visibleCount;
        (new ResourceLoader(this, 4, 3)).start();
    }

    /**
     * Draws the carousel: tiles from the tile strip, a frame round the centre tile, the selected
     * item's title and subtitle, and the left and right arrows.
     */
    private void drawMenu(Graphics g) {
        if (!drawSlideBackground(g))
            return;
        int x = 64 - (itemWidth >> 1);
        int y = 80 - menuFieldHeight + menuIconsPosition;
        if (layoutMode == 3)
            g.setClip(x - 2, Math.max(y - 2, 80 - slideBand + 1), itemWidth + 4, Math.min(tileImage.getHeight() + 4, (slideBand << 1) - 1));
        // Runs from -2 to 2 with three visible tiles, one extra on each side so tiles can slide in
        // as scrollPixels changes; each tile's strip column is itemOffsets of its wrapped row
        // times itemWidth.
        for (int i = -(visibleCount / 2) - 1; i <= visibleCount / 2 + 1; i++)
            drawClippedImage(g, tileImage, x + i * (itemWidth + itemGap) - scrollPixels, y, itemWidth, tileImage.getHeight(), itemOffsets[wrapIndex(i + scrollOffset, tileRows.length)] * itemWidth, 0);

        if (layoutMode == 3)
            g.setClip(0, 80 - slideBand + 1, 128, (slideBand << 1) - 1);
        // Two nested rectangles frame the centre slot, which is the item under scrollOffset.
        g.drawRect(x - 4, y - 4, itemWidth + 7, tileImage.getHeight() + 7);
        g.drawRect(x - 3, y - 3, itemWidth + 5, tileImage.getHeight() + 5);
        int i1 = (80 + menuFieldHeight) - menuTextMargin;
        // A row without a subtitle centres its title on the text baseline; otherwise title and
        // subtitle sit half a line above and below it.
        if (subtitleRows[wrapIndex(cursorIndex, tileRows.length)] == null || subtitleRows[wrapIndex(cursorIndex, tileRows.length)].length == 0) {
            headerFont.drawText(g, tileRows[wrapIndex(cursorIndex, tileRows.length)], 64, i1, 33);
        } else {
            headerFont.drawText(g, tileRows[wrapIndex(cursorIndex, tileRows.length)], 64, i1 - (headerFont.lineHeight >> 1), 33);
            headerFont.drawText(g, subtitleRows[wrapIndex(cursorIndex, tileRows.length)], 64, i1 + (headerFont.lineHeight >> 1), 33);
        }
        // The arrow image holds four quarters: the top-left and top-right quarters are the left
        // and right arrows, moved inward by iconPos.
        int j = i1 - ((headerFont.lineHeight >> 1) + (arrowImage.getHeight() >> 2));
        drawClippedImage(g, arrowImage, margin + iconPos, j, arrowImage.getWidth() >> 1, arrowImage.getHeight() >> 1, 0, 0);
        drawClippedImage(g, arrowImage, (128 - margin) - iconPos - (arrowImage.getWidth() >> 1), j, arrowImage.getWidth() >> 1, arrowImage.getHeight() >> 1, arrowImage.getWidth() >> 1, 0);
        drawBorders(g);
    }

    /**
     * Always redraws the title or background image; returns false when the panel is closed, so
     * callers draw only that. Otherwise it clips to the band 80±slideBand and fills it with the
     * panel colour.
     */
    private boolean drawSlideBackground(Graphics g) {
        if (titleImage != null)
            g.drawImage(titleImage, 0, 0, 20);
        else if (backgroundImage != null)
            g.drawImage(backgroundImage, 0, 0, 20);
        if (slideHeight <= 0)
            return false;
        g.setColor(menuBorderColor);
        slideBand = slideHeight;
        int i = 80 - slideBand;
        int j = 80 + slideBand;
        g.setClip(0, i, getWidth(), slideBand << 1);
        g.setColor(16764159);
        g.fillRect(0, i, getWidth(), j);
        g.setColor(inkColor);
        return true;
    }

    /**
     * Resets the clip to the whole screen and draws the panel's top and bottom edges.
     */
    private void drawBorders(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        int i = 80 - slideBand;
        int j = 80 + slideBand;
        g.drawLine(0, i, getWidth(), i);
        g.drawLine(0, j - 1, getWidth(), j - 1);
    }

    /**
     * Left and right move the cursor; fire acts only once the carousel has stopped on the cursor.
     */
    private void handleMenuKey(int code) {
        if (blockInput)
            return;
        // Once the scroll lags the cursor by a whole lap, further keys are dropped until it
        // catches up.
        if (Math.abs(scrollOffset - cursorIndex) >= tileRows.length)
            return;
        switch (getGameAction(code)) {
        case 2:
            if (layoutMode == 3) {
                cursorIndex = --scrollOffset;
            } else {
                cursorIndex--;
            }
            break;
        case 5:
            if (layoutMode == 3) {
                cursorIndex = ++scrollOffset;
            } else {
                cursorIndex++;
            }
            break;
        case 8:
            // Fire while the carousel is moving is ignored.
            if (scrollOffset != cursorIndex) {
                break;
            }
            // Normalises both indexes into 0..n-1, so 7 in a five-row menu becomes 2.
            cursorIndex = scrollOffset = wrapIndex(scrollOffset, tileRows.length);
            // Entries are compared by reference, so menuKeys must hold the very arrays built in
            // loadResources.
            if (menuKeys[scrollOffset] == mainMenuText) {
                startGame(true);
                break;
            }
            if (menuKeys[scrollOffset] == arcadeText) {
                startArcade(savedScenario);
                break;
            }
            if (menuKeys[scrollOffset] == debugText) {
                startArcade(59);
                break;
            }
            if (menuKeys[scrollOffset] == debugMarkText) {
                startArcade(71);
                break;
            }
            // Returns to the screen stored by openGameMenu.
            if (menuKeys[scrollOffset] == continueText) {
                (new ResourceLoader(this, 4, ((Integer)screenHistory.pop()).intValue())).start();
                (new ResourceLoader(this, 6)).start();
                break;
            }
            if (menuKeys[scrollOffset] == aboutText) {
                openTextPage(4);
                break;
            }
            if (menuKeys[scrollOffset] == instructionsText) {
                openTextPage(5);
                break;
            }
            if (menuKeys[scrollOffset] == optionsText) {
                openOptions();
                break;
            }
            // Clears all game and arcade progress before showing the main menu.
            if (menuKeys[scrollOffset] == gotoMainText) {
                freshStart = true;
                currentFrame = null;
                loadedBackgroundId = -1;
                choosing = false;
                frameSide = -1;
                arcadeState = -1;
                unlockedMask = startMask;
                pendingChoice = -1;
                choiceIndex = 0;
                frameHasMask = false;
                arcadeAvailable = false;
                savedScenario = -1;
                showResult = false;
                openMainMenu(true);
                break;
            }
            // Sets quitRequested, waits 50 through runBlockingTask, then starts the mode 99
            // loader.
            if (menuKeys[scrollOffset] == exitText) {
                quitRequested = true;
                runBlockingTask(50);
                (new ResourceLoader(this, 99)).start();
                break;
            }
            // Either answer to the sound prompt marks the game as started, so later hide and show
            // events control the music.
            if (menuKeys[scrollOffset] == musicOffText) {
                soundEnabled = false;
                gameStarted = true;
                openMainMenu(true);
                break;
            }
            if (menuKeys[scrollOffset] == musicOnText) {
                soundEnabled = true;
                gameStarted = true;
                (new ResourceLoader(this, 10)).start();
                openMainMenu(true);
            }
            break;
        }
    }

    /**
     * Remembers the current screen so OK can return to it.
     */
    private void openOptions() {
        menuCursor = 0;
        screenHistory.push(new Integer(screenState));
        (new ResourceLoader(this, 4, 6)).start();
        (new ResourceLoader(this, 9)).start();
    }

    /**
     * Rows are drawn bottom-up in array order, so OK, the first label, is the lowest row; the
     * cursor row gets a double frame, and side arrows unless it is OK.
     */
    private void drawOptions(Graphics g) {
        if (!drawSlideBackground(g))
            return;
        for (int i = 0; i < optionLabels.length; i++) {
            // With optionsHeight 33, spacing 6 and line height 12, the music row (index 2) is at
            // 80-33+9-1 = 55 and the OK row 36 pixels lower at 91.
            int j = 80 - optionsHeight + 3 * optionSpacing / 2 - 1 + (optionLabels.length - 1 - i) * (headerFont.lineHeight + optionSpacing);
            String s = optionLabels[i];
            if (optionLabels[i] == musicLabel) {
                // Labels are matched by reference to the strings read in loadResources.
                s =  s + ": " + volume;
            } else if (optionLabels[i] == soundLabel) {
                if (soundEnabled) {
                    s = s + ": " + yesLabel;
                } else {
                    s = s + ": " + noLabel;
                }
            }
            headerFont.drawText(g, textLoader.toCodes(s), 64, j, 17);
            if (menuCursor == i) {
                g.setColor(activeColorA);
                g.drawRect(2, j, 123, headerFont.lineHeight + 1);
                g.drawRect(1, j - 1, 125, headerFont.lineHeight + 3);
                if (menuCursor > 0) {
                    drawClippedImage(g, arrowImage, margin + iconPos / 2, 1 + j + (headerFont.lineHeight >> 1) - (arrowImage.getHeight() >> 2), arrowImage.getWidth() >> 1, arrowImage.getHeight() >> 1, 0, 0);
                    drawClippedImage(g, arrowImage, (128 - margin) - iconPos / 2 - (arrowImage.getWidth() >> 1), 1 + j + (headerFont.lineHeight >> 1) - (arrowImage.getHeight() >> 2), arrowImage.getWidth() >> 1, arrowImage.getHeight() >> 1, arrowImage.getWidth() >> 1, 0);
                }
                g.setColor(0);
            }
        }

        drawBorders(g);
    }

    /**
     * Up and down move the cursor, left and right change the row's value, fire on OK leaves.
     */
    private void handleOptionsKey(int code) {
        if (blockInput)
            return;
        switch (getGameAction(code)) {
        // Increasing the index moves up on screen because rows are drawn in reverse order.
        case 1:
            menuCursor = wrapIndex(++menuCursor, optionLabels.length);
            repaint();
            break;
        case 2:
            // Volume stops at 1 going down and at maxVolume going up; on the sound row both
            // directions toggle sound and start the matching music task.
            if (optionLabels[menuCursor] == musicLabel && volume > 1)
                volume--;
            if (optionLabels[menuCursor] == soundLabel) {
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    (new ResourceLoader(this, 10)).start();
                } else {
                    (new ResourceLoader(this, 11)).start();
                }
            }
            repaint();
            break;
        case 5:
            if (optionLabels[menuCursor] == musicLabel && volume < maxVolume)
                volume++;
            if (optionLabels[menuCursor] == soundLabel) {
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    (new ResourceLoader(this, 10)).start();
                } else {
                    (new ResourceLoader(this, 11)).start();
                }
            }
            repaint();
            break;
        case 6:
            menuCursor = wrapIndex(--menuCursor, optionLabels.length);
            repaint();
            break;
        case 8:
            if (optionLabels[menuCursor] == okLabel) {
                (new ResourceLoader(this, 4, ((Integer)screenHistory.pop()).intValue())).start();
            }
            break;
        }
        // After a left or right press with sound on, the new volume is pushed to the player as
        // volume*10; any failure there is ignored.
        if (soundEnabled) {
            switch (getGameAction(code)) {
            case 2:
            case 5:
                try {
                    VolumeControl volumecontrol = (VolumeControl)player.getControl("VolumeControl");
                    if (volumecontrol != null)
                        volumecontrol.setLevel(volume * 10);
                } catch (Exception _ex) {
                }
                break;
            }
        }
    }

    /**
     * State 5 opens the help text, any other value the about text; scrolling starts at the top.
     */
    private void openTextPage(int i) {
        System.gc();
        screenHistory.addElement(new Integer(screenState));
        frameLines = i == 5 ? helpLines : aboutLines;
        lineScroll = 0;
        (new ResourceLoader(this, 4, 5)).start();
    }

    /**
     * Lines starting with the bold marker lose that code and are drawn bold; lines outside the
     * panel are skipped, and arrows appear when there is more text above or below.
     */
    private void drawTextPage(Graphics g) {
        if (!drawSlideBackground(g))
            return;
        g.setColor(0);
        // Draws at most visibleLines lines starting at lineScroll; the down key keeps lineScroll
        // at or below length minus visibleLines, so the indexes stay in range.
        for (int i = 0; i < visibleLines && i < frameLines.length; i++) {
            int[] ai = frameLines[i + lineScroll];
            VectorFont vectorfont;
            // lines starting with the bold marker are drawn in the bold font
            if (ai != null && ai.length > 0 && (ai[0] & 0xff) == boldMarkCode) {
                ai = VectorFont.dropLeading(ai, 1);
                vectorfont = boldFont;
            } else {
                vectorfont = activeFont;
            }
            int j;
            // A line is drawn only if it overlaps the band that is open at the moment, which hides
            // it during the open and close animation.
            if ((j = 80 - helpHeight + lineGap + i * (activeFont.lineHeight + lineSpacing)) + activeFont.lineHeight > 80 - slideBand && j < 80 + slideBand)
                vectorfont.drawText(g, ai, 64 - (arrowImage.getWidth() >> 2), j, 17);
        }

        // The bottom-left quarter of the arrow image is drawn at the top when scrolled down, and
        // the bottom-right quarter at the bottom when more lines follow.
        if (lineScroll > 0)
            drawClippedImage(g, arrowImage, 128 - (arrowImage.getWidth() >> 1) - 2, 80 - helpHeight + iconPos / 2, arrowImage.getWidth() >> 1, arrowImage.getHeight() >> 1, 0, arrowImage.getHeight() >> 1);
        if (lineScroll < frameLines.length - visibleLines)
            drawClippedImage(g, arrowImage, 128 - (arrowImage.getWidth() >> 1) - 2, 80 + helpHeight - (arrowImage.getHeight() >> 1) - iconPos / 2, arrowImage.getWidth() >> 1, arrowImage.getHeight() >> 1, arrowImage.getWidth() >> 1, arrowImage.getHeight() >> 1);
        drawBorders(g);
    }

    /**
     * Up and down scroll one line within the text; fire returns to the screen stored by
     * openTextPage.
     */
    private void handleTextPageKey(int code) {
        if (blockInput)
            return;
        switch (getGameAction(code)) {
        case 1:
            if (lineScroll > 0)
                lineScroll--;
            repaint();
            break;
        case 6:
            if (lineScroll < frameLines.length - visibleLines)
                lineScroll++;
            repaint();
            break;
        case 8:
            (new ResourceLoader(this, 4, ((Integer)screenHistory.pop()).intValue())).start();
            break;
        }
    }

    /**
     * Shows the current frame's first secondary line as a heading unless that line starts with the
     * "(-)" marker; finishText then sits at the bottom, or mid-panel without a heading.
     */
    private void drawFinish(Graphics g) {
        if (!drawSlideBackground(g))
            return;
        int i = 80 - finishHeight + finishMargin;
        int j;
        // Only the first packed code int of the line is compared with that of "(-)".
        if (currentFrame != null && currentFrame.secondaryLines[0][0][0] != textLoader.toCodes("(-)")[0]) {
            headerFont.drawText(g, currentFrame.secondaryLines[0][0], 64, i, 17);
            j = 80 + finishHeight - finishMargin;
        } else {
            j = 80 + (headerFont.lineHeight >> 1);
        }
        headerFont.drawText(g, finishText, 64, j, 33);
        drawBorders(g);
    }

    /**
     * Fire drops the current story and its background and returns to the main menu.
     */
    private void handleFinishKey(int code) {
        if (blockInput)
            return;
        switch (getGameAction(code)) {
        case 8:
            freshStart = true;
            currentFrame = null;
            frameHasMask = false;
            unlockedMask = startMask;
            backgroundImage = null;
            System.gc();
            openMainMenu(true);
            break;
        }
    }

    /**
     * Pauses the music when the canvas is hidden, once the game has started and sound is on.
     */
    public final void hideNotify() {
        redrawNeeded = false;
        if (!gameStarted)
            return;
        if (!soundEnabled)
            return;
        if (player != null && player.getState() == Player.STARTED)
            stopMusicTask();
    }

    /**
     * Resumes the music when the canvas becomes visible again under the same conditions.
     */
    public final void showNotify() {
        redrawNeeded = false;
        if (!gameStarted)
            return;
        if (!soundEnabled)
            return;
        if (player != null && player.getState() != Player.STARTED)
            startMusicTask();
    }

    /**
     * Resets the choice colour, arrow tilt and part mask and starts the story. With true, progress
     * is cleared and chosenIndexes is sized to the frame count, so frames must already be loaded;
     * false keeps the frame and choices that startArcade prepared.
     */
    private void startGame(boolean flag) {
        choiceColorStep = defaultChoiceColorStep;
        choiceColor = defaultChoiceColor;
        arrowTiltMax = arrowSpeed;
        arrowTilt = 0;
        unlockedMask = startMask;
        arcadeAvailable = false;
        savedScenario = -1;
        (new ResourceLoader(this, 4, 10)).start();
        if (flag) {
            currentFrame = null;
            frameSide = -1;
            loadedBackgroundId = 0;
            chosenIndexes = null;
            System.gc();
            chosenIndexes = new int[frames.size()];
        }
        advanceScenario();
        (new ResourceLoader(this, 6)).start();
    }

    /**
     * Makes a one-block frame of kind 'I' whose only jump target is the given frame id, so the
     * first advance jumps straight there.
     */
    private void startArcade(int i) {
        currentFrame = new ScenarioFrame(0, 0, 'I', 1, 1);
        currentFrame.jumpTargets[0] = i;
        loadedBackgroundId = -1;
        startGame(false);
    }

    /**
     * Either repaints only the aiming marker over the old one or redraws the whole story view: the
     * composed frame image, the speaker head, the coloured text box, its text and the choice
     * arrows.
     */
    private void drawScenario(Graphics g) {
        if (inKeyHandler)
            return;
        if (dragActive && arcadeState == 2)
            dragOffsetX = dragStartX;
        else if (dragActive && arcadeState == 3)
            dragOffsetY = dragStartX;
        // The partial path covers the old marker with barColor, computes its new place from the
        // drag offset and fills it with fillColor.
        if (redrawNeeded && (arcadeState == 2 || arcadeState == 3)) {
            // only the moving marker is redrawn over the bar color
            dragging = true;
            if (arcadeState == 2) {
                g.setColor(barColor);
                g.fillRect(arrowX1, arrowY1, arrowThickness, arrowH1);
                // The marker sits dragOffset steps from the centre plus the gap on the same side:
                // with step 4 and gap 2, offset 3 gives 64-1+offsetX+12+2 = 77+offsetX, offset -3
                // gives 49+offsetX, offset 0 gives 63+offsetX.
                if (dragOffsetX != 0)
                    arrowX1 = 64 + arrowHalf + arcadeOffsetX + dragOffsetX * arrowStep + (dragOffsetX / Math.abs(dragOffsetX)) * arrowGap;
                else
                    arrowX1 = 64 + arrowHalf + arcadeOffsetX;
                arrowH1 = itemHeight;
                arrowY1 = 80 - (arrowH1 >> 1) + arcadeOffsetY;
                g.setColor(fillColor);
                g.fillRect(arrowX1, arrowY1, arrowThickness, arrowH1);
            }
            if (arcadeState == 3) {
                g.setColor(barColor);
                g.fillRect(arrowX2, arrowY2, arrowW2, arrowThickness);
                if (dragOffsetY != 0)
                    arrowY2 = 80 + arrowHalf + arcadeOffsetY + dragOffsetY * arrowStep + (dragOffsetY / Math.abs(dragOffsetY)) * arrowGap;
                else
                    arrowY2 = 80 + arrowHalf + arcadeOffsetY;
                arrowW2 = itemHeight;
                arrowX2 = 64 - arrowW2 / 2 + arcadeOffsetX;
                g.setColor(fillColor);
                g.fillRect(arrowX2, arrowY2, arrowW2, arrowThickness);
            }
            dragging = false;
        } else {
            redrawNeeded = false;
            g.drawImage(titleImage, 0, 0, 20);
            // The box is as tall as the block's lines plus 5: three lines of 10 pixels put its top
            // at 160-35 = 125.
            if (currentLines != null)
                textHeight = currentLines[choiceIndex].length * bodyFont.lineHeight + 5;
            else
                textHeight = 0;
            int i = 160 - textHeight;
            // In both marker states the vertical marker is drawn and redrawNeeded set, so the next
            // paints take the partial path; state 3 also draws the horizontal marker.
            if (choosing && errorShown < 0) {
                if (arcadeState == 2 || arcadeState == 3) {
                    if (dragOffsetX != 0)
                        arrowX1 = 64 + arrowHalf + arcadeOffsetX + dragOffsetX * arrowStep + (dragOffsetX / Math.abs(dragOffsetX)) * arrowGap;
                    else
                        arrowX1 = 64 + arrowHalf + arcadeOffsetX;
                    arrowH1 = itemHeight;
                    arrowY1 = 80 - (arrowH1 >> 1) + arcadeOffsetY;
                    g.setColor(fillColor);
                    g.fillRect(arrowX1, arrowY1, arrowThickness, arrowH1);
                    redrawNeeded = true;
                }
                if (arcadeState == 3) {
                    if (dragOffsetY != 0)
                        arrowY2 = 80 + arrowHalf + arcadeOffsetY + dragOffsetY * arrowStep + (dragOffsetY / Math.abs(dragOffsetY)) * arrowGap;
                    else
                        arrowY2 = 80 + arrowHalf + arcadeOffsetY;
                    arrowW2 = itemHeight;
                    arrowX2 = 64 - arrowW2 / 2 + arcadeOffsetX;
                    g.setColor(fillColor);
                    g.fillRect(arrowX2, arrowY2, arrowW2, arrowThickness);
                }
            }
            // 68, 67, 74 and 86 are the char codes of 'D', 'C', 'J' and 'V' and 65 is 'A', the
            // letters loadScenario reads into the header.
            if (arcadeState != 2 && arcadeState != 3 && frameSide != 0) {
                boolean flag = false;
                // flag turns on the animated choice colour and the choice arrows: for 'D' and 'C'
                // frames with more than one option on the primary side, or while picking on an 'A'
                // frame with more than three blocks.
                if (frameSide == 1 && (currentFrame.kind == 68 || currentFrame.kind == 67 || currentFrame.kind == 74 || currentFrame.kind == 86) && currentFrame.optionCount > 1 || frameSide == 1 && arcadeState == 1 && currentFrame.optionCount > 3)
                    flag = true;
                if (frameSide == 1 && (currentFrame.kind == 74 || currentFrame.kind == 86))
                    flag = false;
                if (frameSide == 1) {
                    // The head image is a strip of square heads, one per option type, so type 2 is
                    // drawn from x = 2 * height; on the secondary side the types after the first
                    // optionCount are used.
                    if (currentFrame.optionTypes[choiceIndex] >= 0) {
                        drawClippedImage(g, headsImage, 5, (i - 1) - headsImage.getHeight(), headsImage.getHeight(), headsImage.getHeight(), headsImage.getHeight() * currentFrame.optionTypes[choiceIndex], 0);
                    }
                    if (flag) {
                        g.setColor(choiceColor);
                    } else if (currentFrame.optionTypes[choiceIndex] >= 0) {
                        g.setColor(pinkBoxColor);
                    } else {
                        g.setColor(whiteBoxColor);
                    }
                } else if (frameSide == 2 && currentFrame.optionTypes[choiceIndex + currentFrame.optionCount] >= 0) {
                    drawClippedImage(g, headsImage, 5, (i - 1) - headsImage.getHeight(), headsImage.getHeight(), headsImage.getHeight(), headsImage.getHeight() * currentFrame.optionTypes[choiceIndex + currentFrame.optionCount], 0);
                }
                // The box colour follows the option type: 1 and 2 blue, 3 yellow, 0 pink or the
                // animated choice colour, anything else white.
                switch (currentFrame.optionTypes[choiceIndex + (frameSide != 2 ? 0 : currentFrame.optionCount)]) {
                case 1:
                case 2:
                    g.setColor(blueBoxColor);
                    break;

                case 3:
                    g.setColor(yellowBoxColor);
                    break;

                case 0:
                    if (flag) {
                        g.setColor(choiceColor);
                    } else {
                        g.setColor(pinkBoxColor);
                    }
                    break;

                default:
                    g.setColor(whiteBoxColor);
                    break;
                }
                g.fillRoundRect(0, i - 1, 127, 160 - i, 8, 8);
                g.setColor(textColor);
                g.drawRoundRect(0, i - 1, 127, 160 - i, 8, 8);
                g.setColor(inkColor);
                g.drawRoundRect(1, i, 125, 160 - i - 2, 8, 8);
                g.setColor(inkColor);
                if (currentLines != null) {
                    // The text block is centred vertically in the box, horizontally on the screen.
                    drawLines(g, currentLines[choiceIndex], 64, (160 + i - 1) / 2, bodyFont, true, 0);
                }
                if (flag) {
                    drawClippedImage(g, arrowImage, arrowOffset + arrowTilt / 100 + 1, ((160 + i) / 2 - (arrowImage.getHeight() >> 2)) - 1, arrowImage.getWidth() >> 1, arrowImage.getHeight() >> 1, 0, 0);
                    drawClippedImage(g, arrowImage, (128 - arrowOffset) - (arrowImage.getWidth() >> 1) - arrowTilt / 100, ((160 + i) / 2 - (arrowImage.getHeight() >> 2)) - 1, arrowImage.getWidth() >> 1, arrowImage.getHeight() >> 1, arrowImage.getWidth() >> 1, 0);
                }
            }
        }
    }

    /**
     * Soft key 2 opens the in-game menu, fire advances the story, and left and right cycle the
     * choice on choice frames.
     */
    private void handleScenarioKey(int code) {
        if (code == softKey2Code || code == -softKey2Code) {
            openGameMenu(true);
            return;
        }
        if (getGameAction(code) == 8) {
            advanceScenario();
            return;
        }
        // 'D' and 'C' frames cycle over all options; an 'A' frame in state 1 cycles over all but
        // the last two blocks, which updateScenario shows as the result texts.
        int i = -1;
        if ((currentFrame.kind == 68 || currentFrame.kind == 67) && frameSide == 1)
            i = currentFrame.optionCount;
        if (currentFrame.kind == 65 && arcadeState == 1 && frameSide == 1)
            i = currentFrame.optionCount - 2;
        if (i > 0) {
            switch (getGameAction(code)) {
            case 2:
                choiceIndex = wrapIndex(--choiceIndex, i);
                repaint();
                return;

            case 5:
                choiceIndex = wrapIndex(++choiceIndex, i);
                repaint();
                return;

            default:
                break;
            }
        }
        if (currentFrame.kind == 65) {
            return;
        }
        if (code != 1 && code != 6 && code != 2 && code != 5) {
            return;
        }
    }

    /**
     * Advances one step and repeats while the new block starts with the "(-)" marker, so such
     * blocks are never shown; an 'E' frame (69) stops early until it is on its primary side.
     */
    private void advanceScenario() {
        updateScenario();
        if (currentFrame.kind == 69 && frameSide != 1)
            return;
        // frames whose text is "(-)" are skipped
        if (currentLines != null && arcadeState != 2 && arcadeState != 3 && currentLines[choiceIndex][0][0] == textLoader.toCodes("(-)")[0]) {
            advanceScenario();
            return;
        }
    }

    /**
     * Each call advances one step. A primary side first turns to its secondary side; the aiming
     * game moves through its states; otherwise the next frame is picked from the stored choice,
     * pendingChoice or choiceIndex and rendered. Calls during a marker state are ignored once the
     * marker has stopped.
     */
    private void updateScenario() {
        if ((arcadeState == 2 || arcadeState == 3) && !dragActive)
            return;
        // Every frame except kind 'E' shows its primary text then its secondary text before moving
        // on.
        if (frameSide == 1 && arcadeState != 5 && currentFrame.kind != 69) {
            frameSide = 2;
            currentLines = currentFrame.secondaryLines;
            repaint();
            return;
        }
        if (choosing) {
            if (arcadeState == 1) {
                arcadeState = 5;
                frameSide = 1;
                currentLines = currentFrame.primaryLines;
                // 'A' targets come in pairs after the first entry: option c stores its part mask
                // at 2c+1 and its next frame at 2c+2, so option 1 reads entries 3 and 4.
                unlockedMask = currentFrame.jumpTargets[choiceIndex * 2 + 1];
                chosenIndexes[currentFrame.frameId] = choiceIndex + 1;
                pendingChoice = choiceIndex * 2 + 2;
                // The block before the last two is shown while the picked option's parts are
                // drawn.
                choiceIndex = currentLines.length - 2;
                renderFrame(currentFrame.backgroundId, true);
                repaint();
                return;
            }
            // Starts the horizontal marker, which follows dragStartX until the next advance.
            if (arcadeState == 5) {
                arcadeState = 2;
                dragActive = true;
                frameSide = 2;
                currentLines = currentFrame.secondaryLines;
                renderFrame(currentFrame.backgroundId, true);
                repaint();
                return;
            }
            // Freezes the horizontal marker, shows it for 700 through runBlockingTask, then starts
            // the vertical marker from the current dragStartX.
            if (arcadeState == 2) {
                dragActive = false;
                repaint();
                serviceRepaints();
                frameSide = 2;
                redrawNeeded = false;
                runBlockingTask(700);
                arcadeState = 3;
                dragOffsetY = dragStartX;
                renderFrame(currentFrame.backgroundId, false);
                dragActive = true;
                return;
            }
            // Freezes the vertical marker, waits 350, and scores the throw.
            if (arcadeState == 3) {
                dragActive = false;
                repaint();
                serviceRepaints();
                runBlockingTask(350);
                // Both offsets must lie within winRadius: with winRadius 2, offsets (1, -2) win
                // and (3, 0) miss.
                if (Math.abs(dragOffsetX) <= winRadius && Math.abs(dragOffsetY) <= winRadius) {
                    winner = true;
                    showResult = false;
                } else {
                    winner = false;
                    showResult = true;
                }
                arcadeState = 4;
                frameSide = 2;
                // The second-to-last block is the result text shown first; a win later moves to
                // the last block.
                choiceIndex = currentFrame.optionCount - 2;
                currentLines = currentFrame.secondaryLines;
                renderFrame(currentFrame.backgroundId, true);
                repaint();
                return;
            }
            // A win leaves the game on the last block; a miss keeps arcadeState 4 and records the
            // arcade restart, then falls through to the frame jump below.
            if (arcadeState == 4) {
                if (winner) {
                    choiceIndex = currentFrame.optionCount - 1;
                    frameSide = 1;
                    currentLines = currentFrame.primaryLines;
                    choosing = false;
                    arcadeAvailable = false;
                    repaint();
                    return;
                } else {
                    choosing = false;
                }
                if (winner)
                    arcadeState = -1;
                pendingChoice = -1;
                arcadeAvailable = true;
                choiceIndex = 0;
                frameSide = 1;
            }
        }
        // The first stored frame opens the story.
        if (currentFrame == null) {
            currentFrame = (ScenarioFrame)frames.firstElement();
            frameSide = 1;
            showResult = false;
        } else if (!choosing) {
            // An 'E' frame ends the story on the finish screen, state 89, with its secondary text.
            if (currentFrame.kind == 69) {
                currentLines = currentFrame.secondaryLines;
                frameSide = 2;
                (new ResourceLoader(this, 4, 89)).start();
                return;
            }
            // A 'J' frame jumps by the choice stored for the frame named in its first target: if
            // that frame chose option 1, chosenIndexes holds 2 and target 3 is followed.
            if (currentFrame.kind == 74)
                pendingChoice = chosenIndexes[currentFrame.jumpTargets[0]] + 1;
            if (pendingChoice > 0) {
                jumpToFrame(currentFrame.jumpTargets[pendingChoice]);
                pendingChoice = -1;
                if (currentFrame.kind != 65 && arcadeState == 4)
                    arcadeState = -1;
            } else {
                if (!choosing && currentFrame.kind != 65 && arcadeState == 4)
                    arcadeState = -1;
                jumpToFrame(currentFrame.jumpTargets[choiceIndex]);
            }
            // After a 999 return, play continues from the returned-to frame: an 'A' frame restarts
            // its picking step, any other frame moves on to its own target for the current
            // choiceIndex.
            if (jumpPending) {
                jumpPending = false;
                if (currentFrame.kind == 65) {
                    choosing = true;
                    frameSide = 2;
                    arcadeState = 1;
                    if (chosenIndexes[currentFrame.frameId] > 0)
                        choiceIndex = chosenIndexes[currentFrame.frameId] - 1;
                    advanceScenario();
                    return;
                }
                currentFrame = (ScenarioFrame)frames.elementAt(currentFrame.jumpTargets[choiceIndex]);
            }
        }
        // Entering a frame: an 'A' frame starts the aiming game and, the first time, records
        // itself as the arcade restart point.
        if (!choosing) {
            frameSide = 1;
            if (currentFrame.kind == 65) {
                choosing = true;
                arcadeState = 1;
                frameSide = 1;
                frameHasMask = true;
                if (savedScenario < 0) {
                    savedScenario = currentFrame.frameId;
                    arcadeAvailable = true;
                    if (unlockedMask < 16)
                        startMask = 1;
                    else
                        startMask = 16;
                }
            }
            // 'J' frames show the block matching the stored choice; 'V' frames show their own last
            // choice, capped at the last option; other frames start at block 0.
            if (currentFrame.kind == 74) {
                choiceIndex = chosenIndexes[currentFrame.jumpTargets[0]];
            } else if (currentFrame.kind == 86) {
                choiceIndex =  chosenIndexes[currentFrame.frameId];
                if (choiceIndex >= currentFrame.optionCount)
                    choiceIndex = currentFrame.optionCount - 1;
            } else {
                choiceIndex = 0;
            }
            // A 'C' frame's part mask is the target after its option targets.
            if (currentFrame.kind == 67) {
                unlockedMask = currentFrame.jumpTargets[currentFrame.optionCount];
                frameHasMask = true;
                renderFrame(currentFrame.backgroundId, true);
            }
        }
        // The frame's composed image is rebuilt here unless the background is unchanged, in which
        // case only the state-dependent parts are drawn.
        currentLines = currentFrame.primaryLines;
        renderFrame(currentFrame.backgroundId, false);
        repaint();
    }

    /**
     * Records the choice made on the frame being left, except on 'A' frames, which record theirs
     * in updateScenario; target 999 goes back to the previous frame and sets jumpPending.
     */
    private void jumpToFrame(int i) {
        if (currentFrame.kind != 65)
            chosenIndexes[currentFrame.frameId] = choiceIndex + 1;
        // 999 returns to the previously shown frame
        if (i == 999) {
            i = previousFrameId;
            jumpPending = true;
        }
        previousFrameId = currentFrame.frameId;
        currentFrame = (ScenarioFrame)frames.elementAt(i);
        if (currentFrame.backgroundId != loadedBackgroundId)
            frameHasMask = false;
    }

    /**
     * Composes the 128x160 off-screen image: background, the parts in unlockedMask, the miss and
     * overlay images, and the aiming parameter text. The background is reloaded and redrawn when
     * its id changes; true forces the redraw without reloading.
     */
    private void renderFrame(int i, boolean flag) {
        System.gc();
        // A mutable image is needed so getGraphics can draw into it; the immutable title image is
        // replaced on first use.
        if (titleImage == null || !titleImage.isMutable()) {
            titleImage = null;
            System.gc();
            titleImage = Image.createImage(128, 160);
        }
        // 64, the code of '@', keeps the background already loaded.
        if (i == 64)
            i = loadedBackgroundId;
        if (loadedBackgroundId != i) {
            backgroundImage = null;
            flag = true;
            System.gc();
            try {
                // The file name is the id as a character: id 66 loads /B.png.
                backgroundImage = Image.createImage((new StringBuffer()).append("/").append((char)i).append(".png").toString());
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                showError((new StringBuffer()).append("Cant load /").append((char)i).append(".png").toString());
                return;
            }
            loadedBackgroundId = currentFrame.backgroundId;
        }
        Graphics g = titleImage.getGraphics();
        if (flag) {
            g.drawImage(backgroundImage, 0, 0, 0);
            if (arcadeState == 4 || arcadeState == 2 || arcadeState == 3 || arcadeState == 1 || arcadeState == 5 || frameHasMask) {
                // Parts are drawn from bit 7 down to bit 0, so part1 lands on top of the others.
                for (int j = 7; j >= 0; j--) {
                    if ((unlockedMask & partMasks[j]) > 0) {
                        try {
                            Image image = Image.createImage((new StringBuffer()).append("/part").append(j + 1).append(".png").toString());
                            g.drawImage(image, partOffsetX[j], partOffsetY[j], 0);
                        } catch (IOException ioexception1) {
                            ioexception1.printStackTrace();
                        }
                    }
                }

            }
            if (arcadeState == 4 && showResult && missImage != null)
                g.drawImage(missImage, 64, 80, 3);
            if (choosing && (arcadeState == 2 || arcadeState == 3) && overlayImage != null && errorShown < 0)
                g.drawImage(overlayImage, 64, 80, 3);
        }
        // In the marker states the parameter text is redrawn over a patch of background cut by the
        // clip, so text from the other state does not show through.
        if ((arcadeState == 2 || arcadeState == 3) && errorShown < 0) {
            int[] ai = null;
            VectorFont vectorfont = boldFont;
            if (arcadeState == 2)
                ai = arcadeParamText1;
            else if (arcadeState == 3)
                ai = arcadeParamText2;
            int k = vectorfont.measureWidth(ai);
            int l = vectorfont.lineHeight;
            int i1 = 160 - l - 4;
            g.setClip(3, i1 - 1, k + 2, l + 2);
            g.drawImage(backgroundImage, 0, 0, 0);
            g.setColor(65535);
            drawOutlinedText(g, ai, 4, i1, 20, 0, vectorfont);
            g.setColor(0);
            g.setClip(0, 0, 128, 160);
        }
    }

    /**
     * Any later key on the error screen closes the application.
     */
    private void showError(String s) {
        screenState = 99;
        errorMessage = s;
        repaint();
    }

    /**
     * The message is wrapped at 115 pixels, breaking at backslashes as well, and centred on the
     * screen.
     */
    private void drawError(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0);
        int i[][] = bodyFont.wrapLines(textLoader.toCodes(errorMessage), 115, spaceCode, breakCode);
        drawLines(g, i, 64, 80, bodyFont, true, 0);
    }

    private static void exitApp() {
        Main.currentMidlet.destroyApp(true);
    }

    /**
     * Draws the region of the image starting at (i1, j1), k wide and l high, at (i, j) by clipping
     * to that rectangle and offsetting the image; nothing is drawn when the clipped rectangle is
     * empty or begins at a negative coordinate. The caller's clip is restored in every case.
     */
    private static void drawClippedImage(Graphics g, Image image, int i, int j, int k, int l, int i1, int j1) {
        int k1 = g.getClipX();
        int l1 = g.getClipY();
        int i2 = g.getClipWidth();
        int j2 = g.getClipHeight();
        int k2 = Math.max(i, k1);
        int l2 = Math.max(j, l1);
        int i3 = Math.min(i + k, k1 + i2);
        int j3 = Math.min(j + l, l1 + j2);
        g.setClip(k2, l2, i3 - k2, j3 - l2);
        if (k2 < 0 || l2 < 0 || i3 - k2 <= 0 || j3 - l2 <= 0) {
            g.setClip(k1, l1, i2, j2);
            g.clipRect(k1, l1, i2, j2);
        } else {
            g.clipRect(k2, l2, i3 - k2, j3 - l2);
            g.drawImage(image, i - i1, j - j1, 20);
            g.setClip(k1, l1, i2, j2);
            g.clipRect(k1, l1, i2, j2);
        }
    }

    /**
     * With centring on, the block starts half its height above j: four lines of 10 pixels around j
     * = 80 start at 60.
     */
    private static void drawLines(Graphics g, int ai[][], int i, int j, VectorFont vectorfont, boolean flag, int k) {
        int l = j;
        if (flag)
            l -= ai.length * (vectorfont.lineHeight + k) / 2;
        for (int i1 = 0; i1 < ai.length; i1++)
            vectorfont.drawText(g, ai[i1], i, l + i1 * (vectorfont.lineHeight + k), 17);

    }

    /**
     * Gives a result in 0..j-1 for negative indexes too; j must be positive. wrapIndex(-1, 5) is
     * (-1 + 1*5) % 5 = 4 and wrapIndex(-7, 5) is (-7 + 2*5) % 5 = 3.
     */
    public static int wrapIndex(int i, int j) {
        if (i >= 0)
            return i % j;
        else
            return (i + (-i / j + 1) * j) % j;
    }

    /**
     * Draws the text shifted by one pixel in each direction in the outline colour, then once in
     * place in the colour that was set, leaving that colour set afterwards.
     */
    private static void drawOutlinedText(Graphics g, int[] ai, int i, int j, int k, int l, VectorFont vectorfont) {
        int i1 = g.getColor();
        g.setColor(l);
        vectorfont.drawText(g, ai, i + 1, j + 1, k);
        vectorfont.drawText(g, ai, i - 1, j, k);
        vectorfont.drawText(g, ai, i + 1, j, k);
        vectorfont.drawText(g, ai, i, j - 1, k);
        vectorfont.drawText(g, ai, i, j + 1, k);
        vectorfont.drawText(g, ai, i - 1, j - 1, k);
        vectorfont.drawText(g, ai, i - 1, j + 1, k);
        vectorfont.drawText(g, ai, i + 1, j - 1, k);
        vectorfont.drawText(g, ai, i + 1, j + 1, k);
        g.setColor(i1);
        vectorfont.drawText(g, ai, i, j, k);
    }

    /**
     * Starts a mode 8 ResourceLoader with the given value and spins until taskRunning turns false;
     * the calling thread is held for that whole time.
     */
    private void runBlockingTask(int i) {
        taskRunning = true;
        (new ResourceLoader(this, 8, i)).start();
        for (; taskRunning; System.out.print(""));
        System.out.println("");
    }

    // Accessors used by ResourceLoader.

    public static int getSlideHeight(ScenarioCanvas canvas) {
        // Every accessor below reads or writes this canvas's fields directly; the add and subtract
        // ones return the updated value.
        return canvas.slideHeight;
    }

    public static int getMenuFieldHeight() {
        return menuFieldHeight;
    }

    public static int getOptionsHeight() {
        return optionsHeight;
    }

    public static int getFinishHeight() {
        return finishHeight;
    }

    public static Image setSplashImage(ScenarioCanvas canvas, Image image) {
        canvas.splashImage = image;
        return image;
    }

    public static void reportError(ScenarioCanvas canvas, String message) {
        canvas.showError(message);
    }

    public static Image setArrowImage(ScenarioCanvas canvas, Image image) {
        canvas.arrowImage = image;
        return image;
    }

    public static Image setLoadingImage(ScenarioCanvas canvas, Image image) {
        canvas.loadingImage = image;
        return image;
    }

    public static int setLoadPercent(ScenarioCanvas canvas, int value) {
        canvas.loadPercent = value;
        return value;
    }

    public static int[] setChosenIndexes(ScenarioCanvas canvas, int[] indexes) {
        canvas.chosenIndexes = indexes;
        return indexes;
    }

    public static Vector getFrames(ScenarioCanvas canvas) {
        return canvas.frames;
    }

    public static Image setHeadsImage(ScenarioCanvas canvas, Image image) {
        canvas.headsImage = image;
        return image;
    }

    public static Image setTileImage(ScenarioCanvas canvas, Image image) {
        canvas.tileImage = image;
        return image;
    }

    public static Image setMissImage(ScenarioCanvas canvas, Image image) {
        canvas.missImage = image;
        return image;
    }

    public static Image setOverlayImage(ScenarioCanvas canvas, Image image) {
        canvas.overlayImage = image;
        return image;
    }

    public static int getLoadPercent(ScenarioCanvas canvas) {
        return canvas.loadPercent;
    }

    public static int getSplashTime() {
        return splashTime;
    }

    public static boolean setLoadingPhase(ScenarioCanvas canvas, boolean value) {
        canvas.loadingPhase = value;
        return value;
    }

    public static int getScreenState() {
        return screenState;
    }

    public static int setScreenState(int state) {
        // screenState is static, so this changes the screen for every instance.
        ScenarioCanvas.screenState = state;
        return state;
    }

    public static int getPendingAction(ScenarioCanvas canvas) {
        return canvas.pendingAction;
    }

    public static int setScrollOffset(ScenarioCanvas canvas, int value) {
        canvas.scrollOffset = value;
        return value;
    }

    public static int setCursorIndex(ScenarioCanvas canvas, int value) {
        canvas.cursorIndex = value;
        return value;
    }

    public static int setPendingAction(ScenarioCanvas canvas, int value) {
        canvas.pendingAction = value;
        return value;
    }

    public static int[][] setTileRows(ScenarioCanvas canvas, int[][] rows) {
        canvas.tileRows = rows;
        return rows;
    }

    public static int[][] getCurrentMenu(ScenarioCanvas canvas) {
        return canvas.currentMenu;
    }

    public static int[][] setSubtitleRows(ScenarioCanvas canvas, int[][] rows) {
        canvas.subtitleRows = rows;
        return rows;
    }

    public static int getArrowMoveSize() {
        return arrowMoveSize;
    }

    public static int getMargin() {
        return margin;
    }

    public static Image getArrowImage(ScenarioCanvas canvas) {
        return canvas.arrowImage;
    }

    public static int getSpaceCode(ScenarioCanvas canvas) {
        return canvas.spaceCode;
    }

    public static int getBreakCode(ScenarioCanvas canvas) {
        return canvas.breakCode;
    }

    public static VectorFont getHeaderFont(ScenarioCanvas canvas) {
        return canvas.headerFont;
    }

    public static int[][] getTileRows(ScenarioCanvas canvas) {
        return canvas.tileRows;
    }

    public static int[][] getSubtitleRows(ScenarioCanvas canvas) {
        return canvas.subtitleRows;
    }

    public static int[][] setMenuKeys(ScenarioCanvas canvas, int[][] keys) {
        canvas.menuKeys = keys;
        return keys;
    }

    public static int[] setItemOffsets(ScenarioCanvas canvas, int[] offsets) {
        canvas.itemOffsets = offsets;
        return offsets;
    }

    public static int[] getMenuIndexes(ScenarioCanvas canvas) {
        return canvas.menuIndexes;
    }

    public static int setLayoutMode(ScenarioCanvas canvas, int value) {
        canvas.layoutMode = value;
        return value;
    }

    public static int getMenuState(ScenarioCanvas canvas) {
        return canvas.menuState;
    }

    public static int setAnimPhase(ScenarioCanvas canvas, int value) {
        canvas.animPhase = value;
        return value;
    }

    public static int getArrowMoveStep() {
        return arrowMoveStep;
    }

    public static int setIconPos(ScenarioCanvas canvas, int value) {
        canvas.iconPos = value;
        return value;
    }

    public static int getCursorIndex(ScenarioCanvas canvas) {
        return canvas.cursorIndex;
    }

    public static int getScrollOffset(ScenarioCanvas canvas) {
        return canvas.scrollOffset;
    }

    public static int getScrollPixels(ScenarioCanvas canvas) {
        return canvas.scrollPixels;
    }

    public static int getItemWidth() {
        return itemWidth;
    }

    public static int getItemGap(ScenarioCanvas canvas) {
        return canvas.itemGap;
    }

    public static int getMenuStepCount() {
        return menuStepCount;
    }

    public static int getMenuStepFactor() {
        return menuStepFactor;
    }

    public static int addScrollPixels(ScenarioCanvas canvas, int delta) {
        // Returns the new scroll position, so callers can test it against a tile width in the same
        // step.
        return canvas.scrollPixels += delta;
    }

    public static int addScrollOffset(ScenarioCanvas canvas, int delta) {
        return canvas.scrollOffset += delta;
    }

    public static int subtractScrollPixels(ScenarioCanvas canvas, int delta) {
        return canvas.scrollPixels -= delta;
    }

    public static int setScrollPixels(ScenarioCanvas canvas, int value) {
        canvas.scrollPixels = value;
        return value;
    }

    public static int addIconPos(ScenarioCanvas canvas, int delta) {
        return canvas.iconPos += delta;
    }

    public static int getAnimPhase(ScenarioCanvas canvas) {
        return canvas.animPhase;
    }

    public static int addActiveColorA(ScenarioCanvas canvas, int delta) {
        return canvas.activeColorA += delta;
    }

    public static int getActiveColorB(ScenarioCanvas canvas) {
        return canvas.activeColorB;
    }

    public static int getIconPos(ScenarioCanvas canvas) {
        return canvas.iconPos;
    }

    public static int setActiveColorB(ScenarioCanvas canvas, int value) {
        canvas.activeColorB = value;
        return value;
    }

    public static int getMenuAnimBaseInterval() {
        return menuAnimBaseInterval;
    }

    public static int getArcadeState(ScenarioCanvas canvas) {
        return canvas.arcadeState;
    }

    public static int getMenuAnimOpenSpeed() {
        return menuAnimOpenSpeed;
    }

    public static int getMenuAnimOpenMinSpeed() {
        return menuAnimOpenMinSpeed;
    }

    public static int addSlideHeight(ScenarioCanvas canvas, int delta) {
        // The panel opens and closes by stepping this value; drawSlideBackground hides the panel
        // once it is 0 or less.
        return canvas.slideHeight += delta;
    }

    public static int setSlideHeight(ScenarioCanvas canvas, int value) {
        canvas.slideHeight = value;
        return value;
    }

    public static int getMenuAnimCloseSpeed() {
        return menuAnimCloseSpeed;
    }

    public static int subtractSlideHeight(ScenarioCanvas canvas, int delta) {
        return canvas.slideHeight -= delta;
    }

    public static int getFrameSide(ScenarioCanvas canvas) {
        return canvas.frameSide;
    }

    public static int addChoiceColor(ScenarioCanvas canvas, int delta) {
        // Moves the choice box colour by delta as one int, so a step spills into the next colour
        // byte once a channel passes 255.
        return canvas.choiceColor += delta;
    }

    public static int getChoiceColorStep(ScenarioCanvas canvas) {
        return canvas.choiceColorStep;
    }

    public static int getChoiceColor(ScenarioCanvas canvas) {
        return canvas.choiceColor;
    }

    public static int setChoiceColor(ScenarioCanvas canvas, int value) {
        canvas.choiceColor = value;
        return value;
    }

    public static int setChoiceColorStep(ScenarioCanvas canvas, int value) {
        canvas.choiceColorStep = value;
        return value;
    }

    public static int addArrowTilt(ScenarioCanvas canvas, int delta) {
        // arrowTilt is divided by 100 when drawn, so steps below 100 only show after they add up.
        return canvas.arrowTilt += delta;
    }

    public static int getArrowTiltMax(ScenarioCanvas canvas) {
        return canvas.arrowTiltMax;
    }

    public static int getArrowTilt(ScenarioCanvas canvas) {
        return canvas.arrowTilt;
    }

    public static int setArrowTilt(ScenarioCanvas canvas, int value) {
        canvas.arrowTilt = value;
        return value;
    }

    public static int setArrowTiltMax(ScenarioCanvas canvas, int value) {
        canvas.arrowTiltMax = value;
        return value;
    }

    public static int getArrowLimit() {
        return arrowLimit;
    }

    public static boolean isDragging(ScenarioCanvas canvas) {
        return canvas.dragging;
    }

    public static int getArcadeArrowStep() {
        return arcadeArrowStep;
    }

    public static int getArcadeArrowSize() {
        return arcadeArrowSize;
    }

    public static int setDragStartX(ScenarioCanvas canvas, int value) {
        // While dragActive, drawScenario copies this value into the active marker's offset at each
        // paint.
        canvas.dragStartX = value;
        return value;
    }

    public static int getDragStartX(ScenarioCanvas canvas) {
        return canvas.dragStartX;
    }
}

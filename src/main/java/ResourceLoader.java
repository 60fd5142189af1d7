/*
 * Runs one ScenarioCanvas task on its own thread, chosen by taskId. The tasks are: splash timing,
 * the full resource load, slide animations, menu switching, the menu animation loop, the game
 * loop, the blinking prompt, a timed busy flag, music start and stop, and exit. Tasks share state
 * only through ScenarioCanvas static flags and canvas fields. blockInput and repeatLock make a
 * second menu switch or menu animation return at once. The long loops run until other code sets
 * quitRequested, freshStart or introDone. Task 1 starts task 0 partway through loading and starts
 * task 7 when loading ends.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

/**
 * Worker thread that runs one canvas task, chosen by its task id.
 */
public final class ResourceLoader extends Thread {
    /**
     * Selects the branch of run; -1 matches no case, so such a thread does nothing.
     */
    public int taskId;
    /**
     * Target screen code for task 4 and sleep length in milliseconds for task 8; it stays -1 when
     * the two-argument constructor is used.
     */
    public int arg;

    private final ScenarioCanvas canvas;

    public ResourceLoader(ScenarioCanvas canvas, int taskId) {
        this.canvas = canvas;
        this.taskId = -1;
        this.arg = -1;
        this.taskId = taskId;
    }

    /**
     * Prepares a slide before the thread starts: the current height becomes the start, and the
     * target comes from the screen code in arg (3, 4, 5, 6 or 89). Other codes leave
     * slideTargetHeight as it was.
     */
    public ResourceLoader(ScenarioCanvas canvas, int taskId, int arg) {
        this.canvas = canvas;
        this.taskId = -1;
        this.arg = -1;
        this.taskId = taskId;
        this.arg = arg;
        canvas.slideStartHeight = ScenarioCanvas.getSlideHeight(canvas);
        switch (arg) {
            case 3:
                canvas.slideTargetHeight = ScenarioCanvas.getMenuFieldHeight();
                break;
            case 4:
                canvas.slideTargetHeight = ScenarioCanvas.helpHeight;
                break;
            case 5:
                canvas.slideTargetHeight = ScenarioCanvas.helpHeight;
                break;
            case 6:
                canvas.slideTargetHeight = ScenarioCanvas.getOptionsHeight();
                break;
            case 89:
                canvas.slideTargetHeight = ScenarioCanvas.getFinishHeight();
        }

    }

    /**
     * The lock is this loader object, so separate loaders still run in parallel. An
     * InterruptedException from any sleep ends the task after printing its trace.
     */
    public final synchronized void run() {
        try {
            switch (this.taskId) {
                case 0:
                    // Started by task 1 once the texts and resources are in, so the splash delay
                    // overlaps with the rest of the loading.
                    sleep(ScenarioCanvas.getSplashTime());
                    ScenarioCanvas.setLoadingPhase(this.canvas, true);
                    this.canvas.repaint();
                    return;
                case 1:
                    this.canvas.initMusic();

                    // Without the brand logo the whole load stops after reporting the error, and
                    // task 7 is never started.
                    try {
                        ScenarioCanvas.setSplashImage(this.canvas, Image.createImage("/brand_logo.png"));
                    } catch (IOException brandLogoError) {
                        brandLogoError.printStackTrace();
                        ScenarioCanvas.reportError(this.canvas, "Can't load brand logo.");
                        return;
                    }

                    this.canvas.repaint();

                    try {
                        // A missing arrow image is only printed and loading goes on.
                        ScenarioCanvas.setArrowImage(this.canvas, Image.createImage("/arrows.png"));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    // The text table exists only while loadResources runs. It is then cleared and
                    // dropped so System.gc can reclaim it before the images are loaded.
                    this.canvas.textTable = this.canvas.loadTexts();
                    this.canvas.loadResources();
                    this.canvas.textTable.clear();
                    this.canvas.textTable = null;
                    System.gc();
                    (new ResourceLoader(this.canvas, 0)).start();

                    try {
                        ScenarioCanvas.setLoadingImage(this.canvas, Image.createImage("/title.png"));
                    } catch (IOException titleError) {
                        titleError.printStackTrace();
                        ScenarioCanvas.reportError(this.canvas, "Can't load game logo.");
                        return;
                    }

                    this.canvas.repaint();

                    // Each percentage is set before the step it marks, so the error message below
                    // names the last value reached; a failure loading icons_main.png reports 40.
                    try {
                        ScenarioCanvas.setLoadPercent(this.canvas, 10);
                        this.canvas.repaint();
                        this.canvas.loadScenario();
                        // One slot per scenario frame; it must follow loadScenario, which fills
                        // the frames the size is read from.
                        ScenarioCanvas.setChosenIndexes(this.canvas,
                                new int[ScenarioCanvas.getFrames(this.canvas).size()]);
                        ScenarioCanvas.setLoadPercent(this.canvas, 35);
                        this.canvas.repaint();
                        ScenarioCanvas.setHeadsImage(this.canvas, Image.createImage("/heads.png"));
                        ScenarioCanvas.setLoadPercent(this.canvas, 40);
                        this.canvas.repaint();
                        ScenarioCanvas.setTileImage(this.canvas, Image.createImage("/icons_main.png"));
                        ScenarioCanvas.setLoadPercent(this.canvas, 45);
                        this.canvas.repaint();
                        ScenarioCanvas.setLoadPercent(this.canvas, 55);
                        this.canvas.repaint();
                        ScenarioCanvas.setMissImage(this.canvas, Image.createImage("/Zb.png"));
                        ScenarioCanvas.setLoadPercent(this.canvas, 65);
                        this.canvas.repaint();
                        ScenarioCanvas.setOverlayImage(this.canvas, Image.createImage("/hud.png"));
                        ScenarioCanvas.setLoadPercent(this.canvas, 70);
                        this.canvas.repaint();
                        sleep(500L);
                        ScenarioCanvas.setLoadPercent(this.canvas, 99);
                        this.canvas.repaint();
                        sleep(500L);
                    } catch (IOException load) {
                        load.printStackTrace();
                        ScenarioCanvas.reportError(this.canvas, (new StringBuffer())
                                .append("error loading resources at ")
                                .append(ScenarioCanvas.getLoadPercent(this.canvas)).append(".#")
                                .append(load.getMessage()).toString());
                        return;
                    }

                    // Reaching 100 starts the blinking prompt loop of task 7.
                    ScenarioCanvas.setLoadPercent(this.canvas, 100);
                    (new ResourceLoader(this.canvas, 7)).start();
                    this.canvas.repaint();
                    return;
                case 2:
                    this.slideIn();
                    return;
                case 3:
                    this.slideOut();
                    return;
                case 4:
                    // A switch requested while another is running is dropped; the flag is released
                    // only at the end of this branch.
                    if (ScenarioCanvas.blockInput) {
                        return;
                    } else {
                        ScenarioCanvas.blockInput = true;
                        // Screens 3, 4, 5, 6 and 89 are the sliding panels, so the old panel
                        // closes before the state changes.
                        if (ScenarioCanvas.getScreenState() == 3
                                || ScenarioCanvas.getScreenState() == 4
                                || ScenarioCanvas.getScreenState() == 5
                                || ScenarioCanvas.getScreenState() == 6
                                || ScenarioCanvas.getScreenState() == 89) {
                            this.slideOut();
                        }

                        ScenarioCanvas.setScreenState(this.arg);
                        this.canvas.repaint();
                        // A pending action is consumed here: it goes to setCursorIndex, the return
                        // value of that call becomes the scroll offset, and the action is reset to
                        // -1.
                        if (ScenarioCanvas.getPendingAction(this.canvas) >= 0) {
                            ScenarioCanvas.setScrollOffset(this.canvas,
                                    ScenarioCanvas.setCursorIndex(this.canvas, ScenarioCanvas.getPendingAction(this.canvas)));
                            ScenarioCanvas.setPendingAction(this.canvas, -1);
                        }

                        // Both row arrays are rebuilt with one slot per entry of the current menu.
                        ScenarioCanvas.setTileRows(this.canvas, new int[ScenarioCanvas.getCurrentMenu(this.canvas).length][]);
                        ScenarioCanvas.setSubtitleRows(this.canvas, new int[ScenarioCanvas.getCurrentMenu(this.canvas).length][]);

                        for (int i = 0; i < ScenarioCanvas.getCurrentMenu(this.canvas).length; ++i) {
                            int[][] lines;
                            // The wrap width is 128 minus two arrow moves, two margins, the arrow
                            // image and 4; with move 4, margin 2 and a 10-pixel arrow that gives
                            // 128-8-4-10-4 = 102.
                            if ((lines = ScenarioCanvas.getHeaderFont(this.canvas).wrapLines(ScenarioCanvas.getCurrentMenu(this.canvas)[i],
                                    128 - ScenarioCanvas.getArrowMoveSize() * 2 - ScenarioCanvas.getMargin() * 2
                                            - ScenarioCanvas.getArrowImage(this.canvas).getWidth() - 4,
                                    ScenarioCanvas.getSpaceCode(this.canvas), ScenarioCanvas.getBreakCode(this.canvas))).length == 1) {
                                ScenarioCanvas.getTileRows(this.canvas)[i] = lines[0];
                                ScenarioCanvas.getSubtitleRows(this.canvas)[i] = null;
                            } else {
                                // Entries that wrap keep only their first two lines as title and
                                // subtitle, and any further lines are dropped.
                                ScenarioCanvas.getTileRows(this.canvas)[i] = lines[0];
                                ScenarioCanvas.getSubtitleRows(this.canvas)[i] = lines[1];
                            }
                        }

                        ScenarioCanvas.setMenuKeys(this.canvas, ScenarioCanvas.getCurrentMenu(this.canvas));
                        ScenarioCanvas.setItemOffsets(this.canvas, ScenarioCanvas.getMenuIndexes(this.canvas));
                        ScenarioCanvas.setLayoutMode(this.canvas, ScenarioCanvas.getMenuState(this.canvas));
                        // The screen state was just set to arg, so this opens the panel for codes
                        // 3, 4, 5, 6 and 89.
                        if (this.arg == 3 || ScenarioCanvas.getScreenState() == 4
                                || ScenarioCanvas.getScreenState() == 5
                                || ScenarioCanvas.getScreenState() == 6
                                || ScenarioCanvas.getScreenState() == 89) {
                            this.slideIn();
                        }

                        // Codes 3, 5 and 6 need the menu animation; it is started only when no
                        // animation loop already holds repeatLock.
                        if ((this.arg == 3 || this.arg == 5
                                || this.arg == 6)
                                && !ScenarioCanvas.repeatLock) {
                            (new ResourceLoader(this.canvas, 5)).start();
                        }

                        this.canvas.redrawNeeded = false;
                        ScenarioCanvas.blockInput = false;
                        return;
                    }
                case 5:
                    // Only one animation loop runs at a time; a second start returns at once.
                    if (ScenarioCanvas.repeatLock) {
                        return;
                    } else {
                        ScenarioCanvas.repeatLock = true;
                        ScenarioCanvas.setAnimPhase(this.canvas, ScenarioCanvas.getArrowMoveStep());
                        ScenarioCanvas.setIconPos(this.canvas, 0);
                        // The flag is cleared on entry, so only a request made after this point
                        // ends the loop.
                        ScenarioCanvas.quitRequested = false;

                        while (!ScenarioCanvas.quitRequested) {
                            // Scrolling runs only on screen 3 while the shown item lags the cursor
                            // or a partial pixel offset remains.
                            if (ScenarioCanvas.getScreenState() == 3
                                    && (ScenarioCanvas.getCursorIndex(this.canvas) != ScenarioCanvas.getScrollOffset(this.canvas)
                                    || ScenarioCanvas.getScrollPixels(this.canvas) != 0)) {
                                // The direction is the sign of the index gap; with no gap left it
                                // is the sign opposite to the pixel offset, which pulls that
                                // offset back to zero.
                                int direction = 1;
                                if (ScenarioCanvas.getCursorIndex(this.canvas) != ScenarioCanvas.getScrollOffset(this.canvas)) {
                                    direction = (ScenarioCanvas.getCursorIndex(this.canvas)
                                            - ScenarioCanvas.getScrollOffset(this.canvas))
                                            / Math.abs(ScenarioCanvas.getCursorIndex(this.canvas)
                                            - ScenarioCanvas.getScrollOffset(this.canvas));
                                } else if (ScenarioCanvas.getScrollPixels(this.canvas) != 0) {
                                    direction = -ScenarioCanvas.getScrollPixels(this.canvas)
                                            / Math.abs(ScenarioCanvas.getScrollPixels(this.canvas));
                                }
                                // The step covers a quarter of the remaining distance in the
                                // default case, and never less than the step factor. With cursor
                                // 2, offset 0, item width 40, gap 8, pixels 0, step count 4 and
                                // factor 3, the distance is 96 and the step is +24.
                                int step = direction * Math.max(
                                        Math.abs(((ScenarioCanvas.getCursorIndex(this.canvas)
                                                - ScenarioCanvas.getScrollOffset(this.canvas))
                                                * (ScenarioCanvas.getItemWidth() + ScenarioCanvas.getItemGap(this.canvas))
                                                - ScenarioCanvas.getScrollPixels(this.canvas))
                                                / ScenarioCanvas.getMenuStepCount()),
                                        ScenarioCanvas.getMenuStepFactor());
                                ScenarioCanvas.addScrollPixels(this.canvas, step);
                                // When the pixels reach one slot (48 in the example above), whole
                                // slots move into the offset and the remainder stays in pixels;
                                // integer division truncates toward zero, so -48 gives -1.
                                if (Math.abs(ScenarioCanvas.getScrollPixels(this.canvas)) >= Math
                                        .abs(ScenarioCanvas.getItemWidth() + ScenarioCanvas.getItemGap(this.canvas))) {
                                    ScenarioCanvas.addScrollOffset(this.canvas, ScenarioCanvas.getScrollPixels(this.canvas)
                                            / (ScenarioCanvas.getItemWidth() + ScenarioCanvas.getItemGap(this.canvas)));
                                    ScenarioCanvas.subtractScrollPixels(this.canvas, ScenarioCanvas.getScrollPixels(this.canvas)
                                            / (ScenarioCanvas.getItemWidth() + ScenarioCanvas.getItemGap(this.canvas))
                                            * (ScenarioCanvas.getItemWidth() + ScenarioCanvas.getItemGap(this.canvas)));
                                    // On arrival the offset is wrapped into the row count, the
                                    // cursor is set to match it and the pixels reset to zero.
                                    if (ScenarioCanvas.getScrollOffset(this.canvas) == ScenarioCanvas.getCursorIndex(this.canvas)) {
                                        ScenarioCanvas.setScrollOffset(this.canvas, ScenarioCanvas.wrapIndex(
                                                ScenarioCanvas.getScrollOffset(this.canvas),
                                                ScenarioCanvas.getTileRows(this.canvas).length));
                                        ScenarioCanvas.setCursorIndex(this.canvas, ScenarioCanvas.getScrollOffset(this.canvas));
                                        ScenarioCanvas.setScrollPixels(this.canvas, 0);
                                    }
                                } else if (ScenarioCanvas.getScrollOffset(this.canvas) == ScenarioCanvas.getCursorIndex(this.canvas)
                                        && ScenarioCanvas.getScrollPixels(this.canvas) * direction > 0) {
                                    // Already on the cursor, a step that carried the pixels past
                                    // zero in the moving direction snaps them to zero instead of
                                    // overshooting.
                                    ScenarioCanvas.setScrollPixels(this.canvas, 0);
                                }
                            }

                            // The icon position moves between 0 and the arrow move size, and the
                            // colour value moves with it; both steps reverse together at either
                            // end.
                            ScenarioCanvas.addIconPos(this.canvas, ScenarioCanvas.getAnimPhase(this.canvas));
                            ScenarioCanvas.addActiveColorA(this.canvas, ScenarioCanvas.getActiveColorB(this.canvas));
                            if (ScenarioCanvas.getIconPos(this.canvas) <= 0
                                    || ScenarioCanvas.getIconPos(this.canvas) >= ScenarioCanvas.getArrowMoveSize()) {
                                ScenarioCanvas.setAnimPhase(this.canvas, -ScenarioCanvas.getAnimPhase(this.canvas));
                                ScenarioCanvas.setActiveColorB(this.canvas, -ScenarioCanvas.getActiveColorB(this.canvas));
                            }

                            this.canvas.repaint();
                            sleep(ScenarioCanvas.getMenuAnimBaseInterval());
                        }

                        // Both flags are cleared on exit, so a later start of task 5 can run a new
                        // loop.
                        ScenarioCanvas.repeatLock = false;
                        ScenarioCanvas.quitRequested = false;
                        return;
                    }
                case 6:
                    System.out.println("OP_GAME started");

                    // The flag is cleared on entry and on exit, so setting it ends only the loop
                    // that is running.
                    ScenarioCanvas.freshStart = false;
                    while (!ScenarioCanvas.freshStart) {
                        // Arcade states 2 and 3 drive the clock-based arrow, and every other state
                        // animates the choice box.
                        if (ScenarioCanvas.getArcadeState(this.canvas) != 2 && ScenarioCanvas.getArcadeState(this.canvas) != 3) {
                            this.animateChoice();
                        } else {
                            this.moveArcadeArrow();
                        }
                    }

                    ScenarioCanvas.freshStart = false;
                    System.out.println("    OP_GAME stopped");
                    return;
                case 7:
                    // The prompt flips visibility once per blinkInterval until introDone is set;
                    // introDone is then cleared so a later blink task can run.
                    ScenarioCanvas.pressTextVisible = true;

                    while (!ScenarioCanvas.introDone) {
                        ScenarioCanvas.pressTextVisible = !ScenarioCanvas.pressTextVisible;
                        sleep(ScenarioCanvas.blinkInterval);
                        this.canvas.repaint();
                    }

                    ScenarioCanvas.introDone = false;
                    return;
                case 8:
                    // taskRunning stays true for arg milliseconds.
                    ScenarioCanvas.taskRunning = true;
                    sleep(this.arg);
                    ScenarioCanvas.taskRunning = false;
                    return;
                case 10:
                    try {
                        // The volume is scaled by 10 to a VolumeControl level, so a volume of 7
                        // gives level 70. A missing control or a failure while setting the level
                        // leaves the music playing at its current level.
                        ScenarioCanvas.player.start();

                        try {
                            VolumeControl control;
                            if ((control = (VolumeControl) ScenarioCanvas.player.getControl("VolumeControl")) != null) {
                                control.setLevel(ScenarioCanvas.volume * 10);
                            }

                            return;
                        } catch (Exception volumeError) {
                            return;
                        }
                    } catch (Exception startError) {
                        // restart failed: recreate the player and try once more
                        ScenarioCanvas.player.close();
                        System.gc();
                        this.canvas.initMusic();

                        // Only one retry is made with the player rebuilt by initMusic; a
                        // MediaException from it ends the task quietly.
                        try {
                            ScenarioCanvas.player.start();
                            VolumeControl control;
                            if ((control = (VolumeControl) ScenarioCanvas.player
                                    .getControl("VolumeControl")) != null) {
                                control.setLevel(ScenarioCanvas.volume * 10);
                            }

                            return;
                        } catch (MediaException retryError) {
                            return;
                        }
                    }
                case 11:
                    try {
                        // Any failure to stop is ignored.
                        ScenarioCanvas.player.stop();
                        return;
                    } catch (Exception stopError) {
                        return;
                    }
                case 99:
                    // The panel closes and, after a short pause, the screen state is set to -1.
                    // destroyApp then saves settings and sets the flags that end the other loops.
                    this.slideOut();
                    sleep(200L);
                    ScenarioCanvas.setScreenState(-1);
                    Main.currentMidlet.destroyApp(false);
                    return;
                default:
            }
        } catch (InterruptedException interrupt) {
            interrupt.printStackTrace();
        }
    }

    /**
     * Each frame adds the larger of target/open speed and the minimum speed, capped at the target.
     * With target 120, open speed 6 and minimum 4, the step is 20 and the slide takes six frames.
     * A target at or below the current height returns at once.
     */
    private void slideIn() throws InterruptedException {
        while (ScenarioCanvas.getSlideHeight(this.canvas) < this.canvas.slideTargetHeight) {
            ScenarioCanvas.addSlideHeight(this.canvas, Math.max(this.canvas.slideTargetHeight
                    / ScenarioCanvas.getMenuAnimOpenSpeed(), ScenarioCanvas.getMenuAnimOpenMinSpeed()));
            ScenarioCanvas.setSlideHeight(this.canvas, Math.min(ScenarioCanvas.getSlideHeight(this.canvas),
                    this.canvas.slideTargetHeight));
            this.canvas.repaint();
            sleep(ScenarioCanvas.getMenuAnimBaseInterval());
        }

    }

    /**
     * A negative target is first replaced by the current height. Each frame then removes
     * slideStartHeight/closeSpeed, floored at 0; with a start of 120 and a close speed of 4 that
     * is 30 per frame, or four frames.
     */
    private void slideOut() throws InterruptedException {
        if (this.canvas.slideTargetHeight < 0) {
            this.canvas.slideTargetHeight = ScenarioCanvas.getSlideHeight(this.canvas);
        }

        while (ScenarioCanvas.getSlideHeight(this.canvas) > 0) {
            ScenarioCanvas.subtractSlideHeight(this.canvas, this.canvas.slideStartHeight
                    / ScenarioCanvas.getMenuAnimCloseSpeed());
            ScenarioCanvas.setSlideHeight(this.canvas, Math.max(ScenarioCanvas.getSlideHeight(this.canvas), 0));
            this.canvas.repaint();
            sleep(ScenarioCanvas.getMenuAnimBaseInterval());
        }

    }

    /**
     * On frame side 1, the colour value moves by its step and reverses at pinkBoxColor and
     * whiteBoxColor. The arrow tilt moves by arrowTiltMax, used as a signed step, and reverses at
     * 0 and at the arrow limit.
     */
    private void animateChoice() throws InterruptedException {
        if (ScenarioCanvas.getFrameSide(this.canvas) == 1) {
            ScenarioCanvas.addChoiceColor(this.canvas, ScenarioCanvas.getChoiceColorStep(this.canvas));
            if (ScenarioCanvas.getChoiceColor(this.canvas) <= ScenarioCanvas.pinkBoxColor) {
                ScenarioCanvas.setChoiceColor(this.canvas, ScenarioCanvas.pinkBoxColor);
                ScenarioCanvas.setChoiceColorStep(this.canvas, -ScenarioCanvas.getChoiceColorStep(this.canvas));
            }

            if (ScenarioCanvas.getChoiceColor(this.canvas) >= ScenarioCanvas.whiteBoxColor) {
                ScenarioCanvas.setChoiceColor(this.canvas, ScenarioCanvas.whiteBoxColor);
                ScenarioCanvas.setChoiceColorStep(this.canvas, -ScenarioCanvas.getChoiceColorStep(this.canvas));
            }

            ScenarioCanvas.addArrowTilt(this.canvas, ScenarioCanvas.getArrowTiltMax(this.canvas));
            if (ScenarioCanvas.getArrowTilt(this.canvas) < 0) {
                ScenarioCanvas.setArrowTilt(this.canvas, 0);
                ScenarioCanvas.setArrowTiltMax(this.canvas, -ScenarioCanvas.getArrowTiltMax(this.canvas));
            }

            if (ScenarioCanvas.getArrowTilt(this.canvas) > ScenarioCanvas.getArrowLimit()) {
                ScenarioCanvas.setArrowTilt(this.canvas, ScenarioCanvas.getArrowLimit());
                ScenarioCanvas.setArrowTiltMax(this.canvas, -ScenarioCanvas.getArrowTiltMax(this.canvas));
            }

            this.canvas.repaint();
        } else {
            // If the arcade state changed to 2 or 3 meanwhile, the method returns without
            // sleeping, so the game loop switches to the arrow branch at once.
            if (ScenarioCanvas.getArcadeState(this.canvas) == 2) {
                return;
            }

            if (ScenarioCanvas.getArcadeState(this.canvas) == 3) {
                return;
            }
        }

        sleep(ScenarioCanvas.getMenuAnimBaseInterval());
    }

    private void moveArcadeArrow() throws InterruptedException {
        if (!ScenarioCanvas.isDragging(this.canvas)) {
            int phase;
            // The clock modulo the step is scaled to 0..4×size and folded above 2×size into a
            // triangle wave. With size 10 and step 1000, a remainder of 750 gives 750×40/1000 =
            // 30, which folds to 40-30 = 10.
            if ((phase = (int) (System.currentTimeMillis()
                    % ScenarioCanvas.getArcadeArrowStep()
                    * (ScenarioCanvas.getArcadeArrowSize() << 1 << 1) / ScenarioCanvas
                    .getArcadeArrowStep())) > (ScenarioCanvas
                    .getArcadeArrowSize() << 1)) {
                phase = (ScenarioCanvas.getArcadeArrowSize() << 1 << 1) - phase;
            }

            // The offset runs from -size to +size; at zero the previous value is replaced by its
            // own sign, ±1, so the last direction is kept.
            if (phase - ScenarioCanvas.getArcadeArrowSize() == 0) {
                ScenarioCanvas.setDragStartX(this.canvas, ScenarioCanvas.getDragStartX(this.canvas)
                        / Math.abs(ScenarioCanvas.getDragStartX(this.canvas)));
            } else {
                ScenarioCanvas.setDragStartX(this.canvas, phase - ScenarioCanvas.getArcadeArrowSize());
            }

            this.canvas.repaint();
        }

        // The thread yields instead of sleeping, so the clock, not a frame count, sets the arrow
        // speed.
        yield();
    }
}

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

/**
 * Worker thread that runs one canvas task, chosen by its task id.
 */
public final class ResourceLoader extends Thread {
    public int taskId;
    public int arg;

    private final ScenarioCanvas canvas;

    public ResourceLoader(ScenarioCanvas canvas, int taskId) {
        this.canvas = canvas;
        this.taskId = -1;
        this.arg = -1;
        this.taskId = taskId;
    }

    public ResourceLoader(ScenarioCanvas canvas, int taskId, int arg) {
        this.canvas = canvas;
        this.taskId = -1;
        this.arg = -1;
        this.taskId = taskId;
        this.arg = arg;
        canvas.lastSelectionA = ScenarioCanvas.getSlideHeight(canvas);
        switch (arg) {
            case 3:
                canvas.lastSelectionB = ScenarioCanvas.getMenuItemSpan();
                break;
            case 4:
                canvas.lastSelectionB = ScenarioCanvas.helpHeight;
                break;
            case 5:
                canvas.lastSelectionB = ScenarioCanvas.helpHeight;
                break;
            case 6:
                canvas.lastSelectionB = ScenarioCanvas.getOptionsWidth();
                break;
            case 89:
                canvas.lastSelectionB = ScenarioCanvas.getFinishHeight();
        }

    }

    public final synchronized void run() {
        try {
            switch (this.taskId) {
                case 0:
                    sleep(ScenarioCanvas.getTimeLimit());
                    ScenarioCanvas.setSplashDone(this.canvas, true);
                    this.canvas.repaint();
                    return;
                case 1:
                    this.canvas.initMusic();

                    try {
                        ScenarioCanvas.setBrandLogo(this.canvas, Image.createImage("/brand_logo.png"));
                    } catch (IOException brandLogoError) {
                        brandLogoError.printStackTrace();
                        ScenarioCanvas.setLoadError(this.canvas, "Can't load brand logo.");
                        return;
                    }

                    this.canvas.repaint();

                    try {
                        ScenarioCanvas.setArrowImage(this.canvas, Image.createImage("/arrows.png"));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    this.canvas.textTable = this.canvas.loadTexts();
                    this.canvas.loadResources();
                    this.canvas.textTable.clear();
                    this.canvas.textTable = null;
                    System.gc();
                    (new ResourceLoader(this.canvas, 0)).start();

                    try {
                        ScenarioCanvas.setTitleImage(this.canvas, Image.createImage("/title.png"));
                    } catch (IOException titleError) {
                        titleError.printStackTrace();
                        ScenarioCanvas.setLoadError(this.canvas, "Can't load game logo.");
                        return;
                    }

                    this.canvas.repaint();

                    try {
                        ScenarioCanvas.setSlideHeight(this.canvas, 10);
                        this.canvas.repaint();
                        this.canvas.loadScenario();
                        ScenarioCanvas.setFrameTimes(this.canvas,
                                new int[ScenarioCanvas.getFrameList(this.canvas).size()]);
                        ScenarioCanvas.setSlideHeight(this.canvas, 35);
                        this.canvas.repaint();
                        ScenarioCanvas.setHeadsImage(this.canvas, Image.createImage("/heads.png"));
                        ScenarioCanvas.setSlideHeight(this.canvas, 40);
                        this.canvas.repaint();
                        ScenarioCanvas.setIconsImage(this.canvas, Image.createImage("/icons_main.png"));
                        ScenarioCanvas.setSlideHeight(this.canvas, 45);
                        this.canvas.repaint();
                        ScenarioCanvas.setSlideHeight(this.canvas, 55);
                        this.canvas.repaint();
                        ScenarioCanvas.setZbImage(this.canvas, Image.createImage("/Zb.png"));
                        ScenarioCanvas.setSlideHeight(this.canvas, 65);
                        this.canvas.repaint();
                        ScenarioCanvas.setHudImage(this.canvas, Image.createImage("/hud.png"));
                        ScenarioCanvas.setSlideHeight(this.canvas, 70);
                        this.canvas.repaint();
                        sleep(500L);
                        ScenarioCanvas.setSlideHeight(this.canvas, 99);
                        this.canvas.repaint();
                        sleep(500L);
                    } catch (IOException load) {
                        load.printStackTrace();
                        ScenarioCanvas.setLoadError(this.canvas, (new StringBuffer())
                                .append("error loading resources at ")
                                .append(ScenarioCanvas.getLoadPosition(this.canvas)).append(".#")
                                .append(load.getMessage()).toString());
                        return;
                    }

                    ScenarioCanvas.setSlideHeight(this.canvas, 100);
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
                    if (ScenarioCanvas.blockInput) {
                        return;
                    } else {
                        ScenarioCanvas.blockInput = true;
                        if (ScenarioCanvas.getScreenState() == 3
                                || ScenarioCanvas.getScreenState() == 4
                                || ScenarioCanvas.getScreenState() == 5
                                || ScenarioCanvas.getScreenState() == 6
                                || ScenarioCanvas.getScreenState() == 89) {
                            this.slideOut();
                        }

                        ScenarioCanvas.selectFont(this.arg);
                        this.canvas.repaint();
                        if (ScenarioCanvas.getPendingIndex(this.canvas) >= 0) {
                            ScenarioCanvas.setSelectedItem(this.canvas,
                                    ScenarioCanvas.findItem(this.canvas, ScenarioCanvas.getPendingIndex(this.canvas)));
                            ScenarioCanvas.setPendingIndex(this.canvas, -1);
                        }

                        ScenarioCanvas.setFirstLines(this.canvas, new int[ScenarioCanvas.getTexts(this.canvas).length][]);
                        ScenarioCanvas.setSecondLines(this.canvas, new int[ScenarioCanvas.getTexts(this.canvas).length][]);

                        for (int i = 0; i < ScenarioCanvas.getTexts(this.canvas).length; ++i) {
                            int[][] lines;
                            if ((lines = ScenarioCanvas.getTileRows(this.canvas).wrapText(ScenarioCanvas.getTexts(this.canvas)[i],
                                    128 - ScenarioCanvas.getArrowMoveSize() * 2 - ScenarioCanvas.getOptionSpacing() * 2
                                            - ScenarioCanvas.getIconImage(this.canvas).getWidth() - 4,
                                    ScenarioCanvas.getOffsetX(this.canvas), ScenarioCanvas.getOffsetY(this.canvas))).length == 1) {
                                ScenarioCanvas.getFirstLines(this.canvas)[i] = lines[0];
                                ScenarioCanvas.getSecondLines(this.canvas)[i] = null;
                            } else {
                                ScenarioCanvas.getFirstLines(this.canvas)[i] = lines[0];
                                ScenarioCanvas.getSecondLines(this.canvas)[i] = lines[1];
                            }
                        }

                        ScenarioCanvas.setTexts(this.canvas, ScenarioCanvas.getTexts(this.canvas));
                        ScenarioCanvas.setMusicLabel(this.canvas, ScenarioCanvas.getMusicLabel(this.canvas));
                        ScenarioCanvas.setOptionLabels(this.canvas, ScenarioCanvas.getOptionLabels(this.canvas));
                        if (this.arg == 3 || ScenarioCanvas.getScreenState() == 4
                                || ScenarioCanvas.getScreenState() == 5
                                || ScenarioCanvas.getScreenState() == 6
                                || ScenarioCanvas.getScreenState() == 89) {
                            this.slideIn();
                        }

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
                    if (ScenarioCanvas.repeatLock) {
                        return;
                    } else {
                        ScenarioCanvas.repeatLock = true;
                        ScenarioCanvas.setStepSize(this.canvas, ScenarioCanvas.getArrowMoveStep());
                        ScenarioCanvas.setCurrentValue(this.canvas, 0);
                        ScenarioCanvas.quitRequested = false;

                        while (!ScenarioCanvas.quitRequested) {
                            if (ScenarioCanvas.getScreenState() == 3
                                    && (ScenarioCanvas.getCurrentValue(this.canvas) != ScenarioCanvas.getTargetValue(this.canvas)
                                    || ScenarioCanvas.getVelocity(this.canvas) != 0)) {
                                int direction = 1;
                                if (ScenarioCanvas.getCurrentValue(this.canvas) != ScenarioCanvas.getTargetValue(this.canvas)) {
                                    direction = (ScenarioCanvas.getCurrentValue(this.canvas)
                                            - ScenarioCanvas.getTargetValue(this.canvas))
                                            / Math.abs(ScenarioCanvas.getCurrentValue(this.canvas)
                                            - ScenarioCanvas.getTargetValue(this.canvas));
                                } else if (ScenarioCanvas.getVelocity(this.canvas) != 0) {
                                    direction = -ScenarioCanvas.getVelocity(this.canvas)
                                            / Math.abs(ScenarioCanvas.getVelocity(this.canvas));
                                }
                                int step = direction * Math.max(
                                        Math.abs(((ScenarioCanvas.getCurrentValue(this.canvas)
                                                - ScenarioCanvas.getTargetValue(this.canvas))
                                                * (ScenarioCanvas.getIconWidth() + ScenarioCanvas.getOffset(this.canvas))
                                                - ScenarioCanvas.getVelocity(this.canvas))
                                                / ScenarioCanvas.getMenuSpacing()),
                                        ScenarioCanvas.getMenuGap());
                                ScenarioCanvas.setTargetValue(this.canvas, step);
                                if (Math.abs(ScenarioCanvas.getVelocity(this.canvas)) >= Math
                                        .abs(ScenarioCanvas.getIconWidth() + ScenarioCanvas.getOffset(this.canvas))) {
                                    ScenarioCanvas.setVelocity(this.canvas, ScenarioCanvas.getVelocity(this.canvas)
                                            / (ScenarioCanvas.getIconWidth() + ScenarioCanvas.getOffset(this.canvas)));
                                    ScenarioCanvas.setOffset(this.canvas, ScenarioCanvas.getVelocity(this.canvas)
                                            / (ScenarioCanvas.getIconWidth() + ScenarioCanvas.getOffset(this.canvas))
                                            * (ScenarioCanvas.getIconWidth() + ScenarioCanvas.getOffset(this.canvas)));
                                    if (ScenarioCanvas.getTargetValue(this.canvas) == ScenarioCanvas.getCurrentValue(this.canvas)) {
                                        ScenarioCanvas.setSelectedItem(this.canvas, ScenarioCanvas.wrapIndex(
                                                ScenarioCanvas.getTargetValue(this.canvas),
                                                ScenarioCanvas.getFirstLines(this.canvas).length));
                                        ScenarioCanvas.findItem(this.canvas, ScenarioCanvas.getTargetValue(this.canvas));
                                        ScenarioCanvas.setMoveX(this.canvas, 0);
                                    }
                                } else if (ScenarioCanvas.getTargetValue(this.canvas) == ScenarioCanvas.getCurrentValue(this.canvas)
                                        && ScenarioCanvas.getVelocity(this.canvas) * direction > 0) {
                                    ScenarioCanvas.setMoveX(this.canvas, 0);
                                }
                            }

                            ScenarioCanvas.setPrevious(this.canvas, ScenarioCanvas.getMoveX(this.canvas));
                            ScenarioCanvas.setPosition(this.canvas, ScenarioCanvas.getPrevious(this.canvas));
                            if (ScenarioCanvas.getPosition(this.canvas) <= 0
                                    || ScenarioCanvas.getPosition(this.canvas) >= ScenarioCanvas.getArrowMoveSize()) {
                                ScenarioCanvas.setStepSize(this.canvas, -ScenarioCanvas.getMoveX(this.canvas));
                                ScenarioCanvas.setMode(this.canvas, -ScenarioCanvas.getPrevious(this.canvas));
                            }

                            this.canvas.repaint();
                            sleep(ScenarioCanvas.getArcadeOffsetX());
                        }

                        ScenarioCanvas.repeatLock = false;
                        ScenarioCanvas.quitRequested = false;
                        return;
                    }
                case 6:
                    System.out.println("OP_GAME started");

                    ScenarioCanvas.opGameStop = false;
                    while (!ScenarioCanvas.opGameStop) {
                        if (ScenarioCanvas.getMode(this.canvas) != 2 && ScenarioCanvas.getMode(this.canvas) != 3) {
                            this.updateTrack();
                        } else {
                            this.updateArcade();
                        }
                    }

                    ScenarioCanvas.opGameStop = false;
                    System.out.println("    OP_GAME stopped");
                    return;
                case 7:
                    ScenarioCanvas.loaded = true;

                    while (!ScenarioCanvas.introDone) {
                        ScenarioCanvas.loaded = !ScenarioCanvas.loaded;
                        sleep(ScenarioCanvas.frameDelay);
                        this.canvas.repaint();
                    }

                    ScenarioCanvas.introDone = false;
                    return;
                case 8:
                    ScenarioCanvas.taskRunning = true;
                    sleep(this.arg);
                    ScenarioCanvas.taskRunning = false;
                    return;
                case 10:
                    try {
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
                        ScenarioCanvas.player.stop();
                        return;
                    } catch (Exception stopError) {
                        return;
                    }
                case 99:
                    this.slideOut();
                    sleep(200L);
                    ScenarioCanvas.selectFont(-1);
                    Main.currentMidlet.destroyApp(false);
                    return;
                default:
            }
        } catch (InterruptedException interrupt) {
            interrupt.printStackTrace();
        }
    }

    private void slideIn() throws InterruptedException {
        while (ScenarioCanvas.getSlideHeight(this.canvas) < this.canvas.lastSelectionB) {
            ScenarioCanvas.setSlideStep(this.canvas, Math.max(this.canvas.lastSelectionB
                    / ScenarioCanvas.getArrowLimit(), ScenarioCanvas.getArcadeArrowStep()));
            ScenarioCanvas.setScrollPos(this.canvas, Math.min(ScenarioCanvas.getSlideHeight(this.canvas),
                    this.canvas.lastSelectionB));
            this.canvas.repaint();
            sleep(ScenarioCanvas.getArcadeOffsetX());
        }

    }

    private void slideOut() throws InterruptedException {
        if (this.canvas.lastSelectionB < 0) {
            this.canvas.lastSelectionB = ScenarioCanvas.getSlideHeight(this.canvas);
        }

        while (ScenarioCanvas.getSlideHeight(this.canvas) > 0) {
            ScenarioCanvas.setProgress(this.canvas, this.canvas.lastSelectionA
                    / ScenarioCanvas.getFadeSpeed());
            ScenarioCanvas.setScrollPos(this.canvas, Math.max(ScenarioCanvas.getSlideHeight(this.canvas), 0));
            this.canvas.repaint();
            sleep(ScenarioCanvas.getArcadeOffsetX());
        }

    }

    private void updateTrack() throws InterruptedException {
        if (ScenarioCanvas.getTrackState(this.canvas) == 1) {
            ScenarioCanvas.setSpeed(this.canvas, ScenarioCanvas.getScrollPos(this.canvas));
            if (ScenarioCanvas.getProgress(this.canvas) <= ScenarioCanvas.trackMin) {
                ScenarioCanvas.setTrackPos(this.canvas, ScenarioCanvas.trackMin);
                ScenarioCanvas.setScrollSpeed(this.canvas, -ScenarioCanvas.getScrollPos(this.canvas));
            }

            if (ScenarioCanvas.getProgress(this.canvas) >= ScenarioCanvas.trackMax) {
                ScenarioCanvas.setTrackPos(this.canvas, ScenarioCanvas.trackMax);
                ScenarioCanvas.setScrollSpeed(this.canvas, -ScenarioCanvas.getScrollPos(this.canvas));
            }

            ScenarioCanvas.setLastSpeed(this.canvas, ScenarioCanvas.getSpeed(this.canvas));
            if (ScenarioCanvas.getTrackPos(this.canvas) < 0) {
                ScenarioCanvas.resetTrackPos(this.canvas, 0);
                ScenarioCanvas.setTrackSpeed(this.canvas, -ScenarioCanvas.getSpeed(this.canvas));
            }

            if (ScenarioCanvas.getTrackPos(this.canvas) > ScenarioCanvas.getArrowSpeed()) {
                ScenarioCanvas.resetTrackPos(this.canvas, ScenarioCanvas.getArrowSpeed());
                ScenarioCanvas.setTrackSpeed(this.canvas, -ScenarioCanvas.getSpeed(this.canvas));
            }

            this.canvas.repaint();
        } else {
            if (ScenarioCanvas.getMode(this.canvas) == 2) {
                return;
            }

            if (ScenarioCanvas.getMode(this.canvas) == 3) {
                return;
            }
        }

        sleep(ScenarioCanvas.getArcadeOffsetX());
    }

    private void updateArcade() throws InterruptedException {
        if (!ScenarioCanvas.hasOptionLabels(this.canvas)) {
            int phase;
            if ((phase = (int) (System.currentTimeMillis()
                    % ScenarioCanvas.getArcadeArrowStepValue()
                    * (ScenarioCanvas.getArcadeArrowSize() << 1 << 1) / ScenarioCanvas
                    .getArcadeArrowStepValue())) > (ScenarioCanvas
                    .getArcadeArrowSize() << 1)) {
                phase = (ScenarioCanvas.getArcadeArrowSize() << 1 << 1) - phase;
            }

            if (phase - ScenarioCanvas.getArcadeArrowSize() == 0) {
                ScenarioCanvas.setArcadeOffset(this.canvas, ScenarioCanvas.getScrollSpeed(this.canvas)
                        / Math.abs(ScenarioCanvas.getScrollSpeed(this.canvas)));
            } else {
                ScenarioCanvas.setArcadeOffset(this.canvas, phase - ScenarioCanvas.getArcadeArrowSize());
            }

            this.canvas.repaint();
        }

        yield();
    }
}

/*
 * Runs the application lifecycle around one ScenarioCanvas. The first startApp loads settings,
 * shows a new canvas and starts its load task. Later startApp and pauseApp calls restart or stop
 * the music, and only when a game has started with sound on. destroyApp saves settings, stops and
 * closes the player, and raises the static flags that end the worker loops.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    public boolean started = false;

    public Display theDisplay;

    public static Main currentMidlet;

    private ScenarioCanvas canvas = null;

    public void startApp() {
        // startApp is called again after every pause, so this flag keeps the canvas and the load
        // task from being created twice.
        if (!this.started) {
            this.started = true;
            currentMidlet = this;
            this.theDisplay = Display.getDisplay(this);

            ScenarioCanvas.loadSettings();

            this.canvas = new ScenarioCanvas();
            this.theDisplay.setCurrent(this.canvas);
            this.canvas.startLoadTask();
        } else {
            this.canvas.redrawNeeded = false;
            if (ScenarioCanvas.gameStarted && ScenarioCanvas.soundEnabled) {
                if (ScenarioCanvas.player.getState() != Player.STARTED) {
                    this.canvas.startMusicTask();
                }
            }
        }
    }

    public void pauseApp() {
        if (ScenarioCanvas.gameStarted && ScenarioCanvas.soundEnabled) {
            if (ScenarioCanvas.player.getState() == Player.STARTED) {
                this.canvas.stopMusicTask();
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        ScenarioCanvas.saveSettings();
        if (ScenarioCanvas.gameStarted && ScenarioCanvas.player != null) {
            try {
                ScenarioCanvas.player.stop();
                ScenarioCanvas.player.close();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
        // introDone ends the blink task, quitRequested ends the menu animation task and freshStart
        // ends the game task.
        ScenarioCanvas.player = null;
        ScenarioCanvas.introDone = true;
        ScenarioCanvas.quitRequested = true;
        ScenarioCanvas.freshStart = true;
        notifyDestroyed();
    }
}

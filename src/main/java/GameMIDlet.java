import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the canvas, reads the text and the settings, shows the logos and the title,
 * and runs the canvas loop. The JAD's Sync-URL attribute is the server's address.
 */
public class GameMIDlet
extends MIDlet {

    private boolean started = false;

    /**
     * Called again when the app resumes. A connection screen that was up then reconnects.
     */
    public void startApp() {
        if (this.started) {
            if (BaseScreen.game.currentScreen == MainScreen.instance) {
                try {
                    BaseScreen.game.currentScreen = new MainScreen(1);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        this.started = true;
        try {
            ResourceLoader.midlet = this;
            Strings.load();
            BaseScreen.game = new GameCanvas(Display.getDisplay(this));
            ResourceLoader.loadSettings();
            BaseScreen.game.updateMainMenu();
            SyncService.instance.baseUrl = this.getAppProperty("Sync-URL");
            BaseScreen.game.currentScreen = new SplashScreen(0);
            BaseScreen.game.display.setCurrent(BaseScreen.game);
            new Thread(BaseScreen.game).start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pauseApp() {
        SyncService.instance.pause();
    }

    /**
     * Stops the sounds and the canvas loop.
     */
    public void destroyApp(boolean unconditional) {
        SoundManager.stopAll();
        BaseScreen.game = null;
    }
}

/*
 * Drives the real MIDlet end to end from JUnit, acting the way a user would: it chooses list items
 * by calling the canvas's commandAction and sends key presses through the emulated display. After
 * each action it polls shared static state, such as the current screen, log lines and session
 * fields, until the expected change appears. The device, its record store and the server are all
 * created once and kept for the whole run. Settings and the autoLogin flag saved by one test are
 * therefore still present in the next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * The jobs, run through the real MIDlet in MicroEmulator's headless device, with its JAD's
 * Sync-URL pointing at the stand-in server on a free port.
 */
public class GameMIDletTest {

    /**
     * Null until the first restart, so it also tells restart whether the emulator has been
     * launched yet.
     */
    static HttpServer server;

    /** Starts the MIDlet, or starts it again in the same device and record store. */
    static void restart() throws Exception {
        if (server == null) {
            server = GameServer.start(0);
            // The built JAD is copied with the server's actual port in place of 8080; for example,
            // port 54321 makes Sync-URL point at localhost:54321.
            Path jad = Files.createTempFile("tanks", ".jad");
            String text = new String(Files.readAllBytes(Paths.get("target/tanks.jad")), "UTF-8");
            Files.write(jad, text.replace("localhost:8080", "localhost:" + server.getAddress().getPort()).getBytes("UTF-8"));
            // Loading the MIDlet with the system class loader lets these tests read and set the
            // same static fields the MIDlet itself uses.
            Headless.main(new String[]{"--quiet", "--appclassloader", "system", "--propertiesjad", jad.toString(), "GameMIDlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Checks every 50 ms and fails once 15 seconds pass without the condition holding; an
        // exception thrown by the condition also ends the wait.
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void choose(List list, int index) {
        // Selecting the item and then handing SELECT_COMMAND to the canvas does what an IMPLICIT
        // list does on select, without the list having to be on screen.
        list.setSelectedIndex(index, true);
        BaseScreen.game.commandAction(List.SELECT_COMMAND, list);
    }

    static void waitForLog(final String line) throws Exception {
        // contains matches any line in the log, including one written earlier in the same run.
        waitFor(line, () -> MainScreen.logLines.contains(line));
    }

    /** From the title, Online; a key opens the login form, and OK logs in. */
    static void logIn() throws Exception {
        // The cast holds only while the splash screen is current, as it is right after restart.
        waitFor("the title", () -> ((SplashScreen) BaseScreen.game.currentScreen).stage == 1);
        // A login saved by another test would log in by itself.
        GameCanvas.autoLogin = false;
        // Index 0 stops any old sync worker and puts up a new MainScreen in mode 0.
        choose(GameCanvas.mainMenu, 0);
        waitFor("the prompt", () -> MainScreen.instance != null && MainScreen.instance.state == 1);
        display().keyPressed(Canvas.KEY_NUM5);
        waitFor("the login form", () -> display().getCurrent() == GameCanvas.loginForm);
        BaseScreen.game.nameField.setString("tester");
        BaseScreen.game.passwordField.setString("secret");
        // With okCommand, commandAction copies both fields, sets autoLogin, saves the settings and
        // sets the main screen's state to 2.
        BaseScreen.game.commandAction(BaseScreen.game.okCommand, GameCanvas.loginForm);
        waitForLog("Welcome, tester");
    }

    /**
     * Every test starts from a freshly started MIDlet, but in the same device and record store.
     */
    @Before
    public void start() throws Exception {
        restart();
    }

    @AfterClass
    public static void end() {
        SyncService.enabled = false;
    }

    @Test
    public void logosThenTitleThenAKeyShowsTheMainMenu() throws Exception {
        final SplashScreen splash = (SplashScreen) BaseScreen.game.currentScreen;
        Image frame = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        int[] corner = new int[1];
        // Painting into an offscreen image and reading its top-left pixel tells the two logos
        // apart by their backgrounds.
        assertEquals(2, splash.brandCount);
        BaseScreen.game.paint(frame.getGraphics());
        frame.getRGB(corner, 0, 1, 0, 0, 1, 1);
        // The mask drops the alpha byte that getRGB returns, so only the colour is compared.
        assertEquals("white behind the first logo", 0xFFFFFF, corner[0] & 0xFFFFFF);
        waitFor("the second logo", () -> splash.brandCount == 1);
        BaseScreen.game.paint(frame.getGraphics());
        frame.getRGB(corner, 0, 1, 0, 0, 1, 1);
        assertEquals("black behind the last logo", 0, corner[0] & 0xFFFFFF);
        waitFor("the title", () -> splash.stage == 1);
        assertTrue(BaseScreen.game.isShown());
        // Any key will do; keyPressed maps this one to bit 1.
        display().keyPressed(Canvas.KEY_NUM1);
        waitFor("the main menu", () -> display().getCurrent() == GameCanvas.mainMenu);
    }

    @Test
    public void settingsSurviveARestartAndEachStartCountsARun() throws Exception {
        // Both menu choices flip a flag and save it; the flags are then put back in memory, so
        // only the reloaded record can show flipped values after the restart.
        boolean music = SoundManager.musicEnabled;
        boolean vibration = SoundManager.vibrationEnabled;
        int used = ResourceLoader.trialUsed;
        choose(GameCanvas.mainMenu, 1);
        choose(GameCanvas.mainMenu, 2);
        SoundManager.musicEnabled = music;
        SoundManager.vibrationEnabled = vibration;
        restart();
        assertEquals(!music, SoundManager.musicEnabled);
        assertEquals(!music, SoundManager.effectsEnabled);
        assertEquals(!vibration, SoundManager.vibrationEnabled);
        // For example, with used at 3, saveSettings writes 4, and loadSettings on the restart
        // reads that 4 back.
        assertEquals(used + 1, ResourceLoader.trialUsed);
    }

    @Test
    public void logInSendTheResultExitComeBackAndLogOut() throws Exception {
        logIn();
        // takeReplies copies the id from a type-1 reply; a positive id is a granted session,
        // unlike the -2 that reset and logout leave.
        assertTrue(SyncService.instance.clientId > 0);
        // KEY_NUM0 sets bit 8192 in keyState for the screen to act on.
        display().keyPressed(Canvas.KEY_NUM0);
        waitForLog("Result -2 received");
        // actionMenu is the same list as onlineMenu, and its index 1 sets
        // MainScreen.exitRequested.
        choose(GameCanvas.actionMenu, 1);
        waitFor("the title", () -> BaseScreen.game.currentScreen instanceof SplashScreen);
        // Online again logs in by itself with the saved name, as a new session.
        choose(GameCanvas.mainMenu, 0);
        waitForLog("Welcome, tester");
        // getKeyCode gives this device's code for FIRE, which keyPressed turns into bit 64.
        display().keyPressed(BaseScreen.game.getKeyCode(Canvas.FIRE));
        waitFor("the action menu", () -> display().getCurrent() == GameCanvas.actionMenu);
        // Index 0 asks the sync service to log out.
        choose(GameCanvas.actionMenu, 0);
        waitForLog("Logged out");
        // takeReplies sets menuState to 0 once the service reports being logged out.
        waitFor("the prompt", () -> MainScreen.instance.menuState == 0 && SyncService.instance.isLoggedOut());
        // The key that opens the login form is spent: Back leaves the canvas up.
        display().keyPressed(Canvas.KEY_NUM5);
        waitFor("the login form", () -> display().getCurrent() == GameCanvas.loginForm);
        BaseScreen.game.commandAction(new Command("Back", Command.BACK, 2), GameCanvas.loginForm);
        waitFor("the canvas", () -> BaseScreen.game.isShown());
        // Half a second covers several 100 ms frames, time enough for the form to reopen if the
        // key bit were still set.
        Thread.sleep(500);
        assertTrue(BaseScreen.game.isShown());
    }

    @Test
    public void resumeReconnectsWithOneWorker() throws Exception {
        logIn();
        // Because the MIDlet has already started, startApp now only replaces the connection screen
        // with a new one in mode 1.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(1, MainScreen.instance.mode);
        waitForLog("Reconnected, code 102");
        // The log survives the screen being replaced.
        assertTrue(MainScreen.logLines.contains("Welcome, tester"));
        int workers = 0;
        // Each thread running SyncService.run adds one frame to the count, so a total of 1 shows
        // that pausing and resuming left no second worker.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                workers += frame.getClassName().equals("SyncService") && frame.getMethodName().equals("run") ? 1 : 0;
            }
        }
        assertEquals(1, workers);
    }
}

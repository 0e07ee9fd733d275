import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * The game's canvas. Its loop runs the current screen each frame, paint hands over to that screen,
 * and key presses become bits in keyState. It also owns the menus and the login form.
 */
public class GameCanvas
extends Canvas
implements Runnable, CommandListener {

    public static Vector renderList = new Vector();
    public static int screenWidth;
    public static int screenHeight;
    public static int tankCount = 4;
    public static PixelImage[] spinnerFrames;
    public static String deviceId = "";
    public static String clientInfo = "";
    public static boolean autoLogin = false;

    public static Form loginForm;
    public static List onlineMenu;
    public static List actionMenu;
    public static List mainMenu;

    public Display display;
    public BaseScreen currentScreen;
    public int keyState = 0;
    public String userName = "";
    public String password = "";

    public TextField nameField;
    public TextField passwordField;
    public Command okCommand;

    public GameCanvas(Display display) throws Exception {
        this.display = display;
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // The spinner is one image turned a quarter further in each frame.
        ResourceLoader.openPack("/resource1.pak");
        PixelImage spinner = new PixelImage("spinner.png");
        spinnerFrames = new PixelImage[]{spinner, new PixelImage(spinner, 90), new PixelImage(spinner, 180), new PixelImage(spinner, 270)};
        ResourceLoader.closePack();

        mainMenu = new List(Strings.get(150), List.IMPLICIT, new String[]{Strings.get(151), "", "", Strings.get(156)}, null);
        mainMenu.setCommandListener(this);
        this.updateMainMenu();
        onlineMenu = new List(Strings.get(165), List.IMPLICIT, new String[]{Strings.get(166), Strings.get(156), Strings.get(164)}, null);
        onlineMenu.setCommandListener(this);
        actionMenu = onlineMenu;
        loginForm = new Form(Strings.get(160));
        this.nameField = new TextField(Strings.get(161), "", 20, TextField.ANY);
        this.passwordField = new TextField(Strings.get(162), "", 20, TextField.PASSWORD);
        loginForm.append(this.nameField);
        loginForm.append(this.passwordField);
        this.okCommand = new Command(Strings.get(163), Command.OK, 1);
        loginForm.addCommand(this.okCommand);
        loginForm.addCommand(new Command(Strings.get(164), Command.BACK, 2));
        loginForm.setCommandListener(this);
    }

    /**
     * Clears the keys, the sprites and the session, so nothing of the last screen carries over.
     */
    public void reset() {
        this.keyState = 0;
        renderList = new Vector();
        SyncService.instance.clientId = -2;
        SyncService.instance.userName = "";
    }

    public void registerSprite(Animation sprite) {
        renderList.addElement(sprite);
    }

    /**
     * Replaces every occurrence of from. For example, ("a%Ub%U", "%U", "x") gives "axbx".
     */
    public static String replace(String text, String from, String to) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        for (int found; (found = text.indexOf(from, start)) >= 0; start = found + from.length()) {
            result.append(text.substring(start, found)).append(to);
        }
        return result.append(text.substring(start)).toString();
    }

    /**
     * Breaks the text at spaces into lines no wider than width. A word wider than width gets a
     * line of its own.
     */
    public static String[] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.stringWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Runs until the MIDlet drops this canvas. While the connection screen is up, it also takes
     * the sync service's replies.
     */
    public void run() {
        while (BaseScreen.game == this) {
            try {
                this.currentScreen.update();
                this.currentScreen.syncSprites();
                if (this.currentScreen == MainScreen.instance) {
                    this.takeReplies(MainScreen.instance);
                }
                Thread.sleep(100L);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A session reply (type 1) carries the client id. After an error (type 5) or a logout the
     * screen waits for a key; otherwise it offers the actions.
     */
    private void takeReplies(MainScreen screen) throws Exception {
        for (Packet packet; (packet = SyncService.instance.takeResponse()) != null; ) {
            if (packet.type == 1) {
                SyncService.instance.clientId = packet.clientId;
            }
            String text = packet.readString();
            if (text.length() > 0) {
                MainScreen.addLogLines(text);
            }
            screen.menuState = packet.type == 5 || SyncService.instance.isLoggedOut() ? 0 : 2;
        }
    }

    public void paint(Graphics graphics) {
        if (this.currentScreen != null) {
            this.currentScreen.paint(graphics);
        }
    }

    /**
     * FIRE sets 64, '*' 256, '#' 512, '0' 8192 and any other key 1.
     */
    protected void keyPressed(int keyCode) {
        int bit = 1;
        if (keyCode == KEY_STAR) {
            bit = 256;
        } else if (keyCode == KEY_POUND) {
            bit = 512;
        } else if (keyCode == KEY_NUM0) {
            bit = 8192;
        } else if (this.getGameAction(keyCode) == FIRE) {
            bit = 64;
        }
        this.keyState |= bit;
    }

    /**
     * The key that opened a form or a menu is spent, so the screen does not open it again.
     */
    protected void hideNotify() {
        this.keyState = 0;
    }

    public void updateMainMenu() {
        mainMenu.set(1, Strings.get(SoundManager.musicEnabled ? 152 : 153), null);
        mainMenu.set(2, Strings.get(SoundManager.vibrationEnabled ? 154 : 155), null);
    }

    public void commandAction(Command command, Displayable displayable) {
        try {
            if (displayable == mainMenu) {
                this.mainMenuAction(mainMenu.getSelectedIndex());
            } else if (displayable == onlineMenu) {
                if (onlineMenu.getSelectedIndex() == 0) {
                    SyncService.instance.requestLogout();
                } else if (onlineMenu.getSelectedIndex() == 1) {
                    MainScreen.exitRequested = true;
                }
                this.display.setCurrent(this);
            } else if (command == this.okCommand) {
                this.userName = this.nameField.getString();
                this.password = this.passwordField.getString();
                autoLogin = true;
                ResourceLoader.saveSettings();
                if (SyncService.instance.paused) {
                    SyncService.instance.stop();
                    SyncService.instance.start();
                }
                MainScreen.instance.state = 2;
                this.display.setCurrent(this);
            } else {
                this.display.setCurrent(this);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void mainMenuAction(int index) throws Exception {
        switch (index) {
            case 0: {
                // A worker left from the last session ends once it sees the service disabled.
                SyncService.instance.stop();
                this.currentScreen = new MainScreen(0);
                this.display.setCurrent(this);
                break;
            }
            case 1: {
                SoundManager.musicEnabled = !SoundManager.musicEnabled;
                SoundManager.effectsEnabled = SoundManager.musicEnabled;
                if (!SoundManager.musicEnabled) {
                    SoundManager.stopAll();
                }
                break;
            }
            case 2: {
                SoundManager.vibrationEnabled = !SoundManager.vibrationEnabled;
                break;
            }
            case 3: {
                GameMIDlet midlet = (GameMIDlet)ResourceLoader.midlet;
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                return;
            }
        }
        this.updateMainMenu();
        ResourceLoader.saveSettings();
    }
}

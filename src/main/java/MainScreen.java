/*
 * Builds the startup and online-status screen. The constructor loads the logo and tank images from
 * resource packs, then either prepares a reconnect (mode 1) or starts the sync service and seeds
 * the log with a version line. update then runs a small state machine: it tries one automatic
 * login, sends a pending reconnect packet, and maps key presses in state 1 to menus by menuState.
 * paint draws the log lines newest-first with a spinner, and addLogLines is the static way to
 * append wrapped text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainScreen
extends BaseScreen {
    public int state;
    public int menuState;
    public int mode = 0;

    public boolean connectPending = false;

    public boolean active = true;
    public Animation spinner;
    public static MainScreen instance;

    public static final Font font;
    public static int textY;
    public static int lineHeight;
    public static Vector logLines = new Vector();
    public Image logoImage;
    public Image[] tankImages;
    public static Vector splashImages;
    public static boolean showLogo;

    public static boolean exitRequested = false;

    public MainScreen(int mode) throws Exception {
        GameState.gameMode = 0;
        SyncService.enabled = true;
        try {
            // If the pack cannot be opened, the error is only printed and construction goes on.
            ResourceLoader.openPack("/resource1.pak");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.loadStage = 1;
        this.mode = mode;
        instance = this;
        try {
            byte[] data = ResourceLoader.readResource("splash0.png");
            this.logoImage = Image.createImage(data, 0, data.length);
            data = null;
            // Log text starts 2 px below the logo, replacing the centred position from the static
            // initializer.
            MainScreen.textY = this.logoImage.getHeight() + 2;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Mode 1 does not start the sync thread here; update sends the reconnect packet and
        // restarts the service. Other modes use state 2, which update turns into state 1 after its
        // one login attempt.
        if (mode == 1) {
            MainScreen.splashImages = new Vector();
            this.connectPending = true;
            this.state = 1;
            BaseScreen.game.display.setCurrent(BaseScreen.game);
        } else {
            SyncService.instance.start();
            this.state = 2;
            MainScreen.logLines = new Vector();
            // clientInfo joins the client version, the MIDlet-Version property and the platform
            // property; the auto-login packet in update carries it.
            GameCanvas.clientInfo = new StringBuffer().append("MGSClient: 1.9, Tnmt.: ").append(((MIDlet)ResourceLoader.midlet).getAppProperty("MIDlet-Version")).append(",").append(System.getProperty("microedition.platform")).toString();
            MainScreen.logLines.addElement(GameCanvas.replace(Strings.get(66), "%U", ((MIDlet)ResourceLoader.midlet).getAppProperty("MIDlet-Version")));
            // The login prompt line is added only when update will not attempt an automatic login,
            // which uses the same condition.
            if (!GameCanvas.autoLogin || BaseScreen.game.userName.equals("")) {
                MainScreen.logLines.addElement(Strings.get(67));
            }
            try {
                // On screens 80 px tall or less, the logo is hidden and text starts at the top.
                // splash0.png goes into splashImages instead.
                if (GameCanvas.screenHeight <= 80) {
                    MainScreen.textY = 2;
                    MainScreen.showLogo = false;
                    byte[] data = ResourceLoader.readResource("splash0.png");
                    MainScreen.splashImages.addElement(Image.createImage(data, 0, data.length));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            ResourceLoader.openPack("/resource2.pak");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // One image per tank, read as 07tank0.png, 07tank1.png and so on. The first read that
        // fails ends the loop and leaves the remaining slots null.
        this.tankImages = new Image[GameCanvas.tankCount];
        int index = 0;
        try {
            for (index = 0; index < this.tankImages.length; ++index) {
                byte[] data = ResourceLoader.readResource(new StringBuffer().append("07tank").append(index).append(".png").toString());
                this.tankImages[index] = Image.createImage(data, 0, data.length);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.spinner = new Animation(this, GameCanvas.spinnerFrames, 2);
        ResourceLoader.closePack();
        // With showLogo false, text starts at 2 px whatever logo height was set above.
        if (!MainScreen.showLogo) {
            MainScreen.textY = 2;
        }
    }

    public static void addLogLines(String text) {
        String[] lines = GameCanvas.wrapText(text, GameCanvas.screenWidth, font);
        // Wrapped lines are added in reverse because paint draws from the last element down. For
        // lines A then B, the vector gets B then A, so A is shown above B.
        for (int i = lines.length - 1; i > -1; --i) {
            MainScreen.logLines.addElement(lines[i]);
        }
    }
    
    public void update() {
        // The exit request is handled on the next update. Sprite state and images are released,
        // and a SplashScreen in mode 10 takes over; that mode skips the brand logos.
        if (exitRequested) {
            exitRequested = false;
            this.clearSprites();
            BaseScreen.game.currentScreen = new SplashScreen(10);
            return;
        }
        // The frame wraps at spinnerFrames.length; with 4 frames it runs 0, 1, 2, 3, 0.
        this.spinner.frame = (this.spinner.frame + 1) % GameCanvas.spinnerFrames.length;
        if (this.state == 2) {
            // clientId is still -2 at this point, so isLoggedOut stays true and the worker posts
            // this packet to the login URL. Setting the service's userName first keeps the session
            // name in step with the request.
            if (GameCanvas.autoLogin && !BaseScreen.game.userName.equals("")) {
                try {
                    MainScreen.addLogLines(GameCanvas.replace(Strings.get(69), "%U", BaseScreen.game.userName));
                    MainScreen.addLogLines(Strings.get(58));
                    Packet packet = new Packet(1, -2, 1);
                    packet.writeString(BaseScreen.game.userName);
                    packet.writeString(BaseScreen.game.password);
                    packet.writeString(GameCanvas.deviceId);
                    packet.writeString(GameCanvas.clientInfo);
                    packet.writeBoolean(false);
                    SyncService.instance.userName = BaseScreen.game.userName;
                    SyncService.instance.send(packet);
                    // menuState 4 keeps the spinner visible and waits for key 64 to open the
                    // action menu.
                    this.menuState = 4;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // State 2 lasts a single update, so the automatic login is attempted at most once.
            this.state = 1;
        }
        if (this.mode == 1 && this.connectPending) {
            try {
                // send only queues the packet in outbox, and stop and start do not clear outbox,
                // so a worker cycle still posts it. stop joins the running worker, so this update
                // waits until that worker's cycle ends.
                Packet packet = new Packet(2, SyncService.instance.clientId, 3);
                packet.writeInt(102);
                SyncService.instance.send(packet);
                this.connectPending = false;
                SyncService.instance.stop();
                SyncService.instance.start();
                this.menuState = 4;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Keys 256 or 512 append the last sync cycle length to the log instead of acting on the
        // menu. keyState is cleared so the same press is not handled again.
        if ((BaseScreen.game.keyState & 256) != 0 || (BaseScreen.game.keyState & 512) != 0) {
            BaseScreen.game.keyState = 0;
            MainScreen.logLines.addElement(new StringBuffer().append(Strings.get(101)).append(SyncService.instance.lastCycleMs).append("ms").toString());
        } else {
            // Any key in state 1 acts by menuState. In 0 it opens the login form when logged out
            // and the online menu otherwise. In 2, key 64 opens the action menu, and key 8192
            // sends lastResult back and moves to 4. In 4, only key 64 acts.
            if (this.state == 1 && BaseScreen.game.keyState != 0) {
                switch (this.menuState) {
                    case 0: {
                        if (SyncService.instance.isLoggedOut()) {
                            BaseScreen.game.display.setCurrent(GameCanvas.loginForm);
                            break;
                        }
                        BaseScreen.game.display.setCurrent(GameCanvas.onlineMenu);
                        break;
                    }
                    case 2: {
                        if ((BaseScreen.game.keyState & 64) != 0) {
                            BaseScreen.game.keyState = 0;
                            BaseScreen.game.display.setCurrent(GameCanvas.actionMenu);
                            break;
                        }
                        if ((BaseScreen.game.keyState & 8192) != 0) {
                            try {
                                Packet packet = new Packet(3, SyncService.instance.clientId, 8);
                                packet.writeInt(SyncService.instance.lastResult);
                                SyncService.instance.send(packet);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            MainScreen.logLines.addElement(Strings.get(83));
                            this.menuState = 4;
                            BaseScreen.game.keyState = 0;
                        }
                        break;
                    }
                    case 4: {
                        if ((BaseScreen.game.keyState & 64) == 0) break;
                        BaseScreen.game.keyState = 0;
                        BaseScreen.game.display.setCurrent(GameCanvas.actionMenu);
                    }
                }
            }
        }
        // serviceRepaints waits until the queued paint has run, so each frame is drawn with the
        // state this update left.
        BaseScreen.game.repaint();
        BaseScreen.game.serviceRepaints();
    }

    public void clearSprites() {
        // Unlike the base version, this also empties the add and remove queues, drops the static
        // instance and releases the logo and splash images. The next screen therefore starts with
        // no sprite state.
        BaseScreen.activeSprites = new Vector();
        GameCanvas.renderList = new Vector();
        BaseScreen.spritesToAdd = new Vector();
        BaseScreen.spritesToRemove = new Vector();
        MainScreen.instance = null;
        this.logoImage = null;
        MainScreen.splashImages = new Vector();
    }

    /**
     * The log is drawn from the newest entry down, one font height per
     * line. The spinner is drawn top-right whenever menuState is not 0.
     */
    public void paint(Graphics graphics) {
        // The whole screen is cleared to black first, so any state other than 1 shows a blank
        // screen.
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        switch (this.state) {
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.logoImage != null && MainScreen.showLogo) {
                    graphics.drawImage(this.logoImage, GameCanvas.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
                }
                graphics.setColor(5613597);
                graphics.setFont(font);
                int line = 0;
                // i walks from the newest entry to the oldest while line counts up. Each row sits
                // at textY + lineHeight * line, for example 2, 14, 26 with a 12 px font.
                for (int i = MainScreen.logLines.size() - 1; i > -1; --i, ++line) {
                    graphics.setColor(5613597);
                    graphics.drawString((String)MainScreen.logLines.elementAt(i), GameCanvas.screenWidth / 2, MainScreen.textY + MainScreen.lineHeight * line, Graphics.HCENTER | Graphics.TOP);
                }
                if (this.menuState == 0) break;
                // The spinner's right edge touches the screen's right edge.
                this.spinner.draw(graphics, GameCanvas.screenWidth - this.spinner.width, 0);
            }
        }
    }

    static {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The starting textY centres one line vertically: an 80 px screen with a 12 px font gives
        // 40 - 6 = 34. The constructor replaces it. screenHeight is read when this class is
        // initialized.
        textY = GameCanvas.screenHeight / 2 - MainScreen.font.getHeight() / 2;
        lineHeight = MainScreen.font.getHeight();
        splashImages = new Vector();
        showLogo = true;
    }
}

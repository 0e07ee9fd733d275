/*
 * Startup screen with two stages. Stage 0 shows brand logos one after another, 1.5 s each. Stage 1
 * shows the splash picture with a blinking prompt and, when not registered, trial info. The
 * constructor resets the game and halts network traffic by disabling SyncService and emptying its
 * queues. update moves between stages by time and, on any key in stage 1, hands the display to the
 * main menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen
extends BaseScreen {
    public Vector brandImages = new Vector();
    public long startTime = 0L;
    public int brandCount;
    public int initialBrandCount = 0;
    public int stage = 0;
    public int frameCount;
    public PixelImage splashImage;

    public PixelImage anyKeyImage;

    public boolean blinkOn = true;

    public SplashScreen(int mode) {
        try {
            // Failures in the reset are ignored so the splash still loads.
            BaseScreen.game.reset();
            SyncService.enabled = false;
            SyncService.instance.outbox = new Vector();
            SyncService.instance.inbox = new Vector();
        }
        catch (Exception e) {
            // ignored
        }
        this.brandImages = new Vector();
        try {
            ResourceLoader.openPack("/resource1.pak");
            this.anyKeyImage = new PixelImage("anykey.png");
            this.splashImage = new PixelImage("splash1.png");
            // Mode 10 loads no logos, so the screen goes straight to stage 1 with the music
            // started.
            if (mode != 10) {
                int index = 0;
                Image image = null;
                // Loads brand logos until one is missing; the failing load leaves the try block.
                while (true) {
                    image = Image.createImage(new StringBuffer().append("/brand").append(index).append(".png").toString());
                    this.brandImages.addElement(image);
                    ++index;
                    ++this.brandCount;
                }
            }
            SoundManager.play(0, 1);
            this.stage = 1;
        }
        catch (Exception e) {
            // ignored
        }
        // brandCount is recounted from the vector, and initialBrandCount keeps the total for
        // paint's background choice.
        this.brandCount = this.brandImages.size();
        this.initialBrandCount = this.brandCount;
        // startTime marks the start of the first logo's 1500 ms.
        this.startTime = System.currentTimeMillis();
    }

    public void paint(Graphics graphics) {
        switch (this.stage) {
            case 0: {
                Image image = (Image)this.brandImages.elementAt(0);
                // Black behind the last logo when more than one was shown; white otherwise.
                if (this.brandCount == 1 && this.initialBrandCount > 1) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(0xFFFFFF);
                }
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.drawImage(image, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The splash is centred with halving shifts; a 128 px screen and a 96 px image
                // give x = 64 - 48 = 16.
                this.splashImage.draw(graphics, (GameCanvas.screenWidth >> 1) - (this.splashImage.width >> 1), (GameCanvas.screenHeight >> 1) - (this.splashImage.height >> 1));
                if (!ResourceLoader.registered) {
                    int textY = 45;
                    graphics.setColor(0xFFFFFF);
                    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    graphics.setFont(font);
                    graphics.drawString(Strings.get(143), GameCanvas.screenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
                    // The remaining count shown is trialLimit - trialUsed - 1; a limit of 5 with 2
                    // used shows 2. This line sits one font height plus 2 px below the first line
                    // at y 45.
                    graphics.drawString(Strings.format(145, new String[]{new StringBuffer().append("").append(ResourceLoader.trialLimit - ResourceLoader.trialUsed - 1).toString()}), GameCanvas.screenWidth >> 1, textY + font.getHeight() + 2, Graphics.HCENTER | Graphics.TOP);
                }
                // frameCount advances in update. With one paint per update, the prompt flips on
                // each frame count divisible by 3, so it stays on for three frames and off for
                // three.
                if (this.frameCount % 3 == 0) {
                    this.blinkOn = !this.blinkOn;
                }
                if (!this.blinkOn) break;
                // Subtraction binds tighter than the shift, so this is (screenWidth - width) / 2,
                // which centres the prompt horizontally.
                this.anyKeyImage.draw(graphics, GameCanvas.screenWidth - this.anyKeyImage.width >> 1, 46);
            }
        }
    }

    public void update() {
        ++this.frameCount;
        // After 1500 ms, the front logo is dropped and the timer restarts. Once the last logo is
        // gone, the music starts and stage 1 begins; three logos reach stage 1 after about 4.5 s.
        if (this.stage == 0 && System.currentTimeMillis() - this.startTime >= 1500L) {
            this.brandImages.removeElementAt(0);
            this.startTime = System.currentTimeMillis();
            --this.brandCount;
            if (this.brandCount == 0) {
                SoundManager.play(0, 1);
                this.stage = 1;
            }
        }
        if (this.stage == 1 && BaseScreen.game.keyState != 0) {
            BaseScreen.game.keyState = 0;
            BaseScreen.game.display.setCurrent(GameCanvas.mainMenu);
        }
        // Drawing happens only while the canvas is shown, so painting stops once the main menu is
        // current.
        if (BaseScreen.game.isShown()) {
            BaseScreen.game.repaint();
            BaseScreen.game.serviceRepaints();
        }
    }
}

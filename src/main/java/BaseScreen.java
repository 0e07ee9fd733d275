/*
 * Base class for screens that the game loop drives: subclasses override update and paint. Sprite
 * changes are queued in spritesToAdd and spritesToRemove, and syncSprites later applies them to
 * activeSprites and the canvas render list. The lists are static, so every screen shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BaseScreen {

    public static GameCanvas game;

    public static Vector activeSprites = new Vector();

    public static Vector spritesToAdd = new Vector();

    public static Vector spritesToRemove = new Vector();
    public int loadStage = 0;

    public void update() {
    }

    public void paint(Graphics graphics) {
    }

    /**
     * Removals run before additions, so a sprite queued in both lists ends up active. Each loop
     * takes element 0 until its queue is empty.
     */
    public void syncSprites() {
        while (spritesToRemove.size() > 0) {
            Animation sprite = (Animation)spritesToRemove.elementAt(0);
            activeSprites.removeElement(sprite);
            GameCanvas.renderList.removeElement(sprite);
            spritesToRemove.removeElement(sprite);
        }
        while (spritesToAdd.size() > 0) {
            Animation sprite = (Animation)spritesToAdd.elementAt(0);
            activeSprites.addElement(sprite);
            BaseScreen.game.registerSprite(sprite);
            spritesToAdd.removeElement(sprite);
        }
    }

    public void addSprite(Animation sprite) {
        BaseScreen.spritesToAdd.addElement(sprite);
    }

    public void removeSprite(Animation sprite) {
        spritesToRemove.addElement(sprite);
    }

    public void clearSprites() {
        // Only the active and render lists are replaced here; queued additions and removals
        // survive unless a subclass resets them too.
        activeSprites = new Vector();
        GameCanvas.renderList = new Vector();
    }
}

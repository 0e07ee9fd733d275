import javax.microedition.lcdui.Graphics;

/**
 * A sprite: a list of frames of which one, frame, is drawn.
 */
public class Animation {

    public PixelImage[] frames;
    public int frame = 0;
    public int width;

    /**
     * The screen and the layer are the sprite's owner and its place in the render list; the
     * spinner is drawn by its screen, so neither is kept.
     */
    public Animation(BaseScreen screen, PixelImage[] frames, int layer) {
        this.frames = frames;
        this.width = frames[0].width;
    }

    public void draw(Graphics graphics, int x, int y) {
        this.frames[this.frame].draw(graphics, x, y);
    }
}

/*
 * Keeps an image as 16-bit ARGB 4444 pixels, read once from a resource through DirectGraphics, and
 * blits them with a transform. The copy constructor shares the source image's pixel array and
 * changes only the transform, so flipped or rotated variants reuse one buffer.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PixelImage
{

    public short[] pixels;
    public int transform;

    public short width;
    public short height;

    public int pixelFormat = DirectGraphics.TYPE_USHORT_4444_ARGB;
    
    public PixelImage(PixelImage image, int transform)
    {
        pixels = image.pixels;
        this.transform = transform;

        width = image.width;
        height = image.height;
    }

    public PixelImage(String name)
        throws Exception
    {
        byte[] data = ResourceLoader.readResource(name);

        Image image = DirectUtils.createImage(data, 0, data.length);
        data = null;
        width = (short)image.getWidth();
        height = (short)image.getHeight();

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());

        // Pixels are stored row-major with a scan length equal to the width; a 10x8 image needs 80
        // shorts.
        pixels = new short[width * height];
        directGraphics.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public void draw(Graphics graphics, int x, int y)
    {
        // Blits the cached pixel data at (x, y) with the stored transform.
        DirectUtils.getDirectGraphics(graphics).drawPixels
        (
            pixels,
            true,
            0, 
            width, 
            x,
            y,
            width, 
            height, 
            transform,
            pixelFormat
        );
    }
}

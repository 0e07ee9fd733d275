/*
 * Stand-in for the Nokia UI API, which no registry serves: only the members this project calls,
 * done with MIDP 2.0 calls (getRGB, drawRGB). Pixels are in the 4444 ARGB format only. A
 * mutable image's Graphics is matched to its image through MicroEmulator's getImage().
 */
package com.nokia.mid.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils implements DirectGraphics {

    /** Mutable image made by createImage, mapped to the decoded image with its alpha. */
    private static Hashtable decoded = new Hashtable();

    private Graphics graphics;

    private DirectUtils(Graphics graphics) {
        this.graphics = graphics;
    }

    /** A mutable image showing the decoded data; getPixels reads the decoded pixels. */
    public static Image createImage(byte[] data, int offset, int length) {
        Image source = Image.createImage(data, offset, length);
        Image image = Image.createImage(source.getWidth(), source.getHeight());
        image.getGraphics().drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
        decoded.put(image, source);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectUtils(graphics);
    }

    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        Image source;
        try {
            source = (Image) decoded.get(graphics.getClass().getMethod("getImage").invoke(graphics));
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Not the Graphics of an image made by createImage");
        }
        int[] argb = new int[width * height];
        source.getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((c >>> 16 & 0xF000) | (c >>> 12 & 0x0F00)
                        | (c >>> 8 & 0x00F0) | (c >>> 4 & 0x000F));
            }
        }
    }

    /** Flips first, then rotates counter-clockwise, as the manipulation value asks. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format) {
        int rotation = manipulation & 0x1FF;
        boolean sideways = rotation == ROTATE_90 || rotation == ROTATE_270;
        int outWidth = sideways ? height : width;
        int outHeight = sideways ? width : height;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                int p = pixels[offset + row * scanlength + col];
                int c = (p & 0xF000) << 12 | (p & 0x0F00) << 8 | (p & 0x00F0) << 4 | (p & 0x000F);
                c |= c << 4;
                if (!transparency) {
                    c |= 0xFF000000;
                }
                int u = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int v = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                int outX = u, outY = v;
                if (rotation == ROTATE_90) {
                    outX = v;
                    outY = width - 1 - u;
                } else if (rotation == ROTATE_180) {
                    outX = width - 1 - u;
                    outY = height - 1 - v;
                } else if (rotation == ROTATE_270) {
                    outX = height - 1 - v;
                    outY = u;
                }
                argb[outY * outWidth + outX] = c;
            }
        }
        graphics.drawRGB(argb, 0, outWidth, x, y, outWidth, outHeight, transparency);
    }
}

/*
 * Stand-in for the phone's MIDP runtime: an image, either decoded from PNG data (immutable, with
 * alpha) or created blank to be drawn on (mutable, opaque, white at first).
 */
package javax.microedition.lcdui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class Image {
    final int width;
    final int height;
    // ARGB row by row; a mutable image keeps only the RGB bits
    final int[] pixels;
    private final boolean mutable;

    private Image(int width, int height, int[] pixels, boolean mutable) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.mutable = mutable;
    }

    public static Image createImage(int width, int height) {
        // MIDP throws IllegalArgumentException for a width or height of zero or less; here zero
        // gives an empty image.
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xFFFFFF);
        return new Image(width, height, pixels, true);
    }

    public static Image createImage(byte[] data, int offset, int length) {
        BufferedImage decoded;
        try {
            decoded = ImageIO.read(new ByteArrayInputStream(data, offset, length));
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
        int w = decoded.getWidth();
        int h = decoded.getHeight();
        return new Image(w, h, decoded.getRGB(0, 0, w, h, null, 0, w), false);
    }

    public Graphics getGraphics() {
        return new Graphics(pixels, width, height);
    }

    /**
     * Copies a region as ARGB. The region must lie inside the image.
     */
    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int w, int h) {
        if (x < 0 || y < 0 || x + w > width || y + h > height) {
            throw new IllegalArgumentException("region outside the " + width + "x" + height + " image");
        }
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int pixel = pixels[(y + row) * width + x + col];
                rgbData[offset + row * scanlength + col] = mutable ? 0xFF000000 | pixel : pixel;
            }
        }
    }

    Image copy() {
        return new Image(width, height, (int[]) pixels.clone(), mutable);
    }
}

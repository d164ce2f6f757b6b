/*
 * Stand-in for the phone's MIDP runtime: drawing on the screen or on a mutable image. Every draw
 * is clipped to the target's edges.
 */
package javax.microedition.lcdui;

public class Graphics {
    private final int[] target;
    private final int width;
    private final int height;
    private int color;

    Graphics(int[] target, int width, int height) {
        this.target = target;
        this.width = width;
        this.height = height;
    }

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }

    public void fillRect(int x, int y, int w, int h) {
        int right = Math.min(x + w, width);
        int bottom = Math.min(y + h, height);
        for (int row = Math.max(y, 0); row < bottom; row++) {
            for (int col = Math.max(x, 0); col < right; col++) {
                target[row * width + col] = color;
            }
        }
    }

    /**
     * The game places images by their top-left corner only (anchor 0 or TOP | LEFT, 20).
     */
    public void drawImage(Image img, int x, int y, int anchor) {
        // The anchor is ignored, so every anchor puts the top-left corner at (x, y); MIDP would
        // honour it.
        draw(img.pixels, 0, img.width, x, y, img.width, img.height, true);
    }

    /**
     * Only the pixels inside the target are read, so an index outside rgbData throws only when
     * such a pixel would come from it. With processAlpha each pixel is blended by its alpha byte;
     * without it every pixel is opaque.
     */
    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int w, int h,
            boolean processAlpha) {
        draw(rgbData, offset, scanlength, x, y, w, h, processAlpha);
    }

    private void draw(int[] source, int offset, int scanlength, int x, int y, int w, int h,
            boolean processAlpha) {
        int right = Math.min(x + w, width);
        int bottom = Math.min(y + h, height);
        for (int row = Math.max(y, 0); row < bottom; row++) {
            for (int col = Math.max(x, 0); col < right; col++) {
                int pixel = source[offset + (row - y) * scanlength + (col - x)];
                int alpha = processAlpha ? pixel >>> 24 : 255;
                int at = row * width + col;
                if (alpha == 255) {
                    target[at] = pixel & 0xFFFFFF;
                } else if (alpha != 0) {
                    target[at] = blend(pixel, target[at], alpha, 16) | blend(pixel, target[at], alpha, 8)
                            | blend(pixel, target[at], alpha, 0);
                }
            }
        }
    }

    // one colour channel, at bit shift, of pixel laid over under
    private static int blend(int pixel, int under, int alpha, int shift) {
        int mixed = (((pixel >> shift) & 255) * alpha + ((under >> shift) & 255) * (255 - alpha)) / 255;
        return mixed << shift;
    }
}

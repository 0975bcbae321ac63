/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves, built on
 * MicroEmulator's Java SE images: transparent images, and the DirectGraphics of a Graphics.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {

    /** A mutable image whose pixels all start as argb; 0 is fully transparent. */
    public static Image createImage(int width, int height, int argb) {
        return new ArgbImage(width, height, argb);
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    /** MicroEmulator's mutable images are opaque; this one keeps alpha. */
    private static final class ArgbImage extends J2SEMutableImage {
        private final BufferedImage pixels;

        ArgbImage(int width, int height, int argb) {
            super(1, 1);
            pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            int[] row = new int[width];
            java.util.Arrays.fill(row, argb);
            for (int y = 0; y < height; y++) {
                pixels.setRGB(0, y, width, 1, row, 0, width);
            }
        }

        public Graphics getGraphics() {
            Graphics2D g = pixels.createGraphics();
            g.setClip(0, 0, getWidth(), getHeight());
            return new J2SEDisplayGraphics(g, this);
        }

        public java.awt.Image getImage() {
            return pixels;
        }

        public int getWidth() {
            return pixels.getWidth();
        }

        public int getHeight() {
            return pixels.getHeight();
        }

        public void getRGB(int[] argb, int offset, int scanlength, int x, int y, int width, int height) {
            pixels.getRGB(x, y, width, height, argb, offset, scanlength);
        }
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            if (manipulation == 0) {
                g.drawImage(img, x, y, anchor);
                return;
            }
            int w = img.getWidth();
            int h = img.getHeight();
            int[] argb = new int[w * h];
            img.getRGB(argb, 0, w, 0, 0, w, h);
            Image turned = transform(argb, w, h, manipulation, true);
            g.drawImage(turned, x, y, anchor);
        }

        /**
         * In this stub the format argument is ignored and every short is decoded as ARGB 4444,
         * unlike the Nokia UI API, whose drawPixels also accepts other 16-bit formats such as
         * TYPE_USHORT_444_RGB and TYPE_USHORT_565_RGB and reads the pixels in the format passed.
         */
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
            if (width <= 0 || height <= 0) {
                return;
            }
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col];
                    argb[row * width + col] = (((p >> 12) & 0xF) * 0x11 << 24) | (((p >> 8) & 0xF) * 0x11 << 16)
                            | (((p >> 4) & 0xF) * 0x11 << 8) | ((p & 0xF) * 0x11);
                }
            }
            // drawImage clips to the target where drawRGB would throw.
            g.drawImage(transform(argb, width, height, manipulation, transparency), x, y, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * In this stub the format argument is ignored and the pixels are always written as ARGB
         * 4444, unlike the Nokia UI API, whose getPixels fills the array in whichever supported
         * format is asked for.
         */
        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
            int[] argb = new int[width * height];
            ((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x, y, width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = argb[row * width + col];
                    pixels[offset + row * scanlength + col] = (short) (((p >>> 28) << 12) | (((p >> 20) & 0xF) << 8)
                            | (((p >> 12) & 0xF) << 4) | ((p >> 4) & 0xF));
                }
            }
        }

        public void setARGBColor(int argbColor) {
            g.setColor(argbColor & 0xFFFFFF);
            ((J2SEDisplayGraphics) g).getGraphics().setColor(new Color(argbColor, true));
        }

        /** Flips first, then turns counter-clockwise by the degrees in the low bits. */
        private static Image transform(int[] argb, int width, int height, int manipulation, boolean transparency) {
            int degrees = manipulation & 0x1FF;
            boolean across = degrees == 90 || degrees == 270;
            int outW = across ? height : width;
            int outH = across ? width : height;
            int[] out = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                    int sy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                    int dx = col;
                    int dy = row;
                    if (degrees == 90) {
                        dx = row;
                        dy = width - 1 - col;
                    } else if (degrees == 180) {
                        dx = width - 1 - col;
                        dy = height - 1 - row;
                    } else if (degrees == 270) {
                        dx = height - 1 - row;
                        dy = col;
                    }
                    int p = argb[sy * width + sx];
                    out[dy * outW + dx] = transparency ? p : p | 0xFF000000;
                }
            }
            return Image.createRGBImage(out, outW, outH, true);
        }
    }
}

/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: the members
 * the game calls. DirectUtils.getDirectGraphics hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;
    int TYPE_USHORT_4444_ARGB = 4444;

    /** Draws the image with a flip and rotation as drawPixels applies them. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Draws ARGB 4444 pixels at x, y after the flips and the counter-clockwise rotation. */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    /** Reads the image this graphics draws on into ARGB 4444 pixels, alpha kept. */
    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    /** Sets the colour, alpha included, of the following fillRect and drawRect. */
    void setARGBColor(int argbColor);
}

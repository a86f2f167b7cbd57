/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: the two
 * drawing calls the game makes. DirectUtils.getDirectGraphics hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /**
     * manipulation: 0, 90, 180 or 270 (turns counter-clockwise), 8192 (mirror left-right) or
     * 16384 (mirror top-bottom).
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /**
     * format 444: each short holds 4 bits each of red, green and blue (0x0RGB).
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
            int manipulation, int format);
}

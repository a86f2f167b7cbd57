/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: draws the
 * DirectGraphics calls through MIDP 2.0 Graphics.drawRegion and Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform;
                // Unlike the Nokia API, this stub turns combined manipulations, such as a mirror
                // plus a turn, into no transform.
                switch (manipulation) {
                    case 90:
                        transform = Sprite.TRANS_ROT270;
                        break;
                    case 180:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    case 270:
                        transform = Sprite.TRANS_ROT90;
                        break;
                    case 8192:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case 16384:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    default:
                        transform = Sprite.TRANS_NONE;
                        break;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        // Unlike the Nokia API, this stub ignores transparency, manipulation and
                        // format: every pixel is read as 444 and drawn opaque and unturned.
                        int p = pixels[offset + row * scanlength + col];
                        rgb[row * width + col] = 0xff000000 | (p & 0xf00) * 0x1100 | (p & 0xf0) * 0x110 | (p & 0xf) * 0x11;
                    }
                }
                g.drawRGB(rgb, 0, width, x, y, width, height, false);
            }
        };
    }
}

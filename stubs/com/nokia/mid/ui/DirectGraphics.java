// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only what SpriteLayer calls, in the pixel format it uses (4444: 4 bits each of alpha, red, green, blue).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    // The pixels of the image this Graphics draws on: MicroEmulator's Graphics hands it out through
    // getImage() (org.microemu.device.DisplayGraphics, which the MIDlet's class loader keeps apart)
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        Image image;
        try {
            image = (Image)graphics.getClass().getMethod("getImage", new Class[0]).invoke(graphics, new Object[0]);
        } catch(Exception e) {
            throw new RuntimeException(e.toString());
        }
        image.getRGB(argb, 0, width, x, y, width, height);
        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short)((c >>> 16 & 0xf000) | (c >> 12 & 0xf00) | (c >> 8 & 0xf0) | (c >> 4 & 0xf));
            }
        }
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12 & 0xf) * 0x11 : 0xff;
                argb[row * width + col] = a << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
            }
        }
        graphics.drawRGB(argb, 0, width, x, y, width, height, transparency);
    }
}

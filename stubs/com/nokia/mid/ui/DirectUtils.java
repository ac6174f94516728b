/*
 * Stand-in for the phone maker's UI extension (com.nokia.mid.ui), which no registry serves: a small
 * replacement written for the members the game calls, on top of MIDP's own Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int transform = Sprite.TRANS_NONE;
				boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
				boolean v = (manipulation & FLIP_VERTICAL) != 0;
				if (h && v) {
					transform = Sprite.TRANS_ROT180;
				} else if (h) {
					transform = Sprite.TRANS_MIRROR;
				} else if (v) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}

			public void setARGBColor(int argb) {
				// MIDP's Graphics has no alpha, so only the colour is kept.
				g.setColor(argb & 0xFFFFFF);
			}
		};
	}
}

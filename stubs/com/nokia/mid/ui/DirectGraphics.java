/*
 * Stand-in for the phone maker's UI extension (com.nokia.mid.ui), which no registry serves: only
 * the flips and the colour call the game uses. DirectUtils holds the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	void setARGBColor(int argb);
}

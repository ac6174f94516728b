import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The list, menu and dialog widget, and the text helpers every screen uses. Layout 0 is a list
 * menu, 1 the text of a dialog, 4 and 5 popup menus on their own panel fitted to their content.
 * Its content is cut into rows (items, wrapped text, icons) below a fixed header and title.
 */
public class TextWrapper {
	/** The shared widget the screens measure item rows with. */
	public static TextWrapper selector;
	/** The screen that labels and enables the items. */
	public static GameView owner;

	private static final int MARGIN = 4;
	private static final int GAP = 4;
	private static final int BAR_WIDTH = 40;
	private static final int BAR_HEIGHT = 8;

	private static TextLabel defaultTitle = style(Font.STYLE_BOLD);
	private static TextLabel defaultItem = style(Font.STYLE_PLAIN);

	/** Colour of the bar behind the selected item. */
	public int highlightColor = 0x0987b4;

	private int type;
	private int id;
	private int param;
	private int x;
	private int y;
	private int w;
	private int h;
	private int align = Graphics.HCENTER;
	private int spacing = 2;
	private TextLabel titleStyle;
	private TextLabel itemStyle;
	private TextLabel selectedStyle;
	private String titleText;
	private Image titleImage;
	private int titleAlign;
	private String headerText;
	private TextStyle headerIcon;
	private int headerAlign;

	private Vector items = new Vector();
	/** Line i of a text layout: its String, its TextStyle icon, or null. */
	private Vector lines = new Vector();
	/** MenuItem, String (a line of text) or TextStyle (an icon), in drawing order. */
	private Vector rows = new Vector();
	/** Top of each row below the title, and one past the last. */
	private int[] rowTops = new int[1];
	/** Set when the rows need laying out again. */
	private boolean dirty = true;
	/** First row shown. */
	private int top;
	/** Index of the selected item, -1 for none. */
	private int selected = -1;
	private MenuItem activated;
	/** The blink clock. */
	private int time;

	/** The default style: white text in the medium system font. */
	private static TextLabel style(int fontStyle) {
		try {
			return new TextLabel(null, null, Font.getFont(Font.FACE_SYSTEM, fontStyle, Font.SIZE_MEDIUM), 0, 0xFFFFFF);
		} catch (IOException e) {
			return null;
		}
	}

	/** Creates the selector, the widget the screens measure item rows with. */
	public static void init() {
		selector = new TextWrapper();
	}

	public static void setOwner(GameView owner) {
		TextWrapper.owner = owner;
	}

	/** Clears the items and lines for a layout of type, with room for count items. */
	public void setLayout(int type, int count, int param) {
		release();
		this.type = type;
		this.param = param;
		items.ensureCapacity(count);
		top = 0;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	/** Kind 0 a selectable item, 1 static text; the first selectable one starts selected. */
	public void addItem(int id, int kind, String label, Image[] images, int action) {
		MenuItem m = new MenuItem();
		m.id = id;
		m.kind = kind;
		m.label = label;
		m.images = images;
		m.action = action;
		items.addElement(m);
		if (selected < 0 && kind != 1) {
			selected = items.size() - 1;
		}
		dirty = true;
	}

	/** A selectable item numbered by its position, showing the image or else the label. */
	public void addImageItem(String label, Image image, int action) {
		addItem(items.size(), 0, label, image == null ? null : new Image[] {image}, action);
	}

	/** A choice among values, cycled with left and right. */
	public void addFullItem(int id, String label, Image[] images, String[] values, Image[] valueImages, int action) {
		addItem(id, 2, label, images, action);
		MenuItem m = (MenuItem) items.lastElement();
		m.values = values;
		m.valueImages = valueImages;
	}

	/** A slider from min to max, stepped with left and right. */
	public void addStyledItem(int id, String label, Image[] images, int min, int max, int action) {
		addItem(id, 3, label, images, action);
		MenuItem m = (MenuItem) items.lastElement();
		m.min = min;
		m.max = max;
		m.value = min;
	}

	/** A title line above the items; null and null for none. */
	public void setTitle(String title, Image image, int align) {
		titleText = title;
		titleImage = image;
		titleAlign = align;
		dirty = true;
	}

	/** The header band of a text layout, in the title style. */
	public void setHeader(String text, TextStyle icon, int align) {
		headerText = text;
		headerIcon = icon;
		headerAlign = align;
		dirty = true;
	}

	public int getHeaderHeight() {
		return headerText != null ? titleFont().getHeight() + 4 : 0;
	}

	/**
	 * Sets line index of a text layout: text wrapped to the width, or an icon; text "" is an empty
	 * line one font line high, null and null an empty line of no height.
	 */
	public void setLine(int index, int kind, String text, TextStyle icon, int action) {
		if (index >= lines.size()) {
			lines.setSize(index + 1);
		}
		lines.setElementAt(icon != null ? icon : text, index);
		dirty = true;
	}

	public void setSize(int w, int h) {
		this.w = w;
		this.h = h;
		dirty = true;
	}

	public void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		setSize(w, h);
	}

	/** Graphics.LEFT, HCENTER or RIGHT for the items and lines. */
	public void setAlign(int anchor) {
		align = anchor;
	}

	/** The gap between rows. */
	public void setSpacing(int pixels) {
		spacing = pixels;
		dirty = true;
	}

	/** Re-wraps the lines for the current size; a popup is first fitted to its content. */
	public void layout() {
		if (type >= 4) {
			w = fitWidth(w);
			h = measureHeight(w, h);
		}
		build(w - 2 * MARGIN);
		top = Math.max(0, Math.min(top, maxTop()));
		dirty = false;
	}

	/** The width the content needs, at most max. */
	public int fitWidth(int max) {
		build(max - 2 * MARGIN);
		int widest = Math.max(drawParts(null, titleFont(), null, headerText, null, -1, 0, 0, 0, 0, 0),
				drawParts(null, titleFont(), titleImage, titleText, null, -1, 0, 0, 0, 0, 0));
		for (int i = 0; i < rows.size(); i++) {
			widest = Math.max(widest, drawRow(null, rows.elementAt(i), 0, 0, 0, 0));
		}
		dirty = true;
		return Math.min(max, widest + 2 * MARGIN);
	}

	/** The height the content needs at width w, at most max. */
	public int measureHeight(int w, int max) {
		int rowsHeight = build(w - 2 * MARGIN);
		dirty = true;
		return Math.min(max, bodyTop() + rowsHeight + MARGIN);
	}

	public int getWidth() {
		return w;
	}

	public int getHeight() {
		return h;
	}

	/** The height of one item row, spacing included. */
	public int getItemHeight() {
		return itemFont().getHeight() + spacing;
	}

	/** The styles of the title, the items and the selected item; null falls back. */
	public void setStyles(TextLabel title, TextLabel item, TextLabel selected) {
		titleStyle = title;
		itemStyle = item;
		selectedStyle = selected;
		dirty = true;
	}

	/** One item's own style. */
	public void setStyle(int id, TextLabel style) {
		item(id).style = style;
		dirty = true;
	}

	/** Makes the item blink: shown ms[0], hidden ms[1], shown ms[2], ... round and round. */
	public void setDelays(int id, int[] ms) {
		item(id).delays = ms;
	}

	/** -1 normal, 0 disabled. */
	public void setItemState(int state, int id) {
		item(id).state = state;
	}

	/** Selects item id, if the menu has it. */
	public void setOption(int id) {
		for (int i = 0; i < items.size(); i++) {
			if (((MenuItem) items.elementAt(i)).id == id) {
				selected = i;
			}
		}
	}

	/** Sets the value of a choice or a slider. */
	public void setOption(int id, int value) {
		item(id).value = value;
	}

	public int getValue(int id) {
		return item(id).value;
	}

	/** The id of the selected item, -1 for none. */
	public int getSelected() {
		return selected < 0 ? -1 : ((MenuItem) items.elementAt(selected)).id;
	}

	public void setSelectedIndex(int index) {
		selected = index;
	}

	/** Advances the blink clock; returns the item activated since the last call, or null. */
	public MenuItem update(int dt) {
		time += dt;
		MenuItem m = activated;
		activated = null;
		return m;
	}

	/**
	 * A key press (action 0) moves the selection up and down, changes a choice or slider with left
	 * and right and activates with fire, as does a positive softkey command (action 3). A text
	 * layout scrolls instead.
	 */
	public void handleKey(int key, int action) {
		if (action == 3 && GameUtil.getKeyType(key) == 0) {
			activate();
		}
		if (action != 0) {
			return;
		}
		int c = GameUtil.keyToChar(key);
		int dir = c == '2' || c == '4' ? -1 : 1;
		if ((c == '2' || c == '8') && type == 1) {
			canScroll(top + dir);
		} else if (c == '2' || c == '8') {
			int n = items.size();
			for (int i = 1, k = selected; i < n; i++) {
				k = (k + dir + n) % n;
				MenuItem m = (MenuItem) items.elementAt(k);
				if (m.kind != 1 && m.state != 0) {
					selected = k;
					break;
				}
			}
		} else if ((c == '4' || c == '6') && selected >= 0) {
			MenuItem m = (MenuItem) items.elementAt(selected);
			if (m.kind == 2) {
				m.value = (m.value + dir + m.values.length) % m.values.length;
			} else if (m.kind == 3) {
				m.value = Math.max(m.min, Math.min(m.max, m.value + dir));
			}
		} else if (c == '5') {
			activate();
		}
	}

	private void activate() {
		if (selected >= 0 && ((MenuItem) items.elementAt(selected)).state != 0) {
			activated = (MenuItem) items.elementAt(selected);
		}
	}

	/** Scrolls so row top is the first shown; true when the content is taller than the widget. */
	public boolean canScroll(int top) {
		if (dirty) {
			layout();
		}
		this.top = Math.max(0, Math.min(top, maxTop()));
		return rowTops[rows.size()] - spacing > h - bodyTop() - MARGIN;
	}

	/** Draws at the bounds. */
	public void paint(Graphics g) {
		paint(g, x, y);
	}

	/** Draws with the top-left corner at x, y, clipped to the widget. */
	public void paint(Graphics g, int x, int y) {
		if (dirty) {
			layout();
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		if (type >= 4) {
			fillGradient(g, x, y, w, h, 0x0987b4, 0x034b63, 1);
			g.setColor(0);
			g.drawRect(x, y, w - 1, h - 1);
		}
		int bandHeight = getHeaderHeight();
		drawParts(g, titleFont(), null, headerText, null, -1, x, y, w, bandHeight, headerAlign);
		if (headerIcon != null && headerText != null) {
			headerIcon.draw(g, x + MARGIN + headerIcon.getAnchorX(),
					y + (bandHeight - headerIcon.getHeight()) / 2 + headerIcon.getAnchorY());
		}
		drawParts(g, titleFont(), titleImage, titleText, null, -1, x, y + bandHeight + MARGIN, w, titleHeight() - spacing, titleAlign);
		int rowsY = y + bodyTop();
		int area = h - bodyTop() - MARGIN;
		if (selected >= 0) {
			int r = rows.indexOf(items.elementAt(selected));
			top = Math.min(top, r);
			while (top < r && rowTops[r + 1] - spacing - rowTops[top] > area) {
				top++;
			}
		}
		g.clipRect(x, rowsY, w, area);
		for (int i = top; i < rows.size() && rowTops[i] - rowTops[top] < area; i++) {
			drawRow(g, rows.elementAt(i), x, rowsY + rowTops[i] - rowTops[top], w, rowTops[i + 1] - rowTops[i] - spacing);
		}
		g.setClip(cx, cy, cw, ch);
	}

	/** Drops the items and lines; the icons belong to others. */
	public void release() {
		items.removeAllElements();
		lines.removeAllElements();
		selected = -1;
		activated = null;
		dirty = true;
	}

	private TextLabel titleFont() {
		return titleStyle != null ? titleStyle : defaultTitle;
	}

	private TextLabel itemFont() {
		return itemStyle != null ? itemStyle : defaultItem;
	}

	private MenuItem item(int id) {
		for (int i = 0; ; i++) {
			MenuItem m = (MenuItem) items.elementAt(i);
			if (m.id == id) {
				return m;
			}
		}
	}

	/** The title line with the spacing below it, 0 for none. */
	private int titleHeight() {
		if (titleText == null && titleImage == null) {
			return 0;
		}
		return Math.max(titleFont().getHeight(), titleImage != null ? titleImage.getHeight() : 0) + spacing;
	}

	/** The offset of the first row from the top. */
	private int bodyTop() {
		return getHeaderHeight() + MARGIN + titleHeight();
	}

	/** The last row that can be the first shown with the rest fitting below it. */
	private int maxTop() {
		int n = rows.size();
		int area = h - bodyTop() - MARGIN;
		int i = 0;
		while (i < n - 1 && rowTops[n] - spacing - rowTops[i] > area) {
			i++;
		}
		return i;
	}

	/** Cuts the lines and items into rows for text width; returns the height of the rows. */
	private int build(int width) {
		rows.removeAllElements();
		for (int i = 0; i < lines.size(); i++) {
			if (lines.elementAt(i) instanceof TextStyle) {
				rows.addElement(lines.elementAt(i));
			} else {
				addText((String) lines.elementAt(i), width);
			}
		}
		for (int i = 0; i < items.size(); i++) {
			MenuItem m = (MenuItem) items.elementAt(i);
			if (m.kind == 1) {
				addText(m.label, width);
			} else {
				rows.addElement(m);
			}
		}
		int n = rows.size();
		rowTops = new int[n + 1];
		for (int i = 0; i < n; i++) {
			Object row = rows.elementAt(i);
			MenuItem m = row instanceof MenuItem ? (MenuItem) row : null;
			int rowHeight = row instanceof TextStyle ? ((TextStyle) row).getHeight()
					: (m != null && m.style != null ? m.style : itemFont()).getHeight();
			if (m != null && m.images != null) {
				rowHeight = Math.max(rowHeight, m.images[0].getHeight());
			}
			rowTops[i + 1] = rowTops[i] + rowHeight + spacing;
		}
		return n == 0 ? 0 : rowTops[n] - spacing;
	}

	private void addText(String text, int width) {
		if (text != null) {
			String[] parts = text.length() == 0 ? new String[] {""} : wrap(text, itemFont(), width);
			for (int i = 0; i < parts.length; i++) {
				rows.addElement(parts[i]);
			}
		}
	}

	/** Draws a row, or with g null measures it; returns its width. */
	private int drawRow(Graphics g, Object row, int x, int y, int w, int h) {
		if (row instanceof TextStyle) {
			TextStyle icon = (TextStyle) row;
			if (g != null) {
				icon.draw(g, x + (w - icon.getWidth()) / 2 + icon.getAnchorX(), y + icon.getAnchorY());
			}
			return icon.getWidth();
		}
		if (row instanceof String) {
			return drawParts(g, itemFont(), null, (String) row, null, -1, x, y, w, h, align);
		}
		MenuItem m = (MenuItem) row;
		boolean isSelected = selected >= 0 && items.elementAt(selected) == m;
		if (g != null && isSelected) {
			g.setColor(highlightColor);
			g.fillRect(x + 2, y, w - 4, h);
		}
		if (g != null && m.delays != null) {
			int t = 0;
			for (int i = 0; i < m.delays.length; i++) {
				t += m.delays[i];
			}
			t = time % t;
			int phase = 0;
			while (t >= m.delays[phase]) {
				t -= m.delays[phase++];
			}
			if (phase % 2 == 1) {
				return 0;
			}
		}
		TextLabel font = itemFont();
		if (m.style != null) {
			font = m.style;
		} else if (isSelected && selectedStyle != null) {
			font = selectedStyle;
		}
		return drawParts(g, font, m.images == null ? null : m.images[0],
				m.kind == 2 ? m.label + ": " + m.values[m.value] : m.label,
				m.kind == 2 && m.valueImages != null ? m.valueImages[m.value] : null,
				m.kind == 3 ? (m.value - m.min) * (BAR_WIDTH - 4) / (m.max - m.min) : -1, x, y, w, h, align);
	}

	/**
	 * Draws an image, a text, then a value image and a slider bar (bar = its filled pixels, -1
	 * for none), each one optional, in a row of height h aligned in x..x+w by the anchor's
	 * horizontal bits. With g null it only measures. Returns the width of the parts.
	 */
	private static int drawParts(Graphics g, TextLabel font, Image image, String text, Image after, int bar, int x, int y, int w, int h, int align) {
		if (g != null) {
			int width = drawParts(null, font, image, text, after, bar, 0, 0, 0, 0, 0);
			if ((align & Graphics.LEFT) != 0) {
				x += MARGIN;
			} else if ((align & Graphics.RIGHT) != 0) {
				x += w - MARGIN - width;
			} else {
				x += (w - width) / 2;
			}
		}
		int at = x;
		Object[] parts = {image, text, after};
		for (int i = 0; i < 3; i++) {
			if (parts[i] instanceof Image) {
				Image part = (Image) parts[i];
				if (g != null) {
					g.drawImage(part, at, y + (h - part.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				}
				at += part.getWidth() + GAP;
			} else if (parts[i] != null) {
				if (g != null) {
					font.drawText(g, text, at, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				}
				at += font.stringWidth(text) + GAP;
			}
		}
		if (bar >= 0) {
			if (g != null) {
				int barY = y + (h - BAR_HEIGHT) / 2;
				g.setColor(0xFFFFFF);
				g.drawRect(at, barY, BAR_WIDTH - 1, BAR_HEIGHT - 1);
				g.fillRect(at + 2, barY + 2, bar, BAR_HEIGHT - 4);
			}
			at += BAR_WIDTH + GAP;
		}
		return Math.max(0, at - x - GAP);
	}

	/**
	 * Splits text into lines no wider than width, breaking at spaces and at '\n'. A word wider
	 * than width stands on a line of its own.
	 */
	public static String[] wrap(String text, TextLabel font, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = start;
			int lastSpace = -1;
			while (end < text.length() && text.charAt(end) != '\n') {
				if (text.charAt(end) == ' ') {
					lastSpace = end;
				}
				if (font.stringWidth(text.substring(start, end + 1)) > width && lastSpace > start) {
					end = lastSpace;
					break;
				}
				end++;
			}
			lines.addElement(text.substring(start, end).trim());
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Fills a rectangle blending from color1 to color2, top to bottom for dir 1 and left to right
	 * for dir 2. The alpha byte of the colours is ignored.
	 */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int color1, int color2, int dir) {
		int steps = dir == 1 ? h : w;
		for (int i = 0; i < steps; i++) {
			int color = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				int from = color1 >> shift & 0xFF;
				int to = color2 >> shift & 0xFF;
				color |= from + (to - from) * i / steps << shift;
			}
			g.setColor(color);
			if (dir == 1) {
				g.fillRect(x, y + i, w, 1);
			} else {
				g.fillRect(x + i, y, 1, h);
			}
		}
	}
}

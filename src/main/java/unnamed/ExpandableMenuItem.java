/*
 * Drop-down selector item that shows the current choice when collapsed and every choice when
 * expanded. FIRE toggles expansion, and while expanded UP and DOWN move the highlight with
 * wrap-around. Toggling changes the item's height, so refresh recomputes it, asks the owner screen
 * to lay its items out again, and repaints through the ScreenManager.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ExpandableMenuItem extends Item {
	private ScreenManager parent;
	private String[] items;
	private int itemHeight;
	public ScreenBase owner;
	private Font font;
	public int selectedIndex = 0;
	public boolean expanded = false;

	public ExpandableMenuItem(int maxWidth, String[] items, ScreenManager parent, ScreenBase owner) {
		// The first entry becomes the label, so items must hold at least one string.
		super(items[0]);
		font = Fonts.getDefault();
		itemHeight = font.getHeight();
		this.maxWidth = maxWidth;
		this.parent = parent;
		this.owner = owner;
		this.items = items;
	}

	public final String getSelectedItem() {
		return items[selectedIndex];
	}

	public final Font getFont() {
		return font;
	}

	public final int getPreferredHeight() {
		int count = expanded ? items.length : 1;
		// Example: with 3 items and a 12-pixel font, this gives 46 expanded and 22 collapsed; the
		// 10 is padding.
		return count * itemHeight + 10;
	}

	public final void setFont(Font font) {
		this.font = font;
		// Keeps the row height in step with the new font, although the item's height changes only
		// on the next refresh.
		itemHeight = this.font.getHeight();
	}

	public final void paint(Graphics graphics, int x, int y, int width, int height, Item focused) {
		graphics.setColor(0xffffff);
		graphics.fillRect(x + 3, y + 3, width - 4, height - 4);

		// The focused item gets a layered blue glow frame, the others a grey bevel.
		if (this == focused) {
			graphics.setColor(0x5691f0);
			graphics.drawRect(x + 1, y + 1, width - 2, height - 2);

			graphics.setColor(0x81acf0);
			graphics.drawRect(x, y, width, height);
			TextUtil.drawFrame(graphics, 0x9cbcf0, x, x + width, y, y + height);

			graphics.setColor(0xd5e4fd);
			graphics.drawRect(x - 1, y - 1, width + 2, height + 2);
			TextUtil.drawGradientFrame(graphics, 0xe3ecfc, 0xf0f4fc, x - 1, x + width + 1, y - 1, y + height + 1);

			graphics.setColor(0xd5e4fd);
			graphics.drawLine(x + 2, y + 2, x + width - 2, y + 2);
			graphics.drawLine(x + 2, y + 2, x + 2, y + height - 2);

			graphics.setColor(0xbed5f9);
			graphics.drawLine(x + 2, y + 2, x + 2, y + 2);
		} else {
			graphics.setColor(0xb3b3b3);
			graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
			graphics.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);

			graphics.setColor(0x808080);
			graphics.drawLine(x + 1, y + 1, x + width - 1, y + 1);
			graphics.drawLine(x + 1, y + 1, x + 1, y + height - 1);

			graphics.setColor(0xe7e7e7);
			graphics.drawLine(x + 2, y + 2, x + width - 2, y + 2);
			graphics.drawLine(x + 2, y + 2, x + 2, y + height - 2);

			graphics.setColor(0xd9d9d9);
			graphics.drawLine(x + 2, y + 2, x + 2, y + 2);
		}

		graphics.setFont(font);

		int x_offset = x + 5;
		int y_offset = y + 5;
		if (expanded) {
			for (int i = 0; i < items.length; i++) {
				// The selected row is filled across the full width and drawn in white text.
				if (i == selectedIndex) {
					graphics.setColor(0x5691f0);
					graphics.fillRect(x, y_offset, width, itemHeight);
					graphics.setColor(0xffffff);
				} else {
					graphics.setColor(0x000000);
				}
				// Text is cut to maxWidth minus 15, which leaves room for the arrow at the right
				// edge.
				TextUtil.drawText(graphics, TextUtil.truncate(items[i], font, maxWidth - 15), x_offset, y_offset);
				y_offset += itemHeight;
			}
		} else {
			graphics.setColor(Settings.textColor);
			TextUtil.drawText(graphics, TextUtil.truncate(items[selectedIndex], font, maxWidth - 15), x_offset, y_offset);
		}

		int arrowSize = itemHeight / 2;
		// The arrow's size is half the row height and it sits 10 pixels in from the right edge.
		TextUtil.drawArrow(graphics, x + width - 10, y + 1 + arrowSize, arrowSize, 0, Canvas.DOWN);
	}

	public final void refresh() {
		height = getPreferredHeight();
		owner.layoutItems();
		parent.needsRepaint = true;
		parent.repaint();
	}

	public final boolean handleKey(int keyCode, int keyAction) {
		// With a single entry there is nothing to choose, so FIRE is not consumed.
		if (keyAction == Canvas.FIRE && items.length > 1) {
			expanded = !expanded;
			refresh();
			return true;
		} else if (keyAction == Canvas.UP && expanded) {
			selectedIndex--;
			if (selectedIndex < 0) selectedIndex = items.length - 1;
			// UP and DOWN do not change the height, so they only repaint and skip refresh's
			// re-layout.
			parent.needsRepaint = true;
			parent.repaint();
			return true;
		} else if (keyAction == Canvas.DOWN && expanded) {
			selectedIndex++;
			if (selectedIndex >= items.length) selectedIndex = 0;
			parent.needsRepaint = true;
			parent.repaint();
			return true;
		}
		return false;
	}
}

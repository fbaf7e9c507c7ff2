package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * "Please wait" panel: a line of text over a row of running dots. While animating is set the
 * ScreenManager keeps it dirty and repaints it every 150 ms. Cancel stops the sign-in.
 */
public final class StatusPanel extends Screen {
    private static final int DOTS = 5;
    public boolean animating;
    private String text = "";

    public StatusPanel(String title) {
        super(title);
        rightCommand = ScreenManager.getCommand(ScreenManager.C_CANCEL);
    }

    public final void setText(String text) {
        // Null shows as empty, so paint never wraps null. Any new text restarts the dots, even
        // after a cancel.
        this.text = text != null ? text : "";
        animating = true;
        needsRedraw = true;
        canvas.repaint();
    }

    public final void paintContent(Graphics g, int x, int y, int width, int height) {
        g.setColor(backgroundColor);
        g.fillRect(x, y, width, height);
        Font font = Fonts.getDefault();
        String[] lines = TextUtil.wrap(font, text, width - 10);
        int lineHeight = font.getHeight();
        // The dot side is a third of a line height, at least 4 px. For example, a 15 px font gives
        // 5 px dots.
        int dot = Math.max(4, lineHeight / 3);
        // The text block plus a one-dot gap and the dot row (2 * dot in all) is centred
        // vertically.
        int top = y + (height - lines.length * lineHeight - dot * 2) / 2;
        g.setFont(font);
        g.setColor(Settings.textColor);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + width / 2, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        if (animating) {
            // The lit dot moves one place every 150 ms.
            int lit = (int) (System.currentTimeMillis() / 150L % DOTS);
            // Five dots with four gaps of one dot each make 9 * dot, centred. With dot 5 that is
            // 45 px.
            int left = x + (width - (DOTS * 2 - 1) * dot) / 2;
            int dotY = top + lines.length * lineHeight + dot;
            for (int i = 0; i < DOTS; i++) {
                // These two colours are fixed and do not follow the skin.
                g.setColor(i == lit ? 0x5691f0 : 0xd5e4fd);
                g.fillRect(left + i * dot * 2, dotY, dot, dot);
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == ScreenManager.getCommand(ScreenManager.C_CANCEL) || command == ScreenManager.getCommand(ScreenManager.C_BACK)) {
            // The session thread sees the flag and gives up the attempt.
            ScreenManager.cancelled = true;
            // Stops the dots, so the panel is no longer kept dirty.
            animating = false;
            canvas.pushScreen(ScreenManager.LOGIN);
        } else {
            super.commandAction(command, displayable);
        }
    }
}

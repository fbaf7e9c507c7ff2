/*
 * Shows a modal popup over a Screen, either a wrapped text message or an icon such as a smiley
 * grid, and temporarily takes over that screen's softkeys. Each constructor saves the screen's
 * left and right commands, menus and listener, clears its menus and installs the dialog's own
 * commands. dismiss puts the saved values back, so the screen keeps the dialog's commands until
 * dismiss runs. paint draws a rounded box anchored just above the softkey bar, and commandAction
 * closes the dialog on any command when the dialog is its own listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Yamee;

public final class PopupDialog implements CommandListener {
	
	/**
	 * Index of the highlighted cell in the smiley grid; it is static, so all dialogs share it, and
	 * paint turns it into a column and row of 16-pixel cells.
	 */
	public static int selection;	
	
	private Image icon;
	
	private int width;
	private int height;
	private String[] lines;
	private int[] textSizes;
	
	public ScreenBase screen;
	
	/**
	 * Commands, menus and listener the screen had before the dialog took over; dismiss restores
	 * them.
	 */
	private Command okCommand;
	private Command cancelCommand;
	private Menu okButton;
	private Menu cancelButton;
	private CommandListener listener;
	
	/**
	 * Set only through the private constructor; when true the text gets a trailing "..." and the
	 * dialog shows its screen on open and pops it on dismiss.
	 */
	private boolean scrollable;

	public boolean visible;
	
	public PopupDialog(Screen screen, String text, Image icon, Command okCommand, Command cancelCommand, CommandListener listener) {
		this.screen = screen;
		this.visible = true;
		
		this.scrollable = false;
		this.icon = icon;
		
		lines = new String[1];
		lines[0] = text;
		
		// Called with a null Graphics; element 1 of the returned sizes is used below as the text
		// height.
		textSizes = TextUtil.drawLines(null, Fonts.getDefault(), lines, 0, 0);
		
		// An icon dialog is the icon plus 6 px wide and 16 px high; a text dialog spans the screen
		// width less one pixel and is the text height plus 20. Both are then clamped to the
		// canvas.
		width = icon != null ? icon.getWidth() + 6 : Yamee.getScreens().getWidth() - 1;
		height = icon != null ? icon.getHeight() + 16 : textSizes[1] + 20;		
		
		int availWidth = screen.canvas.getWidth();
		if (width > availWidth) {
			width = availWidth;
		}
		int availHeight = screen.canvas.getHeight();
		if (height > availHeight) {
			height = availHeight;
		}		
		
		// Saving has to come before setCommand and setListener overwrite these same screen fields,
		// or dismiss would restore the dialog's own commands.
		this.okCommand = screen.leftCommand;
		this.cancelCommand = screen.rightCommand;
		this.okButton = screen.leftMenu;
		this.cancelButton = screen.rightMenu;
		this.listener = screen.commandListener;
		
		Yamee.getScreens().resetKeys();
		
		this.screen.setRightMenu(null);
		this.screen.setLeftMenu(null);
		
		setCommand(okCommand, true);
		setCommand(cancelCommand, false);
		setListener(listener);
		
	}
	
	private PopupDialog(Screen screen, String text, Command okCommand, Command cancelCommand, char separator, boolean scrollable) {
		this.visible = true;		
		this.width = Yamee.getScreens().getWidth() - 1;
		this.scrollable = scrollable;
		if (this.scrollable) {
			text += "...";
		}
		// Wraps 20 px narrower than the dialog, matching the 10 px left margin paint uses and
		// leaving the same on the right.
		this.lines = TextUtil.wrap(Fonts.getDefault(), text, width - 20, -1);
		this.textSizes = TextUtil.drawLines(null, Fonts.getDefault(), this.lines, 0, 0);
		this.screen = screen;
		this.height = textSizes[1] + 20;		
		this.okCommand = screen.leftCommand;
		this.cancelCommand = screen.rightCommand;
		this.okButton = screen.leftMenu;
		this.cancelButton = screen.rightMenu;
		this.listener = screen.commandListener;
		ScreenManager screens = Yamee.getScreens();
		screens.resetKeys();
		this.screen.setRightMenu(null);
		this.screen.setLeftMenu(null);
		setCommand(okCommand, true);
		setCommand(cancelCommand, false);
		// The dialog is its own listener here, so any command dismisses it; the public text
		// constructor then replaces this with the caller's listener.
		setListener(this);
		// A scrollable dialog clears the wait title and shows its screen, which dismiss later
		// pops.
		if (this.scrollable) {
			screens.setWaitTitle(null);
			screens.setScreen(this.screen);
		}
	}	
	
	private PopupDialog(Screen screen, String text, Command okCommand, Command cancelCommand, char separator) {
		this(screen, text, okCommand, cancelCommand, separator, false);
	}	

	public PopupDialog(Screen screen, String text, Command okCommand, Command cancelCommand, CommandListener listener) {
		this(screen, text, okCommand, cancelCommand, '\0');
		// The caller's listener overrides the self-listener, so that listener has to call dismiss
		// to restore the screen.
		setListener(listener);
	}

	private void setCommand(Command cmd, boolean osk) {
		if (osk) {
			screen.leftCommand = cmd;
		} else {
			screen.rightCommand = cmd;
		}
	}

	private void setListener(CommandListener listener) {
		screen.commandListener = listener;
	}	

	public final void paint(Graphics g) {
		Font font = Fonts.getDefault();
		int h;
		if (icon != null) {
			h = height;
		} else {
			// Text dialogs recompute the unclamped height here, while icon dialogs use the height
			// clamped in the constructor.
			h = textSizes[1] + 20;
		}
		// Anchors the box just above the softkey bar; if the box plus the bar is taller than the
		// screen, yPos is pinned to 0.
		int yPos = (Yamee.getScreens().getHeight() - h) - ScreenBase.getSoftkeyHeight();
		if (yPos < 0) yPos = 0;

		int arc = UiUtils.lineHeight(font);
		// Three fills: a shadow shifted one pixel down and right, the border, then the face inset
		// by one pixel.
		g.setColor(526344);
		g.fillRoundRect(1, yPos + 1, width, h - 1, arc, arc);
		g.setColor(6645093);
		g.fillRoundRect(0, yPos, width, h - 1, arc, arc);
		g.setColor(15265530);
		g.fillRoundRect(1, yPos + 1, width - 2, h - 3, arc, arc);
		g.setColor(Settings.textColor);
		g.setFont(font);

		yPos += 8;
		// With a ChatScreen, an icon dialog draws only while selectingSmiley is set and otherwise
		// draws nothing; any other case draws the text lines.
		if (icon != null && (screen instanceof ChatScreen)) {
            if (((ChatScreen)screen).selectingSmiley) {
                int offset;				
                // smiley grid: 8 cells of 16px per row
                int x = 16 * (selection % 8);
                // For example selection 10 gives x = 32 and y = 16, the third cell of the second
                // row.
                int y = 16 * (selection / 8);

                // Canvas height picks the layout: up to 120 px draws at x 0 on the top edge, up to
                // 160 px at x 1 and y 8, and taller canvases keep the bottom-anchored yPos with x
                // 2.
                if ( screen.canvas.getHeight() <= 120 ) offset = 0;
                else if ( screen.canvas.getHeight() <= 160 ) offset = 1;
                else offset = 2;

                if ( offset == 0 ) yPos = 0;
                else if ( offset == 1 ) yPos = 8;

                TextUtil.drawImage(g, icon, offset, yPos);

                g.setColor(5673456);
                g.drawRect(offset + x, yPos + y, 16, 16);
            }
        } else {
            TextUtil.drawLines(g, font, lines, 10, yPos);
        }
	}

	public final void dismiss(boolean refresh) {
		ScreenManager screens = Yamee.getScreens();		
		screens.resetKeys();
		setCommand(okCommand, true);
		setCommand(cancelCommand, false);		
		// Saved menus are reset before being reinstalled; a null saved menu leaves the slot empty,
		// as the constructor set it.
		if (okButton != null) {
			okButton.reset();
			screen.setLeftMenu(okButton);
		}		
		if (cancelButton != null) {
			cancelButton.reset();
			screen.setRightMenu(cancelButton);
		}		
		// A null saved listener is not written back, so the dialog's listener stays on the screen.
		if (listener != null) {
			screen.commandListener = listener;
		}		
		if (scrollable) {
			screens.popScreen();
		}		
		// Clearing the manager's dialog ends the popup; passing refresh false leaves the repaint
		// to the caller.
		screens.setDialog(null);
		if (refresh) {
			screens.repaint();
		}
	}
	
	public final void commandAction(Command cmd, Displayable screen) {
		if (cmd != null) {
			dismiss(true);
		}
	}

	public final String getText() {
		// Joins the wrapped lines with single spaces, so lines "a" and "b" give "a b"; null or no
		// lines give an empty string.
		int n = (lines != null) ? lines.length : 0;
		if (n > 0) {
			String s = lines[0];
			for (int i = 1; i < n; i++) {
				s = s + " " + lines[i];
			}
			return s;
		}
		return "";
	}
	
}

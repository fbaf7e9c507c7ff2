/*
 * An editable text item drawn on a canvas. Key presses go to a TextEditorState and its result is
 * copied back into text; FIRE instead opens a full-screen TextBox whose OK command copies the
 * edited string back. paint draws a framed box, scrolls the text so the cursor stays in view and
 * shows masked text in TextField.PASSWORD mode. A background thread running run toggles the cursor
 * every 400 ms and repaints through the screen manager until the item is idle for 15 ticks or is
 * painted without focus. setText and handleKey keep text and the editor state in step.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import main.Yamee;

public final class TextFieldItem extends Item implements CommandListener, Runnable {
   /**
    * Set by setText and handleKey; while true, paint re-measures character widths and may start
    * blinking, then clears it.
    */
   private boolean needsRedraw = true;
   /**
    * Width of each shown character, used to find the cursor's pixel position.
    */
   private int[] charWidths;
   /**
    * Minimum number of rows reported by getPreferredHeight.
    */
   private int rows;
   /**
    * Only an attached item with an owner wraps its text, and only then can its preferred height
    * grow.
    */
   private boolean attached = false;
   private String title;
   private Canvas canvas;
   private Display display;
   private String text;
   private String hintText;
   /**
    * The text wrapped to the current width.
    */
   private String[] lines;
   /**
    * hintText wrapped to the same width, or null without hint text; its line count is capped once
    * set.
    */
   private String[] extraLines;
   /**
    * Width used by the last wrap; paint wraps again when it changes.
    */
   private int lastWidth;
   public ScreenBase owner = null;
   public Font font;
   private TextBox editor;
   private Command okCommand;
   public Command cancelCommand;
   private int maxSize;
   private int inputMode;
   private boolean capsLock;
   /**
    * Holds the editable text and cursor for keypad editing.
    */
   private TextEditorState editBuffer;
   public boolean selected;
   /**
    * Time of the previous digit or star press, passed to pressKey before being updated.
    */
   public long lastKeyTime;
   private boolean blinkRunning;
   /**
    * run keeps looping only while this still refers to its own thread, so a stop followed by a new
    * start makes the old thread exit.
    */
   private Thread blinkThread;
   private boolean cursorVisible;
   private boolean showModeIndicator;
   /**
    * Blink ticks since the mode changed; the indicator is hidden on the fifth tick, about 2
    * seconds later.
    */
   private int modeIndicatorTicks;
   /**
    * Reset by every key; at 15 the blink thread stops, after about 6.4 seconds without keys.
    */
   private int idleTicks;

   public TextFieldItem(int rows, int width, String title, Canvas canvas, Display display) {
      // The item is built with no screen; owner is set later through attach.
      super((Screen)null);
      this.font = Fonts.getDefault();
      this.maxSize = 2048;
      this.inputMode = TextField.ANY;
      this.capsLock = false;
      this.editBuffer = new TextEditorState("");
      this.selected = false;
      this.lastKeyTime = 0L;
      this.blinkRunning = false;
      this.blinkThread = null;
      this.cursorVisible = true;
      this.showModeIndicator = false;
      this.modeIndicatorTicks = 0;
      this.idleTicks = 0;
      this.rows = rows;
      super.width = width;
      this.title = title;
      this.canvas = canvas;
      this.display = display;
      this.text = "";
      this.lines = new String[0];
      this.okCommand = new Command("OK", Command.OK, 1);
      // Public so other code can compare against it; the editor reports it as a CANCEL command.
      this.cancelCommand = new Command("\u041e\u0442\u043c\u0435\u043d\u0430", Command.CANCEL, 2);
   }

   public final String getText() {
      // Never returns null.
      return this.text == null?"":this.text;
   }

   public final Font getFont() {
      return this.font;
   }

   /**
    * Uses rows unless an attached item has more text and hint lines than that; hint lines add one
    * row of spacing. With font height 12, 3 text lines and 2 hint lines give 6 rows, so 12 * 6 +
    * 10 = 82. At least one row is always counted.
    */
   public final int getPreferredHeight() {
      int rowCount = this.rows;
      if(this.attached && this.lines.length + this.getLineCount() > this.rows) {
         rowCount = this.lines.length + this.getLineCount();
         if(this.getLineCount() > 0) {
            ++rowCount;
         }
      }

      return this.font.getHeight() * Math.max(1, rowCount) + 10;
   }

   /**
    * Attaching turns on wrapping in refreshLayout; detaching leaves the last lines in place.
    */
   public final void attach(boolean attached, ScreenBase owner) {
      this.attached = attached;
      this.owner = owner;
   }

   public final void setText(String text) {
      // Null becomes the empty string; the editor state is updated too, so later key edits start
      // from this text.
      this.text = text != null?text:"";
      this.refreshLayout();
      this.needsRedraw = true;
      this.editBuffer.setText(this.text);
   }

   public final void setFont(Font font) {
      this.font = font;
   }

   public final void setInputMode(int mode, boolean capsLock) {
      this.inputMode = mode;
      // Caps lock is only stored for TextField.PASSWORD (the masked mode); other modes keep the previous
      // value.
      if(mode == TextField.PASSWORD) {
         this.capsLock = capsLock;
      }

   }

   /**
    * Does nothing until the item is attached to an owner.
    */
   public final void refreshLayout() {
      if(this.attached && this.owner != null) {
         this.wrapToWidth(super.width);
      }

   }

   /**
    * OK copies the TextBox string into the item; both OK and cancel put the canvas back on the
    * display. Other commands are ignored.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.okCommand) {
         this.setText(this.editor.getString());
      }

      if(command == this.okCommand || command == this.cancelCommand) {
         this.display.setCurrent(this.canvas);
         this.canvas.repaint();
      }

   }

   /**
    * 10 pixels are held back for the frame, so a width of 200 wraps at 190. Once hint lines exist,
    * a longer rewrap keeps the old count: 2 lines that grow to 3 keep the first two, with the
    * second shortened to fit and ended with "...".
    */
   private void wrapToWidth(int width) {
      int textWidth = width - 10;
      this.lastWidth = width;
      this.lines = TextUtil.wrap(this.font, this.text, textWidth);
      if(this.hintText != null) {
         int oldCount = -1;
         if(this.extraLines != null) {
            oldCount = this.extraLines.length;
         }

         this.extraLines = TextUtil.wrap(this.font, this.hintText, textWidth);
         // Keep the previous line count and end the last kept line with an ellipsis.
         if(oldCount != -1 && oldCount < this.extraLines.length) {
            String[] trimmed = new String[oldCount];

            for(int i = 0; i < oldCount; ++i) {
               trimmed[i] = this.extraLines[i];
            }

            trimmed[oldCount - 1] = (new StringBuffer(String.valueOf(TextUtil.truncate(this.extraLines[oldCount - 1], this.font, textWidth)))).append("...").toString();
            this.extraLines = trimmed;
         }
      } else {
         this.extraLines = null;
      }
   }

   private int getLineCount() {
      return this.extraLines == null?0:this.extraLines.length;
   }

   /**
    * Rewraps if the width changed, fills the box with white and draws one of two frames. Without
    * focus it draws a sunken two-tone border and stops the blink thread; with focus it draws
    * layered outer rectangles. The text is then drawn into an off-screen image placed 5 pixels in
    * from the left edge.
    */
   public final void paint(Graphics g, int x, int y, int width, int height, Item focused) {
      if(width != this.lastWidth) {
         this.wrapToWidth(width);
      }

      g.setFont(this.font);
      g.setColor(16777215);
      g.fillRect(x + 3, y + 3, width - 4, height - 4);
      if(this != focused) {
         int bottom = y + height - 1;
         int top = y + 1;
         int right = x + width - 1;
         int left = x + 1;
         g.setColor(11776947);
         g.drawLine(right, top, right, bottom);
         g.drawLine(left, bottom, right, bottom);
         g.setColor(8421504);
         g.drawLine(left, top, right, top);
         g.drawLine(left, top, left, bottom);
         g.setColor(15198183);
         bottom = y + height - 2;
         top = y + 2;
         right = x + width - 2;
         left = x + 2;
         g.drawLine(left, top, right, top);
         g.drawLine(left, top, left, bottom);
         g.setColor(14277081);
         g.drawLine(left, top, left, top);
         this.stopBlink();
      } else {
         g.setColor(5673456);
         g.drawRect(x + 1, y + 1, width - 2, height - 2);
         g.setColor(8498416);
         g.drawRect(x, y, width, height);
         TextUtil.drawFrame(g, 10271984, x, x + width, y, y + height);
         g.setColor(14017789);
         g.drawRect(x - 1, y - 1, width + 2, height + 2);
         TextUtil.drawGradientFrame(g, 14937340, 15791356, x - 1, x + width + 1, y - 1, y + height + 1);
         g.setColor(14017789);
         int bottom = y + height - 2;
         int top = y + 2;
         int right = x + width - 2;
         int left = x + 2;
         g.drawLine(left, top, right, top);
         g.drawLine(left, top, left, bottom);
         g.setColor(12506617);
         g.drawLine(left, top, left, top);
      }

      int textY = y + 5;
      // In TextField.PASSWORD mode the masked text is drawn in place of the real text.
      String shown = this.inputMode == TextField.PASSWORD?this.editBuffer.getMaskedText():this.text;
      // Widths are measured only after a change; other paints reuse the last result, and
      // needsRedraw starting as true means the first paint always measures.
      if(this.needsRedraw) {
         this.charWidths = this.measureCharWidths(shown);
      }

      Image image;
      Graphics imageGraphics;
      int offsetX;
      int cursorX;
      // The focused text is clipped by drawing it into an image the size of the inner area.
      if(this == focused) {
         offsetX = 0;
         cursorX = 0;
         int innerWidth = width - 10;
         int innerHeight = height - 8;
         (imageGraphics = (image = Image.createImage(innerWidth + 2, innerHeight)).getGraphics()).setFont(this.font);
         imageGraphics.setColor(16777215);
         imageGraphics.fillRect(0, 0, innerWidth + 2, innerHeight);
         int textWidth = 0;

         // Scroll the text so that the cursor stays inside the visible area.
         for(int i = 0; i < this.charWidths.length; ++i) {
            if(i < this.editBuffer.cursor) {
               textWidth += this.charWidths[i];
            }

            // With an inner width of 100 and 130 pixels of text before the cursor, offsetX becomes
            // -30 and the cursor sits at x = 100.
            if(textWidth > innerWidth && i == this.charWidths.length - 1) {
               offsetX -= textWidth - innerWidth;
            }

            if((cursorX = offsetX + textWidth) < 0) {
               offsetX += cursorX;
               cursorX = 0;
            }
         }

         imageGraphics.setColor(this.selected?9211020:0);
         TextUtil.drawText(imageGraphics, shown, offsetX, 0);
         // A stopped blink leaves the cursor drawn, so the cursor is not lost when the thread
         // ends.
         if(this.cursorVisible || !this.blinkRunning) {
            imageGraphics.setColor(0);
            imageGraphics.drawLine(cursorX, 0, cursorX, this.font.getHeight() - 1);
         }

         g.drawImage(image, x + 5, textY, Graphics.TOP | Graphics.LEFT);
         // Requiring needsRedraw keeps the blink thread's own repaints from restarting it after an
         // idle stop; only a change restarts it.
         if(!this.blinkRunning && this.needsRedraw) {
            this.startBlink();
         }

         if(this.showModeIndicator) {
            this.drawModeIndicator(g, x, y, width);
         }
      } else {
         (imageGraphics = (image = Image.createImage(width - 8, height - 10)).getGraphics()).setFont(this.font);
         imageGraphics.setColor(16777215);
         imageGraphics.fillRect(0, 0, width - 10, height - 10);
         imageGraphics.setColor(this.selected?9211020:0);
         TextUtil.drawText(imageGraphics, shown, 0, 0);
         g.drawImage(image, x + 5, textY, Graphics.TOP | Graphics.LEFT);
      }

      // Later paints reuse the widths until the next change.
      this.needsRedraw = false;
   }

   private int[] measureCharWidths(String s) {
      int[] widths = new int[s.length()];

      for(int i = 0; i < s.length(); ++i) {
         widths[i] = this.font.charWidth(s.charAt(i));
      }

      return widths;
   }

   /**
    * The TextBox starts with the current title, text and size limit; the display leaves the canvas
    * until commandAction puts it back.
    */
   private void openEditor(CommandListener listener) {
      // Caps lock in masked mode opens the editor with TextField.ANY instead of the masked mode.
      this.editor = new TextBox(this.title, this.text, this.maxSize, this.inputMode == TextField.PASSWORD && this.capsLock?TextField.ANY:this.inputMode);
      this.editor.addCommand(this.okCommand);
      this.editor.addCommand(this.cancelCommand);
      this.editor.setCommandListener(listener);
      this.display.setCurrent(this.editor);
   }

   /**
    * Returns true when the key was used and false to let the caller handle it. Each key resets the
    * idle count, marks a redraw and first syncs the editor state with text. On keypad phones
    * digits are checked before LEFT and RIGHT, so a digit key that also maps to a direction types
    * a digit. On QWERTY devices any key code of 32 or more is inserted as a character.
    */
   public final boolean handleKey(int keyCode, int gameAction) {
      this.idleTicks = 0;
      this.needsRedraw = true;
      this.editBuffer.syncText(this.text);
      if(!this.blinkRunning) {
         this.startBlink();
      }

      // Fire opens the full editor.
      if(gameAction == Canvas.FIRE) {
         this.openEditor(this);
         return true;
      } else if(KeyCodes.isDigitKey(keyCode) && !KeyCodes.qwertyKeyboard) {
         this.editBuffer.pressKey(keyCode, this.lastKeyTime);
         // Stored after pressKey, so pressKey always sees the time of the previous press.
         this.lastKeyTime = System.currentTimeMillis();
         this.text = this.editBuffer.getText();
         this.refreshLayout();
         return true;
      } else if(gameAction == Canvas.LEFT) {
         if(this.editBuffer != null) {
            this.editBuffer.moveLeft();
         }

         return true;
      } else if(gameAction == Canvas.RIGHT) {
         if(this.editBuffer != null) {
            this.editBuffer.moveRight();
         }

         return true;
      } else if(keyCode == Canvas.KEY_POUND && !KeyCodes.qwertyKeyboard) {
         if(this.editBuffer != null) {
            // The pound key switches the input mode and shows the mode label for a few ticks.
            this.editBuffer.nextInputMode();
         }

         this.flashModeIndicator();
         return true;
      } else if(keyCode == Canvas.KEY_STAR && !KeyCodes.qwertyKeyboard) {
         this.editBuffer.pressKey(keyCode, this.lastKeyTime);
         this.lastKeyTime = System.currentTimeMillis();
         this.text = this.editBuffer.getText();
         this.refreshLayout();
         return true;
      } else if(keyCode == KeyCodes.clearKey) {
         this.editBuffer.deleteChar();
         this.text = this.editBuffer.getText();
         this.refreshLayout();
         return true;
      } else if(keyCode >= 32 && KeyCodes.qwertyKeyboard) {
         this.editBuffer.insertChar(keyCode);
         this.lastKeyTime = System.currentTimeMillis();
         this.text = this.editBuffer.getText();
         this.refreshLayout();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Does nothing while a blink thread is already running.
    */
   private void startBlink() {
      if(!this.blinkRunning) {
         this.blinkRunning = true;
         this.blinkThread = new Thread(this);
         this.blinkThread.start();
      }

   }

   /**
    * The thread is not interrupted; it ends at its next loop check after the current sleep.
    */
   public final void stopBlink() {
      this.blinkRunning = false;
      this.blinkThread = null;
   }

   private void flashModeIndicator() {
      this.showModeIndicator = true;
      this.modeIndicatorTicks = 0;
   }

   /**
    * Shows 123, ABC or abc for the current mode in a small rounded box right-aligned above the
    * item. With a label font 14 pixels high the box is 20 pixels tall and starts 20 pixels above
    * y. The lighter inner fill leaves a 2-pixel darker border.
    */
   private void drawModeIndicator(Graphics g, int x, int y, int width) {
      String modeLabel;
      if(this.editBuffer.isNumericMode()) {
         modeLabel = "123";
      } else if(this.editBuffer.isUpperCase()) {
         modeLabel = "ABC";
      } else {
         modeLabel = "abc";
      }

      int boxHeight = super.labelFont.getHeight() + 6;
      int boxWidth = TextUtil.stringWidth(super.labelFont, modeLabel) + 6;
      int boxX = x + width - boxWidth;
      int boxY = y - boxHeight;
      g.setColor(8421504);
      g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 2, 2);
      g.setColor(16316664);
      g.fillRoundRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4, 2, 2);
      g.setColor(0);
      g.drawString(modeLabel, x + width - 3, boxY + 3, Graphics.TOP | Graphics.RIGHT);
   }

   /**
    * Each pass toggles the cursor, sleeps 400 ms, counts the indicator and idle ticks, then asks
    * the screen manager to repaint.
    */
   public final void run() {
      this.idleTicks = 0;

      while(this.blinkRunning && this.blinkThread == Thread.currentThread()) {
         this.cursorVisible = !this.cursorVisible;

         try {
            Thread.sleep(400L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         // Counts 1 to 4 on the first four ticks and hides the indicator on the fifth.
         if(this.modeIndicatorTicks > 3) {
            this.showModeIndicator = false;
         } else {
            ++this.modeIndicatorTicks;
         }

         // Reaching 15 idle ticks stops the loop, so blinking ends about 6.4 seconds after the
         // last key.
         if(this.idleTicks >= 15) {
            this.stopBlink();
         } else {
            ++this.idleTicks;
         }

         // The flag makes the screen manager repaint even though no screen content changed.
         Yamee.getScreens().needsRepaint = true;
         Yamee.getScreens().repaint();
      }

   }
}

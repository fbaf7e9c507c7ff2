/*
 * Runs a low-priority loop that scrolls a status line across the screen. Each message is an array
 * of parts, each part an array of a packed Integer and a text; run measures the parts, keeps the
 * current message in slot 0 of messages, then asks the display to scroll every repaintDelay
 * milliseconds. setMessage may be called from any thread: it only prepares the next message and
 * hands it over through the volatile pending field, which run picks up on its next pass.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TickerThread extends Thread {
  public Vector messages;
  private volatile Object[] pending;
  private volatile int pauseTicks = 0;
  private boolean repeat = true;
  public boolean stopped = false;
  private ScreenManager display;
  private int textWidth;

  public TickerThread(ScreenManager display) {
    this.display = display;
    this.setPriority(Thread.MIN_PRIORITY);
  }

  public final synchronized void run() {
    try {
      while(true) {
        if (this.stopped) {
          return;
        }

        // On the first pass the default two-part message is installed and measured, which fills
        // textWidth before anything is drawn.
        if (this.messages == null) {
          if (this.messages == null || this.messages.size() == 0) {
            this.messages = new Vector();
            Object[] defaultMessage = new Object[2];
            defaultMessage[0] = new Object[]{new Integer(4080), "Yamee"};
            defaultMessage[1] = new Object[]{new Integer(3840), "ver 1.2 RUS"};
            this.messages.addElement(defaultMessage);
          }

          this.textWidth = 0;
          Font font = Fonts.getDefault();
          int spacing = font.charWidth('W');

          for(int i = 0; i < this.messages.size(); ++i) {
            Object[] parts;
            int partCount = (parts = (Object[])this.messages.elementAt(i)) != null ? parts.length : 0;

            for(int j = 0; j < partCount; ++j) {
              Object[] part = (Object[])parts[j];
              int packed;
              // Each part is as wide as its text plus one 'W' width, and the last part gets one
              // more: texts 40 and 30 pixels wide with W at 8 give 48 + 46 = 94.
              int width = font.stringWidth(part[1].toString()) + spacing;
              if (j == partCount - 1) {
                width += spacing;
              }

              this.textWidth += width;
              // The part's width is kept in the upper 16 bits next to its color.
              packed = ((Integer)part[0]).intValue();
              packed |= width << 16;
              part[0] = new Integer(packed);
            }
          }
        }

        Object[] message = this.pending;
        if (this.messages != null && message != null) {
          // Only the new message is measured, so textWidth now covers just it; it replaces slot 0
          // rather than being appended.
          this.textWidth = 0;
          Font font = Fonts.getDefault();
          int spacing = font.charWidth('W');
          int partCount = message.length;

          for(int i = 0; i < partCount; ++i) {
            Object[] part;
            int width = font.stringWidth((part = (Object[])message[i])[1].toString()) + spacing;
            if (i == partCount - 1) {
              width += spacing;
            }

            this.textWidth += width;
            int packed = ((Integer)part[0]).intValue();
            packed |= width << 16;
            part[0] = new Integer(packed);
          }

          if (this.messages.size() > 0) {
            this.messages.setElementAt(message, 0);
          } else {
            this.messages.addElement(message);
          }

          // A message posted while this one was measured stays pending for the next pass.
          if (this.pending == message) {
            this.pending = null;
          }
          // The new message starts with its pause, counted on this thread alone.
          this.pauseTicks = 0;
          System.gc();
        }

        try {
          Thread.sleep(this.display.repaintDelay);
        } catch (InterruptedException e) {
        }

        // The second argument turns true once nine passes have been counted since the last new
        // message or setMessage call.
        this.display.scrollMessages(this.textWidth, this.pauseTicks >= 9);
        // A message that fits the screen and does not repeat skips the count, so its pause flag
        // stays where it is; titled messages from setMessage are the non-repeating ones.
        if (this.textWidth <= this.display.getWidth() && !this.repeat) {
          continue;
        }

        ++this.pauseTicks;
      }
    } catch (OutOfMemoryError outOfMemoryError) {
      UiUtils.clearCache();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public final void setMessage(String title, String text) {
    this.pauseTicks = 0;
    if (title == null) {
      title = "";
    }

    if (text == null) {
      text = "";
    }

    Object[] message = new Object[2];
    // A blank title falls back to the default text and makes the line repeat.
    if (UiUtils.isBlank(title)) {
      this.repeat = true;
      message[0] = new Object[]{new Integer(4080), "Yamee"};
      message[1] = new Object[]{new Integer(3840), "ver 1.2 RUS"};
    } else {
      this.repeat = false;
      message[0] = new Object[]{new Integer(3840), title};
      message[1] = new Object[]{new Integer(4095), text};
    }

    this.pending = message;
  }
}

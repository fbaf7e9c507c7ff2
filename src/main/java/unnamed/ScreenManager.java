/*
 * A full-screen canvas that owns the application's nine screens, builds each one on first use, and
 * keeps a stack of screen indices for navigation. Each paint draws a message strip at the top,
 * then the current screen's title and content. Over these it draws an optional wait banner with
 * animated dots and a popup dialog. Key and pointer events are passed on to whichever screen is on
 * top of the stack. A TickerThread started in the constructor supplies the strip's messages. While
 * the static paused flag is set, paint shows only a splash image and key events are dropped.
 */
package unnamed;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Yamee;

public final class ScreenManager extends Canvas {
    /**
     * Indices into screens, and the values kept on screenStack; createScreen maps each one to the
     * screen it builds.
     */
    public final static int
    LOGIN = 0,
    MAIN = 1,
    SETTINGS = 2,
    CHAT = 3,
    ADD_CONTACT = 4,
    ABOUT = 5,
    STATUS = 6,
    DELAY = 7,
    HELP = 8;

    // COMMANDS

    public final static int
    C_MENU = 0,
    C_BACK = 1,
    C_CANCEL = 2,
    C_EXIT = 3,
    C_OK = 4,
    C_LOGIN = 5,
    C_CONFIRM = 6,
    C_REJECT = 7,
    C_REMOVE = 8,
    C_SELECT = 9;

    /**
     * Static and indexed by the screen constants. A slot stays null until getScreen builds it, and
     * reset and releaseScreen empty it again.
     */
    public static Screen screens[] = new Screen[9];
    /**
     * Indexed by the C_ constants and filled lazily by getCommand, so every screen shares the same
     * Command objects.
     */
    private static Command commands[] = new Command[10];
    /**
     * Shared by every instance; paint draws it only while it is visible and belongs to the current
     * screen.
     */
    private static PopupDialog dialog;
    /**
     * Holds Integer screen indices with the current screen on top; an empty stack counts as MAIN.
     */
    private Stack screenStack;
    /**
     * Text of the wait banner, which is drawn only while a timer is open.
     */
    private String title;
    private boolean titleDirty;
    /**
     * Counts banner animation steps; modulo 3 it chooses one, two or three dots, and starting at 2
     * gives three dots first.
     */
    private int titleTick;
    private ScreenTimer timer;
    /**
     * Time of the last key handled; keyRepeated ignores repeats for 150 ms after it.
     */
    private long lastKeyTime;
    public long lastRepeatTime;
    /**
     * Forces the next paint to redraw the title and content; paint clears it at the end, even
     * after a caught error.
     */
    public boolean needsRepaint;
    private TickerThread eventPump;
    /**
     * X position where the message strip starts drawing; scrollMessages moves it left and wraps it
     * to the right edge.
     */
    private int scrollX;
    private boolean messagesDirty;
    /**
     * Set by paint: 150 ms while a StatusPanel animates, otherwise 80 ms.
     */
    public long repaintDelay = 80L;
    /**
     * Starts as true, so the splash is shown until activate clears it.
     */
    public static boolean paused = true;
    // Set when the user cancels the "Соединение" panel, so a sign-in still running is dropped.
    public static boolean cancelled;
    private Image splash = null;

    // MAIN

    public ScreenManager() {
        super();
        setFullScreenMode(true);
        screenStack = new Stack();
        title = "";
        titleTick = 2;
        timer = null;
        // The pump gets this canvas and runs from construction; shutdown stops it through its
        // stopped flag.
        eventPump = new TickerThread(this);
        eventPump.start();
        needsRepaint = true;
    }

    public final void activate() {
        // Ends the splash: from now on screens are drawn and keys handled.
        paused = false;
        needsRepaint = true;
        repaint();
    }

    /**
     * Setting paused makes paint show the splash again and makes the key handlers return at once.
     */
    public final void shutdown() {
        paused = true;
        eventPump.stopped = true;
        closeTimer();
    }

    /**
     * The new message starts at x = 5, near the left edge, instead of wherever the old text had
     * scrolled to.
     */
    public final void addMessage(String key, String message) {
        eventPump.setMessage(key, message);
        resetScrollX();
    }

    /**
     * Only the four directional actions repeat. A repeat acts only 150 ms after the last handled
     * key, and handleKey resets that time on each one, so repeats fire at most every 150 ms or so.
     */
    public final void keyRepeated(int keyCode) {
        if(paused) return;

        try {
            switch(getGameAction(keyCode)) {
            case DOWN:
            case LEFT:
            case RIGHT:
            case UP:
                if(System.currentTimeMillis() >= (lastKeyTime + 150L)) {
                    lastRepeatTime = System.currentTimeMillis();
                    keyPressed(keyCode);
                }
                break;
            }
        } catch(OutOfMemoryError oome) {
            // Running out of memory empties the UI cache and drops the event; any other Throwable
            // is silently swallowed.
            UiUtils.clearCache();
        } catch(Throwable t) {}
    }

    /**
     * Digit and letter keys act on release, and every other key acts on press (see keyPressed), so
     * each key acts exactly once.
     */
    public final void keyReleased(int keyCode) {
        if(paused) return;

        lastRepeatTime = 0L;

        try {
            if(!KeyCodes.isDigitKey(keyCode) && !UiUtils.isLetter(keyCode)) return;

            handleKey(keyCode);
        } catch(OutOfMemoryError oome) {
            UiUtils.clearCache();
        }
    }

    public final void keyPressed(int keyCode) {
        if(paused) return;

        // Every key is recorded here, digits and letters included, before the press/release split.
        KeyCodes.recordKey(this, keyCode);

        try {
            if(KeyCodes.isDigitKey(keyCode) || UiUtils.isLetter(keyCode)) return;

            handleKey(keyCode);
        } catch(OutOfMemoryError oome) {
            UiUtils.clearCache();
        } catch(Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * A resize or rotation invalidates every region, so the next paint must redraw them all.
     */
    public final void sizeChanged(int width, int height) {
        synchronized(this) {
            needsRepaint = true;
            repaint();
            return;
        }
    }

    public final synchronized void paint(Graphics g) {
        if(paused) {
            drawSplash(g);
            return;
        }

        // The splash image is dropped once screens are drawn; drawSplash loads it again if paused
        // is set later.
        splash = null;
        Screen screen = currentScreen();
        if(screen == null) return;

        try {
            int titleHeight = 0;
            int topOffset = 0;

            // The message strip takes the default font height plus 2 px at the top; getTopOffset
            // repeats this calculation.
            if(eventPump != null) {
                int h = Fonts.getDefault().getHeight() + 2;
                topOffset += h;
            }

            // Title and content are redrawn only when something marked them dirty, or always on
            // RIM devices. Otherwise the pixels from the previous frame stay in place.
            if(needsRepaint || screen.needsRedraw || KeyCodes.rimDevice) {
                if(screen.title != null) {
                    titleHeight = getTitleHeight();
                    int w = getWidth();
                    UiUtils.drawGradientLine(g, Settings.titleGradientStart, Settings.titleGradientEnd, 0, topOffset, w, titleHeight);
                    g.setColor(Settings.titleBorderTop);
                    g.drawLine(0, topOffset, w, topOffset);
                    g.setColor(Settings.titleBorderBottom);
                    g.drawLine(0, (topOffset + titleHeight) - 1, w, (topOffset + titleHeight) - 1);
                    g.setFont(Screen.titleFont());
                    g.setColor(Settings.titleTextColor);
                    screen.drawTitle(g, 0, topOffset, w);
                }

                int gap = screen.gap;
                // With height 320, softkeys 20, strip 16, title 18 and gap 2, the content starts
                // at y = 36 and is 320 − 20 − 18 − 2 − 16 = 264 px tall.
                screen.paintContent(
                    g,
                    0,
                    topOffset + titleHeight + gap,
                    getWidth(),
                    (getHeight() - ScreenBase.getSoftkeyHeight() - titleHeight - gap) - topOffset
                );

                screen.paintOverlay(g);

                // An animating StatusPanel keeps needsRedraw set, so every paint redraws it, and
                // the repaint delay slows to 150 ms.
                if(screen instanceof StatusPanel) {
                    StatusPanel panel = (StatusPanel) screen;

                    if(panel.animating) {
                        screen.needsRedraw = true;
                        repaintDelay = 150L;
                    } else {
                        screen.needsRedraw = false;
                        repaintDelay = 80L;
                    }
                } else {
                    screen.needsRedraw = false;
                    repaintDelay = 80L;
                }
            }

            // The banner and the messages are drawn after the content so they lie over it; each
            // one checks its own dirty flag.
            drawWaitBanner(g);
            drawMessages(g, 0, topOffset);

            // The dialog is drawn last so it stays on top, and only on the screen it was opened
            // for.
            if(dialog != null && dialog.visible && dialog.screen == screen) dialog.paint(g);
        } catch(OutOfMemoryError oome) {
            UiUtils.clearCache();
        } catch(Exception exc) {
            exc.printStackTrace();
        }

        needsRepaint = false;
    }

    // SCREENS

    public final Screen currentScreen() {
        return getScreen(currentScreenIndex());
    }

    public final int currentScreenIndex() {
        int idx;

        try {
            idx = ((Integer) screenStack.peek()).intValue();
        } catch(EmptyStackException exc) {
            idx = MAIN;
        }

        return idx;
    }

    /**
     * Synchronized on the canvas, like paint, so building a screen never overlaps a paint.
     */
    public final synchronized Screen getScreen(int index) {
        // Only the upper bound is checked, so the index must be non-negative. Screens are created
        // on first use, by one thread at a time: the paint and event threads ask for them too.
        if(index >= screens.length) return null;
        if(screens[index] == null) createScreen(index);

        return screens[index];
    }

    /**
     * Hands b to the dialog's dismiss, then forces a full redraw so the area the dialog covered is
     * repainted.
     */
    public final void setDialogFocus(boolean b) {
        if(dialog != null) {
            dialog.dismiss(b);
            needsRepaint = true;
            repaint();
        }
    }

    public static PopupDialog getDialog() {
        return dialog;
    }

    public final void setDialog(PopupDialog dialog) {
        // Writes the shared static field through this, so the change applies to every instance.
        this.dialog = dialog;
        repaint();
    }

    /**
     * Removes from the canvas every command built so far; slots not yet built are skipped.
     */
    public final void clearCommands() {
        for(int i = 0; i < commands.length; i++) {
            Command cmd = commands[i];
            if(cmd != null) removeCommand(cmd);
        }
    }

    /**
     * If index is already on the stack, it and everything above it are cut off before the push, so
     * each index appears at most once. Example: showing 3 on [1,3,2] trims the stack to [1], then
     * pushes, giving [1,3].
     */
    public final void showScreen(int index, boolean display) {
        synchronized(screenStack) {
            for(int i = 0; i < screenStack.size(); i++) {
                int n = ((Integer) screenStack.elementAt(i)).intValue();

                if(n == index) {
                    while(screenStack.size() > i) screenStack.removeElementAt(i);
                }
            }

            screenStack.push(new Integer(index));
        }

        Screen screen = getScreen(index);
        // onEnter and onShow run every time a screen is shown, including when it is shown again.
        screen.onEnter();
        screen.onShow();

        // A timer bound to a different screen is cancelled when the current screen changes.
        if(timer != null && timer.screen != screen) closeTimer();
        // With display false the caller keeps another Displayable current, and only the stack and
        // screen state change.
        if(display) Yamee.getDisplay().setCurrent(this);

        repaint();
    }

    public final void pushScreen(int index) {
        showScreen(index, true);
    }

    public final void setScreenListener(Screen screen) {
        // Marks the screen as the canvas's command listener; reset reads this mark to detach the
        // listener.
        screen.owner = screen;
        super.setCommandListener(screen);
    }

    private static void createScreen(int index) {
        switch(index) {
        case LOGIN: screens[index] = new LoginScreen(); break;
        case MAIN: screens[index] = new ConferenceScreen("Список контактов"); break;
        case SETTINGS: screens[index] = new SettingsScreen(); break;
        // Nothing is built here: the slot holds whatever Yamee.getCurrentContact returns.
        case CHAT: screens[index] = Yamee.getCurrentContact(); break;
        case ADD_CONTACT: screens[index] = new ContactAddForm(); break;
        case ABOUT: screens[index] = new ListScreen(); break;
        case STATUS: screens[index] = new StatusDialog(); break;
        case DELAY: screens[index] = new StatusPanel("Подождите"); break;
        case HELP: screens[index] = new HelpForm(); break;
        }
    }

    /**
     * Finds the screen by identity in screens and shows it; a screen not in the array is ignored.
     */
    public final void setScreen(ScreenBase screen) {
        for(int i = 0; i < screens.length; i++) {
            if(screens[i] == screen) {
                pushScreen(i);
                return;
            }
        }
    }

    /**
     * Returns the screen just below the top of the stack, or null when the stack holds fewer than
     * two entries.
     */
    public static Screen getPreviousScreen() {
        ScreenManager manager = Yamee.getScreens();
        Stack stack = manager.screenStack;
        int index;

        synchronized(stack) {
            if(stack.size() < 2) return null;
            index = ((Integer) stack.elementAt(stack.size() - 2)).intValue();
        }

        return manager.getScreen(index);
    }

    public final void reset() {
        // After a font or skin change every screen is dropped; getScreen builds it again on use.
        for(int i = 0; i < screens.length; i++) {
            Screen screen = screens[i];
            if(screen == null) continue;

            // A dropped screen stops receiving the canvas's commands.
            if(screen.owner == screen) setCommandListener(null);
            screens[i] = null;
        }

        dialog = null;
        needsRepaint = true;
    }

    public final void refreshAll() {
        for(int i = 0; i < screens.length; i++) {
            Screen screen = screens[i];
            if(screen == null) continue;

            // A rebuilt contact list is empty until it reads the contacts again.
            if(screen instanceof ConferenceScreen) ((ConferenceScreen) screen).refreshContacts();
            // Each built screen lays out its items again and is marked for a full redraw; empty
            // slots are skipped.
            screen.layoutItems();
            screen.needsRedraw = true;
        }

        needsRepaint = true;
        repaint();
    }

    /**
     * Afterwards currentScreenIndex falls back to MAIN.
     */
    public final void clearScreenStack() {
        screenStack.removeAllElements();
    }

    /**
     * releaseScreen keeps any screen still on the stack, so only screens off the stack are freed.
     */
    public final void releaseScreens() {
        for(int i = 0; i < screens.length; i++) releaseScreen(i);

        System.gc();
    }

    public final void releaseInactiveScreens() {
        System.gc();
        int currentIndex = currentScreenIndex();

        for(int i = 0; i < screens.length; i++) {
            if(currentIndex != i) releaseScreen(i);
        }

        System.gc();
        // The current index is still on the stack, so the push leaves the stack as it was but runs
        // onEnter and onShow again.
        pushScreen(currentIndex);
    }

    private static boolean hasScreen(int index) {
        if(index < 0 || index >= screens.length) return false;

        if(screens[index] != null) return true;
        else return false;
    }

    private void releaseScreen(int index) {
        if(!hasScreen(index)) return;

        if(isInStack(index)) return;

        screens[index] = null;
    }

    private boolean isInStack(int index) {
        // Stack.search compares by equals, so a new Integer with the same value is found; it
        // returns -1 when the value is absent.
        int pos = screenStack.search(new Integer(index));

        if(pos > -1) return true;
        else return false;
    }

    /**
     * Example: [1,3,2] pops to [1,3]. pushScreen(3) then trims and pushes 3 again, leaving [1,3]
     * and calling onEnter and onShow on screen 3.
     */
    public final void popScreen() {
        int index = MAIN;

        try {
            screenStack.pop();
        } catch(EmptyStackException exc) {}

        try {
            index = ((Integer) screenStack.peek()).intValue();
        } catch(EmptyStackException exc) {}

        pushScreen(index);
    }

    // TITLE

    private int getTitleHeight() {
        Screen screen = currentScreen();
        String title = null;

        if(screen != null) title = screen.title;

        // The title may be null here; Screen.textHeight gets the value as it is.
        return Screen.textHeight(title);
    }

    public final int getTopOffset() {
        int topOffset = 0;

        if(eventPump != null) {
            int n = Fonts.getDefault().getHeight() + 2;
            topOffset += n;
        }

        return topOffset;
    }

    private void drawWaitBanner(Graphics g) {
        // Drawn only when a full repaint, a banner tick or a RIM device calls for it, and only
        // while there is a title and an open timer.
        if(!needsRepaint && !titleDirty && !KeyCodes.rimDevice) return;
        if(UiUtils.isBlank(title) || timer == null) return;

        Font font = Fonts.getDefault();
        int pad = font.getHeight() / 2;
        // The text is cut to fit the canvas width minus padding on both sides and room for three
        // dots. The box always reserves space for "...", so its width does not change as the dot
        // count changes.
        int size = getWidth() - (pad * 2) - TextUtil.stringWidth(font, "...");
        String result = TextUtil.truncate(title, font, size);
        size = pad * 2;
        size += TextUtil.stringWidth(font, result + "...");

        // Example: titleTick 5 gives 5 % 3 = 2, so three dots.
        switch(titleTick % 3) {
        case 0: result += "."; break;
        case 1: result += ".."; break;
        case 2: result += "..."; break;
        }

        int banner_h = font.getHeight() + 4;
        // The box is right-aligned with a 1 px margin and placed one banner height below the
        // title.
        int banner_x = getWidth() - size - 1;
        int banner_y = getTitleHeight() + 1 + banner_h;
        g.setFont(font);
        int arc = UiUtils.lineHeight(font);

        g.setColor(0x6C6969);
        // Three layers: a shadow shifted 1 px, the outer border, then an inner fill inset by 1 px
        // that the text is drawn on.
        g.fillRoundRect(banner_x + 1, banner_y + 1, size, banner_h, arc, arc);
        g.setColor(0x5691F0);
        g.fillRoundRect(banner_x, banner_y, size, banner_h, arc, arc);
        g.setColor(0xFEFEFE);
        g.fillRoundRect(banner_x + 1, banner_y + 1, size - 2, banner_h - 2, arc, arc);
        g.setColor(0);
        TextUtil.drawText(g, result, banner_x + pad, banner_y + 2);

        titleDirty = false;
    }

    private void drawMessages(Graphics g, int y, int height) {
        // Called with y = 0 and the strip height, so it repaints only the top strip.
        if(!needsRepaint && !messagesDirty && !KeyCodes.rimDevice) return;
        if(eventPump.messages == null) return;

        g.setFont(Fonts.getDefault());
        int lastIdx = scrollX;
        int width = getWidth();
        g.setColor(Settings.tickerBackground);
        g.fillRect(0, y, width, height);
        Vector vector = eventPump.messages;
        int size = vector.size();

        // messages holds groups, and each group holds segments of the form {packed Integer, text}.
        // Drawing starts at scrollX and stops taking new groups once x passes the right edge.
        for(int i = 0; i < size && lastIdx < width; i++) {
            Object outer[] = (Object[]) vector.elementAt(i);
            int outerLength;

            if(outer != null) outerLength = outer.length;
            else outerLength = 0;

            for(int j = 0; j < outerLength; j++) {
                Object inner[] = (Object[]) outer[j];
                // high 16 bits: segment width in pixels, low 12 bits: segment colour
                int color = ((Integer) inner[0]).intValue();
                int pixelCredit = color >> 16;

                // A segment that ends at or left of x = 0 is skipped. Example: at x = −30 a 20 px
                // segment is skipped and x becomes −10; a following 40 px segment is drawn at −10.
                if(lastIdx + pixelCredit > 0) {
                    color = color & 0xfff;
                    g.setColor(UiUtils.expandColor12(color));
                    TextUtil.drawText(g, inner[1].toString(), lastIdx, y);
                }

                lastIdx += pixelCredit;
            }
        }

        messagesDirty = false;
    }

    public final void setWaitTitle(String title) {
        this.title = title;
        repaint();
    }

    // TIMER

    public final void openTimer(ScreenBase screen) {
        // A timer starts only while the canvas is shown; a running timer is kept, and a finished
        // one is replaced.
        if(!isShown()) return;

        if(timer == null || (timer != null && timer.finished)) {
            timer = new ScreenTimer(this, screen);
            timer.start();
        }
    }

    public final void openTimedScreen(ScreenBase screen, int timeout) {
        if(!isShown()) return;

        if(timer == null || (timer != null && timer.finished)) {
            // The timeout is given in seconds and converted to milliseconds.
            timer = new ScreenTimer(this, screen, timeout * 1000);
            timer.start();
        }
    }

    public final void resetKeys() {
        // A key still held when the screen changes waits out the repeat delay before it acts.
        lastKeyTime = System.currentTimeMillis();
        lastRepeatTime = 0L;
    }

    public final void closeTimer() {
        if(timer != null) timer.cancel();

        timer = null;
    }

    public final void tickWaitBanner() {
        // Advances the dot animation and marks the banner dirty, so it is redrawn without a full
        // repaint.
        titleTick++;
        titleDirty = true;
        repaint();
    }

    // SCROLLING

    public final void resetScrollX() {
        scrollX = 5;
    }

    public final void centerScrollX() {
        scrollX = getWidth() / 2;
    }

    /**
     * credit is the strip's pixel length, as the check implies. With speed set the strip moves 3
     * px left. Once it has moved wholly off the left edge it restarts at the right edge. Example:
     * width 240, scrollX −200, credit 200 gives 0, so scrollX becomes 239.
     */
    public final void scrollMessages(int credit, boolean speed) {
        if(speed) scrollX -= 3;
        if(scrollX + credit <= 0) scrollX = getWidth() - 1;

        messagesDirty = true;
        repaint();
    }

    // CONTROL

    private void handleKey(int keyCode) {
        lastKeyTime = System.currentTimeMillis();
        Screen screen = currentScreen();
        if(screen == null) return;

        // A closable screen goes back directly; any other screen receives the BACK command with a
        // null Displayable.
        if(keyCode == KeyCodes.backKey) {
            if(screen.isClosable()) {
                screen.back();
                repaint();
            } else {
                screen.commandAction(getCommand(C_BACK), null);
            }
        } else {
            KeyCodes.mapGameAction(this, keyCode);
            // keyHandled is cleared before onKey so the screen can signal that it consumed the
            // key.
            screen.keyHandled = false;
            screen.onKey(keyCode);
            repaint();
        }
    }

    /**
     * Pointer events are not gated by paused; release does the real handling, while press only
     * forwards content coordinates.
     */
    public final void pointerReleased(int x, int y) {
        try {
            handlePointer(x, y);
        } catch(OutOfMemoryError oome) {
            UiUtils.clearCache();
        } catch(Throwable t) {}
    }

    public final void pointerPressed(int x, int y) {
        try {
            Screen screen = currentScreen();
            // Removes the title height and the strip height so the screen gets content-relative y;
            // the content gap is not removed.
            y = y - Screen.textHeight(screen.title) - getTopOffset();
            screen.onPointerPressed(x, y);
        } catch(OutOfMemoryError oome) {
            UiUtils.clearCache();
        } catch(Throwable t) {}
    }

    public final void pointerDragged(int x, int y) {
        try {
            repaint();
        } catch(OutOfMemoryError oome) {
            UiUtils.clearCache();
        } catch(Throwable t) {}
    }

    private void handlePointer(int x, int y) {
        Screen screen = currentScreen();
        Menu menu = screen.menu;
        boolean handled = false;

        // A tap in the softkey row acts as the left softkey left of leftBound, as the right
        // softkey right of rightBound, and as back in between.
        if(y > getHeight() - ScreenBase.getSoftkeyHeight()) {
            if(x <= screen.leftBound) keyPressed(KeyCodes.softKey1);
            else if(x >= screen.rightBound) keyPressed(KeyCodes.softKey2);
            else screen.back();

            handled = true;
        } else if(menu != null && menu.open) {
            // The menu gets coordinates relative to the area below the strip; the title height is
            // not removed.
            y = y - getTopOffset();
            menu.onPointer(x, y);
            handled = true;
        }

        // Content taps reach the screen only when no dialog is set, visible or not.
        if(!handled && getDialog() == null) {
            y = y - Screen.textHeight(screen.title) - getTopOffset();
            screen.onPointer(x, y);
        }

        screen.needsRedraw = true;
        repaint();
    }

    // COMMANDS

    public final static Command getCommand(int command) {
        // Out-of-range ids return null; everything else is built once and shared.
        if(command < 0 || command >= commands.length) return null;

        if(commands[command] == null) {
            switch(command) {
            case C_MENU:
                commands[command] = new Command("Меню", Command.OK, 1); break;
            case C_BACK:
                commands[command] = new Command("Назад", Command.BACK, 2); break;
            case C_CANCEL:
                commands[command] = new Command("Отмена", Command.CANCEL, 2); break;
            case C_EXIT:
                commands[command] = new Command("Выход", Command.EXIT, 2); break;
            case C_OK:
                commands[command] = new Command("OK", Command.OK, 2); break;
            case C_LOGIN:
                commands[command] = new Command("Вход", Command.OK, 2); break;
            case C_CONFIRM:
                commands[command] = new Command("Потвердить", Command.OK, 2); break;
            case C_REJECT:
                commands[command] = new Command("Отклонять", Command.OK, 2); break;
            case C_REMOVE:
                commands[command] = new Command("Убрать", Command.OK, 2); break;
            case C_SELECT:
                commands[command] = new Command("Выбрать", Command.OK, 2); break;
            }
        }

        return commands[command];
    }

    public final int getContentHeight() {
        // Example: height 320, softkeys 20, strip 16, status 14 gives 320 − 20 − 16 − 14 − 1 =
        // 269.
        return getHeight() - ScreenBase.getSoftkeyHeight() - getTopOffset() - ScreenBase.getStatusHeight() - 1;
    }

    public final void hideNotify() {
        ScreenBase base = currentScreen();
        if(base == null) return;
        // paint skips clean content, so the screen is marked dirty to be fully redrawn when the
        // canvas returns.
        base.needsRedraw = true;
    }

    public final void showNotify() {
        Yamee.active = true;
    }

    private void drawSplash(Graphics g) {
        try {
            // The image is loaded once and kept until paint drops it. If loading fails the error
            // is printed and only the background fill is drawn.
            if(splash == null) {
                splash = Image.createImage("/ff.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        g.setColor(0xFEFEFE);
        g.fillRect(0, 0, getWidth(), getHeight());
        if(splash != null) {
            // Centred on the canvas with both centre anchors.
            g.drawImage(splash, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}

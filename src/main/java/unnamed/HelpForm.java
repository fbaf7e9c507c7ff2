/*
 * Shows a scrollable help screen holding one fixed block of text, with a back command on the right
 * soft key and the screen itself as command listener. Its commandAction acts on only two fixed
 * command labels: it closes an open menu first, otherwise returns to the previous screen, and with
 * no previous screen it pushes the main screen. Key presses go unchanged to the base screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import main.Yamee;

public final class HelpForm extends Screen {
   public HelpForm() {
      super("\u041f\u043e\u043c\u043e\u0449\u044c");
      // Scrolling lets the single text item be moved through when it is taller than the screen.
      super.scrollable = true;
      super.rightCommand = ScreenManager.getCommand(ScreenManager.C_BACK);
      // Commands on this screen arrive at commandAction below.
      super.commandListener = this;
      super.setSpacing(5);
      TextItem helpText;
      (helpText = new TextItem("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u0435\u0432\u0443\u044e \u0441\u043e\u0444\u0442-\u043a\u043d\u043e\u043f\u043a\u0443 \u0434\u043b\u044f \u0437\u0430\u043a\u0440\u044b\u0442\u0438\u044f \u0433\u0440\u0443\u043f\u043f\u044b. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043f\u0440\u0430\u0432\u0443\u044e \u0434\u043b\u044f \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u044f \u0433\u0440\u0443\u043f\u043f\u044b. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443 \u0432\u044b\u0431\u043e\u0440\u0430 \u043d\u0430 \u0438\u043c\u0435\u043d\u0438 \u0433\u0440\u0443\u043f\u043f\u044b\r\n\r\n\u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u0438\u043c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u043c \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u0430\u043c \u0441\u0440\u0430\u0437\u0443.\r\n\u041d\u0430\u0436\u043c\u0438\u0442\u0435 (#) \u0434\u043b\u044f \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0438\u044f/\u0441\u043d\u044f\u0442\u0438\u044f \u043c\u0435\u0442\u043a\u0438\r\n\r\n\u041d\u0430\u0436\u043c\u0438\u0442\u0435 (0) \u0434\u043b\u044f \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0430/\u0441\u043a\u0440\u044b\u0442\u0438\u044f \u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u043d\u044b\u0445 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u043e\u0432.\r\n\r\n\u0414\u043b\u044f \u043f\u0435\u0440\u0435\u0445\u043e\u0434\u0430 \u0432 \u0440\u0435\u0436\u0438\u043c \u0447\u0430\u0442\u0430 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \"\u041e\u043f\u0446\u0438\u0438\" \u0438 \u0432\u044b\u0431\u0435\u0440\u0435\u0442\u0435 \"\u0420\u0435\u0436\u0438\u043c \u0447\u0430\u0442\u0430\". \u0412\u044b \u0442\u0430\u043a\u0436\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u0432\u043e\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c\u0441\u044f \u0431\u044b\u0441\u0442\u0440\u043e\u0439 \u043a\u043b\u0430\u0432\u0438\u0448\u043e\u0439  (*)\r\n\u041d\u0430\u0436\u0438\u043c\u0430\u0439\u0442\u0435 \u0432\u043f\u0440\u0430\u0432\u043e \u0438 \u0432\u043b\u0435\u0432\u043e \u0434\u043b\u044f \u043f\u0435\u0440\u0435\u0445\u043e\u0434\u0430 \u043c\u0435\u0436\u0434\u0443 \u0440\u0435\u0436\u0438\u043c\u0430\u043c\u0438 \u0447\u0430\u0442\u0430", super.contentWidth - 7)).setStyle(0);
      super.addItem(helpText, 2);
   }

   public final void commandAction(Command command, Displayable displayable) {
      try {
         String label = command.getLabel();
         // Only these two fixed labels are acted on; any other command falls through and does
         // nothing.
         if("\u041d\u0430\u0437\u0430\u0434".equals(label) || "\u041e\u0442\u043c\u0435\u043d\u0430".equals(label)) {
            // An open menu takes the action first, so the help screen stays and only the menu
            // closes.
            if(super.isMenuOpen()) {
               super.closeMenu();
               Yamee.getScreens().repaint();
            } else if(ScreenManager.getPreviousScreen() != null) {
               // With a screen to go back to, help is popped off the canvas stack.
               super.canvas.popScreen();
            } else {
               // Without a previous screen the main screen is pushed, so there is still a way out
               // of help.
               Yamee.getScreens().pushScreen(ScreenManager.MAIN);
            }
         }
      } catch (OutOfMemoryError error) {
         // On running out of memory the shared UI cache is cleared and the command is dropped.
         UiUtils.clearCache();
      } catch (Exception e) {
         // Any other failure is printed and swallowed so it does not leave the listener.
         e.printStackTrace();
      }

   }

   /**
    * Nothing help-specific happens on keys; the base screen handles them all.
    */
   public final void onKey(int keyCode) {
      super.onKey(keyCode);
   }
}

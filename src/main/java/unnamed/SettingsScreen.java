/*
 * Shows the login, incoming-message, e-mail, history, font size and skin options as check boxes
 * and expandable choice lists filled from the shared settings object. OK copies every control back
 * into that object, stores it, applies the skin and rebuilds the screens before going to the main
 * screen; any other command leaves without saving. loadSettings refreshes the controls from
 * storage, and onKey passes the select key to the focused item when it listens for changes.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.Yamee;

public final class SettingsScreen extends Screen implements CommandListener {
  private CheckBox rememberItem;
  private CheckBox autoLoginItem;
  private CheckBox invisibleItem;
  private CheckBox vibroItem;
  private CheckBox soundItem;
  private CheckBox backlightItem;
  private CheckBox chatModeItem;
  private CheckBox emailNotifyItem;
  private CheckBox historyItem;
  private ExpandableMenuItem fontSizeItem;
  private ExpandableMenuItem skinItem;
  /**
   * Passed as the second CheckBox argument for the first two boxes; it stays 0.
   */
  private int initialState = 0;

  public SettingsScreen() {
    super("Настройки");
    leftCommand = ScreenManager.getCommand(ScreenManager.C_OK);
    rightCommand = ScreenManager.getCommand(ScreenManager.C_CANCEL);
    setSpacing(5);
    padding = 5;
    // Width shared by every row: the screen width less the scrollbar and 5 more pixels, e.g. 240 -
    // 6 - 5 = 229.
    int itemWidth = Yamee.getScreens().getWidth() - LayoutUtil.scrollbarWidth() - 5;
    TextItem header = new TextItem("Настройки логина", itemWidth);
    addItem(header);
    this.rememberItem = new CheckBox("Запоминать", this.initialState);
    this.rememberItem.setWidth(itemWidth);
    // Each box starts from the value held in Yamee.settings when the screen is built; loadSettings
    // can later overwrite it from storage.
    this.rememberItem.checked = Yamee.settings.remember;
    addItem(this.rememberItem);
    this.autoLoginItem = new CheckBox("Автовход", this.initialState);
    this.autoLoginItem.setWidth(itemWidth);
    this.autoLoginItem.checked = Yamee.settings.autoLogin;
    addItem(this.autoLoginItem);
    this.invisibleItem = new CheckBox("Войти как невидимый", 0);
    this.invisibleItem.setWidth(itemWidth);
    this.invisibleItem.checked = Yamee.settings.invisible;
    addItem(this.invisibleItem);
    addSpace(5);
    header = new TextItem("При получении сообщения", itemWidth);
    addItem(header);
    this.chatModeItem = new CheckBox("Открыть/Активировать режим чата", 0);
    this.chatModeItem.setWidth(itemWidth);
    this.chatModeItem.checked = Yamee.settings.openChat;
    addItem(this.chatModeItem);
    this.vibroItem = new CheckBox("Вибро", 0);
    this.vibroItem.setWidth(itemWidth);
    this.vibroItem.checked = Yamee.settings.vibrate;
    addItem(this.vibroItem);
    this.soundItem = new CheckBox("Проигрывать звуки", 0);
    this.soundItem.setWidth(itemWidth);
    this.soundItem.checked = Yamee.settings.playSounds;
    addItem(this.soundItem);
    this.backlightItem = new CheckBox("Подсветка", 0);
    this.backlightItem.setWidth(itemWidth);
    this.backlightItem.checked = Yamee.settings.backlight;
    addItem(this.backlightItem);
    addSpace(5);
    this.emailNotifyItem = new CheckBox("Уведомление на E-mail", 0);
    this.emailNotifyItem.setWidth(itemWidth);
    this.emailNotifyItem.checked = Yamee.settings.emailNotify;
    addItem(this.emailNotifyItem);
    this.historyItem = new CheckBox("История чата", 0);
    this.historyItem.setWidth(itemWidth);
    this.historyItem.checked = Yamee.settings.chatHistory;
    addItem(this.historyItem);
    addSpace(5);
    header = new TextItem("Размер шрифта", itemWidth);
    addItem(header);
    // No selected index is assigned here; loadSettings is what sets it from the stored settings.
    this.fontSizeItem = new ExpandableMenuItem(itemWidth, OptionLists.fontSizes, this.canvas, this);
    addItem(this.fontSizeItem);
    addSpace(5);
    header = new TextItem("Скины", itemWidth);
    addItem(header);
    this.skinItem = new ExpandableMenuItem(itemWidth, OptionLists.skins, this.canvas, this);
    addItem(this.skinItem);
    addSpace(5);
  }

  // A blank row of the given height across the content.
  private void addSpace(int height) {
    addSpacer(contentWidth, height);
  }

  public final void commandAction(Command command, Displayable displayable) {
    // Only a command labelled exactly "OK" saves; every other command, whatever its label, just
    // pops this screen and discards the edits.
    if ("OK".equals(command.getLabel())) {
      Yamee.settings.remember = this.rememberItem.checked;
      Yamee.settings.autoLogin = this.autoLoginItem.checked;
      Yamee.settings.invisible = this.invisibleItem.checked;
      Yamee.settings.vibrate = this.vibroItem.checked;
      Yamee.settings.playSounds = this.soundItem.checked;
      Yamee.settings.backlight = this.backlightItem.checked;
      Yamee.settings.openChat = this.chatModeItem.checked;
      Yamee.settings.emailNotify = this.emailNotifyItem.checked;
      Yamee.settings.chatHistory = this.historyItem.checked;
      // Font size is stored as a flag: index 0 gives true and any other index false, and
      // loadSettings maps it back to 0 or 1.
      Yamee.settings.firstFontSize = this.fontSizeItem.selectedIndex == 0;
      // The cast to byte keeps only the low 8 bits of the index.
      Yamee.settings.skin = (byte)this.skinItem.selectedIndex;
      (new RmsStore()).save(Yamee.settings);
      Settings.applySkin(Yamee.settings.skin);
      // The background is set before and after reloadScreens, so it reaches both the screen
      // current before the reload and whichever screen is current after it.
      Yamee.getScreens().currentScreen().setBackgroundColor(Settings.backgroundColor);
      Yamee.reloadScreens();
      Yamee.getScreens().currentScreen().setBackgroundColor(Settings.backgroundColor);
      Yamee.getScreens().pushScreen(ScreenManager.MAIN);
    } else {
      Yamee.getScreens().popScreen();
    }
  }

  /**
   * Replaces Yamee.settings with the stored copy, so unsaved changes in memory are dropped, then
   * shows those values and collapses both choice lists.
   */
  public final void loadSettings() {
    Yamee.settings = RmsStore.load();
    this.rememberItem.checked = Yamee.settings.remember;
    this.autoLoginItem.checked = Yamee.settings.autoLogin;
    this.invisibleItem.checked = Yamee.settings.invisible;
    this.vibroItem.checked = Yamee.settings.vibrate;
    this.soundItem.checked = Yamee.settings.playSounds;
    this.backlightItem.checked = Yamee.settings.backlight;
    this.chatModeItem.checked = Yamee.settings.openChat;
    this.emailNotifyItem.checked = Yamee.settings.emailNotify;
    this.historyItem.checked = Yamee.settings.chatHistory;
    this.fontSizeItem.selectedIndex = Yamee.settings.firstFontSize ? 0 : 1;
    this.skinItem.selectedIndex = Yamee.settings.skin;
    this.fontSizeItem.expanded = false;
    this.fontSizeItem.refresh();
    this.skinItem.expanded = false;
    this.skinItem.refresh();
  }

  @Override
  public final void onKey(int keyCode) {
    try {
      super.onKey(keyCode);
      // The base screen gets the key first; if it consumed it, nothing more happens here.
      if (keyHandled) {
        return;
      }

      if (!KeyCodes.isSelectKey(this.canvas, keyCode)) {
        return;
      }

      // The select key counts as handled even when the focused item has no change listener.
      keyHandled = true;
      Item item;
      if ((item = this.getFocusedItem()) != null && item instanceof ItemListener) {
        ((ItemListener) item).onItemChanged(item);
        return;
      }
    } catch (OutOfMemoryError outOfMemoryError) {
      // On running out of memory the icon cache is emptied and inactive screens released; the key
      // press is then dropped.
      UiUtils.clearCache();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
}

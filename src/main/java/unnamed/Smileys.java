package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The smileys: row i of codes is smiley i, the 16x16 cell i of /ss.png (8 cells a row, so 24
 * smileys make a 128x48 sheet). Each row lists the text codes drawn as that smiley; the first one
 * is what the picker sends. icons caches the cut cells, filled on first use by MessageItem.
 */
public interface Smileys {
    /**
     * Row order is the cell order in /ss.png, so inserting a row shifts every later icon.
     */
    String[][] codes = {
        { ":)", ":-)" },
        { ":(", ":-(" },
        { ";)", ";-)" },
        { ":D", ":-D" },
        { ":P", ":-P", ":p", ":-p" },
        { ":O", ":-O" },
        { ":-/", ":-\\" },
        { ":*", ":-*" },
        { ":((", ":-((" },
        { ":))", ":-))" },
        { "B-)" },
        { ":|", ":-|" },
        { ">:)", ">:-)" },
        { "O:-)", "O:)" },
        { ":\">" },
        { "X-(", "x-(" },
        { ":-S", ":-s" },
        { "=))" },
        { "8-|" },
        { "=;" },
        { "I-)" },
        { ":-&" },
        { ":-$" },
        { "<:-P" }
    };

    /**
     * Interface fields are static and final, so this is one shared cache. The array is fixed, but
     * its entries stay null until set.
     */
    Image[] icons = new Image[codes.length];
}

/*
 * Turns a string with HTML-like tags (font, fade, alt, b, i, u, color names, #color) and ESC[...m
 * escape sequences into a tree of MarkupNode objects, then returns what the root node renders.
 * parseMarkup walks the chars with pos; every handler leaves pos on the last character it consumed
 * and the main loop's increment steps past it. tagStack holds the currently open nodes with the
 * root at the bottom, and plain text gathers in textBuffer until a tag flushes it as a type 0
 * child of the top node. Because all this state lives in fields, parseMarkup is synchronized and
 * resets every field on entry.
 */
package unnamed;

import java.util.Stack;

public final class MarkupParser {
   public char[] chars;
   public StringBuffer textBuffer = new StringBuffer();
   /**
    * Index of the character being examined; handlers move it to the last character of what they
    * consumed.
    */
   public int pos;
   /**
    * Open nodes, root at the bottom; the pop methods stop at size 1, so the root is never popped.
    */
   public Stack tagStack = new Stack();

   private synchronized MarkupNode parseMarkup(String markup) {
      this.chars = markup.toCharArray();
      this.textBuffer.setLength(0);
      this.tagStack.removeAllElements();
      this.pos = 0;
      // Root has type -1 and collects every top-level text and tag node.
      MarkupNode root = new MarkupNode(-1);
      this.tagStack.push(root);

      while(this.pos < this.chars.length) {
         // Named tags and closing tags are tested before the bare "<" case so they are not handled
         // as generic angle tags.
         if(this.matchesAt("<font ")) {
            this.openFontTag();
         } else if(this.matchesAt("<fade ")) {
            this.openFadeTag();
         } else if(this.matchesAt("<alt ")) {
            this.openAltTag();
         } else if(this.matchesAt("\u001b[")) {
            this.parseEscape();
         } else if(this.matchesAt("</font>")) {
            this.closeFontTag();
         } else if(this.matchesAt("</fade>")) {
            this.closeFadeTag();
         } else if(this.matchesAt("</alt>")) {
            this.closeAltTag();
         } else if(this.matchesAt("<")) {
            this.parseAngleTag();
         } else {
            this.textBuffer.append(this.chars[this.pos]);
         }

         // Every branch leaves pos on its last consumed character, so this single step moves to
         // the next unread one.
         ++this.pos;
      }

      // Text after the last tag would otherwise be lost.
      this.flushText();
      return root;
   }

   public final String toPlainText(String markup) {
      MarkupNode root = this.parseMarkup(markup);
      return root.render();
   }

   /**
    * Skips the six characters of "<font ", takes everything up to the next '>' outside quotes as
    * attributes, and stops on that '>'; with no '>' the attributes run to the end of input and
    * parsing ends. In <font c="a>b"> the quoted '>' is passed over.
    */
   private void openFontTag() {
      this.flushText();
      this.pos += 6;
      int end = this.findClosing('>');
      String attributes = new String(this.chars, this.pos, end - this.pos);
      this.pushNode(new MarkupNode(5, attributes));
      this.pos = end;
   }

   private void openFadeTag() {
      this.flushText();
      this.pos += 6;
      int end = this.findClosing('>');
      // Same scan as font with node type 6; calling findClosing again from the unchanged pos
      // returns the same end.
      String attributes = new String(this.chars, this.pos, end - this.pos);
      this.pushNode(new MarkupNode(6, attributes));
      this.pos = this.findClosing('>');
   }

   private void openAltTag() {
      this.flushText();
      // "<alt " is five characters, one shorter than the other two opening tags.
      this.pos += 5;
      int end = this.findClosing('>');
      String attributes = new String(this.chars, this.pos, end - this.pos);
      this.pushNode(new MarkupNode(7, attributes));
      this.pos = this.findClosing('>');
   }

   /**
    * After ESC[, a digit 1 to 4 opens a style node, 'x' followed by 1, 2 or 4 closes the nearest
    * node of that style, and '#' opens a type 8 color node. Whatever comes next is skipped up to
    * the next 'm'. For ESC[2m, pos lands on '2', a type 2 node is pushed and pos moves to 'm'.
    */
   private void parseEscape() {
      this.flushText();
      this.pos += 2;
      MarkupNode node = null;
      char code = 0;
      // At the end of input code stays 0, so no branch matches and only the final skip runs.
      if(this.pos < this.chars.length && (code = this.chars[this.pos]) >= '1' && code <= '4') {
         switch(code) {
         case '1':
            node = new MarkupNode(1);
            break;
         case '2':
            node = new MarkupNode(2);
            break;
         case '3':
            // Type 3 keeps the one character after the '3' as its argument, if the text has one.
            node = new MarkupNode(3, new String(this.chars, this.pos + 1, Math.min(1, this.chars.length - this.pos - 1)));
            break;
         case '4':
            node = new MarkupNode(4);
         }

         this.pushNode(node);
      } else if(code == 'x') {
         ++this.pos;
         int style = -1;
         switch(this.pos < this.chars.length ? this.chars[this.pos] : 0) {
         case '1':
            style = 1;
            break;
         case '2':
            style = 2;
            break;
         case '4':
            style = 4;
         }

         if(style > -1) {
            this.popToStyle(style);
         }
      } else if(code == '#') {
         ++this.pos;
         // The six characters after "#", or fewer where the text ends, are taken as a color.
         String color = new String(this.chars, this.pos, Math.min(6, this.chars.length - this.pos));
         this.pushNode(new MarkupNode(8, color));
      }

      // Unknown codes are skipped the same way; with no 'm' left, pos reaches the end and the loop
      // stops.
      this.pos = this.findClosing('m');
   }

   private void closeFontTag() {
      this.flushText();
      // "</font>" is seven characters, so adding 6 leaves pos on its '>'.
      this.pos += 6;
      this.popToStyle(5);
   }

   private void closeFadeTag() {
      this.flushText();
      this.pos += 6;
      this.popToStyle(6);
   }

   private void closeAltTag() {
      this.flushText();
      this.pos += 5;
      this.popToStyle(7);
   }

   /**
    * Reads the text up to '>' in lowercase. A known color name opens a type 9 node; b, i and u
    * open or close styles 1, 2 and 4; a closing known color pops to the nearest type 9; other
    * closing tags are dropped; "#..." opens a type 8 node. Anything else is kept as text: for
    * "a<3", '<' is appended, pos moves back onto it, and the '3' is then read as plain text.
    */
   private void parseAngleTag() {
      this.flushText();
      ++this.pos;
      int end = this.findClosing('>');
      String tag;
      int colorIndex;
      if((colorIndex = MarkupNode.indexOfColor(tag = (new String(this.chars, this.pos, end - this.pos)).toLowerCase())) >= 0) {
         this.pushNode(new MarkupNode(9, colorIndex));
         this.pos = end;
      } else {
         if(tag.equals("b")) {
            this.pushNode(new MarkupNode(1));
            // The tag is exactly "b", so one step lands on its '>'; the two-character closers
            // below step 2 for the same reason.
            ++this.pos;
         } else if(tag.equals("/b")) {
            this.popToStyle(1);
            this.pos += 2;
         } else if(tag.equals("i")) {
            this.pushNode(new MarkupNode(2));
            ++this.pos;
         } else if(tag.equals("/i")) {
            this.popToStyle(2);
            this.pos += 2;
         } else if(tag.equals("u")) {
            this.pushNode(new MarkupNode(4));
            ++this.pos;
         } else if(tag.equals("/u")) {
            this.popToStyle(4);
            this.pos += 2;
         } else if(tag.length() > 1 && tag.charAt(0) == '/') {
            if(MarkupNode.indexOfColor(tag.substring(1)) >= 0) {
               this.popToSpan(9);
            }

            // Closing tags with an unknown name are consumed without output.
            this.pos = end;
         } else if(tag.startsWith("#")) {
            this.pushNode(new MarkupNode(8, tag.substring(1)));
            this.pos = end;
         } else {
            this.textBuffer.append('<');
            --this.pos;
         }
      }
   }

   /**
    * The new node becomes a child of the current top and then the top itself, so following text
    * nests inside it.
    */
   private void pushNode(MarkupNode node) {
      ((MarkupNode)this.tagStack.peek()).addChild(node);
      this.tagStack.push(node);
   }

   /**
    * Pops until a node of the given type has been popped or only the root is left. Closing b while
    * i is open inside it pops i too; with no matching node, every node but the root is popped.
    */
   private void popToStyle(int type) {
      if(this.tagStack.size() > 1) {
         do {
            if(((MarkupNode)this.tagStack.pop()).type == type) {
               break;
            }
         } while(this.tagStack.size() > 1);
      }

   }

   /**
    * Same pop rule, applied to color spans of type 9.
    */
   private void popToSpan(int type) {
      if(this.tagStack.size() > 1) {
         do {
            if(((MarkupNode)this.tagStack.pop()).type == type) {
               break;
            }
         } while(this.tagStack.size() > 1);
      }

   }

   /**
    * Empty text is never added, so adjacent tags produce no empty text nodes.
    */
   private void flushText() {
      if(this.textBuffer.length() > 0) {
         ((MarkupNode)this.tagStack.peek()).addChild(new MarkupNode(0, this.textBuffer.toString()));
         this.textBuffer = new StringBuffer();
      }

   }

   // Case-insensitive check whether the input continues with the given lowercase prefix.
   private boolean matchesAt(String prefix) {
      for(int i = 0; i < prefix.length(); ++i) {
         if(this.pos + i >= this.chars.length) {
            return false;
         }

         char ch;
         if((ch = this.chars[this.pos + i]) >= 'A' && ch <= 'Z') {
            ch = Character.toLowerCase(ch);
         }

         if(ch != prefix.charAt(i)) {
            return false;
         }
      }

      return true;
   }

   // Finds the next occurrence of the character outside double quotes.
   private int findClosing(char target) {
      // The search starts at pos itself and returns chars.length when nothing is found. From
      // color="a>b"> it returns the index of the last '>'; an unmatched quote hides every later
      // target.
      int inQuotes = 0;

      int index;
      for(index = this.pos; index < this.chars.length && (this.chars[index] != target || inQuotes != 0); ++index) {
         if(this.chars[index] == '\"') {
            inQuotes = inQuotes != 0?0:1;
         }
      }

      return index;
   }
}

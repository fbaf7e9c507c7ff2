package unnamed;

import java.util.Vector;

/**
 * A node of the tree MarkupParser builds from a formatted message. Types: -1 root, 0 text,
 * 1 bold, 2 italic, 3 escape colour (value: its digit), 4 underline, 5 font (value: the tag's
 * attributes), 6 fade, 7 alt, 8 colour "rrggbb" (value), 9 named colour (value: the name).
 */
public final class MarkupNode {
    // Colour names in the order of the escape colour codes 30..39.
    private static final String[] COLOR_NAMES = {
        "black", "blue", "cyan", "gray", "green", "pink", "purple", "orange", "red", "yellow"
    };

    public int type;
    // Text of a text node, or the argument of a tag.
    private String value;
    /**
     * Created by the first addChild, so a leaf holds no Vector; render checks for null.
     */
    private Vector children;

    public MarkupNode(int type) {
        this.type = type;
    }

    public MarkupNode(int type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * A named colour span: the index is one of indexOfColor's.
     */
    public MarkupNode(int type, int colorIndex) {
        this.type = type;
        // colorIndex must be 0..9; any other value throws ArrayIndexOutOfBoundsException.
        this.value = COLOR_NAMES[colorIndex];
    }

    public final void addChild(MarkupNode node) {
        if (children == null) children = new Vector();
        children.addElement(node);
    }

    /**
     * The plain text under this node: the text nodes in order, every tag dropped.
     */
    public final String render() {
        StringBuffer sb = new StringBuffer();
        render(sb);
        return sb.toString();
    }

    private void render(StringBuffer sb) {
        // Only text nodes add to the output; a tag's value, such as a colour or font attributes,
        // is never rendered.
        if (type == 0 && value != null) sb.append(value);
        if (children == null) return;

        for (int i = 0; i < children.size(); i++) {
            ((MarkupNode) children.elementAt(i)).render(sb);
        }
    }

    /**
     * Index of a known colour name (lower case), or -1.
     */
    public static int indexOfColor(String name) {
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            // The match is case-sensitive: "Red" gives -1.
            if (COLOR_NAMES[i].equals(name)) return i;
        }
        return -1;
    }
}

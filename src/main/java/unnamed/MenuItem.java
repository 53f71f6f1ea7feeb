package unnamed;

import elnenor.ElneNor;

/**
 * One list of the canvas menu. Its id counts from 0 in the order of making within its
 * CommandMenu; a row with a child opens it, any other row is reported with this id.
 */
public final class MenuItem {
    public int itemId;
    public String[] rows;
    public MenuItem[] children;

    public MenuItem(String[] rows, CommandMenu menu, ElneNor midlet) {
        this.rows = rows;
        // One slot per row; addChild needs a row below rows.length.
        children = new MenuItem[rows.length];
        // Taking the next id while being made is what keeps ids in making order.
        itemId = menu.nextItemId++;
    }

    public final void addChild(MenuItem child, int row) {
        children[row] = child;
    }
}

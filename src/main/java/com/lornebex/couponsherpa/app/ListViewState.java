/*
 * Holds two ints, a view top and a position, fixed in the constructor and read back through
 * getters; toString prints them as "top: …, pos: …".
 */
package com.lornebex.couponsherpa.app;

public class ListViewState {
    private int viewTop;
    private int position;

    public ListViewState(int viewTop, int position) {
        this.viewTop = viewTop;
        this.position = position;
    }

    public int getViewTop() {
        return viewTop;
    }

    public int getPosition() {
        return position;
    }

    public String toString() {
        return String.format("top: %1$d, pos: %2$d", viewTop, position);
    }
}

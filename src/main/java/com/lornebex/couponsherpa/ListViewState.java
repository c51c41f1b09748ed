package com.lornebex.couponsherpa;

/*
 * 
 * An object used to store State for ListViews
 * that may need to be returned to at a later
 * point.
 */
public class ListViewState {

	private int viewTop;
	private int position;
	
	public ListViewState(int viewTop, int position) {
		super();
		this.viewTop = viewTop;
		this.position = position;
	}

	public int getViewTop() {
		return viewTop;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public String toString() {
		return String.format("top: %1$d, pos: %2$d", viewTop, position);
	}
	
}

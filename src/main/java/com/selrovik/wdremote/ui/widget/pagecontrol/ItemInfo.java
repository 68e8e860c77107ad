package com.selrovik.wdremote.ui.widget.pagecontrol;

/**
 * Where an item of the workspace sits: its screen, its cell there, and its place in the order
 * of all items (position; screen, cellX and cellY follow from it).
 */
public class ItemInfo {
	public int position;
	public int screen;
	public int cellX;
	public int cellY;

	/**
	 * Takes the four values as given; nothing here ties screen and cell to position.
	 */
	public void update(int position, int screen, int cellX, int cellY) {
		this.position = position;
		this.screen = screen;
		this.cellX = cellX;
		this.cellY = cellY;
	}
}

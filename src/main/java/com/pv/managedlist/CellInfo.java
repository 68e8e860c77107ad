package com.pv.managedlist;

/**
 * Structure holding the information needed to create list (or grid) cells.
 * 
 */
public class CellInfo {
	
	private int mCellLayout;
	private int mLoadingLayout;
	private String[] mProperties;
	private int[] mViews;
	private int mIconView;
	private int mThumbnailWidth;
	private int mThumbnailHeight;
	
	/**
	 * CONSTRUCTOR
	 * 
	 * @param cellLayout the layout used for cells
	 * @param loadingLayout the layout used while an item is loading
	 * @param properties the list item properties that will be used to populate the cells; these
	 * must be member methods in LISTITEM with a return type of String and no arguments (either a
	 * getter or other Java bean-style property getter-like method); these will be accessed using
	 * Java reflection, to allow LISTITEM implementers to avoid baking in List classes' presentation
	 * logic to LISTITEM implementations
	 * @param views the views that the properties values will be written to; ordering is important
	 * @param iconView the view used as the icon view (this view will be used to display icon when
	 * the list or grid is in thumbnail mode); specify 0 or less to disable thumbnail mode
	 * @param thumbnailWidth the width for thumbnails (measured in pixels); ignored if iconView is set
	 * to 0 or less
	 * @param thumbnailHeight the height for thumbnails (measured in pixels); ignored if iconView is set
	 * to 0 or less
	 */
	public CellInfo(int cellLayout, int loadingLayout, String[] properties, int[] views, int iconView,
			int thumbnailWidth, int thumbnailHeight) {
		// No check is made on either layout ID, so a zero or invalid ID is accepted here and only
		// fails when a cell is inflated.
		mCellLayout = cellLayout;
		mLoadingLayout = loadingLayout;
		
		// Null checks run before the length comparison so a missing array raises a
		// NullPointerException instead of failing inside the length check.
		if(properties == null) {
			throw new NullPointerException("Properties array can't be null.");
		}
		
		// The caller's array is stored as given and returned by getProperties, so later changes to
		// it by either side are seen by this object.
		mProperties = properties;
		
		if(views == null) {
			throw new NullPointerException("Views array can't be null.");
		}
		
		mViews = views;
		
		// Properties and views pair up by index: properties[i] is written into views[i]. Two empty
		// arrays pass, giving cells with no populated text views.
		if(properties.length != views.length) {
			throw new IllegalArgumentException("Property and view arrays must be the same length.");
		}
		
		mIconView = iconView;
		
		// Thumbnail sizes are checked only when an icon view is set; with iconView 0 or less, any
		// width, including 0 or negative, is kept as given.
		if(thumbnailWidth <= 0 && iconView > 0) {
			throw new IllegalArgumentException("Thumbnail width must be > 0 when an icon view "
					+ "is defined.");
		}
		
		mThumbnailWidth = thumbnailWidth;
		
		// Same rule as the width: for example iconView 5 with height 0 throws, while iconView 0
		// with height 0 is accepted.
		if(thumbnailHeight <= 0 && iconView > 0) {
			throw new IllegalArgumentException("Thumbnail height must be > 0 when an icon view "
					+ "is defined.");
		}
		
		mThumbnailHeight = thumbnailHeight;
	}

	/**
	 * Get the layout used for cells
	 * 
	 * @return the cell layout
	 */
	public int getCellLayout() {
		return mCellLayout;
	}

	/**
	 * Get the layout used while an item is loading.
	 * 
	 * @return the loading layout
	 */
	public int getLoadingLayout() {
		return mLoadingLayout;
	}

	/**
	 * Get the list item properties that will be used to populate the cells.
	 * 
	 * @return the properties array
	 */
	public String[] getProperties() {
		return mProperties;
	}

	/**
	 * Get the view IDs of the views for populating with property values.
	 * 
	 * @return the views array
	 */
	public int[] getViews() {
		return mViews;
	}

	/**
	 * Get the width for thumbnails (measured in pixels); ignored if the icon view ID
	 * is set to 0 or less
	 * 
	 * @return the thumbnail width
	 */
	public int getThumbnailWidth() {
		return mThumbnailWidth;
	}

	/**
	 * Get the height for thumbnails (measured in pixels); ignored if the icon view ID
	 * is set to 0 or less
	 * 
	 * @return the thumbnail height
	 */
	public int getThumbnailHeight() {
		return mThumbnailHeight;
	}

	/**
	 * Get the view used as the icon view, which displays icons when the list or
	 * grid is in thumbnail mode
	 * 
	 * @return the icon view
	 */
	public int getIconView() {
		return mIconView;
	}
}

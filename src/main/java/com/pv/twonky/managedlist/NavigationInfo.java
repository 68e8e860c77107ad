package com.pv.twonky.managedlist;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.WellKnownBookmark;

/**
* Hold navigation information such as location, bookmark, well-know bookmark and drill-down flag.<br/>
* The presence of some of the information stored in this class may be mandatory depending 
* on the context in which this class is used.<br/>
* Generally, location is a user friendly name for this instance.<br/>
* It can be used for debugging or as User Interface feedback.<br/> 
* Bookmark and well-know bookmark are used to support navigation.<br/>
* On the other hand, drill-down is a flag indicating if navigation should be done 
* (drill-down) or not (no drill-down).<br/>
* <p>
*
* @see Bookmark
* @see WellKnownBookmark
*
*/
public class NavigationInfo 
{
  /**
  * Store navigation location name.
  */
  private String           mLocation;
  /**
  * Store navigation bookmark.
  */
  private Bookmark         mBookmark;
  /**
  * Store navigation well-known bookmark.
  */
  private WellKnownBookmark mWellKnownBookmark;
  /**
  * Drill down into flag.
  */
  private Boolean          mDrillDown = true;

  /**
  * Constructor.
  * <p>
  *
  *
  * @param location Any String identifying this navigation instance. 
  * @param bookmark Bookmark.
  */
  public NavigationInfo( String location, Bookmark bookmark )
  {
    this.mLocation = location;
    this.mBookmark = bookmark;
  }
  
  /**
  * Constructor.
  * <p>
  *
  *
  * @param location Any String identifying this navigation instance. 
  * @param bookmark Bookmark.
  * @param drillDown Boolean flag indicating whether drill down is to be performed.
  */
  public NavigationInfo( String location, Bookmark bookmark, Boolean drillDown )
  {
    this.mLocation = location;
    this.mBookmark = bookmark;
	// The flag is a boxed Boolean, so a null passed in is stored as is and replaces the default of
	// true.
	this.mDrillDown = drillDown;
  }

  /**
  * Constructor.
  * <p>
  *
  *
  * @param location Any String identifying this navigation instance. 
  * @param bookmark Bookmark.
  * @param wellKnownBookmark Well-known bookmark.
  */
  public NavigationInfo( String location, Bookmark bookmark, WellKnownBookmark wellKnownBookmark )
  {
    this.mLocation = location;
    this.mBookmark = bookmark;
    // This constructor leaves the drill-down flag at its default of true.
    this.mWellKnownBookmark = wellKnownBookmark;
  }

  /**
  * Return location associated name.
  * <p>
  *
  *
  * @return Location.
  */
  public String getLocationName()
  {
    return mLocation;
  }

  /**
  * Return bookmark.
  * <p>
  *
  *
  * @return Bookmark.
  */
  public Bookmark getBookmark()
  {
    return mBookmark;
  }

  /**
  * Return well-know bookmark.
  * <p>
  *
  *
  * @return WellKnownBookmark.
  */
  public WellKnownBookmark getWellKnownBookmark()
  {
    return mWellKnownBookmark;
  }
  
  /**
  * Return drill-down flag.
  * <p>
  *
  *
  * @return Boolean flag indicating whether navigation drill-down should be performed or not.
  */
  public Boolean getDrillDown()
  {
    // This can return null only when the drill-down constructor was given null; unboxing it would
    // then throw.
    return this.mDrillDown;
  }
}

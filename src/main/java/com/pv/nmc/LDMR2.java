package com.pv.nmc;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * a local leaf
 * 
 * Java side of a local renderer that is exposed as a UPnP AV MediaRenderer
 * through the native nmc layer.
 */
public abstract class LDMR2  {
    private String rendererName;
    
    /** my unique device description. may be 'null' */
    private String udn;
    /** a refence to my nmc instance. set to '-1' when not known */
    private int nmcInstance;
    /** the enabled state of this renderer */
    private boolean enabledState; 

    /**
     * all enabled localRenderers by nmc instance;
     * used to map the jni-callbacks to specific localRenderers
     */
    private static Map<Integer, LDMR2> ldmrs = Collections.synchronizedMap(new HashMap<Integer, LDMR2>());
    
    /** localRenderers currently inside the "enable" call */
    private static List<LDMR2> enablingLdmrs = new LinkedList<LDMR2>();
    
    /**
     * constructor for LDMR-Object
     * @param rendererName is required.
     * @param udn may be 'null'
     */
    public LDMR2(String rendererName, String udn) {
    	// Unlike udn, the name is required; a null name throws an Error, not an exception, at
    	// construction.
    	if(rendererName == null)
    		throw new Error("rendererName must be provided.");
    	synchronized (this) {
    		this.rendererName = rendererName;
    		this.udn = udn;    		
		}
    	// -1 marks the native instance as not yet known; it is set only from native code, and
    	// stays -1 here until then.
    	nmcInstance = -1;
    }
    
    /**
     * enables this renderer
	 * return value :
	 * 	 0 on success, otherwise the native error code
     */
    public int enable() {
    	int rv;
    	
    	// The renderer is listed as enabling before the native call so callbacks arriving during
    	// enable_ can already find it by instance, before it is in ldmrs.
    	synchronized (enablingLdmrs) {
			enablingLdmrs.add(this);
		}
    	rv = this.enable_ (); //enable the LDMR
    	if (rv == 0) { //if enable successfull
		        System.out.println(this + ": nmc-instance: " + nmcInstance);
    			// Registered only on success, under the instance known at that point; a failed
    			// enable leaves nothing in the map.
    			ldmrs.put(nmcInstance, this);    			
	} else {
		System.out.println(this + ": enable failed: " + rv);
	}
    	// Removed from the enabling list in both outcomes, so the list holds a renderer only while
    	// its enable call runs.
    	synchronized (enablingLdmrs) {
    		enablingLdmrs.remove(this);
		}
    	return rv;
    }
    
    public int disable() {
		return disable_();
	}

    public int delete() {
    	disable();
    	// Removed by the current instance value; if that changed since enable, the old map entry
    	// would remain.
    	ldmrs.remove(nmcInstance);
		return delete_();
	}
    
    protected void finalize() throws Throwable {
    	// delete_ also runs here, so native cleanup happens even if delete was never called; after
    	// an explicit delete it runs a second time.
    	delete_();
    	super.finalize();
    };
    
    public boolean isEnabled() {
		return enabledState;
	}

    
    // ********* wrapper to C/nmc               ********* // 
    
    /// removes renderer from network
    private native int disable_();

    /// enables renderer in network
    private native int enable_();

    /// disables whole upnp-stuff for the renderer 
    public native void disableLdmrAsUpnp();
    /// enables upnp ...
    public native void enableLdmrAsUpnp();

    /// informs the local renderer, that the render has been deleted
    private native int delete_();
    
    public String getLdmrPrivates() {
		return rendererName + ": " + nmcInstance + ": " + isEnabled();
	}

    
    /**
     * Lookup order is the enabled map, then renderers still inside enable, then the map again to
     * catch one that finished enabling during the scan. Returns null if none matches.
     */
    public static LDMR2 getLdmrByNmcRef(int nmcRef) {
    	LDMR2 ldmr = ldmrs.get(nmcRef);
    	if (ldmr == null) {
    		synchronized (enablingLdmrs) {
				for (LDMR2 l : enablingLdmrs) {
					if (l.nmcInstance == nmcRef) {
						ldmr = l;
						break;
					}
				}
			}
		}
		if (ldmr == null) {
			ldmr = ldmrs.get(nmcRef);
		}
    	return ldmr;
	}
    
    // ************ CallBack-methods for native side-events **********
    /**
     * get device info 
     * This function returns some xml formated information 
     * about the device
     */
    public abstract    String getDeviceInfo();
    
    /************ LDMR Management ********************/
    /**
     * get Icon count
     * Returns the number of icons that a localRenderer/device offers. 
     */
    public abstract    int          getIconCount();
    
    /**
     * get Icon url 
     * if a device uses the download url instead of icon transfer it has to provide a download 
     * for the icon/thumbnail here
     */
    public abstract    String  getIconUrl(int index);
    
    /**
     * get icon 
     * returns the image data of the icon with the given index
     */
    public abstract    byte[] getIcon(int index, int imgtype);
    public abstract    int          getIconHeight(int index);
    public abstract    int          getIconWidth(int index);
    public abstract    String  getIconMimeType(int index);
    
    public native void eventState(int instance);
    public native void eventVolume(int instance, int channel, int volumeDb);
    public abstract     int   getVolumePercent();
    public abstract     int   setVolumePercent(int volumePercent);

    public abstract     int   getVolumeDb();
    public abstract     int   setVolumeDb(int mindb);
    public abstract     int   getMaxVolumeDb();
    public abstract     int   getMinVolumeDb();
    public abstract     int   getParentalRating();
    public abstract     String[]  getPlayinfo();
    public abstract     String[]  getNextPlayinfo();
    public abstract     int   getPlayState();
    public abstract     long   getDurationMs();

    public abstract     long    getPositionMs();
    public abstract     long    getPositionBytes();    
    public abstract     long    getContentLength();    
    public abstract     String  getProtocolInfo();
 
    public native void eventStatus(int instance, String value);
    public native void eventMute(int instance, boolean value);
    public native void eventContrast(int instance, int value);
    public native void eventBrightness(int instance, int value);
    public native void eventLoudness(int instance, boolean value);
    public native void eventAvailableActions(int instance, String value);
    public native void eventAvailableActionsBitfield(int instance, int value);
    public native void eventPlayinfo(int instance, String uri, String metaData);
    public native void eventNextPlayinfo(int instance, String uri, String metaData);   
    public native void eventDuration(int instance, long value);
    public native void eventParentalRating(int instance, int level);

    // ********* wrapper to C/nmc               ********* // 
    public abstract int     setMute(boolean value);
    public abstract int     play();
    public abstract int     stop();
    public abstract int     shutdown();
    public abstract int     setPause(boolean value);
    public abstract int     skipToNext();
    public abstract int     skipToPrev();
    public abstract int     seekTime(long msTime);
    public abstract int     seekBytes(long byteTime);
    public abstract int     setPlayinfo(String uri, String metaData);
    public abstract int     setNextPlayinfo(String uri, String metaData);
    public abstract int     setProperty(String name, int instance, String value);
    public abstract String  getProperty(String name, int instance);
    /**
     * A multiplexor. Another way to communicate with a localRenderer. Allows to pass 
     * arbitrary strings to it.
     * @return the answer string, handed to nmc core unchecked and uninterpreted
     */
    public abstract String  ioctl(String blob);
    public abstract boolean getMute();
}

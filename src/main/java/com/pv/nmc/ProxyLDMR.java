package com.pv.nmc;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * a local proxy for an external LeafDevice on another controlpoint
 */
public abstract class ProxyLDMR {
    private String rendererName;
    
    /** my unique device description. may be 'null' */
    private String udn;
    /** a refence to my nmc instance. set to '-1' when not known */
    private int nmcInstance;
    /** the enabled state of this renderer */
    private boolean enabledState; 
    
    /** localRenderers currently inside the "enable" call */
    private static List<ProxyLDMR> enablingLdmrs = new LinkedList<ProxyLDMR>();
    
    /**
     * all enabled localRenderers by nmc instance;
     * used to map the jni-callbacks to specific localRenderers
     */
    private static Map<Integer, ProxyLDMR> ldmrs = Collections.synchronizedMap(new HashMap<Integer, ProxyLDMR>());
    
    /**
     * constructor for LDMR-Object
     * @param rendererName is required.
     * @param udn may be 'null'
     */
    public ProxyLDMR(String rendererName, String udn) {
    	// Unlike udn, the name is required; a null name throws an Error, not an exception, at
    	// construction.
    	if(rendererName == null)
    		throw new Error("rendererName must be provided.");
    	synchronized (this) {
    		this.rendererName = rendererName;
    		this.udn = udn;    		
		}
    	// -1 marks the native instance as not yet known; it is set only from native code.
    	nmcInstance = -1;
    }
    
    /**
     * enables this renderer
	 * return value :
	 * 	 0 on success, otherwise the native error code
     */
    public int enable() {
    	int rv;
    	
    	// Listed as enabling before the native call so callbacks during enable_ can resolve this
    	// proxy by instance.
    	synchronized (enablingLdmrs) {
			enablingLdmrs.add(this);
		}
    	rv = this.enable_ (); //enable the LDMR
    	if (rv == 0) { //if enable successfull
		        System.out.println(this + ": nmc-instance: " + nmcInstance);
    			// Registered only on success; a failed enable leaves nothing in the map.
    			ldmrs.put(nmcInstance, this);    			
	} else {
		System.out.println(this + ": enable failed: " + rv);
	}
    	// Removed from the enabling list whether or not enable succeeded.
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
    	// Removed by the current instance value, so the key matches the one used at enable only if
    	// it has not changed.
    	ldmrs.remove(nmcInstance);
		return delete_();
	}
    
    protected void finalize() throws Throwable {
    	// Native cleanup also runs at finalization, a second time if delete was already called.
    	delete_();
    	super.finalize();
    };
    
    public boolean isEnabled() {
		return enabledState;
	}

    /**
     * enables the given handler for this renderer; ignored while the
     * nmc instance is not known
     */
    public void registerHandler(ProxyLDMRHandler handler) {
    	// A handler is bound only once the native instance is known; before that the call is
    	// silently ignored.
    	if (handler != null && nmcInstance != -1) {
    		handler.enable(nmcInstance);
    	}
    }

    public void unregisterHandler(ProxyLDMRHandler handler) {
    	if (handler != null) {
    		// Unregistering deletes the handler outright, which also disables it and drops it from
    		// the handler map.
    		handler.delete();
    	}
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
     * Checks the enabled map, then proxies still inside enable, then the map again for one that
     * finished enabling meanwhile. Returns null if none matches.
     */
    public static ProxyLDMR getProxyLdmrByNmcRef(int nmcRef) {
    	ProxyLDMR ldmr = ldmrs.get(nmcRef);
    	if (ldmr == null) {
    		synchronized (enablingLdmrs) {
				for (ProxyLDMR l : enablingLdmrs) {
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
    
	public abstract ProxyLDMRHandler getHandlerInstance(String methodName, String methodData);
    
    /************ ProxyLDMR Management ********************/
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

    public abstract     int   getMinVolumeDb();
    public abstract     int   getMaxVolumeDb();
 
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

	public native void eventVolume(int instance, int volumeDb, int volumePercent);   

}

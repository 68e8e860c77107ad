package com.pv.nmc;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * An external controlpoint tries to control us
 */
public abstract class ProxyLDMRHandler {
	/** a refence to my handler instance. set to '-1' when not known */
	private int handlerInstance = -1;
	/** the enabled state of this handler */
	private boolean enabledState;
	
	/** handlers currently inside the "enable" call */
	private static List<ProxyLDMRHandler> enablingHandlers = new LinkedList<ProxyLDMRHandler>();
	/**
     * all enabled handlers by handler instance;
     * used to map the jni-callbacks to specific handlers
     */
    private static Map<Integer, ProxyLDMRHandler> handlers = Collections.synchronizedMap(new HashMap<Integer, ProxyLDMRHandler>());
	
	
	/**
	 * Returns 0 on success, otherwise the native error code. The handler is listed as enabling
	 * before the native call so callbacks during enable_ can find it by instance.
	 */
	public int enable(int ldmrId) {
    	int rv;
    	
    	synchronized (enablingHandlers) {
			enablingHandlers.add(this);
		}
    	rv = this.enable_ (ldmrId); //enable the handler
    	if (rv == 0) { //if enable successfull
		        System.out.println(this + ": handler-instance: " + handlerInstance);
    			// Registered under the handler instance only on success; that instance stays -1
    			// unless native code sets it.
    			handlers.put(handlerInstance, this);    			
	} else {
		System.out.println(this + ": enable failed: " + rv);
	}
    	// Removed from the enabling list in both outcomes.
    	synchronized (enablingHandlers) {
    		enablingHandlers.remove(this);
		}
    	return rv;
    }
    
    public int disable() {
		return disable_();
	}

    /**
     * Disables, unmaps and then releases the native handler, in that order; the map key is the
     * current handlerInstance.
     */
    public int delete() {
    	disable();
    	handlers.remove(handlerInstance);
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
    
    /// enables handler in network
    private native int enable_(int ldmrId);

    /// removes handler from network
    private native int disable_();

    /// informs the native side, that the handler has been deleted
    private native int delete_();
    
    public String getLdmrPrivates() {
		return handlerInstance + ": " + isEnabled();
	}

	/**
	 * Checks enabled handlers, then those still inside enable, then the map again for one that
	 * finished enabling during the scan. Returns null if none matches.
	 */
	public static ProxyLDMRHandler getHandlerByNmcRef(int nmcRef) {
		ProxyLDMRHandler handler = handlers.get(nmcRef);
    	if (handler == null) {
    		synchronized (enablingHandlers) {
				for (ProxyLDMRHandler l : enablingHandlers) {
					if (l.handlerInstance == nmcRef) {
						handler = l;
						break;
					}
				}
			}
		}
		if (handler == null) {
			handler = handlers.get(nmcRef);
		}
    	return handler;
	}
    
    // ********* wrapper to C/nmc               ********* // 
    public abstract int     setMute(boolean value);
    public abstract boolean getMute();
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
    
 // Volume and playback state
    public abstract     int   setVolumePercent(int volume);
    public abstract     int   getVolumePercent();
    public abstract     int   setVolumeDb(int i);
    public abstract     int   getVolumeDb();
    public abstract     int   getParentalRating();
    public abstract     String[]  getPlayinfo();
    public abstract     String[]  getNextPlayinfo();
    public abstract     int   getPlayState();
    public abstract     long   getDurationMs();

    public abstract     long    getPositionMs();
    public abstract     long    getPositionBytes();    
    public abstract     long    getContentLength();    
    public abstract     String  getProtocolInfo();
}

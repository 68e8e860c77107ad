package com.pv.twonky.mediacontrol.impl;

import com.pv.twonky.downloadmanager.DMHelper;
import com.pv.twonky.localserver.LocalServer;
import com.pv.twonky.localserver.LocalServerSettings;
import com.pv.twonky.mediacontrol.AsyncListener;
import com.pv.twonky.mediacontrol.AsyncOperation;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlSettings;
import com.pv.twonky.mediacontrol.MediaControlStatusListener;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.util.DynamicProxy;

/** 
* MediaControl is the entry class to integrate a DLNA media server or media renderer into the application. 
**/
@DynamicProxy.ReportingInterface( name = "MediaControl" )
public interface MediaControlDelegate {
	/** 
	* Initializes mediaControl together with a local media server.
	**/
	boolean startWithServer( Object objectInstance, MediaControlSettings mediaControlSettings, LocalServerSettings mediaServerSettings );


	/** 
	* Initializes mediaControl without the local media server.
	**/
	boolean start( Object objectInstance, MediaControlSettings mediaControlSettings );

	/** 
	* Initializes mediaControl.
	**/
	void init( Object objectInstance );

	/** 
	* Creates a renderer context.
	**/
	RendererContext createRendererContext();

	/** 
	* Creates a server context.
	**/
		ServerContext createServerContext();

	/** 
	* Returns the download manager helper.
	**/
	DMHelper getDMHelper( Object formalParam );

	/** 
	* Returns the embedded media server.
	**/
	LocalServer getMediaServer();

	/** 
	* Closes MediaControl.
	**/
	void stop();

	/** 
	* Restarts MediaControl.
	**/
	boolean restart();

	/** 
	* Returns the current run state of the library.
	**/
	MediaControl.RunState getRunState();

	/** 
	* Returns an ioctl command through MediaControl native settings like version info.
	**/
	int ioCtl( String ioctl, int ioctlArg );
	/**
	 * Form that takes no argument and returns a boolean.
	 */
	boolean ioCtl( String ioctl );

	/** 
	* Returns an ioctl command through MediaControl native settings like version info.
	**/
	String ioCtl( String ioctl, String ioctlParam );

	/** 
	* Async variant of ioCtl.
	* @param ioctl String which will indicate the action to perform.
	* @param listener when on success, listener.onSucces is called, onError otherwise
	* @param timeout Cancel querying after this time
	**/
	AsyncOperation ioCtlAsync( String ioctl, AsyncListener< ? super String > listener, long timeout );

	/** 
	* Async variant of ioCtl returning an integer.
	* @param ioctl String which will indicate the action to perform.
	* @param listener when on success, listener.onSucces is called, onError otherwise
	* @param timeout Cancel querying after this time
	**/
	AsyncOperation ioCtlIntAsync( String ioctl, AsyncListener< ? super Integer > listener, long timeout );

	/** 
	* Check, if the network interfaces changed.
	**/
	boolean checkNetworkInterfaces();

	/** 
	* Checks the alive status of a device.
	**/
	boolean checkDeviceAliveStatus( String hostData, String appHostName, boolean useRtspClient, tm_int64_class_j timeout, tm_boolean_class_j convertResult );

	/** 
	* Gets the version string of the library.
	**/
	String getVersion();

	/** 
	* Gets the long version string of the library.
	**/
	String getVersionLong();

	/** 
	* Gets an option for libMediaControl internally. 
	**/
	String getOption( String Option );
	/**
	 * Registers a listener for MediaControl state changes.
	 */
	void addStateListener( MediaControlStatusListener listener );
	/**
	 * Removes a listener added with addStateListener.
	 */
	void removeStateListener( MediaControlStatusListener listener );
}

/*
 * Kinds of server URL asked for through getServerUrls, each with a fixed integer id.
 */
package com.pv.twonky.mediacontrol;

public enum ServerType {
	WEBDAV( 0 ),
	PROXY( 1 ),
	STATIONARY( 2 );

	ServerType( int id )
	{
		mId = id;
	}

	final int mId;
}

/*
 * Holds a mount point, a library name and a source type, which the constructor sets once and the
 * getters read back; there are no setters.
 */
package com.selrovik.wdremote.vendorimpl.alpha;

public class USBWDDrive {
	
	private String m_mountPoint;
	private String m_libraryName;
	private int sourceType;
	
	public USBWDDrive(String mountPoint, String libraryName, int sourceType) {
		m_mountPoint = mountPoint;
		m_libraryName = libraryName;
		this.sourceType = sourceType;
	}
	
	public String getM_mountPoint() {
		return m_mountPoint;
	}

	public String getM_libraryName() {
		return m_libraryName;
	}
	
	public int getSourceType() {
		return this.sourceType;
	}
}

/*
 * Aggregates one status: a service list plus optional firmware, keyboard and media-DB parts, any
 * of which may be null. toString reports only the parts that are present, each through one
 * identifying field.
 */
package com.selrovik.wdremote.status.model;

import java.util.List;

public class Status {
	List<Service> mServiceList = null;
	Firmware mFirmware = null;
	Keyboard mKeyboard = null;
	MediaDB mMediaDB = null;
	
	public List<Service> getServiceList() {
		return mServiceList;
	}
	
	public void setServiceList(List<Service> serviceList) {
		this.mServiceList = serviceList;
	}
	
	/**
	 * Despite the name, this returns the MediaDB part.
	 */
	public MediaDB getStatus() {
		return mMediaDB;
	}
	
	public void setStatus(MediaDB status) {
		this.mMediaDB = status;
	}
	
	public Firmware getFirmware() {
		return mFirmware;
	}
	
	public void setFirmware(Firmware firmware) {
		this.mFirmware = firmware;
	}
	
	public Keyboard getKeyboard() {
		return mKeyboard;
	}
	
	public void setKeyboard(Keyboard keyboard) {
		this.mKeyboard = keyboard;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if ( mServiceList != null ){

			// Entries are appended with no separator. Services "a"/"x" and "b"/"y" give
			// "service_id: a: processType:xservice_id: b: processType:y", and any firmware,
			// keyboard or mediaDB text follows directly.
			for ( int i =0 ; i < mServiceList.size() ; i++){
				sb.append("service_id: " +mServiceList.get(i).getmServiceId() +
							": processType:" + mServiceList.get(i).getmProcessType());
			}
		}
			
		if (mFirmware != null){
			sb.append("firmware: " + mFirmware.getmPercentComplete());
		}
		
		if (mKeyboard != null){
			sb.append("keyboard: " + mKeyboard.getmKeyboardType());
		}
		
		if (mMediaDB != null){
			sb.append("mediaDB: " + mMediaDB.getmMediaStatusId());
		}
		
		
		return sb.toString();
	}
}

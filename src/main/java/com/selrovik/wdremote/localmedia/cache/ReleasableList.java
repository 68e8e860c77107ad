package com.selrovik.wdremote.localmedia.cache;

import java.util.List;

/**
 * Interface that defines a releasable list. User of this list should first
 * call the acquire function, and call the release function when its work
 * is finished.
 */
public interface ReleasableList<E> extends List<E> {

    /**
     * To acquire a list.
     */
    void acquire();
    
    /**
     * To release a list.
     */
    void release();

    /**
     * To get this list's semaphore.
     */
    int getSemaphore();
    
    /**
     * To check if the list is dirty.
     * 
     * @return True if the list is dirty; False otherwise.
     */
    boolean isDirty();
    
    /**
     * To check if the list is expired.
     * 
     * @return True if the list is expired; False otherwise.
     */
    boolean isExpired();
    
    /**
     * Mark the list as dirty or clean.
     * 
     * @param isDirty Boolean value to tell if the list is dirty or not.
     */
    void setDirty(boolean isDirty);
    
}

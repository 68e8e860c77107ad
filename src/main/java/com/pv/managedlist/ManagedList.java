package com.pv.managedlist;

import java.util.Set;

/**
 * Interface for list implementations that require this managed data list paradigm.
 * 
 * List implementations must be an Android <code>View</code>.
 * 
 */
public interface ManagedList<LISTITEM> {
	
	/**
	 * Initialize this list structure.
	 * 
	 * List implementations can return false here if this method needs to be called again
	 * before they can be placed into the ready state.
	 * 
	 * @return whether list initialization was successful
	 */
	public boolean init();
	
	/**
	 * Reinitialize this ManagedList.
	 * 
	 * The list is put into the "not ready" state when this method is called.
	 */
	public void reload();
	
	/**
	 * Refresh the visual representation and data backing this list's contents.
	 * 
	 * This method should only be passed along to the actual list view's <code>refresh</code>
	 * method on the Android UI thread.
	 */
	public void refresh();
	
	/**
	 * Get the currently focused item.
	 * 
	 * If an item is in process of being clicked this method should return the item
	 * associated with that click while the <code>onItemClicked</code> method is
	 * being executed.
	 * 
	 * @return the currently focused item
	 */
	public LISTITEM getFocusedItem();
	
	/**
	 * Close this list.
	 * 
	 * This method effectively deregisters all observers and renders this list unusable until
	 * the next time it is initialized.
	 */
	public void close();
	
	/**
	 * Status check
	 * 
	 * @return whether this list is in the initialized state
	 */
	public boolean isInitialized();
	
	/**
	 * Status check
	 * 
	 * @return whether this list is in the ready state
	 */
	public boolean isReady();
	
	/**
	 * Status check
	 * 
	 * @return whether this list is in the loading state
	 */
	public boolean isLoading();
	
	/**
	 * Status check
	 * 
	 * @return whether this list is in the empty state
	 */
	public boolean isEmpty();
	
	/**
	 * Status check
	 * 
	 * @return whether this list is in the error state
	 */
	public boolean isError();
	
	/**
	 * Status check
	 * 
	 * @return whether this list is closed
	 */
	public boolean isClosed();
	
	/**
	 * Get the set of observers currently registered with this list implementation.
	 * 
	 * @return the current observers
	 */
	public Set<ListObserver<? super LISTITEM>> getObservers();

	/**
	 * Get the data backing this list's current state
	 * 
	 * @return the list size
	 */
	public int getCount();
	
	/**
	 * Register an <code>IconResolver</code> with this <code>ManagedList</code>.
	 * 
	 * The use of resolvers is optional.
	 * 
	 * @param resolver the <code>IconResolver</code> to be used
	 */
	public void registerIconResolver(IconResolver<? super LISTITEM> resolver);
	
	/**
	 * Register a <code>ViewManager</code> callback with this <code>ManagedList</code>.
	 * 
	 * The use of view managers is optional.
	 * 
	 * @param views the views for which the <code>ViewManager</code> should be called
	 * @param viewManager the <code>ViewManager</code> to be used for the provided view(s)
	 */
	public void registerViewManager(int[] views, ViewManager<? super LISTITEM> viewManager);

	/**
	 * Set this list to the loading state
	 */
	public void setLoading();
	
	/**
	 * Set this list to the empty state
	 */
	public void setEmpty();
	
	/**
	 * Set this list to the error state
	 * 
	 * @param message an error message to set into the state display views; if null
	 * the default error message will be used
	 */
	public void setError(String message);
	
	/**
	 * Listener class used to observe list changes.
	 * 
	 */
	public interface ListObserver<LISTITEM> {
		/**
		 * Called when a list enters the ready state
		 * 
		 * @param list the list entering the ready sate
		 */
		public void onReady(ManagedList<? extends LISTITEM> list);
		
		/**
		 * Called when a list enters the loading state
		 * 
		 * @param list the list entering the loading sate
		 */
		public void onLoading(ManagedList<? extends LISTITEM> list);
		
		/**
		 * Called when a list enters the empty state
		 * 
		 * @param list the list entering the empty sate
		 */
		public void onEmpty(ManagedList<? extends LISTITEM> list);
		
		/**
		 * Called when a list enters the error state
		 * 
		 * @param list the list entering the error sate
		 * @param error the <code>Throwable</code> that caused the list to
		 * enter the error state
		 */
		public void onError(ManagedList<? extends LISTITEM> list, Throwable error);
		
		/**
		 * Called when a ready list is resized
		 * 
		 * @param list the list being resized
		 * @param size the new list size
		 */
		public void onSizeChanged(ManagedList<? extends LISTITEM> list, int size);
		
		/**
		 * Called when this <code>ManagedList</code>'s focused item is changed
		 * 
		 * This method will not be called if there is no change in the focused item
		 * since the last call, (e.g. when a list view is clicked against, but not
		 * touched directly).
		 * 
		 * @param list the list whose focused item has been changed
		 * @param item the new focused item
		 */
		public void onFocusedItemChanged(ManagedList<? extends LISTITEM> list, LISTITEM item);
		
		/**
		 * Called when this <code>ManagedList</code>'s item is clicked (short-clicked;
		 * not long-clicked)
		 * 
		 * @param list the list that was clicked against
		 * @param item the item clicked
		 */
		public void onItemClicked(ManagedList<? extends LISTITEM> list, LISTITEM item);
		
		/**
		 * Called when this <code>ManagedList</code>'s item is "long-clicked"
		 * 
		 * The provided <code>MenuAccess</code> object can be used to populate and access
		 * the context menu for the long-clicked list item.
		 * 
		 * Note that if the user causes the context menu to be invoked for an item that is
		 * different than the currently focused item, this method will be called *before*
		 * onFocusedItemChanged() is called to indicate that the focused item has changed.
		 * 
		 * This method will not be called if the <code>ManagedList</code>'s contents
		 * are currently in the process of being changed.
		 * 
		 * @param list the list where the long-click occurred
		 * @param item the item that was clicked against
		 * @param menu the context menu state object
		 */
		public void onItemLongClicked(ManagedList<? extends LISTITEM> list, LISTITEM item, MenuAccess
				menu);
	}

}

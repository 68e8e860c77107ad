package com.pv.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A set of observers of one interface, with a {@link #proxy()} of that interface that hands each
 * call on to every observer in the set.
 */
public class ObserverSet<T> extends AbstractSet<T>
{
	private static final String TAG = "ObserverSet";

	private final Set<T> mObservers;
	private final T mProxy;

	public ObserverSet( Class<? super T> aInterface )
	{
		this( aInterface, false );
	}

	/**
	 * @param aWeak hold the observers weakly, so that being registered does not keep one alive
	 */
	@SuppressWarnings( "unchecked" )
	public ObserverSet( Class<? super T> aInterface, boolean aWeak )
	{
		// When weak, an observer held only here may vanish between calls. Both kinds are wrapped
		// so that single calls are synchronized.
		mObservers = Collections.synchronizedSet( aWeak ? Collections.newSetFromMap( new WeakHashMap<T, Boolean>() )
				: new LinkedHashSet<T>() );
		// aInterface must be an interface; the proxy is defined in its class loader.
		mProxy = (T) Proxy.newProxyInstance( aInterface.getClassLoader(), new Class<?>[] { aInterface },
				new InvocationHandler()
				{
					@Override
					public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
					{
						// equals and hashCode follow the proxy's identity; other Object methods
						// such as toString go to this set.
						if( method.getDeclaringClass() == Object.class )
						{
							if( "equals".equals( method.getName() ) )
								return proxy == args[0];
							if( "hashCode".equals( method.getName() ) )
								return System.identityHashCode( proxy );
							return method.invoke( ObserverSet.this, args );
						}
						Object result = null;
						// The copy lets observers add or remove themselves during a call; such
						// changes apply from the next call.
						for( T observer : snapshot() )
						{
							try
							{
								// The last observer's result is returned. With no observers it is
								// null, which a primitive return type cannot take.
								result = method.invoke( observer, args );
							}
							catch( Exception e )
							{
								// Logged so that the remaining observers still get the call.
								Log.e( TAG, "Observer failed in " + method.getName(), e );
							}
						}
						return result;
					}
				} );
	}

	/** Calls made on the proxy reach every observer in the set at the time of the call. */
	public T proxy()
	{
		return mProxy;
	}

	private ArrayList<T> snapshot()
	{
		synchronized( mObservers )
		{
			// Copying iterates the set, which must hold its lock to keep out concurrent changes.
			return new ArrayList<T>( mObservers );
		}
	}

	@Override
	public boolean add( T observer )
	{
		return mObservers.add( observer );
	}

	@Override
	public boolean remove( Object observer )
	{
		return mObservers.remove( observer );
	}

	@Override
	public void clear()
	{
		mObservers.clear();
	}

	@Override
	public int size()
	{
		return mObservers.size();
	}

	@Override
	public Iterator<T> iterator()
	{
		// Iterates a copy: removing through this iterator leaves the set unchanged.
		return snapshot().iterator();
	}
}

package com.pv.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A proxy over the reporting interfaces of an object: each call is handed on to the object and
 * then told to a {@link Reporter}, with its result and the time it took.
 */
public class DynamicProxy implements InvocationHandler
{
	/**
	 * Marks an interface whose calls a proxy may report. The name, if given, names the calls in
	 * reports instead of the name the proxy was made with.
	 */
	@Retention( RetentionPolicy.RUNTIME )
	@Target( ElementType.TYPE )
	public @interface ReportingInterface
	{
		String name() default "";
	}

	/** Told of each call made through a proxy. */
	public interface Reporter
	{
		/**
		 * @param aName name of the proxied object
		 * @param aMethod the method called
		 * @param aArgs its arguments, null for none
		 * @param aResult its result (null when it threw)
		 * @param aError what it threw, or null
		 * @param aNanos time the call took
		 */
		void onCall( String aName, Method aMethod, Object[] aArgs, Object aResult, Throwable aError, long aNanos );
	}

	private final Object mTarget;
	private final String mName;
	private final Reporter mReporter;

	private DynamicProxy( Object aTarget, String aName, Reporter aReporter )
	{
		mTarget = aTarget;
		mName = aName;
		mReporter = aReporter;
	}

	/**
	 * Returns a proxy implementing every interface of the target (and of its superclasses) that
	 * carries {@link ReportingInterface}, or the target itself when it has none.
	 */
	@SuppressWarnings( "unchecked" )
	public static <T> T newProxy( T aTarget, String aName, Reporter aReporter )
	{
		Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
		String name = aName;
		for( Class<?> c = aTarget.getClass(); c != null; c = c.getSuperclass() )
		{
			for( Class<?> i : c.getInterfaces() )
			{
				ReportingInterface annotation = i.getAnnotation( ReportingInterface.class );
				// Only interfaces declared directly on each class are checked, not their
				// superinterfaces. A later non-empty name replaces an earlier one, so the last
				// annotated interface found sets the name, superclasses coming last.
				if( annotation != null && interfaces.add( i ) && annotation.name().length() != 0 )
				{
					name = annotation.name();
				}
			}
		}
		if( interfaces.isEmpty() )
		{
			// Calls on an object with no annotated interface are not reported.
			return aTarget;
		}
		// The interfaces must be visible from the target's class loader.
		return (T) Proxy.newProxyInstance( aTarget.getClass().getClassLoader(), interfaces.toArray( new Class<?>[interfaces.size()] ),
				new DynamicProxy( aTarget, name, aReporter ) );
	}

	@Override
	public Object invoke( Object aProxy, Method aMethod, Object[] aArgs ) throws Throwable
	{
		if( aMethod.getDeclaringClass() == Object.class )
		{
			if( "equals".equals( aMethod.getName() ) )
			{
				// A proxy equals only itself, never its target.
				return aProxy == aArgs[0];
			}
			// hashCode and toString go to the target and are not reported.
			return aMethod.invoke( mTarget, aArgs );
		}
		Object result = null;
		Throwable error = null;
		long start = System.nanoTime();
		try
		{
			result = aMethod.invoke( mTarget, aArgs );
			return result;
		}
		catch( InvocationTargetException e )
		{
			// Unwrapped so the caller sees the target's own exception rather than the reflection
			// wrapper.
			error = e.getCause();
			throw error;
		}
		finally
		{
			// Runs for both results and thrown errors; an exception from the reporter replaces the
			// call's outcome.
			mReporter.onCall( mName, aMethod, aArgs, result, error, System.nanoTime() - start );
		}
	}
}

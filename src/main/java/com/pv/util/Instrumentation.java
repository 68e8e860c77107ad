package com.pv.util;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Timing statistics: named measurements, each counted with its total, shortest and longest time.
 */
public class Instrumentation
{
	/**
	 * Every stopwatch records into this one shared instance.
	 */
	private static final Instrumentation sInstance = new Instrumentation();

	/** Measures one run of a named operation; {@link #stop()} records it. */
	public static class Stopwatch
	{
		private final String mName;
		private final TimeUnit mUnit;
		/**
		 * The start time is taken when the stopwatch is created.
		 */
		private final long mStart = System.nanoTime();

		Stopwatch( String aName, TimeUnit aUnit )
		{
			mName = aName;
			mUnit = aUnit;
		}

		/** Records the time since the start and returns it in the stopwatch's unit. */
		public long stop()
		{
			// Each call records another measurement from the same start, so stopping twice counts
			// twice.
			long nanos = System.nanoTime() - mStart;
			sInstance.add( mName, nanos );
			// Truncates: 1,999,999 ns in milliseconds is 1, while the recorded value keeps full
			// nanoseconds.
			return mUnit.convert( nanos, TimeUnit.NANOSECONDS );
		}
	}

	private static class Entry
	{
		long count;
		long total;
		/**
		 * Starts at the largest long so the first measurement becomes the minimum.
		 */
		long min = Long.MAX_VALUE;
		long max;
	}

	/**
	 * Sorted by name, so report lines come out in name order; guarded by this.
	 */
	private final Map<String, Entry> mEntries = new TreeMap<String, Entry>();

	public static Instrumentation getInstance()
	{
		return sInstance;
	}

	/** Starts a measurement whose {@link Stopwatch#stop()} returns nanoseconds. */
	public static Stopwatch start( String aName )
	{
		return start( aName, TimeUnit.NANOSECONDS );
	}

	public static Stopwatch start( String aName, TimeUnit aUnit )
	{
		return new Stopwatch( aName, aUnit );
	}

	/** Records one measurement of the named operation. */
	public synchronized void add( String aName, long aNanos )
	{
		Entry entry = mEntries.get( aName );
		if( entry == null )
		{
			entry = new Entry();
			mEntries.put( aName, entry );
		}
		entry.count++;
		entry.total += aNanos;
		entry.min = Math.min( entry.min, aNanos );
		entry.max = Math.max( entry.max, aNanos );
	}

	public synchronized void clear()
	{
		mEntries.clear();
	}

	/** One line per operation: count, total, average, shortest and longest time in ms. */
	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();
		for( Map.Entry<String, Entry> e : mEntries.entrySet() )
		{
			Entry entry = e.getValue();
			// Count is never zero here, since entries are made only in add. The average is integer
			// nanoseconds: a total of 5 ns over 2 runs gives 2.
			sb.append( e.getKey() ).append( ": count=" ).append( entry.count )
					.append( " total=" ).append( toMillis( entry.total ) )
					.append( "ms avg=" ).append( toMillis( entry.total / entry.count ) )
					.append( "ms min=" ).append( toMillis( entry.min ) )
					.append( "ms max=" ).append( toMillis( entry.max ) ).append( "ms\n" );
		}
		return sb.toString();
	}

	private static String toMillis( long aNanos )
	{
		// US locale so the separator is always a dot: 1,500,000 ns gives "1.500".
		return String.format( java.util.Locale.US, "%.3f", aNanos / 1e6 );
	}
}

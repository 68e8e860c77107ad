package com.pv.data.cache.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pv.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * SQLite-backed cache of compressed bitmaps keyed by string and target size. Writes rely on the
 * file size cap set in open(): a rejected insert triggers a purge of least recently read rows.
 */
public class BitmapDB {
	// Database Names and Versions
	private static final int	DATABASE_VERSION			= 1;
	private static final String	TAG							= "BitmapDB";
	private static final String	BITMAP_TABLE				= "bitmaps";

	// Column Names
	private static final String	COL_BITMAPKEY				= "bitmapkey";
	private static final String	COL_BITMAP					= "bitmap";
	private static final String	COL_TARGET_WIDTH			= "targetwidth";
	private static final String	COL_TARGET_HEIGHT			= "targetheight";
	private static final String	COL_BYTECOUNT				= "bytecount";
	private static final String	COL_CREATE_TIME				= "createtime";
	private static final String	COL_LAST_GET_TIME			= "lastgettime";
	private static final String	COL_TOTAL_GET_COUNT			= "totalgetcount";

	// SQL Statements to create a new database
	private static final String	CREATE_THUMBNAILS_TABLE		= "CREATE TABLE IF NOT EXISTS " + BITMAP_TABLE + " ("
																	+ COL_BITMAPKEY + " VARCHAR, " + COL_BITMAP + " BLOB NOT NULL, "
																	+ COL_TARGET_WIDTH + " LONG NOT NULL DEFAULT 0," + COL_TARGET_HEIGHT + " LONG NOT NULL DEFAULT 0,"
																	+ COL_BYTECOUNT + " LONG NOT NULL DEFAULT 0, " + COL_CREATE_TIME
																	+ " LONG NOT NULL DEFAULT 0, " + COL_LAST_GET_TIME + " LONG NOT NULL DEFAULT 0, "
																	+ COL_TOTAL_GET_COUNT + " LONG NOT NULL DEFAULT 0);";
	private static final String	SORT_ASCENDING				= " ASC";
	private static final String	SORT_DESCENDING				= " DESC";

	// Variables
	private final String		mDBFileName;
	private final Context		mContext;
	private final long			mDBMaxSize;					// (bytes)
	private final int			mDbShrinkPercent;
	private SQLiteDatabase		mDb;
	private DatabaseHelper		mDbHelper;
	private boolean				mOpened						= false;

	/** Columns retrieved during queries. */
	private static final String[]	mColumns				= new String[]{ COL_BITMAPKEY, COL_BITMAP, COL_TARGET_WIDTH, COL_TARGET_HEIGHT,
																	COL_BYTECOUNT, COL_CREATE_TIME, COL_LAST_GET_TIME, COL_TOTAL_GET_COUNT };

	/** Helper class to create and upgrade the database. */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Version is always DATABASE_VERSION, so onUpgrade runs only when that constant changes,
		 * and it drops all cached rows.
		 */
		DatabaseHelper(Context context, String aDBName) {
			super(context, aDBName, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_THUMBNAILS_TABLE);
			db.setVersion(DATABASE_VERSION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Dropping and recreating the table is also how reset() wipes the cache, by calling
			// this directly with equal versions.
			db.execSQL("DROP TABLE IF EXISTS " + BITMAP_TABLE);
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes context to allow database to be opened, created and updated.
	 * 
	 * @param context
	 *            The Context within which to work
	 * @param dbFileName
	 *            The name of the database.
	 * @param dbMaxSize
	 *            MB
	 * @param dbShrinkPercentWhenFull
	 *            Percentage (1-100) to shrink the database when full.
	 */
	public BitmapDB(Context context, String dbFileName, long dbMaxSize, int dbShrinkPercentWhenFull) {
		// Both size and shrink percent reject 1 as well as values over 100, so the accepted range
		// is 2 to 100.
		mContext = context;
		if (dbFileName == null) {
			throw new NullPointerException("DBFile name can not be null!");
		} else if (dbMaxSize <= 1 || dbMaxSize > 100) {
			throw new IllegalStateException("Max Thumbs DB size can only be between 1 - 100 MB");
		} else if (dbShrinkPercentWhenFull <= 1 || dbShrinkPercentWhenFull > 100) {
			throw new IllegalStateException("DB Shrink percentage can be between 1 - 100 only");
		}
		mDBFileName = dbFileName;
		// The argument is in megabytes. For example 20 becomes 20 * 1024 * 1024 = 20971520 bytes,
		// which fits a long but would overflow an int past 2047.
		mDBMaxSize = dbMaxSize * 1024 * 1024;
		mDbShrinkPercent = dbShrinkPercentWhenFull;
		mDbHelper = new DatabaseHelper(mContext, mDBFileName);
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new instance of the database. If it cannot be created, throw an
	 * exception to signal the failure.
	 * 
	 * @throws SQLException
	 *             if the database could be neither opened nor created.
	 */
	public boolean open() throws SQLException {
		boolean opened = false;
		// Opening twice is a no-op that returns false, so the return value says whether this call
		// did the opening.
		if (!mOpened) {
			mDb = mDbHelper.getWritableDatabase();
			mOpened = true;
			opened = true;
			// The size cap must be set on every open. It is the only thing that makes inserts fail
			// when full, and that failure is what drives shrinkBy.
			mDb.setMaximumSize(mDBMaxSize);
			// Recreates the table if it is missing, for example when the file already existed at
			// the current version without it.
			mDb.execSQL(CREATE_THUMBNAILS_TABLE); // Just make sure it's created fully this way.
		}
		return opened;
	}

	/** Close the database. */
	public void close() {
		if (mOpened) {
			mDbHelper.close();
		}
		mOpened = false;
	}

	/** Deletes the database and creates a new one. WARNING: All data contained in the database will be lost! */
	public void reset() {
		// Runs on whatever handle open() leaves in mDb, then closes. Callers that keep using the
		// cache must open again, as shrinkBy does.
		this.open();
		mDbHelper.onUpgrade(mDb, 1, 1);
		this.close();
	}

	/**
	 * Insert an image to the database, compressed in the given format. If the database rejects the insertion because it is full, it
	 * shrinks itself by the percentage specified in the constructor.
	 * 
	 * @param bitmapKey
	 *            The identifier to give the image. Any images already in the database with the same identifier will be overwritten.
	 * @param bitmap
	 *            The image to insert
	 * @param format
	 *            The format of the image once stored. JPEG or PNG.
	 * @param targetWidth
	 *            target width to store in the database.
	 * @param targetHeight
	 *            target height to store in the database.
	 * @return True if the bitmap got stored in the DB.
	 */
	public boolean putBitmap(String bitmapKey, Bitmap bitmap, Bitmap.CompressFormat format, int targetWidth, int targetHeight) {
		// Every failure, including a null bitmap or a closed database, is logged and reported as
		// false rather than thrown.
		boolean retVal = false;
		try {
			ContentValues cv = new ContentValues();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Quality 50 only affects JPEG. For PNG the quality hint is ignored, as documented for
			// Bitmap.compress.
			bitmap.compress(format, 50, baos);
			cv.put(COL_BITMAP, baos.toByteArray());
			baos.close();

			cv.put(COL_BITMAPKEY, bitmapKey);
			cv.put(COL_TARGET_WIDTH, targetWidth);
			cv.put(COL_TARGET_HEIGHT, targetHeight);

			// Reading size() after close() is valid: closing a ByteArrayOutputStream leaves its
			// buffer intact.
			cv.put(COL_BYTECOUNT, baos.size());
			cv.put(COL_CREATE_TIME, System.currentTimeMillis());
			cv.put(COL_LAST_GET_TIME, System.currentTimeMillis());
			// A negative result is taken to mean the size cap was hit. The row is not retried
			// after shrinking, so this call still returns false.
			if (mDb.replace(BITMAP_TABLE, null, cv) < 0) {
				Log.w(TAG, "Database exceeds size limit, need to purge.");
				shrinkBy(mDbShrinkPercent);
			} else {
				retVal = true;
			}
		} catch (Exception err) {
			Log.e(TAG, "Error saving bitmap to database: " + err + ".");
		}
		return retVal;
	}

	/**
	 * Get the image from the database that is the requested size or greater.
	 * 
	 * @param bitmapKey
	 *            The bitmap key
	 * @param targetWidth
	 *            target width to fetch from the database.
	 * @param targetHeight
	 *            target height to fetch from the database.
	 * @return The decoded Bitmap, or null if no match or the match could not be decoded into a bitmap
	 */
	public Bitmap getBitmap(String bitmapKey, int targetWidth, int targetHeight) throws Throwable {
		Bitmap bitmap = null;
		if (bitmapKey != null) {
			// Quotes in the key are doubled so the key stays inside the SQL string literal. Widths
			// and heights are ints and go in as numbers.
			String query = COL_BITMAPKEY + "='" + bitmapKey.replace("'", "''") + "' AND " + COL_TARGET_WIDTH + " >= " + targetWidth + " AND "
					+ COL_TARGET_HEIGHT + " >= " + targetHeight;
			// Ascending width then height with a limit of 1 picks the smallest stored entry that
			// still covers the request. For example, with 100x100 and 200x200 stored, a 150x150
			// request gets 200x200.
			String sortOrder = COL_TARGET_WIDTH + SORT_ASCENDING + ", " + COL_TARGET_HEIGHT + SORT_ASCENDING;
			Cursor cur = mDb.query(true, BITMAP_TABLE, mColumns, query, null, null, null, sortOrder, "1");
			if (cur.moveToFirst()) {
				try {
					int bitmapCol = cur.getColumnIndex(COL_BITMAP);
					byte[] temp = cur.getBlob(bitmapCol);
					bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);

					// The update below targets the exact stored size found here, not the requested
					// size, so the hit counts against the row that was actually returned.
					long foundTargetWidth = cur.getLong(cur.getColumnIndex(COL_TARGET_WIDTH));
					long foundTargetHeight = cur.getLong(cur.getColumnIndex(COL_TARGET_HEIGHT));
					ContentValues cv = new ContentValues();
					cv.put(COL_LAST_GET_TIME, System.currentTimeMillis());
					cv.put(COL_TOTAL_GET_COUNT, cur.getLong(cur.getColumnIndex(COL_TOTAL_GET_COUNT)) + 1);
					query = COL_BITMAPKEY + "='" + bitmapKey.replace("'", "''") + "' AND " + COL_TARGET_WIDTH + " = " + foundTargetWidth
							+ " AND " + COL_TARGET_HEIGHT + " = " + foundTargetHeight;
					mDb.update(BITMAP_TABLE, cv, query, null);
				} catch (SQLiteFullException e) {
					Log.w(TAG, "Database exceeds size limit, need to purge.");
					shrinkBy(mDbShrinkPercent);
				} catch (Throwable err) {
					Log.e(TAG, "Error occurred retrieving bitmap from database: " + err + ".");
				}
			}
			cur.close();
		}
		return bitmap;
	}

	/**
	 * Check if a particular bitmap key/target size is stored in the db.
	 * 
	 * @param bitmapKey
	 *            The bitmap key to search for.
	 * @param targetWidth
	 *            The width to target
	 * @param targetHeight
	 *            The height to target
	 */
	public boolean isStored(String bitmapKey, int targetWidth, int targetHeight) throws Throwable {
		boolean retValue = false;
		if (bitmapKey != null) {
			try {
				// Unlike getBitmap this needs an exact size match, so a larger stored entry does
				// not count as stored.
				String query = COL_BITMAPKEY + "='" + bitmapKey.replace("'", "''") + "' AND " + COL_TARGET_WIDTH + " = " + targetWidth
						+ " AND " + COL_TARGET_HEIGHT + " = " + targetHeight;
				Cursor cur = mDb.query(true, BITMAP_TABLE, new String[]{ COL_BITMAPKEY }, query, null, null, null, null, "1");
				if (cur.getCount() > 0) {
					retValue = true;
				} else {
					retValue = false;
				}
				cur.close();
			} catch (Throwable err) {
				Log.e(TAG, "Error checking database for stored bitmap " + bitmapKey + ": " + err + ".");
			}
		}
		return retValue;
	}

	/**
	 * Shrink the database by the specified percentage by removing oldest GET images.
	 * 
	 * @param percent
	 *            Percentage (from 1 to 100) to shrink by.
	 */
	private void shrinkBy(int percent) {
		// 100 percent wipes everything and reopens, because reset() leaves the database closed.
		if (percent == 100) {
			reset();
			open();
		} else if (percent > 0 && percent < 100) {
			int count = 0;
			// Integer division truncates. For example, 7 rows at 50 percent gives 3.
			count = getRecordCount() * percent / 100; // Get approximate number of records to delete
			try {
				long oldestTime = 0;
				String[] cols = { COL_LAST_GET_TIME };
				// Oldest reads come first, so the row at position count marks the cutoff. Only
				// rows read strictly earlier than it are deleted, and rows sharing that timestamp
				// are kept.
				Cursor cur = mDb.query(BITMAP_TABLE, cols, null, null, null, null, COL_LAST_GET_TIME + SORT_ASCENDING);
				// If count equals the row count, the move fails, getLong throws, and the empty
				// catch skips the purge silently.
				cur.moveToPosition(count);
				oldestTime = cur.getLong(cur.getColumnIndex(COL_LAST_GET_TIME));
				int rc = mDb.delete(BITMAP_TABLE, COL_LAST_GET_TIME + " < " + oldestTime, null);
				cur.close();
				Log.w(TAG, "Database shrunk, " + rc + " oldest bitmaps purged.");
			} catch (Exception err) {}
		}
	}

	/**
	 * Gets the number of records in the bitmap table in the database.
	 * 
	 * @return The number, or 0 if unknown.
	 */
	private int getRecordCount() {
		int retVal = 0;
		Cursor cur = null;
		try {
			// The alias n lets the count be looked up by column name.
			String[] cols = { "COUNT(*) AS n" };
			cur = mDb.query(BITMAP_TABLE, cols, null, null, null, null, null, null);
			if (cur.moveToFirst()) {
				retVal = cur.getInt(cur.getColumnIndex("n"));
			}
			cur.close();
		} catch (Exception err) {
			if (cur != null) cur.close();
		}
		return retVal;
	}
}

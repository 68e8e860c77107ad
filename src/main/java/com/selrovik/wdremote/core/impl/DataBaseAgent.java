/*
 * Keeps the app's local SQLite store in three groups: launcher entries per device (service id,
 * name, url, screen, cell and slot position), a remembered device per SSID, and movie metadata per
 * media file, held as one Files row plus cast, poster, genre, studio and certification rows linked
 * to it by fileid. Readers build a where string, quote text values through stringEscaper, call
 * query with a table's COLUMNS projection, read fields by that table's INDEX_ constants and close
 * the cursor in finally. Writers open the writable database, group multi-row changes in a
 * transaction and close it afterwards. Metadata updates delete a file's child rows and insert them
 * again. Device and service saves can run on AsyncTask workers, and the synchronized writers lock
 * this helper instance so their transactions do not overlap.
 */
package com.selrovik.wdremote.core.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.selrovik.wdremote.GlobalConstant;
import com.selrovik.wdremote.localmedia.dlna.SearchWDMediaItem;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.metadata.model.MovieDBCastData;
import com.selrovik.wdremote.metadata.model.MovieDBCertification;
import com.selrovik.wdremote.metadata.model.MovieDBPosterData;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.model.Service;
import com.selrovik.wdremote.ui.widget.pagecontrol.ApplicationInfo;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;
import com.selrovik.wdremote.vendorimpl.twonky.TwonkyLocalDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Opens wd_remote.db at schema version 2. SQLiteOpenHelper calls onCreate the first time the file
 * is opened and onUpgrade when the stored version is older, then hands out the same database
 * object to getReadableDatabase and getWritableDatabase.
 */
public class DataBaseAgent extends SQLiteOpenHelper {
    /**
     * File name that SQLiteOpenHelper resolves inside the app's database directory.
     */
    public static final String DATABASE_NAME = "wd_remote.db";
    
    private static final String TAG = "DataBaseAgent";

    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on the next open, which drops every
     * table here. Stored services, devices and metadata are all lost at that point.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * No database is opened here. SQLiteOpenHelper defers opening, and creating or upgrading,
     * until the first getReadableDatabase or getWritableDatabase call.
     */
    public DataBaseAgent(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Creates all eight tables. Service, Device and Files use AUTOINCREMENT ids, so SQLite does
     * not hand out the id of a deleted row again. The child tables use a plain INTEGER PRIMARY
     * KEY, which SQLite fills from the rowid. A child row refers to its Files row only through its
     * fileid value, with no foreign key or cascade. Removing a file therefore leaves its children
     * in place unless the caller deletes them, as resetData does.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        Log.d(TAG,"onCreate");
        // The uuid and service_id pair is what every service helper looks up by. The schema does
        // not make that pair unique, so insertService checks for an existing row before it
        // inserts.
        db.execSQL("CREATE TABLE " + ServiceTable.TABLE_NAME + " ("
                   + ServiceTable.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                   + ServiceTable.COLUMN_UUID + " TEXT NOT NULL , "
                   + ServiceTable.COLUMN_NAME + " TEXT NOT NULL , "
                   + ServiceTable.COLUMN_SERVICE_ID + " TEXT NOT NULL, "
                   + ServiceTable.COLUMN_URL + " TEXT NOT NULL , "
                   + ServiceTable.COLUMN_SCREEN + " INTEGER, "
                   + ServiceTable.COLUMN_X + " INTEGER, "
                   + ServiceTable.COLUMN_Y + " INTEGER, "
                   + ServiceTable.COLUMN_POSITION + " INTEGER);");
        
        // Device rows are matched on ssid when saving and loading. uuid holds the device id from
        // LocalDevice.getDeviceID.
        db.execSQL("CREATE TABLE " + DeviceTable.TABLE_NAME + " ("
                   + DeviceTable.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                   + DeviceTable.COLUMN_SSID + " TEXT NOT NULL , "
                   + DeviceTable.COLUMN_NAME + " TEXT NOT NULL , "
                   + DeviceTable.COLUMN_UUID + " TEXT NOT NULL , "
                   + DeviceTable.COLUMN_HOST + " TEXT NOT NULL , "
                   + DeviceTable.COLUMN_MODEL_NAME + " TEXT NOT NULL );");
        
        // filename is the key for every metadata lookup, yet it is not declared unique, so readers
        // take the first matching row. movie_db_id and title are NOT NULL. An insert that leaves
        // them unset fails inside SQLiteDatabase.insert, which then returns -1 instead of
        // throwing.
        db.execSQL("CREATE TABLE " + FileTable.TABLE_NAME + " ("
                   + FileTable.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                   + FileTable.COLUMN_FILENAME + " TEXT NOT NULL , "
                   + FileTable.COLUMN_MOVIE_DB_ID + " " + "INTEGER NOT NULL , "                   
                   + FileTable.COLUMN_OVERVIEW + " TEXT , "
                   + FileTable.COLUMN_VOTE_AVERAGE + " TEXT , "
                   + FileTable.COLUMN_RELEASE_DATE + " TEXT , "
                   + FileTable.COLUMN_POSTER + " BLOB , "
                   + FileTable.COLUMN_POSTER_PATH + " TEXT , "
                   + FileTable.COLUMN_BACKDROP + " BLOB , "
                   + FileTable.COLUMN_THUMBNAIL + " BLOB , "
                   + FileTable.COLUMN_METADATA_TYPE + " INTEGER , "
                   + FileTable.COLUMN_MOVIE_LENGTH + " INTEGER , "
                   + FileTable.COLUMN_TITLE + " TEXT NOT NULL);");
        
        // Every cast text column is NOT NULL. That is why insertCast skips entries without a name
        // or character, and why type and image path pass through stringEscaper, which turns null
        // into an empty string.
        db.execSQL("CREATE TABLE " + CastTable.TABLE_NAME + " ("
                   + CastTable.COLUMN_ID + " INTEGER PRIMARY KEY, "
                   + CastTable.COLUMN_FILE_ID + " INTEGER NOT NULL , "
                   + CastTable.COLUMN_CAST_NAME + " TEXT NOT NULL , "
                   + CastTable.COLUMN_CHAR_NAME + " TEXT NOT NULL , "
                   + CastTable.COLUMN_CAST_TYPE + " TEXT NOT NULL , "
                   + CastTable.COLUMN_CAST_IMAGE_PATH + " TEXT NOT NULL);");
        
        // poster_url is NOT NULL; insertPoster relies on stringEscaper to store an empty string
        // when a poster has no URL.
        db.execSQL("CREATE TABLE " + PosterTable.TABLE_NAME + " ("
                   + PosterTable.COLUMN_ID + " INTEGER PRIMARY KEY, "
                   + PosterTable.COLUMN_FILE_ID + " INTEGER NOT NULL , "
                   + PosterTable.COLUMN_POSTER_URL + " TEXT NOT NULL);");

        // One row per genre name of a file, so a file with three genres has three rows sharing its
        // fileid.
        db.execSQL("CREATE TABLE " + GenreTable.TABLE_NAME + " ("
                + GenreTable.COLUMN_ID + " INTEGER PRIMARY KEY, "
                + GenreTable.COLUMN_FILE_ID + " INTEGER NOT NULL , "
                + GenreTable.COLUMN_GENRE + " TEXT NOT NULL);");
        
        // One row per production company of a file, filled from MovieDBSearchData's production
        // company list.
        db.execSQL("CREATE TABLE " + StudioTable.TABLE_NAME + " ("
                + StudioTable.COLUMN_ID + " INTEGER PRIMARY KEY, "
                + StudioTable.COLUMN_FILE_ID + " INTEGER NOT NULL , "
                + StudioTable.COLUMN_STUDIO + " TEXT NOT NULL);");
        
        // Unlike the other child tables, country, release date and certification accept NULL. The
        // column order created here differs from CertificationTable.COLUMNS, which is harmless
        // because reads index by the projection, not by the schema.
        db.execSQL("CREATE TABLE " + CertificationTable.TABLE_NAME + " ("
                + CertificationTable.COLUMN_ID + " INTEGER PRIMARY KEY, "
                + CertificationTable.COLUMN_FILE_ID + " INTEGER NOT NULL , "
                + CertificationTable.COLUMN_COUNTRY + " TEXT " + " , "
                + CertificationTable.COLUMN_RELEASE_DATE + " TEXT " + " , "
                + CertificationTable.COLUMN_CERTIFICATION + " TEXT " + ");");

    }

    /**
     * Ignores both version numbers and rebuilds from scratch. The drops must run before onCreate
     * because its CREATE TABLE statements lack IF NOT EXISTS and would fail on tables that still
     * exist. IF EXISTS keeps a table absent from an older schema from stopping the remaining
     * drops.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.d(TAG,"onUpgrade");
        db.execSQL("DROP TABLE IF EXISTS " + ServiceTable.TABLE_NAME + " ;");
        db.execSQL("DROP TABLE IF EXISTS " + DeviceTable.TABLE_NAME + " ;");
        db.execSQL("DROP TABLE IF EXISTS " + FileTable.TABLE_NAME + " ;");
        db.execSQL("DROP TABLE IF EXISTS " + CastTable.TABLE_NAME + " ;");
        db.execSQL("DROP TABLE IF EXISTS " + PosterTable.TABLE_NAME + " ;");
        db.execSQL("DROP TABLE IF EXISTS " + GenreTable.TABLE_NAME + " ;");
        db.execSQL("DROP TABLE IF EXISTS " + StudioTable.TABLE_NAME + " ;");
        db.execSQL("DROP TABLE IF EXISTS " + CertificationTable.TABLE_NAME + " ;");
        
        //Create tables again
        onCreate(db);        
    }

    /**
     * Adds only a log line; the base call must stay so SQLiteOpenHelper's own open handling still
     * runs.
     */
    @Override
    public void onOpen(final SQLiteDatabase db) {
        Log.d(TAG,"onOpen");
        super.onOpen(db);
    }
    /**
     * Returns the primary key of the first Service row matching a ready-made where clause, or -1
     * when nothing matches or the query throws. insertService and the public updateService call it
     * after getCount reported a match, so their update can target one row by id.
     */
    public long getId(final String where) {
        Cursor c = null;
        long ret = -1;
        try {
            c = query(ServiceTable.TABLE_NAME, ServiceTable.COLUMNS,
                      where);
            if (c != null && c.moveToFirst()) {
                ret = c.getLong(ServiceTable.INDEX_ID);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }                        
        return ret;
    }
    
    /**
     * Despite taking any table and projection, it reads the column at position
     * ServiceTable.INDEX_UUID, which is 1. The columns array the caller passes must therefore put
     * the wanted column second. It returns null when no row matches or the query fails.
     */
    public String getUUId(final String tableName, final String[] columns,
                                                   final String where) {
        Cursor c = null;
        String ret = null;
        try {
            c = query(tableName, columns, where);
            if (c != null && c.moveToFirst()) {
                
                ret = c.getString(ServiceTable.INDEX_UUID);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }                        
        return ret;
    }
    
    /**
     * Returns the number of matching rows, but -1 rather than 0 when there are none, because
     * moveToFirst fails on an empty cursor and ret keeps its starting value. Callers test for > 0,
     * which treats -1 and 0 alike. The columns argument only shapes the projection and does not
     * change the count.
     */
    public int getCount(final String tableName, final String[] columns,
                final String where) {
        Cursor c = null;
        int ret = -1;
        try {
            c = query(tableName, columns, where);
            if (c != null && c.moveToFirst()) {
                ret = c.getCount();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        return ret;
    }
    
    /**
     * Service id of the first row matching the caller's where clause; null when nothing matches or
     * the query throws.
     */
    public String getServiceID(final String where) {
        Cursor c = null;
        String ret = null;
        try {
            c = query(ServiceTable.TABLE_NAME,
                                ServiceTable.COLUMNS,
                                where);
            if (c != null && c.moveToFirst()) {
                ret = c.getString(ServiceTable.INDEX_SERVICE_ID);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }
    
    /**
     * Stored url of the first matching Service row, or null. The public updateService uses this to
     * carry the existing url into a rewrite.
     */
    public String getUrl(final String where) {
        Cursor c = null;
        String ret = null;
        try {
            c = query(ServiceTable.TABLE_NAME,
                      ServiceTable.COLUMNS, where);
            if (c != null && c.moveToFirst()) {
                ret = c.getString(ServiceTable.INDEX_URL);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }                        
        return ret;
    }
    
    /**
     * Stored display name of the first matching Service row, or null. The public updateService
     * falls back to it when the caller passes no name.
     */
    public String getServiceName(final String where) {
        Cursor c = null;
        String ret = null;
        try {
            c = query(ServiceTable.TABLE_NAME,
                      ServiceTable.COLUMNS, where);
            if (c != null && c.moveToFirst()) {
                ret = c.getString(ServiceTable.INDEX_NAME);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) { 
                c.close();
            }
        }                        
        return ret;
    }

    /**
     * Looks up one service by device uuid and service id, both quoted and escaped into the
     * literal, and returns the stored x cell of the first match, or -1 when there is none or on
     * error.
     */
    public int getX(final String uuid, final String serviceID) {
        Cursor c = null;
        String where = ServiceTable.COLUMN_UUID + "='" + stringEscaper(uuid) + "'"
                        + " and " + ServiceTable.COLUMN_SERVICE_ID + "='" + stringEscaper(serviceID) + "'";
        
        int ret = -1;
        try {
            c = query(ServiceTable.TABLE_NAME,
                        ServiceTable.COLUMNS,
                        where);
            if (c != null && c.moveToFirst()) {
                ret = c.getInt(ServiceTable.INDEX_X);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }
    
    /**
     * Loads every Service row of one device into a map keyed by service id. If two rows share a
     * service id, the later one in cursor order replaces the earlier. The uuid argument is what
     * goes into each Service, not the stored column. An empty map, not null, comes back when
     * nothing matches or the query fails.
     */
    public HashMap<String, Service> getServices(final String uuid) {
        Cursor c = null;
        HashMap<String, Service> retList = new HashMap<String, Service>();
        String where = ServiceTable.COLUMN_UUID + "='" + stringEscaper(uuid) + "';";

        try {
            c = query(ServiceTable.TABLE_NAME, ServiceTable.COLUMNS, where);
            if (c != null && c.moveToFirst()) {
                // do-while is used because moveToFirst already placed the cursor on the first row,
                // so that row must be read before the first moveToNext.
                do {                
                    final int x = c.getInt(ServiceTable.INDEX_X);
                    final int y = c.getInt(ServiceTable.INDEX_Y);
                    final String sid = c.getString(ServiceTable.INDEX_SERVICE_ID);
                    final String name = c.getString(ServiceTable.INDEX_NAME);
                    final String url = c.getString(ServiceTable.INDEX_URL);
                    final int position = c.getInt(ServiceTable.INDEX_POSITION);
                    final Service service = new Service(
                                                sid,
                                                uuid,
                                                name,
                                                url,
                                                x,
                                                y,
                                                position);
                    retList.put(sid, service);                    
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return retList;
    }
    
    /**
     * Same lookup as getX, returning the stored y cell (row within the screen grid), or -1 when
     * the service is not stored.
     */
    public int getY(final String uuid, final String serviceID) {
        Cursor c = null;
        String where = ServiceTable.COLUMN_UUID + "='" + stringEscaper(uuid) + "'"
                + " and " + ServiceTable.COLUMN_SERVICE_ID + "='" + stringEscaper(serviceID) + "'";
        int ret = -1;
        try {
            c = query(ServiceTable.TABLE_NAME,
                        ServiceTable.COLUMNS, where);
            if (c != null && c.moveToFirst()) {
                ret = c.getInt(ServiceTable.INDEX_Y);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }                        
        return ret;
    }
    
    /**
     * Same lookup as getX, returning the stored slot index, or -1. The slot counts across screens,
     * so 13 means the second cell of screen 1.
     */
    public int getPosition(final String uuid, final String serviceID) {
        Cursor c = null;
        String where = ServiceTable.COLUMN_UUID + "='" + stringEscaper(uuid) + "'"
                        + " and " + ServiceTable.COLUMN_SERVICE_ID + "='" + stringEscaper(serviceID) + "'";
        int ret = -1;
        try {
        c = query(ServiceTable.TABLE_NAME,
                    ServiceTable.COLUMNS, where);
            if (c != null && c.moveToFirst()) {
                ret = c.getInt(ServiceTable.INDEX_POSITION); 
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }                        
        return ret;
    }
    
    /**
     * Same lookup as getX, returning the stored screen number, or -1 when the service is missing.
     */
    public int getScreen(final String uuid, final String serviceID) {
        Cursor c = null;
        String where = ServiceTable.COLUMN_UUID + "='" + stringEscaper(uuid) + "'"
                        + " and " + ServiceTable.COLUMN_SERVICE_ID + "='" + stringEscaper(serviceID) + "'";
        int ret = -1;
        try {
            c = query(ServiceTable.TABLE_NAME, ServiceTable.COLUMNS, where);
            if (c != null && c.moveToFirst()) {
                ret = c.getInt(ServiceTable.INDEX_SCREEN); 
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }                        
        return ret;
    }
    
    /**
     * Every read in this class goes through here. The where string is passed as a raw selection
     * with no bound arguments, so any text value inside it must already be quoted and escaped with
     * stringEscaper. The caller owns the returned cursor and must close it; this method leaves the
     * database open.
     */
    public Cursor query(final String tableName, final String[] columns,
                        final String where) {
        final SQLiteDatabase db = getReadableDatabase();
        return db.query(tableName, columns, where, null, null, null, null);
    }

    /**
     * Unlike query, values can be bound through selectionArgs, one per ? placeholder in sql, so
     * they need no manual escaping. The caller must close the returned cursor.
     */
    public Cursor rawQuery(final String sql, final String[] selectionArgs) {
        final SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sql, selectionArgs);
    }  

    /**
     * Rebuilds the device last stored for an SSID as a TwonkyLocalDevice marked DEVICE_CONNECTED.
     * Returns null when no row matches, when a required field is rejected by StringUtils.isNull,
     * or on a query error.
     */
    public LocalDevice getDefaultDevice(String ssid) {
        Cursor c = null;
        LocalDevice device = null;
        String where = DeviceTable.COLUMN_SSID + "='" + stringEscaper(ssid) + "'";
        
        String defaultSSID = null;
        String defaultName = null;
        String defaultUUId = null;
        String defaultHost = null;
        String defaultModelName = null;
        
        try {
             c = query(DeviceTable.TABLE_NAME, DeviceTable.COLUMNS, where);
             if (c != null && c.moveToFirst()) {
                 defaultSSID = c.getString(DeviceTable.INDEX_SSID);
                 defaultName = c.getString(DeviceTable.INDEX_NAME);
                 defaultUUId = c.getString(DeviceTable.INDEX_UUID);
                 defaultHost = c.getString(DeviceTable.INDEX_HOST);
                 defaultModelName = c.getString(DeviceTable.INDEX_MODEL_NAME);
             }
        
            // Model name is left out of this check, so a device can be built with a null model
            // name.
            if (!StringUtils.isNull(defaultSSID)
                    && !StringUtils.isNull(defaultName)
                    && !StringUtils.isNull(defaultUUId)
                    && !StringUtils.isNull(defaultHost)) {
                device = new TwonkyLocalDevice(defaultSSID, defaultName, defaultUUId, defaultHost,
                                               defaultModelName, GlobalConstant.DeviceState.DEVICE_CONNECTED);
            } else {
                Log.i(TAG, "ssid, name, uuid or host is null!!!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }                        
        return device;
    }

    //CHECKSTYLE:OFF
    private synchronized long insertDevice(LocalDevice device) {
        // Called from InsertDeviceTask on a worker thread and synchronized with the other writers.
        // It returns -1 without touching any table when StringUtils.isNull rejects the SSID, name,
        // device id, host or model name.
        final SQLiteDatabase db = getWritableDatabase();
        long ret = -1;
        final String ssid = device.getSsid();
        final String name = device.getName();
        final String uuid = device.getDeviceID();
        final String host = device.getHost();
        final String modelName = device.getModelName();
        String where = DeviceTable.COLUMN_SSID
                        + "='" + stringEscaper(ssid) + "'";

        if (StringUtils.isNull(ssid) || StringUtils.isNull(name)
            || StringUtils.isNull(uuid) || StringUtils.isNull(host)
            || StringUtils.isNull(modelName)) {
            return ret;
        }

        Log.i(TAG, "insert ssid = " + ssid + ", name = " + name + ", uuid = " 
            + uuid + ", host = " + host + ", modelname = " + modelName
            + ", where = " + where);
        final ContentValues initialValues = new ContentValues();
        initialValues.put(DeviceTable.COLUMN_SSID, ssid);
        initialValues.put(DeviceTable.COLUMN_NAME, name);
        initialValues.put(DeviceTable.COLUMN_UUID, uuid);
        initialValues.put(DeviceTable.COLUMN_HOST, host);
        initialValues.put(DeviceTable.COLUMN_MODEL_NAME, modelName);
        
        try {
            // Keeps one row per SSID. A known SSID is overwritten in place, and ret becomes the
            // number of rows updated. A new SSID is inserted, and ret becomes the new row id.
            // Either way a positive value means something was written.
            if (getCount(DeviceTable.TABLE_NAME,
                    DeviceTable.COLUMNS, where) > 0) {
                Log.i(TAG, "count > 0 and update");
                ret = db.update(DeviceTable.TABLE_NAME, initialValues, where, null);
            } else {
                Log.i(TAG, "count < 0 and insert");
                ret = db.insert(DeviceTable.TABLE_NAME, null, initialValues);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return ret;
    }

    /**
     * Removes whatever is stored for the device's SSID. It returns -1 both when the SSID is empty
     * and when no row exists for it, so -1 is not only an error signal. Otherwise it returns the
     * row count from delete.
     */
    public int deleteDevice(LocalDevice device) {
        int ret = -1;
        String ssid = device.getSsid();
        String where = DeviceTable.COLUMN_SSID
                        + "='" + stringEscaper(ssid) + "'";

        if (!StringUtils.isNull(ssid)) {
            if (getCount(DeviceTable.TABLE_NAME, DeviceTable.COLUMNS, where) > 0) {
                ret = delete(DeviceTable.TABLE_NAME, where);
            }
        }

        return ret;
    }

    /**
     * Upserts one launcher entry, using the transaction insertServices already opened on db. An
     * entry with an empty url is skipped and returns -1. An existing uuid and service id pair is
     * rewritten through updateService by primary key, and ret stays -1 on that path. Only a fresh
     * insert returns the new row id.
     */
    private long insertService(final SQLiteDatabase db, final String uuid, final String sid,
                              final String name, final String url, final int screen,
                              final int x, final int y, final int position) {
        long ret = -1;

        if (!StringUtils.isNull(url)) {
            String where = ServiceTable.COLUMN_UUID + "='" + stringEscaper(uuid) + "'"
            		       + " and " + ServiceTable.COLUMN_SERVICE_ID + "='" + stringEscaper(sid) + "'";
            if (getCount(ServiceTable.TABLE_NAME, ServiceTable.COLUMNS, where) > 0) {
            	updateService(db, getId(where), uuid, name, sid, url, screen, x, y, position);
            } else {
            	final ContentValues initialValues = new ContentValues();
                initialValues.put(ServiceTable.COLUMN_UUID, uuid);
                initialValues.put(ServiceTable.COLUMN_NAME, name);
                initialValues.put(ServiceTable.COLUMN_SERVICE_ID, sid);
                initialValues.put(ServiceTable.COLUMN_URL, url);
                initialValues.put(ServiceTable.COLUMN_SCREEN, screen);
                initialValues.put(ServiceTable.COLUMN_X, x);
                initialValues.put(ServiceTable.COLUMN_Y, y);
                initialValues.put(ServiceTable.COLUMN_POSITION, position);
                try {
                    ret = db.insert(ServiceTable.TABLE_NAME, null, initialValues);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Logged only for entries that have a url; skipped entries leave no trace in the log.
            Log.d(TAG, String.format("insertService, ret: %d, uuid: %s, "
                                        + "serviceId: %s, name: %s, url: %s, screen: "
                                        + "%d, x: %d, y: %d, position: %d", 
                    ret, uuid, sid, name, url, screen, x, y, position));
        }
        return ret;
    }

    /**
     * Rewrites every column of one Service row picked by primary key. The row id is a long, so
     * concatenating it needs no quoting. Returns the number of rows changed, which is 0 if that id
     * no longer exists, or -1 if update throws. Opening, closing and transactions are left to the
     * caller.
     */
    private int updateService(final SQLiteDatabase db, final long rowid, final String uuid,
                    final String name, final String sid, final String url, final int screen,
                    final int x, final int y, final int position) {
        final ContentValues initialValues = new ContentValues();
        initialValues.put(ServiceTable.COLUMN_UUID, uuid);
        initialValues.put(ServiceTable.COLUMN_SERVICE_ID, sid);
        initialValues.put(ServiceTable.COLUMN_NAME, name);
        initialValues.put(ServiceTable.COLUMN_URL, url);
        initialValues.put(ServiceTable.COLUMN_SCREEN, screen);
        initialValues.put(ServiceTable.COLUMN_X, x);
        initialValues.put(ServiceTable.COLUMN_Y, y);
        initialValues.put(ServiceTable.COLUMN_POSITION, position);
        int ret = -1;
        try {
            ret = db.update(ServiceTable.TABLE_NAME, 
                            initialValues, ServiceTable.COLUMN_ID
            					+ "=" + rowid, null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    //CHECKSTYLE:OFF
    public synchronized long insertServices(String deviceId, Map<Integer, ApplicationInfo> itemList) {
        // Saves a device's whole launcher layout. Each ApplicationInfo value becomes an upsert
        // keyed by deviceId and its id, with title, url, screen, cellX, cellY and position mapped
        // to the matching columns. The map's Integer keys are not stored.
        long ret = -1;
        SQLiteDatabase db = getWritableDatabase();
        // One transaction for the whole batch, so a throw part-way through rolls back every entry
        // written in this call instead of leaving a half-saved layout.
        db.beginTransaction();
        ApplicationInfo info = null;
        final Iterator<ApplicationInfo> itr = itemList.values().iterator();
        try {
            while (itr.hasNext()) {
                info = (ApplicationInfo) itr.next();
                insertService(db, deviceId,  info.id, info.title, info.url,
                                  info.screen, info.cellX, info.cellY, info.position);
            }
            db.setTransactionSuccessful();
        } catch (Exception  ex) {
            Log.e(TAG, "insertServices Exception: " + ex.getClass().getName());
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, and it has to
            // run before close.
            db.endTransaction();
            db.close();
        }
        return ret;
    }
    
    /**
     * Removes every launcher entry stored for one device uuid and returns delete's row count, or
     * -1 on failure.
     */
    public int deleteService(String uuid) {        
        String where = ServiceTable.COLUMN_UUID + "='" + stringEscaper(uuid) + "'";        
        return delete(ServiceTable.TABLE_NAME, where);
    }

    /**
     * Convenience wrapper for callers outside a transaction: it opens the writable database,
     * rewrites the row by id and closes the database again.
     */
    private int updateService(final long rowid, final String uuid, final String name,
                    final String sid, final String url, final int screen,
                    final int x, final int y, final int position) {
        final SQLiteDatabase db = getWritableDatabase();
        final int ret = updateService(db, rowid, uuid, name, sid,
                                                   url, screen, x, y, position);
        db.close();
        return ret;
    }

    /**
     * Moves one stored entry to a new screen, cell and position. An empty name keeps the stored
     * name. The url is always read back from the existing row, so it cannot be changed here.
     * Returns -1 when no row matches the uuid and service id pair; otherwise it returns the
     * update's row count.
     */
    public int updateService(String uuid, String sid, String name, int screen, int x, int y, int position) {
        String where =  ServiceTable.COLUMN_UUID + "='" + stringEscaper(uuid) + "'"
                        + " and " + ServiceTable.COLUMN_SERVICE_ID 
                        + "='" + stringEscaper(sid) + "'";
        int ret = -1;
        if (StringUtils.isNull(name)) {
            name = getServiceName(where);
        }
        if (getCount(ServiceTable.TABLE_NAME, ServiceTable.COLUMNS, where) > 0) {
            ret = updateService(getId(where), uuid, name, sid,
                            getUrl(where), screen, x, y, position);
        }

        return ret;
    }

    /**
     * Number of launcher entries stored for a device; through getCount this is -1, not 0, when the
     * device has none.
     */
    public int getTotalCount(String uuid) {    
        String where =  ServiceTable.COLUMN_UUID + "='" + stringEscaper(uuid) + "';";
        return getCount(ServiceTable.TABLE_NAME, ServiceTable.COLUMNS, where);
    }
    
    /**
     * Shifts every entry of device did at or after startPosition one slot later, freeing that
     * slot, and recomputes screen and cell from the new slot. Example: an entry at position 11
     * becomes 12, which gives screen 12 / 12 = 1 and cell getCellXY(12) = (0, 0), the top-left of
     * the next screen. Returns the last update's row count, or -1 when no row qualifies.
     */
    public int updateService(String did, int startPosition) {
        Cursor c = null;
        int ret = -1;
        int position = -1;
        int screen = -1;
        int[] xY = null;
        String where = ServiceTable.COLUMN_UUID + "='" + stringEscaper(did) + "'"
                + " and " + ServiceTable.COLUMN_POSITION 
                + ">= " + startPosition;

        try {
            c = query(ServiceTable.TABLE_NAME, ServiceTable.COLUMNS, where);
            if (c != null && c.moveToFirst()) {
                do {
                    // Each row's new slot is its own stored position plus one, read before its row
                    // is rewritten.
                    position = c.getInt(ServiceTable.INDEX_POSITION) + 1;
                    // Integer division maps slots 0 to 11 to screen 0 and 12 to 23 to screen 1;
                    // position 25 lands on screen 2.
                    screen = position / 12; //12 is the icon number in a screen
                    xY = getCellXY(position);
                    Log.i(TAG, "cellXY[0] = " + xY[0] + ", cellXY[1] = " + xY[1]
                        + ", position = " + position + ", screen = " + screen);                    
                    ret = updateService(c.getLong(ServiceTable.INDEX_ID),
                                        did, c.getString(ServiceTable.INDEX_NAME), c.getString(ServiceTable.INDEX_SERVICE_ID),
                                        c.getString(ServiceTable.INDEX_URL), screen, xY[0], xY[1], position);
                    
                } while (c.moveToNext());
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Opens the writable database, runs one delete and closes it again. A null where removes every
     * row of the table and yields the number removed, and -1 means the delete threw. The metadata
     * writers use deleteCast and its siblings instead, which work on a caller's db inside its
     * transaction.
     */
    public int delete(String table, String where) {
        final SQLiteDatabase db = getWritableDatabase();
        int ret = -1;
        try {
            ret = db.delete(table, where, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return ret;
    }

    /**
     * The filter id <> -1 matches every row whose id is not -1. AUTOINCREMENT ids start at 1, so
     * this empties the Service table and returns how many rows went.
     */
    public int clearAllServices() {
        String where = "id<> -1";
        return delete(ServiceTable.TABLE_NAME, where);
    }
    
    /**
     * Runs one separate delete per listed table with the same filter, each opening and closing the
     * database. There is no shared transaction, so a failure part-way leaves the earlier tables
     * already cleared.
     */
    public void clearAll() {
        String where = "id<> -1";
        delete(ServiceTable.TABLE_NAME, where);
        delete(DeviceTable.TABLE_NAME, where);
        delete(FileTable.TABLE_NAME, where);
        delete(CastTable.TABLE_NAME, where);
        delete(PosterTable.TABLE_NAME, where);
        delete(GenreTable.TABLE_NAME, where);
        delete(StudioTable.TABLE_NAME, where);
    }
    
    /**
     * Passes a null where so each of the six metadata tables is emptied outright. Service and
     * Device rows are left alone. The six counts are only logged.
     */
    public void clearMetadata() {
        int deleteFileCount = delete(FileTable.TABLE_NAME, null);
        int deleteCastCount = delete(CastTable.TABLE_NAME, null);
        int deletePosterCount = delete(PosterTable.TABLE_NAME, null);
        int deleteGenreCount = delete(GenreTable.TABLE_NAME, null);
        int deleteStudioCount = delete(StudioTable.TABLE_NAME, null);
        int deleteCertCount = delete(CertificationTable.TABLE_NAME, null);
        Log.i(TAG, String.format("clearMetadata, deleted fileCount=%d, castCount=%d, posterCount=%d"
                ,deleteFileCount, deleteCastCount, deletePosterCount)
                 + String.format(", genreCount=%d, studioCount=%d, certificationCount=%d"
                ,deleteGenreCount, deleteStudioCount, deleteCertCount)               
        );
    }

    /**
     * Maps a slot index to a cell on a 3-column, 4-row screen, where column is (i % 12) % 3 and
     * row is (i % 12) / 3. Example: i = 17 gives 17 % 12 = 5, so the cell is (2, 1), the last
     * column of the second row. A negative i yields a negative remainder, falls to default and
     * returns (0, 0).
     */
    public int[] getCellXY(int i){
        int[] xY = new int[2];
        switch( i % 12 ){
            case 0:
                xY[0] = 0;
                xY[1] = 0;
                break;
            case 1:
                xY[0] = 1;
                xY[1] = 0;
                break;
            case 2:
                xY[0] = 2;
                xY[1] = 0;
                break;
            case 3:
                xY[0] = 0;
                xY[1] = 1;
                break;
            case 4:
                xY[0] = 1;
                xY[1] = 1;
                break;
            case 5:
                xY[0] = 2;
                xY[1] = 1;
                break;
            case 6:
                xY[0] = 0;
                xY[1] = 2;
                break;
            case 7:
                xY[0] = 1;
                xY[1] = 2;
                break;
            case 8:
                xY[0] = 2;
                xY[1] = 2;
                break;
            case 9:
                xY[0] = 0;
                xY[1] = 3;
                break;
            case 10:
                xY[0] = 1;
                xY[1] = 3;
                break;
            case 11:
                xY[0] = 2;
                xY[1] = 3;
                break;
            default:
                break;
        }
        Log.i("Geeph", "i = " + i + ", cellXY[0] = " + xY[0] + ", cellXY[1] = " + xY[1]);
        return xY;
   }
    
    /**
     * Returns the stored files whose name contains the given text.
     * @param filename
     * @return
     */
    public List<WDMediaItem> getSearchWDMediaItem(String filename){
    	// Each hit becomes a SearchWDMediaItem whose title is the stored file name and whose
    	// resource URL is read from the thumbnail column as a string. Title, overview and the
    	// other metadata are not copied. A null filename is escaped to an empty string, giving the
    	// pattern like '%%', which matches every row.
    	List<WDMediaItem> mediaItemList=new ArrayList<WDMediaItem>();
    	// Wrapping the escaped text in % on both sides turns the LIKE into a contains test, so
    	// "Ali" matches "Aliens.mkv".
    	String where = FileTable.COLUMN_FILENAME + " like '%" 
                + stringEscaper(filename) + "%'";
    	Cursor c = null;
    	try{
    		c = query(FileTable.TABLE_NAME, FileTable.COLUMNS, where);
    		if (c != null && c.moveToFirst()){
    			do {
    				SearchWDMediaItem mediaItem=new SearchWDMediaItem();
    				mediaItem.setTitle(c.getString(FileTable.INDEX_FILENAME));
    				mediaItem.setResourceURL(c.getString(FileTable.INDEX_THUMBNAIL));
    				mediaItemList.add(mediaItem);	
    			}while (c.moveToNext());
    		}
    	}catch(Exception ex) {
    		// The exception is logged and the list is returned with whatever rows were read before
    		// the failure.
    		Log.e("DataBaseAgent", ex.getLocalizedMessage(), ex);
    	} finally {
    		if (c != null) {
    			c.close();
    		}
    	}
    	return mediaItemList;
    }		

    
    /**
     * Reads only the Files row for the exact file name into a fresh MovieDBSearchData, without
     * cast, posters or other child rows. When nothing is stored it returns that empty object
     * rather than null, so callers have to look at its fields to tell a miss from a hit.
     */
    public MovieDBSearchData getSimpleSearchData(String filename) {
        String where = FileTable.COLUMN_FILENAME + "='" + stringEscaper(filename) + "'";
        Cursor c = null;
        MovieDBSearchData searchData = new MovieDBSearchData();
        int fileID = -1;
        try {
            c = query(FileTable.TABLE_NAME, FileTable.COLUMNS, where);
            if (c != null && c.moveToFirst()) {
                fileID = c.getInt(FileTable.INDEX_ID);
                searchData.setmTitle(c.getString(FileTable.INDEX_TITLE));
                searchData.setmOverview(c.getString(FileTable.INDEX_OVERVIEW));
                searchData.setmMovieID(c.getInt(FileTable.INDEX_MOVIE_DB_ID));
                searchData.setmVoteAverage(c.getString(FileTable.INDEX_VOTE_AVERAGE));
                searchData.setmReleaseDate(c.getString(FileTable.INDEX_RELEASE_DATE));
                searchData.setmMetadataType(c.getInt(FileTable.INDEX_METADATA_TYPE));
                searchData.setmPosterPath(c.getString(FileTable.INDEX_POSTER_PATH));
                searchData.setmMovieLength(c.getInt(FileTable.INDEX_MOVIE_LENGTH));
            }
        } catch(Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return searchData;
    }
    
    /**
     * Loads full metadata: first the Files row, then, only if that row was found, the cast,
     * poster, genre, studio and certification rows sharing its id. Unlike getSimpleSearchData it
     * also sets the original title, filling it with the stored file name. Each child query has its
     * own try block, so a failure in one still lets the others load. A list is set only when at
     * least one row exists.
     */
    public MovieDBSearchData getSearchData(String filename) {
        
        String where = FileTable.COLUMN_FILENAME + "='" + stringEscaper(filename) + "'";
        Cursor c = null;
        MovieDBSearchData searchData = new MovieDBSearchData();
        MovieDBCastData[] castList = null;
        String[] genreList = null;
        List<MovieDBPosterData> postList = null;
        MovieDBCertification[] certList = null;
        String[] studioList = null;
        int fileID = -1;
        try {
            c = query(FileTable.TABLE_NAME, FileTable.COLUMNS, where);
            if (c != null && c.moveToFirst()) {
                fileID = c.getInt(FileTable.INDEX_ID);
                searchData.setmTitle(c.getString(FileTable.INDEX_TITLE));
                searchData.setmOriginalTitle(c.getString(FileTable.INDEX_FILENAME));
                searchData.setmOverview(c.getString(FileTable.INDEX_OVERVIEW));
                searchData.setmMovieID(c.getInt(FileTable.INDEX_MOVIE_DB_ID));
                searchData.setmVoteAverage(c.getString(FileTable.INDEX_VOTE_AVERAGE));
                searchData.setmReleaseDate(c.getString(FileTable.INDEX_RELEASE_DATE));
                searchData.setmMetadataType(c.getInt(FileTable.INDEX_METADATA_TYPE));        
                searchData.setmPosterPath(c.getString(FileTable.INDEX_POSTER_PATH));
                searchData.setmMovieLength(c.getInt(FileTable.INDEX_MOVIE_LENGTH));
            }
        } catch(Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        } finally {
            if (c != null) {
                c.close();
                // Clearing the reference means that if the next block's query throws before
                // assigning c, its finally does not try to close this already closed cursor again.
                c = null;
            }
        }
        
        // fileID keeps -1 when no Files row matched, and AUTOINCREMENT ids are positive, so the
        // child queries run only for a stored file.
        if (fileID != -1) {
            where = CastTable.COLUMN_FILE_ID + "='" + fileID + "'";
            try {
                c = query(CastTable.TABLE_NAME, CastTable.COLUMNS, where);
                if (c != null && c.moveToFirst()) {
                    List<MovieDBCastData> castListAll = new ArrayList<MovieDBCastData>();
                    do {
                        final MovieDBCastData castData = new MovieDBCastData();
                        castData.setmCharacter(c.getString(CastTable.INDEX_CHAR_NAME));
                        castData.setmName(c.getString(CastTable.INDEX_CAST_NAME));
                        castData.setmType(c.getString(CastTable.INDEX_CAST_TYPE));
                        castData.setmImagePath(c.getString(CastTable.INDEX_CAST_IMAGE_PATH));
                        castListAll.add(castData);
                    } while (c.moveToNext());
                    // Passing a zero-length array makes toArray allocate a correctly typed array
                    // of the list's size.
                    castList = castListAll.toArray(new MovieDBCastData[0]);
                    searchData.setmCastList(castList);
                }        
            } catch(Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
            } finally {
                if (c != null) {
                    c.close();
                    c = null;
                }
            }

            
            where = PosterTable.COLUMN_FILE_ID + "='" + fileID + "'";
            try {
                c = query(PosterTable.TABLE_NAME, PosterTable.COLUMNS, where);
                if (c != null && c.moveToFirst()) {
                    postList = new ArrayList<MovieDBPosterData>();
                    do {
                        final MovieDBPosterData posterData = new MovieDBPosterData();
                        posterData.setmPosterURL(c.getString(PosterTable.INDEX_POSTER_URL));
                        postList.add(posterData);
                    } while (c.moveToNext());
                    searchData.setmPostList(postList);
                }
            } catch(Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
            } finally {
                if (c != null) {
                    c.close();
                    c = null;
                }
            }

            
            where = GenreTable.COLUMN_FILE_ID + "='" + fileID + "'";
            try {
                c = query(GenreTable.TABLE_NAME, GenreTable.COLUMNS, where);
                if (c != null && c.moveToFirst()) {
                    List<String> genreListAll = new ArrayList<String>();
                    do {
                        genreListAll.add(c.getString(GenreTable.INDEX_GENRE));
                    } while (c.moveToNext());
                    genreList = genreListAll.toArray(new String[0]);
                    searchData.setmGenres(genreList);
                }                
            } catch(Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
            } finally {
                if (c != null) {
                    c.close();
                    c = null;
                }
            }
            
            
            where = StudioTable.COLUMN_FILE_ID + "='" + fileID + "'";
            try {
                c = query(StudioTable.TABLE_NAME, StudioTable.COLUMNS, where);
                if (c != null && c.moveToFirst()) {
                    List<String> studioListAll = new ArrayList<String>();
                    do {
                        studioListAll.add(c.getString(StudioTable.INDEX_STUDIO));                        
                        
                    } while (c.moveToNext());
                    studioList = studioListAll.toArray(new String[0]);
                    searchData.setmProductionCompanies(studioList);
                }                
            } catch(Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
            } finally {
                if (c != null) {
                    c.close();
                    c = null;
                }
            }
            
            where = CertificationTable.COLUMN_FILE_ID + "='" + fileID + "'";
            try {
                c = query(CertificationTable.TABLE_NAME, CertificationTable.COLUMNS, where);
                if (c != null && c.moveToFirst()) {
                    List<MovieDBCertification> certListAll = new ArrayList<MovieDBCertification>();
                    do {
                        MovieDBCertification cert = new MovieDBCertification();
                        cert.setmCertification(c.getString(CertificationTable.INDEX_CERTIFICATION));
                        cert.setmCountry(c.getString(CertificationTable.INDEX_COUNTRY));
                        cert.setmReleaseDate(c.getString(CertificationTable.INDEX_RELEASE_DATE));
                        certListAll.add(cert);                        
                        
                    } while (c.moveToNext());
                    certList = certListAll.toArray(new MovieDBCertification[0]);
                    searchData.setmCertList(certList);
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        
        return searchData;
    }
    
    /**
     * Decodes the image stored for a file name. The THUMBAIL projection holds only the poster
     * column, which is why the blob is read at index 0. Returns null when no row matches, the blob
     * is null, BitmapFactory cannot decode the bytes, or the query throws.
     */
    public Bitmap getBitmapFromMetadata(String filename) {
        
        String where = FileTable.COLUMN_FILENAME + "='" + stringEscaper(filename) + "'";
        Cursor c = null;
        Bitmap bitMap = null;
        try {
            c = query(FileTable.TABLE_NAME, FileTable.THUMBAIL, where);
            if (c != null && c.moveToFirst()) {
              final byte[] imageData = c.getBlob(0);
              if (imageData != null) {
                  bitMap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
              }
            }    
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        return bitMap;
    }

    /**
     * Doubles each single quote so the value can sit inside a '...' SQL literal: it's becomes
     * it''s, which SQLite reads back as it's. A null input becomes an empty string, so the word
     * null is never concatenated into a where clause.
     */
    private String stringEscaper(String data) {
        String result = data;
        if (data != null) {
            result = data.replaceAll("'", "''");
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Saves metadata for one file name. If a Files row already exists, updateSearchData replaces
     * it along with all its child lists, and that row's id is returned. Otherwise a new Files row
     * is inserted and each non-empty child list is added under the new id in one transaction, and
     * the new row id or -1 is returned.
     */
    public synchronized long insertOrUpdateSearchData(String filename, MovieDBSearchData searchData) {
        long ret = -1;
        final SQLiteDatabase db = getWritableDatabase();
        Cursor c = null;
        int fileID = -1;
        try {
            String where = FileTable.COLUMN_FILENAME + "='" + stringEscaper(filename) + "'";
            try {
                // Looks up an existing Files row first, so saving the same file name twice updates
                // it instead of adding a second row.
                c = query(FileTable.TABLE_NAME, FileTable.COLUMNS, where);
                if (c != null && c.moveToFirst()) {
                    fileID = c.getInt(FileTable.INDEX_ID);
                    Log.e(TAG, "updateSearchData -> "+filename);
                    updateSearchData(filename, searchData, fileID);
                    return fileID;
                }
            } catch(Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // No stored entry was updated, so insert the metadata as a new entry.
            db.beginTransaction();
            Log.e(TAG, "insertSearchData -> "+filename);
            // A title rejected by StringUtils.isNull skips the insert, since title is NOT NULL;
            // ret then stays -1.
            if (!StringUtils.isNull(searchData.getmTitle())) {
                Log.i(TAG, "insert filename = " + filename + ", overview = " + searchData.getmOverview() + ", title = " 
                        + searchData.getmTitle() + ", movie db id = " + searchData.getmMovieID());
                final ContentValues initialValues = new ContentValues();
                initialValues.put(FileTable.COLUMN_FILENAME, filename);
                initialValues.put(FileTable.COLUMN_MOVIE_DB_ID, searchData.getmMovieID());
                initialValues.put(FileTable.COLUMN_OVERVIEW, searchData.getmOverview());
                initialValues.put(FileTable.COLUMN_TITLE, searchData.getmTitle());
                initialValues.put(FileTable.COLUMN_VOTE_AVERAGE, searchData.getmVoteAverage());
                initialValues.put(FileTable.COLUMN_RELEASE_DATE, searchData.getmReleaseDate());                
                initialValues.put(FileTable.COLUMN_POSTER_PATH, searchData.getmPosterPath());
                initialValues.put(FileTable.COLUMN_METADATA_TYPE, searchData.getmMetadataType());
                initialValues.put(FileTable.COLUMN_MOVIE_LENGTH, searchData.getmMovieLength());
                try {
                    Log.i(TAG, "count < 0 and insert");
                    // The returned row id becomes the fileid under which the child rows below are
                    // stored.
                    ret = db.insert(FileTable.TABLE_NAME, null, initialValues);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } 
                
            }
            // Check if there is any new Metadata.
            if (searchData.getmCastList() != null
                && searchData.getmCastList().length > 0) {
                insertCast(db, ret, searchData.getmCastList());
            }
            
            if (searchData.getmGenres() != null
                && searchData.getmGenres().length > 0) {
                insertGenre(db, ret, searchData.getmGenres());
            }
            
            if (searchData.getmProductionCompanies() != null
                && searchData.getmProductionCompanies().length > 0) {
                insertStudio(db, ret, searchData.getmProductionCompanies());
            }
            
            if (searchData.getmPostList() != null
                && searchData.getmPostList().size() > 0) {
                insertPoster(db, ret, searchData.getmPostList());
            }
            
            if (searchData.getmCertList() != null
                && searchData.getmCertList().length > 0) {
                insertCertification(db, ret, searchData.getmCertList());
            }
            // Marks the transaction for commit; without this call endTransaction in finally rolls
            // everything back.
            db.setTransactionSuccessful();
        } catch(Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }  finally {
            // endTransaction and close are wrapped in their own try so a failure there is logged
            // instead of escaping from finally.
            try {
                db.endTransaction();
                db.close();
            } catch (Exception e) {
                Log.e(TAG, "cannot end transaction! "+e.getMessage());
            }
        }

        return ret;
    }
    
    /**
     * Replaces the metadata of a known file in one transaction. The Files row is matched by a
     * bound file-name argument, which needs no escaping, and is rewritten only when the new title
     * is non-empty. The poster, backdrop and thumbnail blobs are not touched. Returns the update's
     * row count, or -1 when the title was empty or the update threw.
     */
    public synchronized long updateSearchData(String filename, MovieDBSearchData searchData, int fileID) {
        long ret = -1;
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
                if (!StringUtils.isNull(searchData.getmTitle())) {
                    Log.i(TAG, "update filename = " + filename + ", overview = " + searchData.getmOverview() + ", title = " 
                            + searchData.getmTitle() + ", movie db id = " + searchData.getmMovieID());
                    final ContentValues initialValues = new ContentValues();
                    initialValues.put(FileTable.COLUMN_FILENAME, filename);
                    initialValues.put(FileTable.COLUMN_MOVIE_DB_ID, searchData.getmMovieID());
                    initialValues.put(FileTable.COLUMN_OVERVIEW, searchData.getmOverview());
                    initialValues.put(FileTable.COLUMN_TITLE, searchData.getmTitle());
                    initialValues.put(FileTable.COLUMN_VOTE_AVERAGE, searchData.getmVoteAverage());
                    initialValues.put(FileTable.COLUMN_RELEASE_DATE, searchData.getmReleaseDate());
                    initialValues.put(FileTable.COLUMN_POSTER_PATH, searchData.getmPosterPath());
                    initialValues.put(FileTable.COLUMN_METADATA_TYPE, searchData.getmMetadataType());
                    initialValues.put(FileTable.COLUMN_MOVIE_LENGTH, searchData.getmMovieLength());
                    try {
                        ret = db.update(FileTable.TABLE_NAME, initialValues, 
                                        FileTable.COLUMN_FILENAME + " = ? ", 
                                        new String[]{filename});
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } 
                    
                }
        	       
            // Each child table is cleared for fileID before refilling, so a null or empty list in
            // searchData removes that file's stored entries instead of keeping the old ones.
            // Delete and insert share this transaction, so a throw restores both.
            deleteCast(db, fileID);
            if (searchData.getmCastList() != null
                && searchData.getmCastList().length > 0) {
                insertCast(db, fileID, searchData.getmCastList());
            }
            
            deleteGenre(db, fileID);
            if (searchData.getmGenres() != null
                && searchData.getmGenres().length > 0) {
                insertGenre(db, fileID, searchData.getmGenres());
            }
            
            deleteStudio(db, fileID);
            if (searchData.getmProductionCompanies() != null
                && searchData.getmProductionCompanies().length > 0) {
                insertStudio(db, fileID, searchData.getmProductionCompanies());
            }
            
            deletePoster(db, fileID);
            if (searchData.getmPostList() != null
                && searchData.getmPostList().size() > 0) {
                insertPoster(db, fileID, searchData.getmPostList());
            }
            
            deleteCertification(db, fileID);
            if (searchData.getmCertList() != null
                && searchData.getmCertList().length > 0) {
                insertCertification(db, fileID, searchData.getmCertList());
            }
            db.setTransactionSuccessful();
        } catch(Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        } finally {
            
            db.endTransaction();
            db.close();
        }

        return ret;
    }
    
    /**
     * Forgets a file's metadata in one transaction. With isKeepFileName the Files row stays but
     * its text and image columns are blanked and type and length set to 0; otherwise the row is
     * deleted. Either way its child rows are removed. searchData is read only for the log line.
     * Returns the update or delete row count, which is 0 when the name is not stored.
     */
    public synchronized long resetData(String filename, MovieDBSearchData searchData, boolean isKeepFileName) {
        long ret = -1;
        final SQLiteDatabase db = getWritableDatabase();
        Cursor c = null;
        db.beginTransaction();
        int fileID = -1;
        // The escaped literal is needed here because query takes no bound arguments, unlike the
        // update and delete below.
        String where = FileTable.COLUMN_FILENAME + "='" + stringEscaper(filename) + "'";
        try {
            c = query(FileTable.TABLE_NAME, FileTable.COLUMNS, where);
            if (c != null && c.moveToFirst()) {
                
                    fileID = c.getInt(FileTable.INDEX_ID);

            }
        } catch(Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        try {
            // Keeping the row preserves the file name so the file can be looked up again later
            // while its old metadata is gone.
            if (isKeepFileName) {
                Log.i(TAG, "update filename = " + filename + ", overview = " + searchData.getmOverview() + ", title = " 
                        + searchData.getmTitle() + ", movie db id = " + searchData.getmMovieID());
                final ContentValues initialValues = new ContentValues();
                initialValues.put(FileTable.COLUMN_FILENAME, filename);
                initialValues.put(FileTable.COLUMN_MOVIE_DB_ID, "");
                initialValues.put(FileTable.COLUMN_OVERVIEW, "");
                initialValues.put(FileTable.COLUMN_TITLE, "");
                initialValues.put(FileTable.COLUMN_VOTE_AVERAGE, "");
                initialValues.put(FileTable.COLUMN_RELEASE_DATE, "");
                initialValues.put(FileTable.COLUMN_POSTER, "");                
                initialValues.put(FileTable.COLUMN_POSTER_PATH, "");
                initialValues.put(FileTable.COLUMN_BACKDROP, "");
                initialValues.put(FileTable.COLUMN_METADATA_TYPE, 0);
                initialValues.put(FileTable.COLUMN_MOVIE_LENGTH, 0);
                initialValues.put(FileTable.COLUMN_THUMBNAIL, "");
                try {
                    ret = db.update(FileTable.TABLE_NAME, initialValues, 
                                    FileTable.COLUMN_FILENAME + " = ? ", 
                                    new String[]{filename});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                
            } else {
                try {
                    ret = db.delete(FileTable.TABLE_NAME, FileTable.COLUMN_FILENAME + " = ? ",
                                		  new String[]{filename});
                    Log.e(TAG, "deleteFile = " + ret);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // These use the id read before the Files row was deleted, which is why the lookup
            // comes first. When no row was found, fileID is still -1 and the deletes target fileid
            // -1.
            deleteCast(db, fileID);          
            deleteGenre(db, fileID);
            deleteStudio(db, fileID);
            deletePoster(db, fileID);
            deleteCertification(db, fileID);
            db.setTransactionSuccessful();
        } catch(Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        } finally {
            db.endTransaction();
            db.close();
        }

        
        return ret;
    }
    /**
     * Adds one Cast row per usable entry under fileID. Null entries and those whose character or
     * name StringUtils.isNull rejects are skipped, since both columns are NOT NULL. A failed
     * insert is logged and the loop continues with the next entry.
     */
    private void insertCast(final SQLiteDatabase db, final long fileID, final MovieDBCastData[] castDataArray) {
        for (int i = 0; i < castDataArray.length; i++) {
            final MovieDBCastData castData = castDataArray[i];
            if (castData != null 
                && !StringUtils.isNull(castData.getmCharacter())
                && !StringUtils.isNull(castData.getmName())) {
                Log.i(TAG, "insert cast (file_id) = " + fileID + ", cast name = " + castData.getmName() 
                        + ", cast char = " + castData.getmCharacter());
                final ContentValues initialValues = new ContentValues();
                initialValues.put(CastTable.COLUMN_FILE_ID, fileID);
                initialValues.put(CastTable.COLUMN_CAST_NAME, castData.getmName());
                initialValues.put(CastTable.COLUMN_CHAR_NAME, castData.getmCharacter());
                // stringEscaper turns a null type or image path into an empty string, keeping
                // these NOT NULL columns satisfied.
                initialValues.put(CastTable.COLUMN_CAST_TYPE, stringEscaper(castData.getmType()));
                initialValues.put(CastTable.COLUMN_CAST_IMAGE_PATH, stringEscaper(castData.getmImagePath()));
                
                try {
                    long ret = db.insert(CastTable.TABLE_NAME, null, initialValues);
                    Log.e(TAG, "insertCast = " + ret);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    
    /**
     * Removes a file's cast rows on the caller's db, so it joins the caller's transaction instead
     * of opening its own. fileID is bound as a string argument, and SQLite converts it for the
     * INTEGER fileid column.
     */
    private void deleteCast(final SQLiteDatabase db, final long fileID) {
        try {
            int ret = db.delete(CastTable.TABLE_NAME, CastTable.COLUMN_FILE_ID + " = ? ",
                                      new String[]{String.valueOf(fileID)});
            Log.e(TAG, "deleteCast = " + ret);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Removes a file's certification rows on the caller's db; like the other per-table deletes, a
     * failure is only logged.
     */
    private void deleteCertification(final SQLiteDatabase db, final long fileID) {
        try {
            int ret = db.delete(CertificationTable.TABLE_NAME, 
                                CertificationTable.COLUMN_FILE_ID + " = ? ",
                                new String[]{String.valueOf(fileID)});
            Log.e(TAG, "deleteCertification = " + ret);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Adds one Poster row per non-null entry under fileID, in list order; a failed insert is
     * logged and the rest still go in.
     */
    private void insertPoster(final SQLiteDatabase db, final long fileID,
                              final List<MovieDBPosterData> posterDataArray) {
        for (int i = 0; i < posterDataArray.size(); i++) {
            final MovieDBPosterData posterData = posterDataArray.get(i);
            if (posterData != null) {
                Log.i(TAG, "insert poster (file_id) = " + fileID + ", poster url = " + posterData.getmPosterURL());
                final ContentValues initialValues = new ContentValues();
                initialValues.put(PosterTable.COLUMN_FILE_ID, fileID);
                // A poster without a URL is stored as an empty string through stringEscaper,
                // because poster_url is NOT NULL.
                initialValues.put(PosterTable.COLUMN_POSTER_URL, stringEscaper(posterData.getmPosterURL()));
                
                try {
                    final long ret = db.insert(PosterTable.TABLE_NAME, null, initialValues);
                    Log.e(TAG, "insertPoster = " + ret);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Clears a file's poster rows inside the caller's transaction before updateSearchData writes
     * the new list.
     */
    private void deletePoster(final SQLiteDatabase db, final long fileID) {
        try {
            int ret = db.delete(PosterTable.TABLE_NAME, PosterTable.COLUMN_FILE_ID + " = ? ",
                                      new String[]{String.valueOf(fileID)});
            Log.e(TAG, "deletePoster = " + ret);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
    /**
     * Adds one studio row per name that StringUtils.isNull does not reject; skipped names leave no
     * row and no gap.
     */
    private void insertStudio(final SQLiteDatabase db, final long fileID, final String[] studioList) {
        for (int i = 0; i < studioList.length; i++) {
            final String studio = studioList[i];
            if (studio != null && !StringUtils.isNull(studio)) {
                Log.i(TAG, "insert studio (file_id) = " + fileID + ", studio name = " + studio);
                final ContentValues initialValues = new ContentValues();
                initialValues.put(StudioTable.COLUMN_FILE_ID, fileID);
                initialValues.put(StudioTable.COLUMN_STUDIO, studio);
                
                try {
                    final long ret = db.insert(StudioTable.TABLE_NAME, null, initialValues);
                    Log.e(TAG, "insertStudio = " + ret);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Adds one certification row per entry whose certification, country and release date all pass
     * StringUtils.isNull. Because a missing release date is first set to "none", only
     * certification and country can cause a skip in practice.
     */
    private void insertCertification(final SQLiteDatabase db, final long fileID, 
                                     final MovieDBCertification[] certList) {
        for (int i = 0; i < certList.length; i++) {
            final MovieDBCertification cert = certList[i];
            // The default is written into the caller's own object, so the caller sees "none" in
            // that entry after this call returns.
            if (StringUtils.isNull(cert.getmReleaseDate())) {
                cert.setmReleaseDate("none");
            }
            if (cert != null && !StringUtils.isNull(cert.getmCertification())
                    && !StringUtils.isNull(cert.getmCountry())
                    && !StringUtils.isNull(cert.getmReleaseDate())) {
                Log.i(TAG, "insert certification (file_id) = " + fileID + ", certification = " 
                        + cert.getmCertification());
                final ContentValues initialValues = new ContentValues();
                initialValues.put(CertificationTable.COLUMN_FILE_ID, fileID);
                initialValues.put(CertificationTable.COLUMN_CERTIFICATION,
                                  stringEscaper(cert.getmCertification()));
                initialValues.put(CertificationTable.COLUMN_COUNTRY, 
                                  stringEscaper(cert.getmCountry()));
                initialValues.put(CertificationTable.COLUMN_RELEASE_DATE, 
                                  stringEscaper(cert.getmReleaseDate()));
                
                try {
                    final long ret = db.insert(CertificationTable.TABLE_NAME, null, initialValues);
                    Log.e(TAG, "insertCertification = " + ret);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                
            }
        }
    }
    /**
     * Clears a file's studio rows on the caller's db, inside its transaction.
     */
    private void deleteStudio(final SQLiteDatabase db, final long fileID) {
        try {
            final int ret = db.delete(StudioTable.TABLE_NAME, StudioTable.COLUMN_FILE_ID + " = ? ",
                                      new String[]{String.valueOf(fileID)});
            Log.e(TAG, "deleteStudio = " + ret);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
    
    /**
     * Adds one genre row per name StringUtils.isNull accepts, in array order, each tied to fileID.
     */
    private void insertGenre(final SQLiteDatabase db, final long fileID, final String[] genreList) {
        for (int i = 0; i < genreList.length; i++) {
            final String genre = genreList[i];
            if (genre != null && !StringUtils.isNull(genre)) {
                Log.i(TAG, "insert genre (file_id) = " + fileID + ", genre name = " + genre);
                final ContentValues initialValues = new ContentValues();
                initialValues.put(GenreTable.COLUMN_FILE_ID, fileID);
                initialValues.put(GenreTable.COLUMN_GENRE, genre);
                
                try {
                    final long ret = db.insert(GenreTable.TABLE_NAME, null, initialValues);
                    Log.e(TAG, "insertGenre = " + ret);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Clears a file's genre rows on the caller's db, so they are restored if the surrounding
     * transaction rolls back.
     */
    private void deleteGenre(final SQLiteDatabase db, final long fileID) {
        try {
            final int ret = db.delete(GenreTable.TABLE_NAME, GenreTable.COLUMN_FILE_ID + " = ? ",
                                      new String[]{String.valueOf(fileID)});
            Log.e(TAG, "deleteGenre = " + ret);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Hands the save to an AsyncTask so the database work runs off the calling thread. The caller
     * gets no result back; onPostExecute only logs it.
     */
    public void insertDeviceTask(final LocalDevice device) {
        new InsertDeviceTask().execute(device);
    }

    /**
     * Worker that calls insertDevice for one device. Because insertDevice is synchronized,
     * concurrent tasks run their writes one after another on this helper.
     */
    private class InsertDeviceTask extends AsyncTask<LocalDevice, Integer, Long> {

        @Override
        protected Long doInBackground(LocalDevice... params) {
            Log.d(TAG, "InsertDeviceTask: doInBackground...");
            // Only the first argument given to execute is saved; any further devices are ignored.
            LocalDevice device = params[0];
            long result = -1;
            if (device != null) {
                try {
                    // result is the new row id, or the updated row count when the SSID already
                    // existed, or -1 when nothing was written.
                    result = insertDevice(device);
                } catch (Exception ex) {
                    Log.e(TAG, "InsertDeviceTask: " + ex.getMessage(), ex);
                }
            }
            return result;
        }

        /**
         * Runs on the main thread after doInBackground and only logs the outcome; nothing is
         * reported back to the caller.
         */
        @Override
        protected void onPostExecute(Long result) {
            Log.e(TAG, "InsertDeviceTask: onPostExecute");
            if (result != null) {
                Log.e(TAG, "InsertDeviceTask: onPostExecute, result: " + result);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Returns silently when either argument is null, so no task is started and nothing is saved.
     */
    public void insertServicesTask(String deviceID, Map<Integer, ApplicationInfo> itemList) {
        if (deviceID == null || itemList == null) {
            return;
        }

        InsertServicesTask task = new InsertServicesTask(deviceID);
        task.execute(itemList);
    }

    /**
     * Worker that runs insertServices for one device. The device id is fixed at construction, and
     * the map of entries arrives through execute.
     */
    private class InsertServicesTask extends AsyncTask<Map<Integer, ApplicationInfo>, Integer, 
                                                                                Long> {

        /**
         * Device uuid under which every entry of the map is stored.
         */
        private String mDeviceId;

        public InsertServicesTask(String deviceId) {
            this.mDeviceId = deviceId;
        }

        /**
         * The unchecked suppression covers the generic varargs parameter that AsyncTask's
         * signature forces here.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected Long doInBackground(Map<Integer, ApplicationInfo>... params) {
            Log.d(TAG, "InsertServicesTask: doInBackground...");
            Map<Integer, ApplicationInfo> itemList = params[0];
            long result = -1;
            // A null map is skipped; any exception from the save is logged on the worker thread
            // instead of crashing it.
            if (itemList != null) {
                try {
                    insertServices(mDeviceId, itemList);
                } catch (Exception ex) {
                    Log.e(TAG, "InsertServicesTask: " + ex.getMessage(), ex);
                }
            }
            return result;
        }

        /**
         * Runs on the main thread and only logs; the Long it receives is the value doInBackground
         * returned.
         */
        @Override
        protected void onPostExecute(Long result) {
            Log.d(TAG, "InsertServicesTask: onPostExecute");
            if (result != null) {
                Log.d(TAG, "InsertServicesTask: onPostExecute, result: " + result);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Names and positions for the genre table. Each INDEX_ value is the position of its column in
     * COLUMNS, which the readers pass as their projection. Reordering COLUMNS without renumbering
     * the indexes would make reads return the wrong fields.
     */
    public interface GenreTable {
        String TABLE_NAME = "genre";
        
        String COLUMN_ID = "id";
        String COLUMN_FILE_ID = "fileid";
        String COLUMN_GENRE = "genre";
        
        int INDEX_ID = 0;
        int INDEX_FILE_ID = 1;
        int INDEX_GENRE = 2;
        
        String[] COLUMNS = new String[] {
            COLUMN_ID,
            COLUMN_FILE_ID,
            COLUMN_GENRE
        };                                    
    }
    
    /**
     * Studio table layout; the INDEX_ values follow the order of COLUMNS below, used as the
     * projection in getSearchData.
     */
    public interface StudioTable {
        String TABLE_NAME = "studio";
        
        String COLUMN_ID = "id";
        String COLUMN_FILE_ID = "fileid";
        String COLUMN_STUDIO = "studio";
        
        int INDEX_ID = 0;
        int INDEX_FILE_ID = 1;
        int INDEX_STUDIO = 2;
        
        String[] COLUMNS = new String[] {
            COLUMN_ID,
            COLUMN_FILE_ID,
            COLUMN_STUDIO
        };
    }
    
    /**
     * Cast table layout. Here COLUMNS matches the creation order, and each INDEX_ value is that
     * column's position in COLUMNS.
     */
    public interface CastTable {
        String TABLE_NAME = "Cast";
        String COLUMN_ID = "id";
        String COLUMN_FILE_ID = "fileid";
        String COLUMN_CAST_NAME = "cast_name";
        String COLUMN_CHAR_NAME = "char_name";
        String COLUMN_CAST_TYPE = "cast_type";
        String COLUMN_CAST_IMAGE_PATH = "cast_image_path";
        
        int INDEX_ID = 0;
        int INDEX_FILE_ID = 1;
        int INDEX_CAST_NAME = 2;
        int INDEX_CHAR_NAME = 3;
        int INDEX_CAST_TYPE = 4;
        int INDEX_CAST_IMAGE_PATH = 5;
        
        String[] COLUMNS = new String[] {
            COLUMN_ID,
            COLUMN_FILE_ID,
            COLUMN_CAST_NAME,
            COLUMN_CHAR_NAME,
            COLUMN_CAST_TYPE,
            COLUMN_CAST_IMAGE_PATH                   
        };                                    
    }

    /**
     * Poster table layout; getSearchData reads poster_url at INDEX_POSTER_URL, which is 2 in this
     * projection.
     */
    public interface PosterTable {
        
        String TABLE_NAME = "Poster";
        String COLUMN_ID = "id";
        String COLUMN_FILE_ID = "fileid";
        String COLUMN_POSTER_URL = "poster_url";
        
        int INDEX_ID = 0;
        int INDEX_FILE_ID = 1;
        int INDEX_POSTER_URL = 2;
        
        String[] COLUMNS = new String[] {
            COLUMN_ID,
            COLUMN_FILE_ID,
            COLUMN_POSTER_URL                   
        };
    }
    
    /**
     * Files table layout. Cursor positions follow COLUMNS, not the CREATE TABLE order. For
     * example, INDEX_OVERVIEW is 2 here although overview is the fourth column created. Any new
     * column needs both a COLUMNS entry and a matching INDEX_ value.
     */
    public interface FileTable {
        String TABLE_NAME = "Files";
        String COLUMN_ID = "id";
        String COLUMN_FILENAME = "filename";
        String COLUMN_OVERVIEW = "overview";
        String COLUMN_TITLE  = "title";
        String COLUMN_POSTER = "poster";
        String COLUMN_BACKDROP = "backdrop";
        String COLUMN_THUMBNAIL = "thumbnail";
        String COLUMN_MOVIE_DB_ID = "movie_db_id";
        String COLUMN_VOTE_AVERAGE = "vote_average";
        String COLUMN_RELEASE_DATE = "release_date";
        String COLUMN_METADATA_TYPE = "metadata_type";
        String COLUMN_POSTER_PATH = "poster_path";
        String COLUMN_MOVIE_LENGTH = "movie_length";
        
        int INDEX_ID = 0;
        int INDEX_FILENAME = 1;
        int INDEX_OVERVIEW = 2;
        int INDEX_TITLE = 3;
        int INDEX_POSTER = 4;
        int INDEX_BACKDROP = 5;
        int INDEX_THUMBNAIL = 6;
        int INDEX_MOVIE_DB_ID = 7;
        int INDEX_VOTE_AVERAGE = 8;
        int INDEX_RELEASE_DATE = 9;
        int INDEX_METADATA_TYPE = 10;
        int INDEX_POSTER_PATH = 11;
        int INDEX_MOVIE_LENGTH = 12;
        
        String[] COLUMNS = new String[] {
            COLUMN_ID,
            COLUMN_FILENAME,
            COLUMN_OVERVIEW,
            COLUMN_TITLE,
            COLUMN_POSTER,
            COLUMN_BACKDROP,
            COLUMN_THUMBNAIL,
            COLUMN_MOVIE_DB_ID,
            COLUMN_VOTE_AVERAGE,
            COLUMN_RELEASE_DATE,
            COLUMN_METADATA_TYPE,
            COLUMN_POSTER_PATH,
            COLUMN_MOVIE_LENGTH
        };
        
        /**
         * Single-column projection holding only the poster column, so getBitmapFromMetadata reads
         * its blob at index 0.
         */
        String[] THUMBAIL = new String[] {
            COLUMN_POSTER
        };        
    }
    
    /**
     * Service table layout. COLUMNS lists the columns in creation order, so INDEX_ values match
     * both the projection and the schema.
     */
    public interface ServiceTable {
        String TABLE_NAME = "Service";
        String COLUMN_ID = "id";
        String COLUMN_UUID = "uuid";
        String COLUMN_NAME = "name";
        String COLUMN_X = "x";
        String COLUMN_Y = "y";
        String COLUMN_URL = "url";
        String COLUMN_SERVICE_ID = "service_id";
        String COLUMN_SCREEN = "screen";
        String COLUMN_POSITION = "position";
        
        int INDEX_ID = 0;
        int INDEX_UUID = 1;
        int INDEX_NAME = 2;
        int INDEX_SERVICE_ID = 3;
        int INDEX_URL = 4;
        int INDEX_SCREEN = 5;
        int INDEX_X = 6;
        int INDEX_Y = 7;
        int INDEX_POSITION = 8;
        
        String[] COLUMNS = new String[] {
            COLUMN_ID,
            COLUMN_UUID,
            COLUMN_NAME,
            COLUMN_SERVICE_ID,
            COLUMN_URL,
            COLUMN_SCREEN,
            COLUMN_X,
            COLUMN_Y,
            COLUMN_POSITION
        };
    }
    
    /**
     * Device table layout. getDefaultDevice reads each field at its INDEX_ position within
     * COLUMNS.
     */
    public interface DeviceTable {
        String TABLE_NAME = "Device";
        String COLUMN_ID = "id";
        String COLUMN_SSID = "ssid";
        String COLUMN_NAME = "name";
        String COLUMN_UUID = "uuid";
        String COLUMN_HOST = "host";
        String COLUMN_MODEL_NAME = "modelname";
       
        int INDEX_ID = 0;
        int INDEX_SSID = 1;
        int INDEX_NAME = 2;
        int INDEX_UUID = 3;
        int INDEX_HOST = 4;
        int INDEX_MODEL_NAME = 5;
       
        String[] COLUMNS = new String[] { 
            COLUMN_ID, 
            COLUMN_SSID,
            COLUMN_NAME, 
            COLUMN_UUID, 
            COLUMN_HOST,
            COLUMN_MODEL_NAME
        };
    }
    /**
     * Certification table layout. COLUMNS orders certification, release date and country
     * differently from onCreate, and the INDEX_ values follow COLUMNS.
     */
    public interface CertificationTable {
        String TABLE_NAME = "certification";
        
        String COLUMN_ID = "id";
        String COLUMN_FILE_ID = "fileid";
        String COLUMN_CERTIFICATION = "certification";
        String COLUMN_RELEASE_DATE = "release_date";
        String COLUMN_COUNTRY = "country";
        
        int INDEX_ID = 0;
        int INDEX_FILE_ID = 1;
        int INDEX_CERTIFICATION = 2;
        int INDEX_RELEASE_DATE = 3;
        int INDEX_COUNTRY = 4;
        
        String[] COLUMNS = new String[] {
            COLUMN_ID,
            COLUMN_FILE_ID,
            COLUMN_CERTIFICATION,
            COLUMN_RELEASE_DATE,
            COLUMN_COUNTRY
        };                                    
    }
}

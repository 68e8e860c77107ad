package com.pv.pvpcsplayer;

import android.os.Parcel;

/**
 * One sample of timed text sent by the native player.
 */
public class PVPCSTextMediaData
{
    private int mStartTime;
    private int mEndTime;
    private int mTextMediaType;

    /**
     * Parcel layout: start time and end time in milliseconds, then the text media type.
     *
     * @throws IllegalArgumentException if the data is too short
     */
    public PVPCSTextMediaData(byte[] data) throws IllegalArgumentException
    {
        Parcel parcel = Parcel.obtain();
        try {
            // unmarshall leaves the read position at the end, so it must be reset to 0 before
            // reading.
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            // The payload is three 32-bit ints, 12 bytes. Shorter input throws; extra bytes are
            // ignored.
            if (parcel.dataAvail() < 3 * 4)
                throw new IllegalArgumentException("Text media data too short");

            mStartTime = parcel.readInt();
            mEndTime = parcel.readInt();
            mTextMediaType = parcel.readInt();
        }
        finally {
            // The parcel is recycled in finally, so it also goes back to the pool when the length
            // check throws.
            parcel.recycle();
        }
    }

    public int getStartTime()
    {
        return mStartTime;
    }

    public int getEndTime()
    {
        return mEndTime;
    }

    public int getTextMediaType()
    {
        return mTextMediaType;
    }
}

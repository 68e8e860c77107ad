/*
 * A window of row indices, given as a start plus a row count, with tests for whether an index or
 * another window falls inside it, optionally widened by a buffer on each side. It also records how
 * many rows a fetch actually returned, which may differ from the row count. The defaults give an
 * invalid window.
 */
package com.pv.data.cache;

public class FetchRange {

    private int mStartIndex = -1;
    private int mMaxRows = 0;
    private int mRowsFetched = 0;

    public FetchRange() {
        mStartIndex = -1;
        mMaxRows = 0;
        mRowsFetched = 0;
    }

    public FetchRange(int startIndex, int maxRows) {
        mStartIndex = startIndex;
        mMaxRows = maxRows;
        mRowsFetched = 0;
    }

    /**
     * The default start of -1 counts as invalid; a range from index 0 is the first window.
     */
    public boolean isValid() {
        return mStartIndex >= 0 && mMaxRows > 0;
    }

    /**
     * Leaves the fetched-row count as it was.
     */
    public void setFetchRange(int startIndex, int maxRows) {
        mStartIndex = startIndex;
        mMaxRows = maxRows;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    /**
     * Inclusive last index: start 10 with 5 rows gives 14, and the default window gives -2.
     */
    public int getEndIndex() {
        return mStartIndex + mMaxRows - 1;
    }

    public int getRowsFetched() {
        return mRowsFetched;
    }

    /**
     * Stores the count as given, without checking it against the row count.
     */
    public void fetchComplete(int rowsFetched) {
        mRowsFetched = rowsFetched;
    }

    /**
     * Half-open test: start 10 with 5 rows accepts 10 through 14.
     */
    public boolean isInRange(int index) {
        boolean result = false;
        if (mStartIndex <= index && (mStartIndex + mMaxRows) > index) {
            result = true;
        }
        return result;
    }

    /**
     * Widens both ends by buffer: start 10, 5 rows and buffer 2 accept 8 through 16.
     */
    public boolean isInRange(int index, int buffer) {
        boolean result = false;
        if ((mStartIndex - buffer) <= index && (mStartIndex + mMaxRows + buffer) > index) {
            result = true;
        }
        return result;
    }

    /**
     * Both ends are inclusive, so a window from 14 to 20 overlaps one from 10 to 14.
     */
    public boolean overlapsRange(FetchRange range) {
        boolean result = false;
        if (range.getStartIndex() <= getEndIndex() && range.getEndIndex() >= getStartIndex()) {
            result = true;
        }
        return result;
    }

    public boolean overlapsRange(FetchRange range, int buffer) {
        boolean result = false;
        if (range.getStartIndex() <= (getEndIndex() + buffer) && range.getEndIndex() >= (getStartIndex() - buffer)) {
            result = true;
        }
        return result;
    }

    /**
     * Start is clamped at 0, and rows are measured from the clamped start.
     * For start 10, 5 rows, inflation 3, total 100: start 7, rows 11, so the range covers 7 through
     * 17.
     */
    public static FetchRange inflate(FetchRange initialRange, int inflationCount, int maxTotalRows) {
        int start = Math.max(initialRange.getStartIndex() - inflationCount, 0);
        int rows = Math.min((initialRange.getStartIndex() + initialRange.getMaxRows() + inflationCount), maxTotalRows)
                - start;
        return new FetchRange(start, rows);
    }

    public int getMaxRows() {
        return mMaxRows;
    }

}

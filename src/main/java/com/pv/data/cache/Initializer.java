/*
 * A Fetcher whose fetch stores the subclass's init() result as the size; getSize() reads 0 until
 * it completes.
 */
package com.pv.data.cache;

public abstract class Initializer extends Fetcher {

    int mSize = 0;

    public Initializer() {

    }

    @Override
    protected void fetch() throws Throwable {
        mSize = init();
    }

    public int getSize() {
        return mSize;
    }

    protected abstract int init() throws Throwable;

}

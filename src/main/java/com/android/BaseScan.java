/*
 * Abstract scanner base holding the construction Context and a settable ScanCallBack that
 * subclasses feed with decoded bytes, plus abstract open, close, start and stop operations.
 */
package com.android;

import android.content.Context;

abstract public class BaseScan implements ScanListener{

    protected Context mContext = null;
    protected ScanCallBack mListener = null;

    public BaseScan(Context context) {
        mContext = context;
    }

    public void setListener(ScanCallBack listener){
        mListener = listener;
    }
    public abstract boolean IsSoftScanner();
    public abstract boolean doOpen();
    public abstract boolean doClose();
    public abstract void doStart();
    public abstract void doStop();
}

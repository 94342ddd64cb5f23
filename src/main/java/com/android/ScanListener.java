package com.android;

/**
 * Engine parameters, read and written by number; each BaseScan engine implements them.
 */
public interface ScanListener {
    boolean setParams(int type, int value);
    int getParams(int type);
}

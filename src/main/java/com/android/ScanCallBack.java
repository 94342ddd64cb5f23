/*
 * Callback interface that receives each decoded scan result as raw bytes.
 */
package com.android;

public interface ScanCallBack {
    void onScanResults(byte[] bytes);
}

/*
 * Stand-in for the Zebra scan engine SDK's BarCodeReader (a device that can't be had here), with
 * only the members that MotoSE4XXXScanner calls. It has one reader. Each decode reads the next
 * line of the file that system property standin.barcodes names, and reports it through
 * DecodeCallback.onDecodeComplete on the main looper; with none left the decode ends empty
 * (length 0). Parameters keep the values set.
 */
package com.zebra.adc.decoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import standin.Lines;

public class BarCodeReader {

    public interface DecodeCallback {
        void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);

        void onEvent(int event, int info, byte[] data, BarCodeReader reader);
    }

    public interface ErrorCallback {
        void onError(int error, BarCodeReader reader);
    }

    public static class ReaderInfo {
        public int facing;
    }

    private final Map<Integer, Integer> params = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DecodeCallback callback;
    private boolean decoding;

    public static int getNumberOfReaders() {
        return 1;
    }

    public static void getReaderInfo(int readerId, ReaderInfo info) {
        info.facing = 1;
    }

    public static BarCodeReader open() {
        return open(0);
    }

    public static BarCodeReader open(int readerId) {
        if (readerId < 0 || readerId >= getNumberOfReaders()) {
            throw new RuntimeException("no reader " + readerId);
        }
        return new BarCodeReader();
    }

    public static BarCodeReader open(int readerId, Context context) {
        return open(readerId);
    }

    public void setDecodeCallback(DecodeCallback cb) {
        callback = cb;
    }

    public void startDecode() {
        decoding = true;
        final byte[] line = Lines.next("standin.barcodes");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (decoding && callback != null) {
                    decoding = false;
                    byte[] data = line == null ? new byte[0] : line;
                    callback.onDecodeComplete(1, data.length, data, BarCodeReader.this);
                }
            }
        });
    }

    public void stopDecode() {
        decoding = false;
    }

    public void release() {
        decoding = false;
        callback = null;
    }

    public int getNumParameter(int num) {
        Integer value = params.get(num);
        return value == null ? 0 : value;
    }

    public int setParameter(int num, int val) {
        params.put(num, val);
        return 0;
    }
}

/*
 * Wraps a BarCodeReader behind the BaseScan operations and keeps a state value, STATE_IDLE or
 * STATE_DECODE, that the other methods share. doOpen picks how to open the reader from a device
 * code system property, registers this object as the decode callback and writes initial
 * parameters. doClose stops a running decode and releases the reader. doStart begins a decode only
 * from idle, and doStop or the decode callback return the state to idle. Results arrive in
 * onDecodeComplete, which copies or joins the data and hands it to the listener. When starting or
 * stopping a decode throws, the reader is closed and reopened.
 */
package com.android;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemProperties;
import android.util.Log;

import com.zebra.adc.decoder.BarCodeReader;

import java.util.Arrays;

public class MotoSE4XXXScanner extends BaseScan implements BarCodeReader.DecodeCallback, BarCodeReader.ErrorCallback  {
    private static final String TAG = "012";
    // Constants for current scanning state
    private static final int STATE_IDLE = 0;
    private static final int STATE_DECODE = 1;
    private static final int STATE_HANDSFREE = 2;
    private static final int STATE_PREVIEW = 3;
    private static final int STATE_SNAPSHOT = 4;
    private static final int STATE_VIDEO = 5;
    private static final int STATE_FALSE = 6;
    /**
     * Coding format values. The constructor selects CODING_FORMAT_UNICODE for mCodingFormat.
     */
    public static final int CODING_FORMAT_UNICODE = 0x00;
    public static final int CODING_FORMAT_GBK = 0x01;


    private static final boolean DEBUG = true;
    private BarCodeReader mBarCodeReader;
    /**
     * Set only after a reader opened and got its callback. It stops doOpen from reopening and
     * keeps doClose from running twice.
     */
    private volatile boolean mEnabled;
    private int trigMode = 0;
    /**
     * Holds STATE_IDLE or STATE_DECODE. doStart acts only from idle, and doStop and doClose call
     * stopDecode only in decode.
     */
    private int state = 0;


    public MotoSE4XXXScanner(Context context) {
        super(context);
        this.mCodingFormat = CODING_FORMAT_UNICODE;
    }

    /**
     * Returns true when any reader at indices 0 to getNumberOfReaders() - 1 reports facing equal
     * to 1, and false when no reader does or there are none.
     */
    private static boolean checkCameraFacing(){
        int cn = BarCodeReader.getNumberOfReaders();
        // One ReaderInfo object is reused and refilled by each getReaderInfo call.
        BarCodeReader.ReaderInfo ri = new BarCodeReader.ReaderInfo();
        for(int i=0;i<cn;i++){
            BarCodeReader.getReaderInfo(i, ri);
            if(1 == ri.facing){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean doOpen() {
        if (!mEnabled) {
            Log.d(TAG,"open0000");
            // A reader left over from an earlier open is released before another is opened.
            if(mBarCodeReader != null){
                Log.d(TAG,"mBarCodeReaderssss");
                mBarCodeReader.release();
            }
            try {
                // The empty default means an unmatched device code takes none of the open
                // branches.
                String deviceCode = SystemProperties.get("persist.idata.device.code", "");
                if(deviceCode.equals("KB172V100")){
                    mBarCodeReader = BarCodeReader.open();
                } else if (deviceCode.equals("BW189V100")) {
                    mBarCodeReader = BarCodeReader.open(Camera.getNumberOfCameras());
                    doSetParam(765, 0);
                } else if (deviceCode.equals("KB2A3V100") || deviceCode.equals("KB2A5V100")) {
                    if (checkCameraFacing()) {
                        // Opening runs on a separate thread while the caller sleeps, then
                        // mBarCodeReader is checked. An open that fails, or finishes after the
                        // sleep, is not seen by this call.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    mBarCodeReader = BarCodeReader.open(BarCodeReader.getNumberOfReaders() - 1, mContext);
                                } catch (Exception e) {
                                }
                            }
                        }.start();
                    }
                    // Runs for both of these device codes even when checkCameraFacing found no
                    // match, so the call waits 1500 ms either way.
                    Thread.sleep(1500);
                }
                if(mBarCodeReader == null){
                    Log.d(TAG,"open failed");
                    mEnabled = false;
                }
                else {
                    // Decode results come back through onDecodeComplete on this object.
                    mBarCodeReader.setDecodeCallback(this);
                    mEnabled = true;
                    state = STATE_IDLE;
                    Log.d(TAG,"open");

                    // Initial parameter writes. The status returned by doSetParam is not checked
                    // here.
                    doSetParam(22,0);
                    doSetParam(716,1);
                    doSetParam(764,0);
                    doSetParam(7, 1);
                    doSetParam(9, 1);

                    return true;
                }
            } catch (Exception e) {
                // Any exception, including an interrupted sleep, leaves the scanner disabled with
                // no reader.
                Log.d(TAG,"open excp:"+e);
                mEnabled = false;
                mBarCodeReader = null;
            }
        }
        return false;
    }

    @Override
    public boolean doClose() {
        if (mEnabled) {
            mEnabled = false;
            if (mBarCodeReader != null) {
                try {
                    // stopDecode only while a decode is running, then release. The state returns
                    // to idle either way.
                    if(state == STATE_DECODE){
                        mBarCodeReader.stopDecode();
                    }
                    mBarCodeReader.release();
                }
                catch (Exception e){
                    mBarCodeReader = null;
                }
                mBarCodeReader = null;
            }
            state = STATE_IDLE;
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public void doStart() {
        // Starts only from idle, so further doStart calls during a decode are ignored. The state
        // is set to decode before startDecode is called.
        if(state == STATE_IDLE){
            if(mBarCodeReader != null){
                state = STATE_DECODE;
                try {
                    mBarCodeReader.startDecode();
                } catch (Exception ex) {
                    // On failure the reader is reopened from scratch. doClose resets the state to
                    // idle only if the scanner was enabled.
                    Log.e(TAG,"excp:"+ex);
                    doClose();
                    doOpen();
                }
            }
        }
    }

    @Override
    public void doStop() {
        if(mBarCodeReader != null) {
            if(state == STATE_DECODE) {
                try {
                    mBarCodeReader.stopDecode();
                } catch (Exception ex) {
                    doClose();
                    doOpen();
                    Log.e(TAG,"excp:"+ex);
                }
            }
            // Idle is set even when no decode was running.
            state = STATE_IDLE;
        }
    }


    /**
     * Returns the reader's numeric parameter, or -1 when the call throws NumberFormatException.
     * Other exceptions propagate to the caller.
     */
    public int doGetParam(int num){
        int value;
        try {
            value = mBarCodeReader.getNumParameter(num);
        }
        catch(NumberFormatException nx){
            value = -1;
            Log.d(TAG, "get param Exception:"+nx);
        }
        return value;
    }

    /**
     * Returns the reader's status for the write, or -1 on NumberFormatException. setParams counts
     * only 0 as success.
     */
    public int doSetParam(int num,int val){
        int ret;
        try {
            ret = mBarCodeReader.setParameter(num, val);
        }
        catch(NumberFormatException nx){
            ret = -1;
            Log.d(TAG, "set param Exception:"+nx);
        }
        return ret;
    }


    @Override
    public void onDecodeComplete(int symbology, int length, byte[] data,
                                 BarCodeReader reader) {
        if (length > 0) { // Got a valid scan.
            byte[] result = null;
            if(symbology == 153){ // segmented data: join the length-prefixed parts
                // Layout read here: byte 1 is the segment count, and each segment has two skipped
                // bytes, one length byte and that many data bytes. For example {x, 2, a, b, 3,
                // 'A', 'B', 'C', c, d, 1, 'D'} joins to "ABCD".
                int joinedLength = 0;
                byte[] joined = new byte[data.length];
                if (data.length >= 2) {
                    // The count is a signed byte, so a value above 127 is negative and no segment
                    // is joined.
                    int segmentCount = data[1];
                    int offset = 2;
                    for(int j=0;j<segmentCount;j++){
                        offset += 2;
                        // Stops early if a segment header runs past the end, keeping what was
                        // joined so far.
                        if (offset >= data.length) {
                            break;
                        }
                        int len = data[offset++];
                        // A negative length (byte above 127), or one that overruns data or the
                        // output buffer, ends the join.
                        if (len < 0 || len > data.length - offset || len > joined.length - joinedLength) {
                            break;
                        }
                        System.arraycopy(data, offset, joined, joinedLength, len);
                        offset += len;
                        joinedLength += len;
                    }
                }
                // Trims the result to the bytes actually joined, which is empty if no segment was
                // copied.
                result = Arrays.copyOf(joined, joinedLength);
            }
            else{
                // Copies exactly length bytes from the start of data.
                byte buffer[] = new byte[length];
                System.arraycopy(data, 0, buffer, 0, length);
                result = buffer;
            }

            if(mListener != null) {
                mListener.onScanResults(result);
                // The decode is stopped after delivery. With no listener the result is dropped.
                mBarCodeReader.stopDecode();
            }

        } else if (length == 0) { // Scan timeout
            Log.d(TAG, "decode timed out");
        } else if (length == -1) { // Scan cancelled
            Log.d(TAG, "decode cancelled");
        }
        // Every callback, whatever its length, returns the state to idle so doStart can run again.
        state = STATE_IDLE;
    }


    @Override
    public void onEvent(int event, int info, byte[] data, BarCodeReader reader) {
        Log.d("013","event:" + event);
    }


    @Override
    public boolean IsSoftScanner() {
        return true;
    }

    @Override
    public void onError(int error, BarCodeReader reader) {
        Log.d("013"," onError:"+error);
    }

    @Override
    public boolean setParams(int type, int value) {
        // True only when the reader reports status 0.
        return doSetParam(type,value) == 0;
    }

    @Override
    public int getParams(int type) {
        return doGetParam(type);
    }

    private int mCodingFormat;
}

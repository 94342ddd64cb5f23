/*
 * Drives a camera-based barcode decoder through a background polling thread. The constructor opens
 * the decoder on the highest-numbered camera. doOpen connects the decoder library, starts the
 * DecodeScan thread and enables symbologies, and doClose ends the thread by clearing bRunThread
 * before disconnecting. doStart only sets the bDecodeStatus flag. The thread picks that flag up
 * within about 50 ms, runs one blocking decode and passes non-empty data to the listener.
 * Signalling between callers and the thread runs through the two volatile flags.
 */
package com.android;

import android.content.Context;
import android.util.Log;

import com.hsm.barcode.DecodeResult;
import com.hsm.barcode.Decoder;
import com.hsm.barcode.DecoderException;
import com.hsm.barcode.DecoderListener;
import com.hsm.barcode.SymbologyConfig;

public class HoneywellScanner extends BaseScan implements DecoderListener {


    public static final int BARCODE_TIMEOUT 		=	9;
    public static final int BARCODE_READ 			=	10;


    private Decoder mDecoder=null;
    /**
     * True while the DecodeScan thread should keep looping. It is set in doOpen and cleared by
     * doClose or when doOpen's setup throws.
     */
    private volatile boolean bRunThread;
    /**
     * Request for one decode. doStart sets it, the thread resets it before decoding, and doStop
     * clears it.
     */
    private volatile boolean bDecodeStatus;

    public HoneywellScanner(Context context) {
        super(context);
        this.bRunThread=false;
        this.bDecodeStatus=false;
        // Opens on the last camera index, getNumberOfCameras() - 1, so with three cameras it uses
        // index 2.
        mDecoder = Decoder.open(Decoder.getNumberOfCameras() - 1, mContext);
    }

    public class DecodeScan implements Runnable
    {
        /**
         * Wait in milliseconds passed to waitForDecodeTwo: 10000 ms is 10 s per decode attempt.
         */
        private int mTimeout = 10000;
        private DecodeResult mDecResult = null;
        private HoneywellScanner mManager = null;

        public DecodeScan(HoneywellScanner manager)
        {
            mManager = manager;
            mDecResult = new DecodeResult();
        }
        @Override
        public void run() {
            while (bRunThread) {
                try {
                    Thread.sleep(50);

                    if (bDecodeStatus) {
                        // Reset before decoding so one doStart yields one decode attempt. A
                        // doStart arriving during the wait sets the flag again for the next pass.
                        bDecodeStatus = false;
                        mManager.mDecoder.waitForDecodeTwo(mTimeout, mDecResult);
                        mDecResult.byteBarcodeData = mManager.mDecoder.getBarcodeByteData();
                        // Only non-empty data reaches the listener. The following doStop also
                        // calls stopScanning and clears any pending request.
                        if (mListener != null && mDecResult.byteBarcodeData.length > 0) {
                            mListener.onScanResults(mDecResult.byteBarcodeData);
                            doStop();
                        }
                    }
                } catch (DecoderException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d("012","run exit  ");
        }
    }

    void SetSymbologyConfig(int type) {
        SymbologyConfig symConfig = new SymbologyConfig(type);
        try {
            mDecoder.getSymbologyConfig(symConfig);
            // The current config is read first so only these bits are added, 4 in Flags and 1 in
            // Mask, and every other bit keeps the value read back.
            symConfig.Flags |= 4;
            symConfig.Mask  |= 1;

            mDecoder.setSymbologyConfig(symConfig);
        } catch (DecoderException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean doOpen() {
        try {
            mDecoder.connectDecoderLibrary();
            bDecodeStatus = false;
            bRunThread = true;
            // The thread starts before symbology setup. If that setup throws, bRunThread is
            // cleared and the thread exits after its next 50 ms sleep.
            new Thread(new DecodeScan(this)).start();

            mDecoder.enableSymbology(100);
            SetSymbologyConfig(9);
            SetSymbologyConfig(22);
            SetSymbologyConfig(19);
            SetSymbologyConfig(20);
            SetSymbologyConfig(1);
            SetSymbologyConfig(2);
            SetSymbologyConfig(4);
            SetSymbologyConfig(11);
            SetSymbologyConfig(10);
            SetSymbologyConfig(16);
        }catch (DecoderException e)
        {
            e.printStackTrace();
            bRunThread = false;
            return false;
        }
        return true;
    }

    @Override
    public boolean doClose() {
        boolean ret = false;
        // Acts only while the thread runs. It returns true even if disconnecting throws, and false
        // when the scanner was not open.
        if (bRunThread) {
            try {
                bRunThread = false;
                doStop();
                mDecoder.disconnectDecoderLibrary();
            } catch (DecoderException e) {
                e.printStackTrace();
            }
            ret = true;
        }
        return ret;
    }

    @Override
    public void doStart() {
        if (bRunThread) {
            bDecodeStatus = true;
        }
    }

    @Override
    public void doStop() {
        bDecodeStatus = false;
        try {
            mDecoder.stopScanning();
        } catch (DecoderException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean IsSoftScanner() {
        return true;
    }

    @Override
    public boolean onMultiReadCallback() {
        return false;
    }

    @Override
    public boolean onKeepGoingCallback() {
        return false;
    }

    @Override
    public boolean setParams(int type, int value) {
        return false;
    }

    @Override
    public int getParams(int type) {
        return 0;
    }
}

/*
 * Stand-in for the Honeywell scan engine SDK's Decoder (a device that can't be had here), with only
 * the members that HoneywellScanner calls. Each waitForDecodeTwo reads the next line of the file
 * that system property standin.barcodes names, and getBarcodeByteData returns it; with none left
 * the data is empty. Symbology settings keep the values set.
 */
package com.hsm.barcode;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import standin.Lines;

public class Decoder {
    private final Map<Integer, int[]> configs = new HashMap<>();
    private boolean connected;
    private byte[] data = new byte[0];

    public static int getNumberOfCameras() {
        return 1;
    }

    public static Decoder open(int cameraId, Context context) {
        return new Decoder();
    }

    public void connectDecoderLibrary() throws DecoderException {
        connected = true;
    }

    public void disconnectDecoderLibrary() throws DecoderException {
        connected = false;
    }

    public void enableSymbology(int symbology) throws DecoderException {
        check();
    }

    public void getSymbologyConfig(SymbologyConfig config) throws DecoderException {
        check();
        int[] kept = configs.get(config.symID);
        if (kept != null) {
            config.Flags = kept[0];
            config.Mask = kept[1];
        }
    }

    public void setSymbologyConfig(SymbologyConfig config) throws DecoderException {
        check();
        configs.put(config.symID, new int[] {config.Flags, config.Mask});
    }

    public void waitForDecodeTwo(int timeout, DecodeResult result) throws DecoderException {
        check();
        byte[] line = Lines.next("standin.barcodes");
        data = line == null ? new byte[0] : line;
        result.byteBarcodeData = data;
    }

    public byte[] getBarcodeByteData() {
        return data;
    }

    public void stopScanning() throws DecoderException {
    }

    private void check() throws DecoderException {
        if (!connected) {
            throw new DecoderException("decoder not connected");
        }
    }
}

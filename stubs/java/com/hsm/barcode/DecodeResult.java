/* Stand-in for the Honeywell scan engine SDK's DecodeResult: the data of one decode. */
package com.hsm.barcode;

public class DecodeResult {
    public byte[] byteBarcodeData;
}

/* Stand-in for the Honeywell scan engine SDK's DecoderException. */
package com.hsm.barcode;

public class DecoderException extends Exception {
    public DecoderException(String message) {
        super(message);
    }
}

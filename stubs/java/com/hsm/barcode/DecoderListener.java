/* Stand-in for the Honeywell scan engine SDK's DecoderListener, as HoneywellScanner implements it. */
package com.hsm.barcode;

public interface DecoderListener {
    boolean onMultiReadCallback();

    boolean onKeepGoingCallback();
}

/* Stand-in for the Honeywell scan engine SDK's SymbologyConfig: one symbology's flags and mask. */
package com.hsm.barcode;

public class SymbologyConfig {
    public int symID;
    public int Flags;
    public int Mask;

    public SymbologyConfig(int symbology) {
        symID = symbology;
    }
}

/*
 * Turns messages posted to the service's handler into calls on iScan_Service, which owns all the
 * state read here: the text pieces, the encoding, the LED and the battery flags.
 */
package com.android.auto.iscan;

import android.os.Handler;
import android.os.Message;

import com.android.RfidControll;

import java.io.UnsupportedEncodingException;

public class MainHandler extends Handler {
    private final iScan_Service service;

    MainHandler(iScan_Service service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // barcode data arrived as raw bytes
            case 173:
                String strResult = "";
                try {
                    // The bytes are decoded with the service's chosen charset and wrapped in the
                    // barcode prefix and suffix. If the charset is unsupported, strResult stays
                    // empty and is still passed on.
                    strResult = service.prefixText + new String((byte[]) msg.obj, service.en_mode) + service.suffixText;
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                service.HandleBarcodeResult(strResult);
                break;
            // RFID tag data
            case RfidControll.RFID_READ:
                String strRfidResult = service.r_prefixText + msg.obj + service.r_suffixText;
                service.SendScanText(strRfidResult);
                service.HandleRfidResult();
                break;
            // Turns the scan LED off, using the service's key-light flag and its two battery
            // flags.
            case 800:
                service.led.SetLed_ScanClose(iScan_Service.m_key_light, service.battery_fullcharge, service.battery_charge);
                break;

            case 900:
            case 1000:
                service.HandleBarcodeAndRfid();
                break;
        }
    }
}

package com.android.auto.iscan;

import android.os.Handler;
import android.os.Message;

import com.android.RfidControll;

import java.io.UnsupportedEncodingException;

public class MainHandler extends Handler {
    private final iScan_Service activity;

    MainHandler(iScan_Service activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // barcode data arrived as raw bytes
            case 173:
                String strResult = "";
                try {
                    strResult = activity.prefixText + new String((byte[]) msg.obj, activity.en_mode) + activity.suffixText;
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                activity.HandleBacodeResult(strResult);
                break;
            // RFID tag data
            case RfidControll.RFID_READ:
                String strRfidResult = activity.r_prefixText + msg.obj + activity.r_suffixText;
                activity.SendScanText(strRfidResult);
                activity.HandleRfidResult();
                break;
            case 800:
                activity.led.SetLed_ScanClose(iScan_Service.m_key_light, activity.battery_fullcharge, activity.battery_charge);
                break;

            case 900:
            case 1000:
                activity.HandleBarcodeAndRfid();
                break;
        }
    }
}

/*
 * Reads contactless card IDs through one of two back ends chosen at construction by
 * GetAS3911RfidMode: native serial-port calls from the rfid library, or a MainClass radio
 * controller. RFID_Open and RFID_Close open and close whichever back end is active. SearchCard
 * runs one search and posts any ID found as a string to the static m_handler, in a Message whose
 * what is RFID_READ. On the native path it tries API_MF_Request then API_MF_Anticoll for a 4-byte
 * ID, and falls back to API_ISO15693_Inventory for an 8-byte ID when the request step fails. These
 * helpers wrap SendAndReceive with a command code and turn its reply length into a result code.
 */
package com.android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.iscan.auto.utility.Variable;
import com.daltavel.as3911.MainClass;

import java.util.ArrayList;

public class RfidControll {
    public static final int RFID_READ = 15;
    private static final String TAG = "SerialPort";
    /**
     * Static, so every instance shares it. Results are dropped while it is null.
     */
    public static Handler m_handler = null;
    private com.daltavel.as3911.MainClass radioCtrl = new MainClass();
    /**
     * Filled by radioCtrl.Inventory and cleared after a result is posted.
     */
    ArrayList<String> cards = new ArrayList<String>();
    public boolean S3911Model = false;

    public RfidControll(Context context){
        S3911Model = Variable.getInstance(context).GetAS3911RfidMode();
    }
    public void RFID_Open(){
        Log.d("012",  "isS3911Model(11):" + S3911Model);
        if(!S3911Model) {
            // The port is opened, closed after 20 ms and reopened after another 10 ms. An
            // interrupt during either sleep skips the remaining steps.
            OpenComm();
            try {
                Thread.sleep(20);
                CloseComm();
                Thread.sleep(10);
                OpenComm();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else{
            radioCtrl.ConnectRaido();
        }
    }
    public void RFID_Close(){
        if(!S3911Model) {
            CloseComm();
        }else{
            radioCtrl.DisconectionRadio();
        }
    }
    public void SearchCard(boolean flg){
        Log.d("iscan",  "isS3911Model():" + S3911Model);

        if(!S3911Model) {
            final byte[] Buffer = new byte[256];
            String uid = "";
            byte[] snr = new byte[1];
            byte[] buffer = new byte[1];
            byte[] carduid = new byte[8];
            byte[] carduid1 = new byte[8];
            // 0x26 goes in as inf_mode. A zero result leads to anticollision, and any other result
            // to the ISO15693 inventory.
            if (API_MF_Request(0, 0x26, Buffer) == 0) {
                if (API_MF_Anticoll(0, buffer, Buffer) == 0) {
                    // The first four bytes of Buffer hold the ID written by API_MF_Anticoll.
                    System.arraycopy(Buffer, 0, carduid, 0, 4);
                    // flg reverses the byte order: ID bytes 01 02 03 04 give "04030201" instead of
                    // "01020304".
                    if(flg){
                        for(int p=0;p<4;p++){
                            carduid1[p] = carduid[3-p];
                        }
                        uid = toHexString(carduid1,4);
                    }else {
                        uid = toHexString(carduid, 4);
                    }
                }
            } else {
                int nr = API_ISO15693_Inventory(0, 2, 0, 256, buffer, snr, Buffer);
                if (nr == 0) {
                    // Skips the first two bytes of the first 10-byte card record and takes the
                    // next eight as the ID.
                    System.arraycopy(Buffer, 2, carduid, 0, 8);
                    if(flg){
                        for(int p=0;p<8;p++){
                            carduid1[p] = carduid[7-p];
                        }
                        uid = toHexString(carduid1,8);
                    }else {
                        uid = toHexString(carduid, 8);
                    }
                }
            }
            // An empty uid means nothing was read, so no message is sent.
            if (uid.length() > 0) {
                Message message = new Message();
                message.what = RFID_READ;
                message.obj = uid;
                if (m_handler != null)
                    m_handler.sendMessage(message);
            }
        }else{
            String deviceId = "";
            // Found cards are appended to the cards list, and the entry at index 0 is the one
            // posted.
            radioCtrl.Inventory(true,true,cards);
            if(cards.size()>0){
                Object[] keys = cards.toArray();
                for(int i=0; i<keys.length; i++){
                    String key = (String)keys[0];
                    deviceId = key;
                }
                Message message = new Message();
                message.what = RFID_READ;
                // Removes every "15693" and "14443A" substring and any surrounding spaces before
                // posting.
                message.obj = deviceId.replaceAll("15693","").replaceAll("14443A","").trim();
                if (m_handler != null)
                    m_handler.sendMessage(message);
                cards.clear();
            }
        }
    }

    public static native int InspectionModule();
    public native int OpenComm();
    public native void CloseComm();
    public native int SendAndReceive(int icdev, int cmd,
                                     byte[] sendbuf, int sendlen, byte[] recvbuf, int recvlen);
    public native byte[] getAS3911Id();

    /**
     * Sends inf_mode as a one-byte payload with command 0x03. A reply length of 0x65 gives 1, any
     * other positive length gives 0, and zero or a negative value is returned unchanged.
     */
    public int API_MF_Request(int DeviceAddress,int inf_mode, byte[] _Buffer){
        int templen;
        int result;
        byte[] tB = new byte[1];
        tB[0]= (byte) inf_mode;
        templen = SendAndReceive(DeviceAddress, 0x03, tB, 1, _Buffer, _Buffer.length);
        if(templen == 0x65)
            result = 1;
        else if( templen > 0 )
        {
            result = 0;
        }
        else
            result =  templen;

        return result;
    }

    //防碰撞，检测附近的卡片
    public int API_MF_Anticoll(int DeviceAddress, byte[] flag, byte[] _Buffer)
    {
        byte[] Buffer = new byte[5];
        int templen;
        int result = 0;
        // Command 0x04 is sent with an empty payload. On a positive reply other than 0x65, byte 0
        // goes to flag and bytes 1 to 4 go to _Buffer.
        templen = SendAndReceive(DeviceAddress, 0x04, Buffer, 0, Buffer, _Buffer.length);
        if(templen == 0x65)
        {
            // For 0x65, only byte 0 is copied out and 1 is returned.
            System.arraycopy(Buffer,0,_Buffer,0,1);
            result = 1;
        }
        else if( templen > 0 )
        {
            System.arraycopy(Buffer,0,flag,0,1);
            System.arraycopy(Buffer,1,_Buffer,0,4);
            result = 0;
        }
        else
            result =  templen;
        return result;
    }


    public int API_ISO15693_Inventory(int deviceAddress,int flag,int afi,int datalen,byte[] pdata,byte[] nrOfCard,byte[] pBuffer)
    {
        int templen;
        int result;
        byte[] tB = new byte[3];
        byte[] tbuffer =new byte[256];

        // The payload is flag, afi and the first byte of pdata, each truncated to a byte.
        tB[0]= (byte) flag;
        tB[1]= (byte) afi;
        tB[2]=pdata[0];
        templen = SendAndReceive(deviceAddress, 0x10, tB,3,tbuffer, tbuffer.length);
        if(templen == 0x65)
        {
            System.arraycopy(tbuffer,0,pBuffer,0,1);
            result = 1;
        }
        else if( templen > 0 )
        {
            Log.d("012", toHexString(tbuffer,templen));
            // Reply byte 0 is the card count, and each card takes 10 bytes after it, so 2 cards
            // copy 20 bytes into pBuffer.
            System.arraycopy(tbuffer,0,nrOfCard,0,1);
            System.arraycopy(tbuffer,1,pBuffer,0,nrOfCard[0]*10);
            result = 0;
        }
        else
            result =  templen;

        return result;
    }
    static {
        // Loads the native library behind the native methods when the class is initialized.
        System.loadLibrary("rfid");
    }


    /**
     * Builds an uppercase hex string of the first size bytes, two digits each: {0x0A, 0xFF} with
     * size 2 gives "0AFF". It throws on a null or empty array.
     */
    private   String toHexString(byte[] byteArray,int size)
    {
        if (byteArray == null || byteArray.length < 1)
            throw new IllegalArgumentException("this byteArray must not be null or empty");

        final StringBuilder hexString = new StringBuilder(size*2);
        for (int i = 0; i < size; i++)
        {
            // Pads values below 0x10 with a leading zero, since Integer.toHexString omits it.
            if ((byteArray[i]&0xff) < 0x10)
                hexString.append("0");
            hexString.append(Integer.toHexString(0xFF & byteArray[i]));
            if( i != byteArray.length-1  )
            {
                hexString.append("");
            }
        }
        return hexString.toString().toUpperCase();
    }


}

/*
 * Drives a barcode imager through the BarCodeReader library, keeping a small state machine so that
 * start, stop, timeout and close calls leave the reader in a consistent state. doOpen chooses how
 * to open the reader from a device system property, then registers this object as the decode
 * callback. doStart begins a decode and arms a ten-second handler message; either onDecodeComplete
 * or that message brings the state back to idle. Results with symbology 105 go to an
 * OnScanListener as text; other results go to BarcodeJNI's scan callback as raw bytes, with
 * multi-part results joined first.
 */
package com.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.zebra.adc.decoder.BarCodeReader;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class MotoSE4500Device implements
		com.zebra.adc.decoder.BarCodeReader.DecodeCallback {
	private static final boolean DEBUG = true;
	private static final String TAG = "012";

	private boolean mIsDecoding = false;
	private int trigMode = 0;

	private static final int STATE_IDLE = 0;
	private static final int STATE_DECODE = 1;
	private static final int STATE_HANDSFREE = 2;
	private static final int STATE_PREVIEW =3;
	private static final int STATE_SNAPSHOT = 4;
	private static final int STATE_VIDEO  = 5;
	private static final int STATE_FALSE = 6;

	private int state = STATE_IDLE;
	private BarCodeReader mBarCodeReader;
	public static final int CODING_FORMAT_UNICODE = 0;
	public static final int CODING_FORMAT_GBK = 1;
	private int mCodingFormat = CODING_FORMAT_UNICODE;
	private Context mContext;

	/**
	 * Fetched once in the constructor; if it is null, results other than symbology 105 are
	 * dropped.
	 */
	BarcodeJNI.ScanCallBack mScan;
	BarcodeJNI jni;
	// Stops a decode that is still running after the timeout
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The timeout message is removed in onDecodeComplete, so a state other than idle here
			// means no result arrived in time.
			if(state != STATE_IDLE) {
				BarcodeJNI.bScanning=true;
				doStop();
			}
		}
	};

	/**
	 * Checks the info of every camera and reports whether any has the given facing. doOpen uses it
	 * to refuse opening on one device code when no front camera exists.
	 */
	private static boolean checkCameraFacing(final int facing) {
		final int cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, info);
			if (facing == info.facing) {
				return true;
			}
		}
		return false;
	}

	public MotoSE4500Device(Context context){
		this.mContext = context;
		mScan = BarcodeJNI.GetmScanCB();
	}

	public boolean doOpen() {
		boolean isOpen = true;
		int num = Camera.getNumberOfCameras();
		try {
			String str = SystemProperties.get("persist.idata.device.code", "");
			// If the code matches none of the three cases, no open is attempted; on a fresh
			// instance the reader stays null and false is returned.
			if(str.equals("KB172V100")){
				mBarCodeReader = BarCodeReader.open();
			}else if(str.equals("BW189V100")){
				mBarCodeReader = BarCodeReader.open(Camera.getNumberOfCameras());
			}else if(str.equals("KB2A3V100")){	
				if(!checkCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)){
					isOpen =false;
					return isOpen;
				}else{
					mBarCodeReader = com.zebra.adc.decoder.BarCodeReader.open(num-1,mContext);
				}
			}
			if(mBarCodeReader==null){
				isOpen=false;
				Log.d("012", "open failed");
			}else{
				// The callback must be registered before any decode, because results reach this
				// class only through onDecodeComplete.
				mBarCodeReader.setDecodeCallback(this);
				doSetParam(765, 0);
			}
		}catch (Exception excp) {
			isOpen =false;
			Log.d("012", "open excp:" + excp);
		}
		return isOpen;
	}

	/**
	 * Converts the last decode image into a bitmap and passes it to the listener's preview method
	 * with a rotation of 0; an empty buffer produces no callback.
	 */
	public void getLastDecImage() {
		byte[] mBuff = mBarCodeReader.getLastDecImage();
		if(mBuff.length > 0){
			Bitmap bmSnap = BitmapFactory.decodeByteArray(mBuff, 0, mBuff.length);
			if(mOnScanListener != null){
				mOnScanListener.getPreview(rotated(bmSnap,0));
			}
		}
	}

	public boolean doClose() {
		// Idles first so that a running decode or preview is stopped while the reader still
		// exists.
		setIdle();
		if(DEBUG){
			Log.d(TAG, "close");
		}
		mIsDecoding = false;
		if (mBarCodeReader != null) {
			mBarCodeReader.release();
			mBarCodeReader = null;
		}
		return true;
	}

	public void doStart(){
		if(state != STATE_IDLE) {
			if(DEBUG)Log.d(TAG, "state not STATE_IDLE");
			// A start while a decode runs is ignored; the decode's completion or doStop ends it.
			return;
		}

		// doStop idles the state but leaves this flag set. A new start is therefore refused until
		// onDecodeComplete or doClose clears it.
		if(mIsDecoding){
			Log.d(TAG, "decoding, please wait");
			return;
		}

		try{
			if(DEBUG)Log.d(TAG, "startDecode");
			state = STATE_DECODE;
			mIsDecoding = true;
			mBarCodeReader.startDecode();
			// Message 0 matches the removeMessages(0) call in onDecodeComplete.
			mHandler.sendEmptyMessageDelayed(0,10000);
		} catch(Exception excp) {
			if(DEBUG)Log.d(TAG, "excp:"+excp);
		}
	}
	
	public void doStop() {
		if(DEBUG)Log.d(TAG, "stopDecode");
		if(state == STATE_FALSE){
			if(DEBUG)Log.d(TAG, "STATE_FALSE");
			return;
		}

		if(!mIsDecoding){
			Log.d(TAG, "not Decoding");
			return;
		}

		// Returns early when not decoding, so a stop without a prior start does nothing.
		setIdle();
	}

	// Trigger modes: 0 = pulse, 7 = hands-free, 9 = auto aim
	void resetTrigger() {
		// Returns the trigger to pulse mode; trigMode decides whether onDecodeComplete stops the
		// reader after a read.
		doSetParam(138, 0);
		trigMode = 0;
	}

	private boolean isHandsFree() {
		return trigMode == 7;
	}

	private boolean isAutoAim() {
		return trigMode == 9;
	}

	/**
	 * Sets the state to idle first, then undoes what the previous state started. It returns the
	 * previous state, except that snapshot and unknown states return idle; for example, idling
	 * from decode returns 1.
	 */
	private int setIdle() {
		int lastState = state;
		int ret = lastState;
		state = STATE_IDLE;
		switch(lastState) {
		case STATE_DECODE:
		case STATE_HANDSFREE:   try{ mBarCodeReader.stopDecode(); } catch(Exception excp) {if(DEBUG)Log.d(TAG, "excp:"+excp);}break;
		case STATE_PREVIEW:   mBarCodeReader.stopPreview();
								mBarCodeReader.takePicture(null); break;
		case STATE_SNAPSHOT:    ret = STATE_IDLE; break;
		case STATE_VIDEO:
			mBarCodeReader.stopPreview(); break;
		default: ret = STATE_IDLE; break;
		}
		return ret;
	}

	public int doGetParam(int param) {
		int value = -1;
		try {
			// Only NumberFormatException is mapped to -1; other exceptions reach the caller.
			value = mBarCodeReader.getNumParameter(param);
		}catch (NumberFormatException nx) {
			if(DEBUG)Log.d(TAG, "get param Exception:" + nx);
			return -1;
		}
		return value;
	}

	public int doSetParam(int param, int value) {
		int rtn = -1;
		try {
			rtn = mBarCodeReader.setParameter(param, value);
		}catch (NumberFormatException nx) {
			if(DEBUG)Log.d(TAG, "set param Exception:" + nx);
			return -1;
		}
		return rtn;
	}

	/**
	 * getData receives decoded text; getPreview receives bitmaps from video frames and last-image
	 * requests.
	 */
	public interface OnScanListener{
		public void getData(String str);
		public void getPreview(Bitmap mBitmap);
	}

	private OnScanListener mOnScanListener;

	public void setOnScanListener(OnScanListener listener) {
		mOnScanListener = listener;
	}

	@Override
	public void onDecodeComplete(int symbology, int length, byte[] data,
			BarCodeReader reader) {
		// Only a pulse decode goes idle here; the hands-free state is kept so that decoding
		// continues.
		if(state == STATE_DECODE) state = STATE_IDLE;
		if(length > 0) {
			// In pulse mode the reader stops after one read; hands-free and auto-aim keep
			// scanning.
			if(!isHandsFree() && !isAutoAim()) mBarCodeReader.stopDecode();

			if(symbology == 105){
				if(mOnScanListener != null){
					// Converts the whole data array, not only its first length bytes.
					mOnScanListener.getData(decodeByteToString(data));
				}
				mIsDecoding = false;
			}else{
				byte[] decodeBuff = data;
				if(symbology == 153) {
					// Multi-part result: concatenate the length-prefixed segments
					int id = 0;
					// Each segment is two skipped bytes, then a length byte, then the payload. For
					// example, [h,1,h,h,3,'A','B','C'] yields 'A','B','C'.
					int index = 2;
					// Byte 1 holds the segment count. As a signed byte, values above 127 are
					// negative and no segments are read.
					byte cnt = decodeBuff.length > 1 ? decodeBuff[1] : 0;
					byte[] testData = new byte[decodeBuff.length];
					for(int i =0;i <cnt;i++){
						index += 2;
						// Stops at a truncated or oversized segment and keeps whatever was joined
						// before it.
						if(index >= decodeBuff.length) break;
						int length1 = decodeBuff[index++];
						if(length1 < 0 || length1 > decodeBuff.length - index
								|| length1 > testData.length - id) break;
						System.arraycopy(decodeBuff, index, testData, id, length1);
						index+=length1;
						id+=length1;
					}
					// The output holds the joined data only.
					decodeBuff = Arrays.copyOf(testData, id);
				} else {
					// Trims data to the reported length.
					decodeBuff = new byte[length];
					System.arraycopy(data, 0, decodeBuff, 0, length);
				}
				if(mScan != null){
					mScan.onScanResults(decodeBuff);
					// Decoding is stopped after delivery even in hands-free mode, and BarcodeJNI
					// is flagged as it is on timeout.
					mBarCodeReader.stopDecode();
					BarcodeJNI.bScanning=true;
				}
				mIsDecoding = false;
			}

		} else {
			// Every non-positive length clears the flag: -1 means cancelled, 0 means timed out.
			switch(length) {
			case -1: Log.d(TAG, "decode cancelled"); mIsDecoding = false; break;
			case 0: Log.d(TAG, "decode timed out"); mIsDecoding = false; break;
			default: mIsDecoding = false;break;
			}
		}
		// Prevents a stale timeout from stopping a later decode.
		mHandler.removeMessages(0);
	}

	@Override
	public void onEvent(int event, int info, byte[] data, BarCodeReader reader) {
		// All events are ignored.
		switch (event) {
		default:
			break;
		}
	}
	
	public void onVideoFrame(int format, int width, int height, byte[] data, BarCodeReader reader) {
		
		// Frames must be compressed image bytes; a frame that fails to decode gives a null bitmap
		// and is skipped.
		Bitmap bmSnap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if(bmSnap!=null&&mOnScanListener!=null){
			mOnScanListener.getPreview(rotated(bmSnap,0));
		}
	}

		/**
		 * Accepts 0 or 1; any other value returns -1 and keeps the current format.
		 */
		public int setCodingFormat(int format){
			int iRet = 0;
			if(format == 0){
				mCodingFormat = CODING_FORMAT_UNICODE;
			}else if(format ==1){
				mCodingFormat = CODING_FORMAT_GBK;
			}else iRet = -1;
			return iRet;
		}

		private String decodeByteToString(byte[] data){
			String strData = "";
			if(mCodingFormat == 0){
				// The unicode setting uses the platform default charset.
				strData = new String(data);
			}else if(mCodingFormat == 1){
				try{
					// If GBK is not supported, it falls back to the default charset.
					strData = new String(data, "GBK");
				}catch(UnsupportedEncodingException ex){
					strData = new String(data);
				}
			}else strData = new String(data);
			return strData;
		}
		
		private Bitmap rotated(Bitmap bmSnap,int angle){
			Matrix matrix = new Matrix();
			if(matrix!=null){
				matrix.postRotate(angle);
				// The rotated copy replaces the input only when it is created.
				Bitmap result = Bitmap.createBitmap(bmSnap, 0, 0, bmSnap.getWidth(), bmSnap.getHeight(), matrix, true);
				if(result!=null) bmSnap=result;
			}
			return bmSnap;
		}
		
		
	static {
		System.loadLibrary("IAL");
		System.loadLibrary("SDL");
		// Selects the native reader library by API level: 19 and above loads the 44 build, 18
		// loads the 43 build, and lower levels load the base library.
		if(Build.VERSION.SDK_INT >= 19) System.loadLibrary("barcodereader44"); 
		else if(Build.VERSION.SDK_INT >= 18) System.loadLibrary("barcodereader43"); 
		else System.loadLibrary("barcodereader");
	}
}

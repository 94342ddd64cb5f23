/*
 * Keeps the scan app's settings in a private SharedPreferences file behind a single shared
 * instance. Typed getters supply each key's default, and setters write through one static editor
 * and commit at once. getInstance must run before any getter or setter, because only it creates
 * the static preferences and editor. CheckScannerIsSoft probes the scanner hardware directly.
 * CheckRfid probes the RFID module on a background thread and stores the rfid_ok and RFID_AS3911
 * flags, which GetRfidModeIsOK and GetAS3911RfidMode read back.
 */
package com.android.iscan.auto.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemProperties;

import com.android.MotoSE4XXXScanner;
import com.android.RfidControll;

public class Variable 
{
	/**
	 * Created once; a context passed to later getInstance calls is ignored.
	 */
	private static Variable instance;
	public static Context gContext = null;
	/**
	 * Both stay null until getInstance creates the first instance. An object built with the public
	 * constructor alone gets a NullPointerException from any getter or setter.
	 */
	private static SharedPreferences sharedPref = null;
	private static SharedPreferences.Editor sharedPrefEditor = null;
	private boolean m_keyscan_enable = false;
	
	public Variable(Context context)
	{
		gContext = context;
	}
	
	public static Variable getInstance(Context context) 
	{
        if (instance == null) 
        {
        	instance = new Variable(context);
        	sharedPref = gContext.getSharedPreferences("com.android.auto.iscan_preferences",Context.MODE_PRIVATE);
            sharedPrefEditor = sharedPref.edit();
        }
        	return instance;
    }
	  
	/**
	 * Only Integer, String and Boolean values are written. Any other type still commits, but adds
	 * nothing. commit writes synchronously and its result is discarded.
	 */
	public void setCookieVariables(String key, Object value ){
   		if(value instanceof Integer){
   			sharedPrefEditor.putInt(key, (Integer) value);
   		} else if(value instanceof String){
   			sharedPrefEditor.putString(key, (String) value);
   		} else if(value instanceof Boolean){
	   	    sharedPrefEditor.putBoolean(key, (Boolean) value);
   		}
   		sharedPrefEditor.commit();
    }
	  
    /**
     * value is cast and unboxed, so passing a non-Boolean throws ClassCastException and passing
     * null throws NullPointerException.
     */
    public boolean getBooleanVariables( String key, Object value){
	   	return sharedPref.getBoolean(key,  (Boolean) value);
    }
	    
    public int getIntegerVariables( String key, int value){
	   	return sharedPref.getInt(key,  value);
	}
	    
	public String getStringVariables( String key, String def_value ){
		return sharedPref.getString(key, def_value);
	}
	public boolean GetNoticeIconState()
	{
		return getBooleanVariables("key_notice",true);
	}
	public void SetNoticeIconState(boolean enabled)
	{
		setCookieVariables("key_notice",enabled);
	}
	
	public boolean GetAppIconState()
	{
		return getBooleanVariables("key_app_icon",false);
	}
	public void SetAppIconState(boolean enabled)
	{
		setCookieVariables("key_app_icon",enabled);
	}
	
	public boolean GetAutoStartState()
	{
		return getBooleanVariables("key_auto",true);
	}
	public void SetAutoStartState(boolean enabled)
	{
		setCookieVariables("key_auto",enabled);
	}
	
	public boolean GetLightState()
	{
		return getBooleanVariables("key_light",true);
	}
	public void SetLightState(boolean enabled)
	{
		setCookieVariables("key_light",enabled);
	}
	
	public boolean GetBarcodeState()
	{
		return getBooleanVariables("key_barcode",true);
	}
	public void SetBarcodeState(boolean enabled)
	{
		setCookieVariables("key_barcode",enabled);
	}
	
	public boolean GetRfidState()
	{
		return getBooleanVariables("key_rfid",false);
	}
	public void SetRfidState(boolean enabled)
	{
		setCookieVariables("key_rfid",enabled);
	}
	
	public boolean GetBeepState()
	{
		return getBooleanVariables("key_beep",true);
	}
	public void SetBeepState(boolean enabled)
	{
		setCookieVariables("key_beep",enabled);
	}
	
	public boolean GetVibrateState()
	{
		return getBooleanVariables("key_vibrate",false);
	}
	public void SetVibrateState(boolean enabled)
	{
		setCookieVariables("key_vibrate",enabled);
	}
	
	public boolean GetBroadcastState()
	{
		return getBooleanVariables("key_broadcast",false);
	}
	public void SetBroadcastState(boolean enabled)
	{
		setCookieVariables("key_broadcast",enabled);
	}
	
	public boolean GetPowerState()
	{
		return getBooleanVariables("key_power",true);
	}
	public void SetPowerState(boolean enabled)
	{
		setCookieVariables("key_power",enabled);
	}
	
	public boolean GetContinusScanState()
	{
		return getBooleanVariables("key_continus_scan",false);
	}
	public void SettContinusScan(boolean enabled)
	{
		setCookieVariables("key_continus_scan",enabled);
	}
	
	/**
	 * The stored value, or the keycode default, must be a decimal integer string. For example,
	 * "66" returns 66, while a non-numeric value makes parseInt throw NumberFormatException.
	 */
	public int GetkeyAdd(String keycode)
	{
		return Integer.parseInt(getStringVariables("key_enter",keycode));
	}
	public void SetkeyAdd(String key)
	{
		setCookieVariables("key_enter",key);
	}
	
	public int GetkeyMethod(String keycode)
	{
		return Integer.parseInt(getStringVariables("key_method",keycode));
	}
	public void SetkeyMethod(String key)
	{
		setCookieVariables("key_method",key);
	}
	
	/**
	 * Unlike the key settings, the interval is returned as the raw string, with no parsing.
	 */
	public String GetIntervalTime(String keycode)
	{
		return getStringVariables("key_interval_time",keycode);
	}
	public void SetIntervalTime(String key)
	{
		setCookieVariables("key_interval_time",key);
	}
	
	public String GetBarcodePrefixText()
	{
		return getStringVariables("key_barcode_prefixtext","");
	}
	public void SetBarcodePrefixText(String key)
	{
		setCookieVariables("key_barcode_prefixtext",key);
	}
	
	public String GetBarcodeSuffixText()
	{
		return getStringVariables("key_barcode_suffixtext","");
	}
	public void SetBarcodeSuffixText(String key)
	{
		setCookieVariables("key_barcode_suffixtext",key);
	}
	
	public String GetRfidSuffixText()
	{
		return getStringVariables("key_rfid_suffixtext","");
	}
	public void SetRfidSuffixText(String key)
	{
		setCookieVariables("key_rfid_suffixtext",key);
	}
	
	public String GetRfidPrefixText()
	{
		return getStringVariables("key_rfid_prefixtext","");
	}
	public void SetRfidprefixText(String key)
	{
		setCookieVariables("key_rfid_prefixtext",key);
	}
	
	public String GetFilterCharacter()
	{
		return getStringVariables("key_filter_character","");
	}
	public void SetFilterCharacter(String key)
	{
		setCookieVariables("key_filter_character",key);
	}
	
	/**
	 * configvalue is only the fallback, used when nothing has yet been stored under this key.
	 */
	public int GetBarcodeNewConfig(int configvalue)
	{
		return getIntegerVariables("iscan_new_config",configvalue);
	}
	public void SetBarcodeNewConfig(int configvalue)
	{
		setCookieVariables("iscan_new_config",configvalue);
	}

	/**
	 * Only the two listed device codes are probed. There a successful doOpen returns true and
	 * closes the scanner again, while a failed open returns false. All other devices return false
	 * without opening anything.
	 */
	public boolean CheckScannerIsSoft(){
		 boolean Scanner2D_Soft = false;
		 String m_model = SystemProperties.get("persist.idata.device.code", "");
		    if(m_model.equals("KB172V100")  || m_model.equals("BW189V100")  ){
		         MotoSE4XXXScanner mScanner = new MotoSE4XXXScanner(gContext);
		         Scanner2D_Soft = mScanner.doOpen();
		         if( Scanner2D_Soft ){
		             mScanner.doClose();
		         }
		    }
		    return Scanner2D_Soft;
	}

	/**
	 * Reads true until SetFirstInstall(false) has been stored.
	 */
	public boolean GetFirstInstall()
	{
		return getBooleanVariables("iscan_first_install",true);
	}
	public void SetKeyScanEnable(boolean enable)
	{
		setCookieVariables("key_enable_scan", enable);
	}
	public boolean GetKeyScanEnable()
	{
		return getBooleanVariables("key_enable_scan",false);
	}
	public void SetFirstInstall(boolean enabled)
	{
		setCookieVariables("iscan_first_install",enabled);
	}
	
	/**
	 * Nothing in this class writes these two keys except CheckRfid, so both read false until a
	 * probe has committed.
	 */
	public boolean GetRfidModeIsOK()
	{
		return getBooleanVariables("rfid_ok",false);
	}
	public boolean GetAS3911RfidMode()
	{
		return getBooleanVariables("RFID_AS3911",false);
	}
	
	/**
	 * The two upper keys default to 2, the middle, left and right keys to 0.
	 */
	public int GetUpLeftkeyValue()
	{
		return getIntegerVariables("key_up_l_config",2);
	}
	public void SetUpLeftkeyValue(int key_num)
	{
		setCookieVariables("key_up_l_config",key_num);
	}
	
	public int GetUpRightkeyValue()
	{
		return getIntegerVariables("key_up_r_config",2);
	}
	public void SetUpRightkeyValue(int key_num)
	{
		setCookieVariables("key_up_r_config",key_num);
	}
	
	public int GetMiddlekeyValue()
	{
		return getIntegerVariables("key_m_config",0);
	}
	public void SetMiddlekeyValue(int key_num)
	{
		setCookieVariables("key_m_config",key_num);
	}
	
	public int GetLeftkeyValue()
	{
		return getIntegerVariables("key_l_config",0);
	}
	public void SetLeftkeyValue(int key_num)
	{
		setCookieVariables("key_l_config",key_num);
	}
	
	public int GetRightkeyValue()
	{
		return getIntegerVariables("key_r_config",0);
	}
	public void SetRightkeyValue(int key_num)
	{
		setCookieVariables("key_r_config",key_num);
	}

	// Probes the RFID module in the background and stores whether it is present and whether it is the AS3911 type
	public void CheckRfid()
	{
		// The probe runs on a new thread and the call returns at once. A read of rfid_ok made
		// straight after it may still see the earlier or default value.
		new Thread()
			{
		    	@Override
		    	public void  run()
		    	{

			    	try
			    	{
			    		// Any positive result marks the module present. A result of 1 stores
			    		// RFID_AS3911 as false and 2 stores it as true. Any other positive result
			    		// leaves the earlier RFID_AS3911 value in place. Zero or a negative result
			    		// clears both flags.
			    		int res = RfidControll.InspectionModule();
			    		android.util.Log.d("012", "res="+res);
						if(res > 0)
						{
							sharedPrefEditor.putBoolean("rfid_ok", true);
							if(res == 1)
							{
								sharedPrefEditor.putBoolean("RFID_AS3911", false);
							}
							else if(res == 2)
							{
								sharedPrefEditor.putBoolean("RFID_AS3911", true);
							}
						}
						else
						{
							sharedPrefEditor.putBoolean("rfid_ok", false);
							sharedPrefEditor.putBoolean("RFID_AS3911", false);
						}
						// This thread commits through the same static editor that
						// setCookieVariables uses on the caller's thread.
						sharedPrefEditor.commit();
			    	}
					catch(Exception e)
					{
							
					}
			    	
			    	
			    
		    	}
			}.start();
	}
}

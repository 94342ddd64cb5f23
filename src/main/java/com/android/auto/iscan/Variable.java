/*
 * Keeps the scanner app's settings in one private preferences file behind a lazily created shared
 * instance, with a typed getter and setter for each setting key. getInstance must run first,
 * because it stores the context and opens the preferences and editor that every getter and setter
 * uses. Before that call those static fields are null. Each setter writes one value and commits it
 * at once. CheckRfid probes an RFID module on a background thread and records whether one answered
 * and which kind it is, which GetRfidModeIsOK and GetAS3911RfidMode later read back.
 */
package com.android.auto.iscan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemProperties;

import com.android.MotoSE4500Device;
import com.android.RfidControll;

public class Variable
{
    /**
     * Static, and reassigned by every constructor call, so building a Variable directly replaces
     * the context that CheckScannerIsSoft uses.
     */
    public static Context gContext = null;

    /**
     * Assigned only inside getInstance on its first call, and shared by all instances.
     */
    private static SharedPreferences sharedPref = null;
    private static SharedPreferences.Editor sharedPrefEditor = null;

    private static Variable instance=null;
    /**
     * Used only by the background thread in CheckRfid.
     */
    RfidControll r_con =  new RfidControll();
     
    private boolean m_keyscan_enable=false; 
    
    public Variable(Context context) {
        gContext = context;
    }

    /**
     * The first call fixes the context and preferences for the whole process; later calls ignore
     * their argument and return the same object.
     */
    public static Variable getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new Variable(context);

            // Reads gContext, which the constructor on the line above has just set.
            sharedPref = gContext.getSharedPreferences("com.android.auto.iscan_preferences", Context.MODE_PRIVATE);
            sharedPrefEditor = sharedPref.edit();
        }

        return instance;
    }

    /**
     * Stores only Integer, String and Boolean values; any other type, or null, writes nothing but
     * still commits. For example, SetBeepState(false) autoboxes to Boolean and reaches putBoolean.
     */
    public void setCookieVariables(String key, Object Value)
    {
        if (Value instanceof Integer)
        {
            sharedPrefEditor.putInt(key, (Integer)Value);
        }
        else if (Value instanceof String)
        {
            sharedPrefEditor.putString(key, (String)Value);
        }
        else if (Value instanceof Boolean)
        {
            sharedPrefEditor.putBoolean(key, (Boolean)Value);
        }
        sharedPrefEditor.commit();
    }

    /**
     * DefVal is cast to Boolean, so a non-Boolean default throws ClassCastException; the callers
     * in this class pass boolean literals that autobox.
     */
    public boolean getBooleanVariables(String key, Object DefVal)
    {
        return sharedPref.getBoolean(key, (Boolean) DefVal);
    }

    public int getIntegerVariables(String key, int DefVal)
    {
        return sharedPref.getInt(key, DefVal);
    }

    public String getStringVariables(String key, String DefVal)
    {
        return sharedPref.getString(key, DefVal);
    }

    /**
     * Each key has its own default when unset; here the notice icon counts as on.
     */
    public boolean GetNoticeIconState()
    {
        return getBooleanVariables("key_notice", true);
    }

    public void SetNoticeIconState(boolean state)
    {
        setCookieVariables("key_notice", state);
    }
     
    public boolean GetAppIconState()
    {
    	return getBooleanVariables("key_app_icon", false);
    }
    
    public void SetAppIconState(boolean state)
    {
    	setCookieVariables("key_app_icon", state);
    }
    
    public boolean GetAutoStartState()
    {
    	return getBooleanVariables("key_auto", true);
    }

    public void SetAutoStartState(boolean state)
    {
    	setCookieVariables("key_auto", state);
    }
    
    public boolean GetLightState()
    {
    	return  getBooleanVariables("key_light", true);
    }

    public void SetLightState(boolean state)
    {
        setCookieVariables("key_light", state);
    }
    
    public boolean GetBarcodeState()
    {
    	return  getBooleanVariables("key_barcode", true);
    }

    public void SetBarcodeState(boolean state)
    {
        setCookieVariables("key_barcode", state);
    }
    
    public boolean GetRfidState()
    {
    	return getBooleanVariables("key_rfid", false);
    }

    public void SetRfidState(boolean state)
    {
        setCookieVariables("key_rfid", state);
    }
    
    public boolean GetBeepState()
    {
    	return getBooleanVariables("key_beep", true);
    }

    public void SetBeepState(boolean state)
    {
        setCookieVariables("key_beep", state);
    }
    
    public boolean GetVibrateState()
    {
    	return  getBooleanVariables("key_vibrate", false);
    }

    public void SetVibrateState(boolean state)
    {
        setCookieVariables("key_vibrate", state);
    }
    
    public boolean GetBroadcastState()
    {
    	return getBooleanVariables("key_broadcast", false);
    }

    public void SetBroadcastState(boolean state)
    {
        setCookieVariables("key_broadcast", state);
    }
    
    public boolean GetPowerState()
    {
    	return getBooleanVariables("key_power", true);
    }

    public void SetPowerState(boolean state)
    {
        setCookieVariables("key_power", state);
    }
    
    public boolean GetContinusScanState()
    {
    	return  getBooleanVariables("key_continus_scan", false);
    }
    
    public void SettContinusScan(boolean state)
    {
        setCookieVariables("key_continus_scan",state);
    }
    
    /**
     * The value is stored as a string through SetkeyAdd and parsed here, so a stored "1" returns
     * 1. A non-numeric stored value or default throws NumberFormatException.
     */
    public int GetkeyAdd(String Def)
    {
    	return Integer.parseInt(getStringVariables("key_enter",Def));
    }
    
    public void SetkeyAdd(String add)
    {
        setCookieVariables("key_enter",add);
    }

    public int GetkeyMethod(String Def)
    {
        return Integer.parseInt(getStringVariables("key_method",Def));
    }

    public void SetkeyMethod(String Def)
    {
        setCookieVariables("key_method",Def);
    }
    
    /**
     * Returned as the raw stored string with no parsing, unlike the key_enter and key_method
     * getters.
     */
    public String GetIntervalTime(String Def)
    {
    	return getStringVariables("key_interval_time",Def);
    }
    
    public void SetIntervalTime(String ScanTime)
    {
        setCookieVariables("key_interval_time",ScanTime);
    }
    
    /**
     * This and the other prefix, suffix and filter getters return an empty string when nothing is
     * stored.
     */
    public String GetBarcodePrefixText()
    {
    	return getStringVariables("key_barcode_prefixtext", "");
    }

    public void SetBarcodePrefixText(String text)
    {
        setCookieVariables("key_barcode_prefixtext",text);
    }

    public String GetBarcodeSuffixText()
    {
    	return getStringVariables("key_barcode_suffixtext", "");
    }
    
    public void SetBarcodeSuffixText(String text)
    {
        setCookieVariables("key_barcode_suffixtext",text);
    }
    
    public String GetRfidSuffixText()
    {
        return getStringVariables("key_rfid_suffixtext", "");
    }

    public void SetRfidSuffixText(String text)
    {
        setCookieVariables("key_rfid_suffixtext",text);
    }
    
    public String GetRfidPrefixText()
    {
        return getStringVariables("key_rfid_prefixtext", "");
    }

    public void SetRfidprefixText(String text)
    {
        setCookieVariables("key_rfid_prefixtext",text);
    }
    
    public String GetFilterCharacter()
    {
        return getStringVariables("key_filter_character", "");
    }
    
    public void SetFilterCharacter(String filterText)
    {
        setCookieVariables("key_filter_character",filterText);
    }
    
    /**
     * Stored as an int, unlike key_enter and key_method, which are kept as strings.
     */
    public int GetBarcodeNewConfig(int defValue)
    {
        return getIntegerVariables("iscan_new_config", defValue);
    }

    public void SetBarcodeNewConfig(int config)
    {
        setCookieVariables("iscan_new_config",config);
    }
    
    /**
     * Touches hardware only when the persist.idata.device.code property matches one of two codes;
     * every other device returns false at once.
     */
    public boolean CheckScannerIsSoft()
    {
       boolean Scanner2D_Soft = false;
       String ss = SystemProperties.get("persist.idata.device.code", "");
       
       if(ss.equals("KB172V100") || ss.equals("BW189V100"))
       {
           // Depends on the static gContext, so getInstance or the constructor must have run
           // first.
           MotoSE4500Device mScanner = new MotoSE4500Device(Variable.gContext);
           Scanner2D_Soft = mScanner.doOpen();
           // Closes the scanner only when it opened, so the probe leaves it closed and reports
           // whether the open succeeded.
           if(Scanner2D_Soft)
               mScanner.doClose();
       }
       return Scanner2D_Soft;
    }
    
    public boolean GetFirstInstall()
    {
    	return getBooleanVariables("iscan_first_install", true);
    }
    
    public void SetKeyScanEnable(boolean value)
    {
        setCookieVariables("key_enable_scan",value);
    }

    public boolean GetKeyScanEnable()
    {
    	return getBooleanVariables("key_enable_scan", false);
    }
    
    public void SetFirstInstall(boolean value)
    {
        setCookieVariables("iscan_first_install",value);
    }
    
    /**
     * Written only by CheckRfid; it stays false until a probe reports a module.
     */
    public boolean GetRfidModeIsOK()
    {
    	return getBooleanVariables("rfid_ok", false);
    }

    public boolean GetAS3911RfidMode()
    {
    	return getBooleanVariables("RFID_AS3911", false);
    }

    /**
     * Returns immediately and the probe runs later, so values read right after this call may still
     * be the old ones. A result of 1 stores rfid_ok true and RFID_AS3911 false, and 2 stores both
     * true. A result of 0 or less writes nothing, so the earlier values stay. Exceptions are
     * swallowed.
     */
    public void CheckRfid()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    int res = r_con.InspectionModule();
                    if(res > 0)
                    {
                        sharedPrefEditor.putBoolean("rfid_ok",true);
                        // A positive result other than 1 or 2 sets rfid_ok but leaves RFID_AS3911
                        // unchanged.
                        if(res==1)
                            sharedPrefEditor.putBoolean("RFID_AS3911",false);
                        else if(res==2)
                            sharedPrefEditor.putBoolean("RFID_AS3911",true);
                    }

                    sharedPrefEditor.commit();
                }
                catch(Exception e){}
            }
        }.start();


    }

}

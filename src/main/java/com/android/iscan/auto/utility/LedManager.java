/*
 * Drives the red and green LEDs through LedControll at scan start, stop, result and close. The
 * constructor reads the device code once and stores dev_num 5 or 1, and every later call branches
 * on it. On the dev_num 1 path the charging flags passed in by the caller can suppress LED
 * changes.
 */
package com.android.iscan.auto.utility;

import android.content.Context;
import android.os.SystemProperties;

import com.android.LedControll;

public class LedManager {

	LedControll led = null;
	int dev_num=0;
	public LedManager(Context mContext)
	{
		led = new LedControll(mContext);

		// Only an exact match gives dev_num 5; any other or missing device code gives 1.
		if(SystemProperties.get("persist.idata.device.code", "").equals("KB2A5V100"))
		{
			dev_num=5;
		}
		else
		{
			dev_num=1;
		}
		
	}
	
	public void SetLed_StartScan(boolean m_key_light ,boolean battery_charge)
	{
		if(m_key_light)
		{
			if(dev_num == 5)
			{
				led.SetRedLed(true);
				led.SetGreenLed(false);
			}
			else
			{
				// On dev_num 1 nothing changes while charging, so the LEDs keep whatever state
				// they already had.
				if(!battery_charge)
				{
					led.SetRedLed(true);
					led.SetGreenLed(false);
				}
			}
		}
	}
	
	public void SetLed_StopScan(boolean m_key_light ,boolean battery_charge)
	{
		if(m_key_light)
		{
			if(dev_num == 5)
			{
				led.SetRedLed(false);
			}
			else
			{
				if(!battery_charge)
				{
					led.SetRedLed(false);
					led.SetGreenLed(false);
				}
			}
		}
	}
	
	/**
	 * Unlike the other calls, this one ignores m_key_light, so the green LED is set even when the
	 * key light setting is off.
	 */
	public void SetLed_ResultScan(boolean m_key_light , boolean battery_fullcharge)
	{
		if(dev_num == 5)
		{
			led.SetGreenLed(true);
			led.SetRedLed(false);
		}
		else
		{
			if(!battery_fullcharge)
			{
				led.SetGreenLed(true);
			}
		}
	}
	
	public void SetLed_ScanClose(boolean m_key_light ,boolean battery_fullcharge,boolean battery_charge)
	{
		if(m_key_light)
		{
			if(dev_num == 5)
			{
				led.SetRedLed(false);
				led.SetGreenLed(false);
			}
			else
			{
				if(!battery_fullcharge)
				{
					// While charging, the red LED is left as it is and only green is cleared.
					if(!battery_charge)
					{
						led.SetRedLed(false);
					}
					led.SetGreenLed(false);
				}
			}
		}
	}

}

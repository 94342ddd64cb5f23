/*
 * Event listener whose single method receives each RpEvent package.
 */
package com.daltavel.as3911;

import java.util.EventListener;

public interface onReceivePcakageListener extends EventListener
{
	void receivePackage(RpEvent event);
}

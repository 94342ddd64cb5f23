/*
 * Wraps a parsed Package for event listeners; each getter reads its field directly, so a null
 * Package makes them throw NullPointerException.
 */
package com.daltavel.as3911;

import java.util.EventObject;

public class RpEvent extends EventObject
{
	private Package pack;

	public RpEvent(Object source, Package data)
	{
		super(source);
		this.pack = data;
	}

	public String GetCommStatus()
	{
		return pack.commStatus;
	}

	public String GetCommType()
	{
		return pack.commType;
	}

	public int GetLength()
	{
		return pack.length;
	}

	public byte[] GetPlayload()
	{
		return pack.playload;
	}
}

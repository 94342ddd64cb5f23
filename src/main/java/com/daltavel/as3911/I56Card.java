/*
 * Fills flags, DSFID and an 8-byte uid from a 10-byte array; null or any other length leaves every
 * field at its default, uid null.
 */
package com.daltavel.as3911;

public class I56Card
{
	public byte Number;
	public byte[] uid;
	public byte flags;
	public byte reference;
	public byte size;
	public byte Info_flags;
	public byte AFI;
	public byte DSFID;
	
	/**
	 * 
	 * @param data 卡数据：flags、DSFID 和 8 字节 UID，共 10 字节
	 */
	public I56Card(byte[] data)
	{
		if (data != null && data.length == 10)
		{
			uid = new byte[8];
			flags = data[0];
			DSFID = data[1];
			System.arraycopy(data, 2, uid, 0, 8);
		}
	}
}

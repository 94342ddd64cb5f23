/*
 * Fields filled by LoopBuf.packAnalysis; playload defaults to an empty array.
 */
package com.daltavel.as3911;

public class Package
{
	String commType;
	String commStatus = "";
	int length =0;
	int commStatusCode = 0;
	byte[] playload = new byte[0];
	public Package()
	{
	}
}

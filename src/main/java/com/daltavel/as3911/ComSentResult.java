package com.daltavel.as3911;

/**
 * Outcome of a send request, with each constant's meaning noted beside it.
 */
public enum ComSentResult
{
	OK,//正常发送
	SREIAL_ERROR,//串口错误
	PARMS_ERROR,//参数错误
	RADIO_BUSY,//频率忙，未发送
	COMMAND_ERROR//非INVENTORY命令请求
	;
}

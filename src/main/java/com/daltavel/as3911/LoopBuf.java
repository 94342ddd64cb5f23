/*
 * Collects serial bytes in a growable ring buffer and pulls reply frames out of it. Add appends
 * under a lock, then calls GetFullPackBuf once; that scans from startIndex for a 55 AA header and
 * an AA 55 trailer accepted by isEnd, checks the size with commTest and moves startIndex past the
 * frame. An accepted frame goes to packAnalysis, which fills a Package, using swCommType and
 * swStatus for the command and status names. Each Add yields at most one Package; further complete
 * frames wait for later calls.
 */
package com.daltavel.as3911;

//环形接收缓冲区，从中取出完整数据包
public class LoopBuf {
	/**
	 * Static, so Add calls on every instance share one monitor; GetFullPackBuf moves startIndex
	 * without holding it.
	 */
	private static Object lock = new Object();
	/**
	 * Starts at 204800 bytes and is replaced by a larger copy when an append does not fit; it
	 * never shrinks.
	 */
	private byte[] LocalBuffer = new byte[200 * 1024];
	/**
	 * First unconsumed byte; endIndex is where the next append is written, and equal indexes leave
	 * nothing to scan.
	 */
	private int startIndex = 0;
	private int endIndex = 0;

	public Package Add(byte[] buf) {
		try {
			synchronized (lock) {
				if (startIndex <= endIndex) {
					if (LocalBuffer.length - 1 - endIndex >= buf.length) {
						System.arraycopy(buf, 0, LocalBuffer, endIndex,
								buf.length);
						endIndex = endIndex + buf.length;
					} else if (startIndex + (LocalBuffer.length - 1 - endIndex) >= buf.length) {
						int copyLen = LocalBuffer.length - 1 - endIndex + 1;
						System.arraycopy(buf, 0, LocalBuffer, endIndex, copyLen);
						System.arraycopy(buf, copyLen, LocalBuffer, 0, buf.length - copyLen);
						endIndex = buf.length - copyLen;
					} else {
						// Grow by twice the chunk size (204800 + 2 * 100 = 205000 for 100 bytes);
						// old bytes keep their offsets, so startIndex stays valid.
						byte[] newBuf = new byte[LocalBuffer.length + buf.length * 2];
						System.arraycopy(LocalBuffer, 0, newBuf, 0, LocalBuffer.length);
						System.arraycopy(buf, 0, newBuf, endIndex, buf.length);
						endIndex = endIndex + buf.length;
						LocalBuffer = newBuf;
					}
				} else {
					// The strict > leaves at least one free byte, so after the write endIndex
					// stays below startIndex and the wrapped layout holds.
					if (startIndex - endIndex > buf.length) {
						System.arraycopy(buf, 0, LocalBuffer, endIndex, buf.length);
						endIndex = endIndex + buf.length;
					} else {
						// Growing while wrapped: the tail segment from startIndex moves to the end
						// of the new array and startIndex follows it.
						byte[] newBuf = new byte[LocalBuffer.length + buf.length * 2];
						System.arraycopy(LocalBuffer, 0, newBuf, 0, endIndex);
						System.arraycopy(buf, 0, newBuf, endIndex, buf.length);
						endIndex += buf.length;
						System.arraycopy(LocalBuffer, startIndex,
								newBuf, newBuf.length - (LocalBuffer.length - startIndex),
								LocalBuffer.length - startIndex);
						startIndex = newBuf.length - (LocalBuffer.length - startIndex);
						LocalBuffer = newBuf;
					}
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// 取出包
		byte[] pack = this.GetFullPackBuf();
		Package packRet = null;
		if (pack != null)
		{
			packRet = this.packAnalysis(pack);
		}
		return packRet;
	}

	/**
	 * Returns one frame, header through trailer inclusive, or null. startIndex moves past any
	 * frame found whether commTest accepts it or not, so rejected frames are dropped. With no
	 * header it drops at most one leading byte per call, and only a non-0x55 byte; a header
	 * without a trailer changes nothing and waits for more data.
	 */
	public byte[] GetFullPackBuf()// 检测包完整性
	{
		byte[] tempcheckbuf = null;
		try {
			int findStartIndex = startIndex;// 找包头
			int findEndIndex = startIndex;// 找包尾
			boolean findStart = false;
			boolean findEnd = false;
			if (startIndex < endIndex) {
				for (; findStartIndex < endIndex - 1; findStartIndex++) {
					if ((LocalBuffer[findStartIndex] & 0xFF) == 0x55
							&& (LocalBuffer[findStartIndex + 1] & 0xFF) == 0xAA) {
						findEndIndex = findStartIndex + 1;
						findStart = true;
						break;
					}
				}
				if (findStart) {
					for (; findEndIndex < endIndex - 1; findEndIndex++) {
						if (isEnd(LocalBuffer, findStartIndex, findEndIndex)) {
							findEndIndex = findEndIndex + 1;
							findEnd = true;
							break;
						} else if ((LocalBuffer[findEndIndex] & 0xFF) == 0x55
								&& (LocalBuffer[findEndIndex + 1] & 0xFF) == 0xAA) {
							// A new 55 AA before any trailer restarts the frame there, discarding
							// the truncated one.
							findStartIndex = findEndIndex;
						}
					}
					if (findEnd) {
						byte[] tempbuf = new byte[findEndIndex - findStartIndex
								+ 1];
						System.arraycopy(LocalBuffer, findStartIndex, tempbuf, 0, findEndIndex
								- findStartIndex + 1);
						tempcheckbuf = commTest(tempbuf);
						if (tempcheckbuf == null) {
							startIndex = findEndIndex + 1;
							if (startIndex > endIndex) {
								startIndex = endIndex;
							}
						} else {
							startIndex = findEndIndex + 1;
							if (startIndex > endIndex) {
								startIndex = endIndex;
							}
							return tempcheckbuf;
						}
					}
				} else {
					if ((LocalBuffer[startIndex] & 0xFF) != 0x55) {
						startIndex++;
					}
				}
			} else if (startIndex > endIndex) {
				// 数据跨越缓冲区末尾，先拼接成连续数组再查找
				byte[] tempBuf = new byte[LocalBuffer.length - startIndex + 1
						+ endIndex + 1];
				// tempBuf is the tail from startIndex followed by slots 0 through endIndex, so
				// offsets in it count from startIndex.
				System.arraycopy(LocalBuffer, startIndex, tempBuf, 0, LocalBuffer.length
						- startIndex);
				System.arraycopy(LocalBuffer, 0, tempBuf, LocalBuffer.length
						- startIndex, endIndex + 1);
				for (findStartIndex = 0; findStartIndex < tempBuf.length - 2; findStartIndex++) {
					if ((tempBuf[findStartIndex] & 0xFF) == 0x55
							&& (tempBuf[findStartIndex + 1] & 0xFF) == 0xAA) {
						findEndIndex = findStartIndex + 1;
						findStart = true;
						break;
					}
				}
				if (findStart) {
					for (; findEndIndex < tempBuf.length - 2; findEndIndex++) {
						if (isEnd(tempBuf, findStartIndex, findEndIndex)) {
							findEndIndex = findEndIndex + 1;
							findEnd = true;
							break;
						} else if ((tempBuf[findEndIndex] & 0xFF) == 0x55
								&& (tempBuf[findEndIndex + 1] & 0xFF) == 0xAA) {
							findStartIndex = findEndIndex;
						}
					}
					if (findEnd) {
						tempcheckbuf = new byte[findEndIndex - findStartIndex
								+ 1];
						System.arraycopy(tempBuf, findStartIndex, tempcheckbuf, 0,
								findEndIndex - findStartIndex + 1);
						tempcheckbuf = commTest(tempcheckbuf);
						if (tempcheckbuf == null) {
							// Map the offset back to the ring: length 100, startIndex 95 and a
							// frame ending at offset 9 give 105, reduced to 5.
							startIndex = startIndex + findEndIndex + 1;
							if (startIndex >= LocalBuffer.length) {
								startIndex = startIndex - LocalBuffer.length;
								if (startIndex > endIndex) {
									startIndex = endIndex;
								}
							}
						} else {
							startIndex = startIndex + findEndIndex + 1;
							if (startIndex >= LocalBuffer.length) {
								startIndex = startIndex - LocalBuffer.length;
								if (startIndex > endIndex) {
									startIndex = endIndex;
								}
							}
							return tempcheckbuf;
						}
					}
				} else {
					if ((LocalBuffer[startIndex] & 0xFF) != 0x55) {
						startIndex++;
						if (startIndex >= LocalBuffer.length) {
							startIndex = 0;
							if (startIndex > endIndex) {
								startIndex = endIndex;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	// 数据中的 AA 55 不是包尾：帧头（第 5、6 字节）所给的数据长度之内的跳过
	private static boolean isEnd(byte[] buf, int start, int i)
	{
		if ((buf[i] & 0xFF) != 0xAA || (buf[i + 1] & 0xFF) != 0x55)
		{
			return false;
		}
		// Trailer if within the first 7 bytes, if byte 5 is 0xFF, or at offset 7 plus the data
		// length or later: with bytes 5 and 6 of 0 and 10, an AA 55 at offset 10 is data and one
		// at 17 ends the frame.
		return i < start + 7 || buf[start + 5] == (byte) 0xFF
				|| i >= start + 7 + (buf[start + 5] & 0xFF) * 4 + (buf[start + 6] & 0xFF);
	}

	// 校验包长度：数据长度 + 9，或长度为 8 且第 5 字节为 0xFF 的空包
	private byte[] commTest(byte[] tempcheckbuf)
	{
		// 不足 7 字节的块读不到长度字节，丢弃
		if (tempcheckbuf.length < 7)
		{
			return null;
		}
		// 7 header bytes, the data and 2 trailer bytes give the +9: bytes 5 and 6 of 1 and 3 mean
		// 7 data bytes, 16 in all.
		int dataLen = (tempcheckbuf[5] & 0xFF) * 4 + (tempcheckbuf[6] & 0xFF);
		if (tempcheckbuf.length == (dataLen + 9)
				|| (tempcheckbuf.length == 8 && tempcheckbuf[5] == (byte) 0xFF))
		{
			return tempcheckbuf;
		}
		return null;
	}
		
	/**
	 * Expects a commTest-accepted frame; a shorter array makes the indexing or the payload copy
	 * from offset 7 throw IndexOutOfBoundsException.
	 */
	public static Package packAnalysis(byte[] pack)
	{
		Package packet = new Package();
		int len = pack.length;
		int CommType = pack[2] & 0xff;
		int status = (pack[4] & 0xff);
		packet = swCommType(CommType, packet);
		packet = swStatus(status, packet);
		packet.commStatusCode = status;
		// The empty frame's 0xFF in byte 5 would otherwise decode as at least 1020 data bytes.
		if (len == 8 && pack[5] == (byte) 0xFF)
		{
			packet.length = 0;
		}
		else
		{
			packet.length = ((pack[5] & 0xff) * 4 + (pack[6] & 0xff)) & 0xffff;
		}
		// At zero length playload keeps its empty default array, not null.
		if (packet.length > 0)
		{
			byte[] data = new byte[packet.length];
			System.arraycopy(pack, 7, data, 0, packet.length);
			packet.playload = data;
		}
		return packet;
	}
	
	/**
	 * Any byte 2 value not matching a CommandFun.CommandType constant becomes COMMAND_ERROR.
	 */
	public static Package swCommType(int CommType, Package packet)
	{
		switch (CommType)
		{
		case CommandFun.CommandType.READ_REGISTER:
			packet.commType = "READ_REGISTER";
			break;
		case CommandFun.CommandType.WRITE_REGISTER:
			packet.commType = "WRITE_REGISTER";
			break;
		case CommandFun.CommandType.FIRMWARE_VERSION_NUMBER:
			packet.commType = "FIRMWARE_VERSION_NUMBER";
			break;
		case CommandFun.CommandType.FIRMWARE_INFORMATION:
			packet.commType = "FIRMWARE_INFORMATION";
			break;
		case CommandFun.CommandType.RESET_MCU_of_READER:
			packet.commType = "RESET_MCU_of_READER";
			break;
		case CommandFun.CommandType.APPLICATION_COMMAND:
			packet.commType = "APPLICATION_COMMAND";
			break;
		default:
			packet.commType = "COMMAND_ERROR";
			break;
		}
		return packet;
	}

	/**
	 * Unlisted status values become STATUS_ERROR; commStatusCode still holds the raw byte.
	 */
	public static Package swStatus(int status, Package packet)
	{
		switch (status)
		{
		case CommandFun.Status.OK:
			packet.commStatus = "OK";
			break;
		case CommandFun.Status.RF_COLLISION:
			packet.commStatus = "RF_COLLISION";
			break;
		case CommandFun.Status.TRANSFER_HAS_ALREADY_FINISHED:
			packet.commStatus = "TRANSFER_HAS_ALREADY_FINISHED";
			break;
		case CommandFun.Status.FRAMING_ERROR:
			packet.commStatus = "FRAMING_ERROR";
			break;
		case CommandFun.Status.PARITY_EERROR:
			packet.commStatus = "PARITY_EERROR";
			break;
		case CommandFun.Status.FIFO_OVERFLOW_ERROR:
			packet.commStatus = "FIFO_OVERFLOW_ERROR";
			break;
		case CommandFun.Status.WRITE_ERROR:
			packet.commStatus = "WRITE_ERROR";
			break;
		case CommandFun.Status.OPERATION_NOT_SUPPORTED:
			packet.commStatus = "OPERATION_NOT_SUPPORTED";
			break;
		case CommandFun.Status.TRANSPONDER_NOT_UNIQUE:
			packet.commStatus = "TRANSPONDER_NOT_UNIQUE";
			break;
		case CommandFun.Status.TRANSPONDER_NOT_FOUND:
			packet.commStatus = "TRANSPONDER_NOT_FOUND";
			break;
		case CommandFun.Status.COLLISION_ERROR:
			packet.commStatus = "COLLISION_ERROR";
			break;
		case CommandFun.Status.CRC_ERROR:
			packet.commStatus = "CRC_ERROR";
			break;
		case CommandFun.Status.PARAMETER_ERROR:
			packet.commStatus = "PARAMETER_ERROR";
			break;
		case CommandFun.Status.NO_MESSAGE:
			packet.commStatus = "NO_MESSAGE";
			break;
		case CommandFun.Status.INVALID_REQUEST:
			packet.commStatus = "INVALID_REQUEST";
			break;
		case CommandFun.Status.TIMEOUT:
			packet.commStatus = "TIMEOUT";
			break;
		case CommandFun.Status.IO_ERROR:
			packet.commStatus = "IO_ERROR";
			break;
		case CommandFun.Status.DEVICE_BUSY:
			packet.commStatus = "DEVICE_BUSY";
			break;
		case CommandFun.Status.NOT_ENOUGH_MEMORY:
			packet.commStatus = "NOT_ENOUGH_MEMORY";
			break;
		default:
			packet.commStatus = "STATUS_ERROR";
			break;
		}
		return packet;
	}
}

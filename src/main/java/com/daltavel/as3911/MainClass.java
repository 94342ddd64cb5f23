/*
 * Drives an RFID reader over a serial port. ConnectRaido opens the shared port and builds a
 * CommandFun on it. Every other public operation sends one or more commands through that
 * CommandFun, then reads each reply with getPack, which feeds raw bytes into recvBuffer until a
 * Package is complete. Operations share the static port, commandFun and the isBusy flag.
 * ConnectRaido must succeed first, since the operations return -1 while the port is null. Results
 * are 1 for success, -1 or -2 for send or receive failure, -3 when busy, and otherwise the device
 * status code plus a per-command base such as 300000.
 */
package com.daltavel.as3911;

import com.device.serialport.SerialPort;

import java.util.ArrayList;
import java.util.List;

public class MainClass {

	static final int IOCTRL_PMU_RFID_ON = 0x3;
	static final int IOCTRL_PMU_RFID_OFF = 0x4;

	static final int IOCTRL_PMU_RFID_GPIOEXT_HIGH = 0x13;
	static final int IOCTRL_PMU_RFID_GPIOEXT_LOW = 0x14;

	/**
	 * Static, so every MainClass instance shares one port. ConnectRaido opens it only while it is
	 * null, and DisconectionRadio sets it back to null.
	 */
	private static SerialPort mSerialPort = null;

	private boolean isConnected = false;
	/**
	 * Set at the start of each operation and cleared before each of its returns. A call made while
	 * it is set returns -3 without touching the port.
	 */
	private boolean isBusy = false;
	private boolean stopRetrieve = true;
	/**
	 * Holds received bytes across reads inside getPack. A null from Add is treated as "package not
	 * complete yet", and a non-null result ends the read.
	 */
	private LoopBuf recvBuffer = new LoopBuf();

	/**
	 * Built from whatever the static port holds when this object is created, and rebuilt by
	 * ConnectRaido once the port is open so commands go to the live port.
	 */
	private CommandFun commandFun = new CommandFun(mSerialPort);

	int dev_num = 0;
	String deviceType = "";
	String ComName = "";
	Package mpack = null;

	private List<onReceivePcakageListener> mPRListeners = new ArrayList<onReceivePcakageListener>();

	/**
	 * Listeners are appended, so one listener registered twice is called twice per event.
	 */
	public void setInventoryEventListener(onReceivePcakageListener e) {
		mPRListeners.add(e);
	}

	public void clearInventoryEventListener() {
		mPRListeners.clear();
	}

	/**
	 * List.remove(Object) drops only the first equal entry and leaves the list unchanged if none
	 * matches.
	 */
	public void removeInventoryEventListener(Object a) {
		mPRListeners.remove(a);
	}

	/**
	 * Calls each registered listener in registration order on the caller's thread, so a slow
	 * listener delays the caller.
	 */
	private void fireInventoryEventListener(RpEvent event) {
		for (onReceivePcakageListener listener : mPRListeners) {
			listener.receivePackage(event);
		}
	}

	/**
	 * 连接设备
	 * @return true:连接成功，false:连接失败
	 */
	public boolean ConnectRaido() {
		// This method does not check isBusy; it only sets the flag while it runs.
		isBusy = true;
		int baudRate = 115200; // 波特率

		try {
			// A port already open, possibly by another instance since the field is static, is
			// reused without reopening; only the version check below runs again.
			if (mSerialPort == null) {
				mSerialPort = new SerialPort(); // 创建控制对象

				mSerialPort.openSerial(baudRate, 1); // 打开串口 串口波特率115200 串口使用模式1

				stopRetrieve = false;
			}
		} catch (Exception e) {
			isBusy = false;
			e.printStackTrace();
			mSerialPort = null;
			return false;
		}

		// isConnected is set before the version check, so it stays true and the port stays open
		// even if getVersion fails below.
		isConnected = true;
		commandFun = new CommandFun(mSerialPort);// 获取串口数据收发对象

		// 获取版本测试连接成功与否
		boolean mreturn = isOK(commandFun.getVersion()) == 1;
		isBusy = false;
		return mreturn;
	}

	/**
	 * 断开设备
	 * @return true:断开成功，false:断开失败
	 */
	public boolean DisconectionRadio() {

		// Unlike the operations, disconnect ignores isBusy and may close the port while another
		// call is using it.
		isBusy = true;
		stopRetrieve = true;

		boolean isSuccess = true;

		if (mSerialPort != null) {
			// Only a closeSerial result of 1 reports failure. The reference is dropped and
			// isConnected cleared either way.
			if (mSerialPort.closeSerial() == 1) { // 关闭串口
				isSuccess = false;
			}

			// Pauses 200 ms after closing. An interrupt only prints the trace, and the disconnect
			// carries on.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mSerialPort = null;
			isConnected = false;
		}
		isBusy = false;
		return isSuccess;
	}

	/**
	 * AS3911校准
	 * @return 1:正常，-1：发送命令失败，-2：接收返回数据失败，{@value}：设备返回错误代码
	 */
	public int measureAndCalibrate() {
		int mreturn;

		if (isBusy) {
			return -3;
		}

		isBusy = true;
		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}
		// The steps run in fixed order: measure, write 0x21=0x98, read 0x21, calibrate, write
		// 0x22=0x80, read 0x22, write 0x21=0x0, read 0x21, measure. The first failing step ends
		// the method.
		mpack = null;
		mreturn = isOK(commandFun.measure());
		// A -1 or -2 passes through unchanged. Any other device code gets the step's base: 104000
		// for measure, 101000 for writes, 102000 for reads, 103000 for calibrate. A status code 7
		// on a register write returns 101007.
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 104000;
			}
			isBusy = false;
			return mreturn;
		}

		mreturn = isOK(commandFun.writeRegister((byte) 0x21, (byte) 0x98)); // 向
																			// 0x21
																			// 寄存器写入
																			// 0x98
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 101000;
			}
			isBusy = false;
			return mreturn;
		}

		// Only the status of the read is checked; isOK discards the register value carried in the
		// reply.
		mreturn = isOK(commandFun.readRegister((byte) 0x21)); // 读
																// 0x21
																// 寄存器的值
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 102000;
			}
			isBusy = false;
			return mreturn;
		}

		mreturn = isOK(commandFun.calbrate()); // 校准
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 103000;
			}
			isBusy = false;
			return mreturn;
		}

		mreturn = isOK(commandFun.writeRegister((byte) 0x22, (byte) 0x80)); // 向
																			// 0x22
																			// 寄存器写入
																			// 0x80
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 101000;
			}
			isBusy = false;
			return mreturn;
		}

		mreturn = isOK(commandFun.readRegister((byte) 0x22)); // 读
																// 0x22
																// 寄存器的值
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 102000;
			}
			isBusy = false;
			return mreturn;
		}

		mreturn = isOK(commandFun.writeRegister((byte) 0x21, (byte) 0x0)); // 向
																			// 0x21
																			// 寄存器写入
																			// 0x0
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 101000;
			}
			isBusy = false;
			return mreturn;
		}

		mreturn = isOK(commandFun.readRegister((byte) 0x21)); // 读
																// 0x21
																// 寄存器的值
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 102000;
			}
			isBusy = false;
			return mreturn;
		}

		// This second measure runs after register 0x21 has been set back to 0x0.
		mreturn = isOK(commandFun.measure()); // 测量
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 104000;
			}
			isBusy = false;
			return mreturn;
		}

		isBusy = false;

		return 1;
	}

	/**
	 * 盘点标签
	 * @param A43 是否盘点14443A标签，true:在设备功率范围内寻找14443A标签，false:不在设备功率范围内寻找14443A标签
	 * @param I56 是否盘点15693标签，true:在设备功率范围内寻找15693标签，false:不在设备功率范围内寻找15693标签
	 * @param card 返回的标签ID
	 * @return 1:结束执行，-1：发送命令失败，-2：接收返回数据失败，{@value}：设备返回错误代码
	 */
	public int Inventory(boolean A43, boolean I56,
			ArrayList<String> card) {

		int errcount, errtime, mreturn;

		if (isBusy) {
			return -3;
		}

		// card is appended to, never cleared here. If an error return happens part way through,
		// the entries already added stay in the list, and the 15693 search is skipped when the
		// 14443A search returns early.
		isBusy = true;
		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}

		// 在设备功率范围内寻找14443A标签
		if (A43) {
			errcount = 0; // 错误计数
			boolean getCardA43 = true;

			mpack = null;
			// 初始化14443A功能
			mreturn = isOK(commandFun.A43_Init());
			if (mreturn != 1) {
				if (mreturn != -1 && mreturn != -2) { // 未知错误
					isBusy = false;
					return mreturn + 300000;
				}
				isBusy = false;
				return mreturn;
			}

			// The loop condition stays true. The loop ends only through the not-found or timeout
			// break below, or through a return.
			while (getCardA43) {

				mpack = null;

				// SEL REQA
				if (commandFun.A43_SelREQA() == ComSentResult.OK) {
					Package pack = getPack();
					mpack = null;
					if (pack == null) {
						isBusy = false;
						return -2;
					}
					if (pack.commStatus.equals("OK")) {
						String a43 = "14443A\t";

						// The UID starts at payload offset 7. Bytes from the first 0xff onward are
						// treated as padding and cut off by the scan below.
						byte[] temp = new byte[pack.playload.length - 7];
						System.arraycopy(pack.playload, 7, temp, 0,
								pack.playload.length - 7);

						// 去掉无效字节
						int tuid_len = temp.length;
						for (int i = 0; i < tuid_len; i++) {
							if (temp[i] == (byte) 0xff) {
								tuid_len = i;
								break;
							}
						}
						byte[] uid = new byte[tuid_len];
						System.arraycopy(temp, 0, uid, 0, tuid_len);

						for (int i = 0; i < uid.length; i++) {
							if (uid[i] == (byte) 0xff) {
								continue;
							}
							// Each byte prints as two lowercase hex digits. A tail of 04 A1 FF FF
							// gives tuid_len 2 and the string 14443A followed by a tab and 04a1.
							if (Integer.toHexString(uid[i] & 0xff)
									.length() == 1) {
								a43 = a43
										+ "0"
										+ Integer.toHexString(uid[i] & 0xff);
							} else {
								a43 = a43
										+ Integer.toHexString(uid[i] & 0xff);
							}

						}

						// A card that a failed HALT left awake answers again; it is not added twice
						// and does not reset the error count.
						if (!card.contains(a43)) {
							card.add(a43);
							errcount = 0;
						}
					} else {
						// TRANSPONDER_NOT_FOUND or TIMEOUT ends the search normally, keeping the
						// cards found so far. Any other error is retried, and more than 20 in a row
						// aborts with 302000 plus the code. The count resets after each new card.
						if (pack.commStatusCode == CommandFun.Status.TRANSPONDER_NOT_FOUND
								|| pack.commStatusCode == CommandFun.Status.TIMEOUT) {
							break;
						} else {
							errcount++;
							if (errcount > 20) {
								isBusy = false;
								return pack.commStatusCode + 302000;
							}
						}
					}
				} else {
					isBusy = false;
					return -1;
				}

				// HALT
				mreturn = isOK(commandFun.A43_HALT());
				if (mreturn != 1) {
					if (mreturn != -1 && mreturn != -2) { // 未知错误
						errcount++;
						if (errcount > 20) {
							isBusy = false;
							return mreturn + 301000;
						}
						continue;
					} else {
						isBusy = false;
						return mreturn;
					}
				}

			}

			// 反初始化14443A功能
			mreturn = isOK(commandFun.A43_DeInit());
			if (mreturn != 1) {
				if (mreturn != -1 && mreturn != -2) { // 未知错误
					isBusy = false;
					return mreturn + 306000;
				}
				isBusy = false;
				return mreturn;
			}
		}

		// 在设备功率范围内寻找15693标签
		if (I56) {
			// errtime plays the same role for 15693 as errcount does for 14443A: it resets after
			// each new UID and aborts the search when it passes 20.
			errtime = 0; // 错误计数
			boolean getCard156 = true;

			mpack = null;
			// 初始化15693功能
			mreturn = isOK(commandFun.I56_Init((byte) 0));
			if (mreturn != 1) {
				if (mreturn != -1 && mreturn != -2) { // 未知错误
					isBusy = false;
					return mreturn + 600000;
				}
				isBusy = false;
				return mreturn;
			}

			while (getCard156) { // 读标签

				// The loop repeats when this pass added at least one UID not already in card, or
				// met a device error other than TRANSPONDER_NOT_FOUND or TIMEOUT. A pass that
				// finds only duplicates ends it.
				getCard156 = false;
				mpack = null;
				// 盘点15693
				if (commandFun.I56_Inv16slot() == ComSentResult.OK) {
					Package pack = getPack();
					mpack = null;
					if (pack == null) {
						isBusy = false;
						return -2;
					}
					if (pack.commStatus.equals("OK")) {
						// playload[0] is the number of 10-byte UID records that follow, read as a
						// signed byte.
						int num = pack.playload[0];
						for (int i = 0; i < num; i++) {
							byte[] uid = new byte[10];
							System.arraycopy(pack.playload, 1 + i * 10, uid,
									0, 10);

							// UID按倒序拼接，跳过0字节
							String tuid = "";
							for (int j = 0; j < uid.length; j++) {
								if (uid[j] == (byte) 0) {
									continue;
								}
								if (Integer.toHexString(uid[j] & 0xff)
										.length() == 1) {
									tuid = "0"
											+ Integer
													.toHexString(uid[j] & 0xff)
											+ tuid;
								} else {
									tuid = Integer.toHexString(uid[j] & 0xff)
											+ tuid;
								}
							}

							tuid = "15693\t" + tuid;

							// A UID already in card, including one found by an earlier Inventory
							// call with the same list, is not added again and does not reset
							// errtime.
							boolean exist = false;
							for (int k = 0; k < card.size(); k++) {
								if (card.get(k).equals(tuid)) {
									exist = true;
									break;
								}
							}
							if (!exist) {
								card.add(tuid);
								errtime = 0;
								getCard156 = true;
							}
						}

						// A response with fewer than 16 records ends the search even when it added
						// new UIDs. Only a full 16-record response can trigger another inventory
						// pass.
						if (num != 16) {
							break;
						}

					} else {
						// Not-found or timeout ends the search with the cards gathered so far.
						// Other codes retry, and after 21 in a row the call returns 601000 plus
						// the code.
						if (pack.commStatusCode == CommandFun.Status.TRANSPONDER_NOT_FOUND
								|| pack.commStatusCode == CommandFun.Status.TIMEOUT) {
							break;
						} else {
							errtime++;
							if (errtime > 20) {
								isBusy = false;
								return pack.commStatusCode + 601000;
							}
							getCard156 = true;
						}
					}
				} else {
					isBusy = false;
					return -1;
				}
			}

			// 反初始化15693功能
			mreturn = isOK(commandFun.I56_DeInit((byte) 0));
			if (mreturn != 1) {
				if (mreturn != -1 && mreturn != -2) { // 未知错误
					isBusy = false;
					return mreturn + 606000;
				}
				isBusy = false;
				return mreturn;
			}
		}

		isBusy = false;
		return 1;
	}

	/**
	 * 校准
	 * @return 1:正常，-1：发送命令失败，-2：接收返回数据失败，-4：校准标志位(0x08)置位，{@value}：设备返回错误代码
	 */
	public int Cailbrate() {

		if (isBusy) {
			return -3;
		}

		isBusy = true;

		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}
		mpack = null;

		// 校准
		if (commandFun.calbrate() == ComSentResult.OK) {
			Package pack = getPack();
			mpack = null;
			if (pack == null) {
				isBusy = false;
				return -2;
			}
			if (pack.commStatus.equals("OK")) {
				// Bit 0x08 of the first payload byte marks a failed calibration even when the
				// status is OK. A first byte of 0x0C gives -4, and 0x04 gives 1.
				if ((pack.playload[0] & 8) == 8) {
					isBusy = false;
					return -4;
				}
			} else {
				// A device error status of 5 returns 103005, the same base measureAndCalibrate
				// uses for its calibrate step.
				isBusy = false;
				return 103000 + pack.commStatusCode;
			}
		} else {
			isBusy = false;
			return -1;
		}

		isBusy = false;
		return 1;
	}

	/**
	 * 初始化14443A(配置)
	 * @return 1:正常，-1：发送命令失败，-2：接收返回数据失败，{@value}：设备返回错误代码
	 */
	public int A43_config() {
		int mreturn;
		if (isBusy) {
			return -3;
		}

		isBusy = true;
		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}
		mpack = null;

		// 反初始化14443A功能
		mreturn = isOK(commandFun.A43_DeInit());
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 306000;
			}
			isBusy = false;
			return mreturn;
		}
		// 初始化14443A功能
		mreturn = isOK(commandFun.A43_Init());
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 300000;
			}
			isBusy = false;
			return mreturn;
		}
		isBusy = false;
		return 1;
	}

	/**
	 * 14443A卡休眠
	 * @return 1:正常，-1：发送命令失败，-2：接收返回数据失败，{@value}：设备返回错误代码
	 */
	public int A43_halt() {

		int mreturn;
		if (isBusy) {
			return -3;
		}

		isBusy = true;
		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}
		mpack = null;

		// HALT
		mreturn = isOK(commandFun.A43_HALT());
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 301000;
			}
			isBusy = false;
			return mreturn;
		}

		isBusy = false;
		return 1;
	}

	/**
	 * 获取14443A卡UID
	 * @param uid 返回卡UID
	 * @return 1:正常，-1：发送命令失败，-2：接收返回数据失败，{@value}：设备返回错误代码
	 */
	public int A43_REQA(byte[] uid) {

		if (isBusy) {
			return -3;
		}

		// uid must be shorter than 15 bytes; the payload tail after offset 7 fills as much of it
		// as it holds.
		if (uid.length >= 15) {  // 数组长度错误
			// This length check runs before isBusy is set, so the early return has no flag to
			// clear.
			return -1;
		}

		isBusy = true;
		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}
		mpack = null;

		// SEL REQA
		if (commandFun.A43_SelREQA() == ComSentResult.OK) {
			Package pack = getPack();
			mpack = null;
			if (pack == null) {
				isBusy = false;
				return -2;
			}
			if (pack.commStatus.equals("OK")) {

				// Unlike Inventory, 0xff padding is not trimmed here. Any entries of uid beyond
				// the copied length keep their earlier values.
				System.arraycopy(pack.playload, 7, uid, 0,
						Math.min(pack.playload.length - 7, uid.length));
			} else {
				isBusy = false;
				return 302000 + pack.commStatusCode;
			}
		} else {
			isBusy = false;
			return -1;
		}

		isBusy = false;
		return 1;
	}

	/**
	 * 读NFCA的MF Ultralight标签数据
	 * @param page 需要读取的数据地址
	 * @param data 返回读出的数据
	 * @return 1:正常，-1：发送命令失败，-2：接收返回数据失败，{@value}：设备返回错误代码
	 */
	public int MFU_Read4P(byte page, byte[] data) {

		if (isBusy) {
			return -3;
		}

		// The check runs before isBusy is set. Any length other than 16 returns -1, the same code
		// as a send failure.
		if (data.length != 16) {
			return -1;
		}

		isBusy = true;
		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}
		mpack = null;

		// 读4个页的值
		if (commandFun.MFU_Read4P(page) == ComSentResult.OK) {
			Package pack = getPack();
			mpack = null;
			if (pack == null) {
				isBusy = false;
				return -2;
			}
			if (pack.commStatus.equals("OK")) {

				// The whole payload is copied into data from index 0, with no offset and no
				// trimming.
				System.arraycopy(pack.playload, 0, data, 0,
						pack.playload.length);

			} else {
				isBusy = false;
				return 307000 + pack.commStatusCode;
			}

		} else {
			isBusy = false;
			return -1;
		}

		isBusy = false;
		return 1;
	}

	/**
	 * 写NFCA的MF Ultralight标签数据
	 * @param page 需要写入的数据地址
	 * @param data 需要写入的数据
	 * @return 1:正常，-1：发送命令失败，-2：接收返回数据失败，{@value}：设备返回错误代码
	 */
	public int MFU_Write1P(byte page, byte[] data) {
		int mreturn;
		if (isBusy) {
			return -3;
		}
		// Only a 4-byte buffer is accepted. Other lengths return -1 before anything is sent.
		if (data.length != 4) {
			return -1;
		}

		isBusy = true;
		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}
		mpack = null;
		mreturn = isOK(commandFun
				.MFU_Write1P(page, data)); // 写NFCA的MF Ultralight标签
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 308000;
			}
			isBusy = false;
			return mreturn;
		}

		isBusy = false;
		return 1;
	}

	/**
	 * 14443A卡密钥验证（KEYA）
	 * @param blockNum 扇区
	 * @param keyA 密钥
	 * @param UID 卡UID
	 * @param data 返回读出的控制块数据
	 * @param accessBit 返回各块的访问控制位(C1C2C3)
	 * @return 1:正常，-1：发送命令失败，-2：接收返回数据失败，{@value}：设备返回错误代码
	 */
	public int MF_AuthenticateA(byte blockNum, byte[] keyA, byte[] UID,
			byte[] data, byte[] accessBit) {
		int mreturn;
		if (isBusy) {
			return -3;
		}
		isBusy = true;
		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}
		mpack = null;

		// 反初始化14443A
		mreturn = isOK(commandFun.A43_DeInit_on());
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 306000;
			}
			isBusy = false;
			return mreturn;
		}
		// 初始化MF
		mreturn = isOK(commandFun.MF_Init());
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 200000;
			}
			isBusy = false;
			return mreturn;
		}
		// 验证KEY A：需要验证的块，KEY，KEY长度，卡UID
		mreturn = isOK(commandFun
				.MF_AuthA((byte) (blockNum * 4), keyA, (byte) 4, UID));
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 201000;
			}
			isBusy = false;
			return mreturn;
		}

		// 读扇区块3的值（控制块）
		if (commandFun.MF_Read1B((byte) (blockNum * 4 + 3)) == ComSentResult.OK) {
			Package pack = getPack();
			mpack = null;
			if (pack == null) {
				isBusy = false;
				return -2;
			}
			if (pack.commStatus.equals("OK")) {

				byte[] ctrlBit = new byte[3];

				System
						.arraycopy(pack.playload, 0, data, 0,
								pack.playload.length);

				// An accessBit that is null or not 4 long is left untouched. Otherwise it is
				// zeroed first and stays all zero if the access bytes fail the check below.
				if (accessBit != null && accessBit.length == 4) {
					accessBit[0] = 0;
					accessBit[1] = 0;
					accessBit[2] = 0;
					accessBit[3] = 0;

					// The access bytes are data[6..8]: byte 6 holds the inverted C2 (high nibble)
					// and inverted C1 (low nibble), byte 7 holds C1 and inverted C3, and byte 8
					// holds C3 and C2.
					System.arraycopy(data, 6, ctrlBit, 0, 3);

					// C1不反码检验
					if ((byte) ((ctrlBit[0] & 0xf) ^ ((ctrlBit[1] >> 4) & 0xf)) == 0xf
							// C2不反码检验
							&& (byte) ((ctrlBit[1] & 0xf) ^ ((ctrlBit[2] >> 4) & 0xf)) == 0xf
							// C3不反码检验
							&& (byte) ((ctrlBit[2] & 0xf) ^ ((ctrlBit[0] >> 4) & 0xf)) == 0xf) {

						// Entry n packs C1*4 + C2*2 + C3. C1 comes from byte 7 bit 4+n, C2 from
						// byte 8 bit n and C3 from byte 8 bit 4+n. For FF 07 80 the result is
						// [0,0,0,1].
						accessBit[0] = (byte) (((ctrlBit[1] >> 4) & 0x1) * 4
								+ (byte) ((ctrlBit[2] & 0x1) * 2) + (byte) (((ctrlBit[2] >> 4) & 0x1)));
						accessBit[1] = (byte) (((byte) (((ctrlBit[1] >> 5) & 0x1)) * 4)
								+ (byte) ((((ctrlBit[2] >> 1) & 0x1)) * 2) + (byte) (((ctrlBit[2] >> 5) & 0x1)));
						accessBit[2] = (byte) (((byte) (((ctrlBit[1] >> 6) & 0x1)) * 4)
								+ (byte) ((((ctrlBit[2] >> 2) & 0x1)) * 2) + (byte) (((ctrlBit[2] >> 6) & 0x1)));
						accessBit[3] = (byte) (((byte) (((ctrlBit[1] >> 7) & 0x1)) * 4)
								+ (byte) ((((ctrlBit[2] >> 3) & 0x1)) * 2) + (byte) (((ctrlBit[2] >> 7) & 0x1)));

					}

				}

			} else {
				isBusy = false;
				return 203000 + pack.commStatusCode;
			}

		} else {
			isBusy = false;
			return -1;
		}

		isBusy = false;
		return 1;
	}

	/**
	 * 14443A卡密钥验证（KEYB）
	 * @param blockNum 扇区
	 * @param keyB 密钥
	 * @param UID 卡UID
	 * @return 1:正常，-1：发送命令失败，-2：接收返回数据失败，{@value}：设备返回错误代码
	 */
	public int MF_AuthenticateB(byte blockNum, byte[] keyB, byte[] UID) {
		int mreturn;
		if (isBusy) {
			return -3;
		}

		isBusy = true;
		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}
		mpack = null;

		// 反初始化14443A
		mreturn = isOK(commandFun.A43_DeInit_on());
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 306000;
			}
			isBusy = false;
			return mreturn;
		}

		// 初始化MF
		mreturn = isOK(commandFun.MF_Init());
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 200000;
			}
			isBusy = false;
			return mreturn;
		}

		// 验证KEY B：需要验证的块，KEY，KEY长度，卡UID
		mreturn = isOK(commandFun
				.MF_AuthB((byte) (blockNum * 4), keyB, (byte) 4, UID));
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 202000;
			}
			isBusy = false;
			return mreturn;
		}

		isBusy = false;
		return 1;
	}

	/**
	 * 读14443A卡数据块
	 * @param blockN 块号
	 * @param Data 返回读出的数据
	 * @param accessBit 读控制块时返回各块的访问控制位(C1C2C3)
	 * @return 1:正常，-1：发送命令失败，-2：接收返回数据失败，{@value}：设备返回错误代码
	 */
	public int MF_Read1Block(byte blockN, byte[] Data, byte[] accessBit) {

		if (isBusy) {
			return -3;
		}

		isBusy = true;
		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}
		mpack = null;

		// 读数据块的值
		if (commandFun.MF_Read1B(blockN) == ComSentResult.OK) {
			Package pack = getPack();
			mpack = null;
			if (pack == null) {
				isBusy = false;
				return -2;
			}

			if (pack.commStatus.equals("OK")) {

				byte[] ctrlBit = new byte[3];

				System
						.arraycopy(pack.playload, 0, Data, 0,
								pack.playload.length);

				// 控制块时返回访问控制位
				if ((blockN & 0xFF) % 4 == 3) {

					if (accessBit != null && accessBit.length == 4) {
						accessBit[0] = 0;
						accessBit[1] = 0;
						accessBit[2] = 0;
						accessBit[3] = 0;

						// The decoding and checks match MF_AuthenticateA, but they read straight
						// from the payload.
						System.arraycopy(pack.playload, 6, ctrlBit, 0, 3);

						// C1不反码检验
						if ((byte) ((ctrlBit[0] & 0xf) ^ ((ctrlBit[1] >> 4) & 0xf)) == 0xf
								// C2不反码检验
								&& (byte) ((ctrlBit[1] & 0xf) ^ ((ctrlBit[2] >> 4) & 0xf)) == 0xf
								// C3不反码检验
								&& (byte) ((ctrlBit[2] & 0xf) ^ ((ctrlBit[0] >> 4) & 0xf)) == 0xf) {

							accessBit[0] = (byte) (((ctrlBit[1] >> 4) & 0x1) * 4
									+ (byte) ((ctrlBit[2] & 0x1) * 2) + (byte) (((ctrlBit[2] >> 4) & 0x1)));
							accessBit[1] = (byte) (((byte) (((ctrlBit[1] >> 5) & 0x1)) * 4)
									+ (byte) ((((ctrlBit[2] >> 1) & 0x1)) * 2) + (byte) (((ctrlBit[2] >> 5) & 0x1)));
							accessBit[2] = (byte) (((byte) (((ctrlBit[1] >> 6) & 0x1)) * 4)
									+ (byte) ((((ctrlBit[2] >> 2) & 0x1)) * 2) + (byte) (((ctrlBit[2] >> 6) & 0x1)));
							accessBit[3] = (byte) (((byte) (((ctrlBit[1] >> 7) & 0x1)) * 4)
									+ (byte) ((((ctrlBit[2] >> 3) & 0x1)) * 2) + (byte) (((ctrlBit[2] >> 7) & 0x1)));

						}

					}
				}

			} else {
				isBusy = false;
				return 203000 + pack.commStatusCode;
			}

		} else {
			isBusy = false;
			return -1;
		}

		isBusy = false;
		return 1;
	}

	/**
	 * 写14443A卡数据块
	 * @param blockN 块号
	 * @param Data  需要写入的数据
	 * @param accessBit 各块的访问控制位(C1C2C3)，为null时不修改控制字节
	 * @return 1:正常，-1：发送命令失败，-2：接收返回数据失败，{@value}：设备返回错误代码
	 */
	public int MF_Write1Block(byte blockN, byte[] Data, byte[] accessBit) {
		int mreturn;
		if (isBusy) {
			return -3;
		}
		isBusy = true;
		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}
		mpack = null;

		// 控制位是否为空
		if (accessBit != null && accessBit.length == 4) {

			byte[] ctrlBit = new byte[3];

			// byte 6：高4位为C2取反，低4位为C1取反
			ctrlBit[0] = (byte) ((byte) (((~(accessBit[3] >> 1)) & 0x1) * 0x80)
					+ (byte) (((~(accessBit[2] >> 1)) & 0x1) * 0x40)
					+ (byte) (((~(accessBit[1] >> 1)) & 0x1) * 0x20)
					+ (byte) (((~(accessBit[0] >> 1)) & 0x1) * 0x10)
					+ (byte) (((~(accessBit[3] >> 2)) & 0x1) * 0x08)
					+ (byte) (((~(accessBit[2] >> 2)) & 0x1) * 0x04)
					+ (byte) (((~(accessBit[1] >> 2)) & 0x1) * 0x02)
					+ (byte) ((~(accessBit[0] >> 2)) & 0x1));

			// byte 7：高4位为C1，低4位为C3取反
			ctrlBit[1] = (byte) ((byte) (((accessBit[3] >> 2) & 0x1) * 0x80)
					+ (byte) (((accessBit[2] >> 2) & 0x1) * 0x40)
					+ (byte) (((accessBit[1] >> 2) & 0x1) * 0x20)
					+ (byte) (((accessBit[0] >> 2) & 0x1) * 0x10)
					+ (byte) (((~accessBit[3]) & 0x1) * 0x08)
					+ (byte) (((~accessBit[2]) & 0x1) * 0x04)
					+ (byte) (((~accessBit[1]) & 0x1) * 0x02)
					+ (byte) ((~accessBit[0]) & 0x1));

			// byte 8：高4位为C3，低4位为C2
			ctrlBit[2] = (byte) ((byte) ((accessBit[3] & 0x1) * 0x80)
					+ (byte) ((accessBit[2] & 0x1) * 0x40)
					+ (byte) ((accessBit[1] & 0x1) * 0x20)
					+ (byte) ((accessBit[0] & 0x1) * 0x10)
					+ (byte) ((accessBit[3] >> 1 & 0x1) * 0x08)
					+ (byte) ((accessBit[2] >> 1 & 0x1) * 0x04)
					+ (byte) ((accessBit[1] >> 1 & 0x1) * 0x02)
					+ (byte) ((accessBit[0] >> 1 & 0x1) * 0x01));

			// A null or wrong-length accessBit skips encoding, and Data is written exactly as
			// given.
			System.arraycopy(ctrlBit, 0, Data, 6, 3);
		}

		// 写一个block
		mreturn = isOK(commandFun.MF_Write1B(blockN, Data));
		// A device error here uses base 306000, the same base as the 14443A DeInit steps.
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 306000;
			}
			isBusy = false;
			return mreturn;
		}
		isBusy = false;
		return 1;
	}

	/**
	 * 15693配置
	 * @param Iof256 初始化参数
	 * @return 1:正常，-1：发送命令失败，-2：接收返回数据失败，{@value}：设备返回错误代码
	 */
	public int I56_config(byte Iof256) {
		int mreturn;
		if (isBusy) {
			return -3;
		}

		isBusy = true;
		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}
		mpack = null;

		// 反初始化15693功能
		mreturn = isOK(commandFun.I56_DeInit((byte) 0));
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 606000;
			}
			isBusy = false;
			return mreturn;
		}
		// 初始化15693功能
		mreturn = isOK(commandFun.I56_Init(Iof256));
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 600000;
			}
			isBusy = false;
			return mreturn;
		}

		isBusy = false;
		return 1;
	}

	/**
	 * 盘存所有15693标签
	 * @param cardList 返回的标签数据
	 * @return 1：正常，-1：发送命令失败，-2：接收返回数据失败， <br/> {@value}：设备返回错误代码（详情查看错误代码表）
	 */
	public int I56_Inv(ArrayList<I56Card> cardList) {
		if (isBusy) {
			return -3;
		}
		isBusy = true;
		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}
		mpack = null;
		// 盘点15693
		if (commandFun.I56_Inv16slot() == ComSentResult.OK) {
			Package pack = getPack();
			mpack = null;
			if (pack == null) {
				isBusy = false;
				return -2;
			}
			if (pack.commStatus.equals("OK")) {

				// Parsing the decimal string of the byte gives the same signed value as reading
				// playload[0] directly.
				int num = Integer
						.parseInt("" + pack.playload[0]);
				for (int i = 0; i < num; i++) {
					byte[] uid = new byte[10];
					System.arraycopy(pack.playload, 1 + i * 10, uid, 0, 10);
					// Records are wrapped as received: no reversal, no removal of duplicates and
					// no retry, unlike the 15693 part of Inventory.
					cardList.add(new I56Card(uid));
				}
			} else {
				isBusy = false;
				return 601000 + pack.commStatusCode;
			}
		} else {
			isBusy = false;
			return -1;
		}

		isBusy = false;

		return 1;
	}

	/**
	 * 15693选择标签
	 * @param card 标签数据
	 * @return 1：正常，-1：发送命令失败，-2：接收返回数据失败， <br/> {@value}：设备返回错误代码（详情查看错误代码表）
	 */
	public int I56_GetPICC(I56Card card) {
		if (isBusy) {
			return -3;
		}
		isBusy = true;
		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}
		mpack = null;

		// 选择卡（ICC）
		if (commandFun.I56_GetPICC(card.flags, card.uid) == ComSentResult.OK) {
			Package pack = getPack();
			mpack = null;
			if (pack == null) {
				isBusy = false;
				return -2;
			}
			if (pack.commStatus.equals("OK")) {

				card.Info_flags = pack.playload[1];
				card.DSFID = pack.playload[10];
				card.AFI = pack.playload[11];
				// The device reports the block count and block size as one less than the true
				// value, so a payload[13] of 3 sets size to 4.
				card.Number = (byte) (pack.playload[12] + 1);
				card.size = (byte) (pack.playload[13] + 1);
				card.reference = pack.playload[14];
			} else {
				isBusy = false;
				return 602000 + pack.commStatusCode;
			}
		} else {
			isBusy = false;
			return -1;
		}

		isBusy = false;

		return 1;
	}

	/**
	 * 读15693卡数据块
	 * @param card 标签数据
	 * @param blockN 数据块地址
	 * @param data 返回读出的数据
	 * @return 1：正常，-1：发送命令失败，-2：接收返回数据失败， <br/> {@value}：设备返回错误代码（详情查看错误代码表）
	 */
	public int I56_Read1B(I56Card card, byte blockN, byte[] data) {
		if (isBusy) {
			return -3;
		}
		// 检测缓存长度是否和size匹配
		if (data == null || (byte) data.length != card.size) {
			return -1;
		}

		isBusy = true;
		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}
		mpack = null;
		// 读数据块
		if (commandFun.I56_Read1B(card.flags, card.uid, blockN) == ComSentResult.OK) {
			Package pack = getPack();
			mpack = null;
			if (pack == null) {
				isBusy = false;
				return -2;
			}
			if (pack.commStatus.equals("OK")) {
				// data.length bytes are copied from payload offset 1, after the payload's first
				// byte.
				System.arraycopy(pack.playload, 1, data, 0, data.length);
			} else {
				isBusy = false;
				return 603000 + pack.commStatusCode;
			}
		} else {
			isBusy = false;
			return -1;
		}

		isBusy = false;
		return 1;
	}

	/**
	 * 写15693卡数据块
	 * @param card 标签数据
	 * @param blockN 数据块地址
	 * @param data 需要写入的数据
	 * @return 1：正常，-1：发送命令失败，-2：接收返回数据失败， <br/> {@value}：设备返回错误代码（详情查看错误代码表）
	 */
	public int I56_Write1B(I56Card card, byte blockN, byte[] data) {
		int mreturn;
		if (isBusy) {
			return -3;
		}
		// 检测缓存长度是否和size匹配
		if (data == null || (byte) data.length != card.size) {
			return -1;
		}

		isBusy = true;
		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}
		mpack = null;

		// 写一个block
		mreturn = isOK(commandFun.I56_Write1B(card.flags, card.uid, blockN,
				data));
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 604000;
			}
			isBusy = false;
			return mreturn;
		}
		isBusy = false;
		return 1;
	}

	/**
	 * 15693直通模式
	 * @param data 发送控制字加指令
	 * @return 1：正常，-1：发送命令失败，-2：接收返回数据失败， <br/> {@value}：设备返回错误代码（详情查看错误代码表）
	 */
	public int I56_Transfer(byte[] data) {
		int mreturn;
		if (isBusy) {
			return -3;
		}

		isBusy = true;
		if (mSerialPort == null) {
			isBusy = false;
			return -1;
		}
		mpack = null;

		// 发送
		mreturn = isOK(commandFun.I56_Transfer1frame(data));
		if (mreturn != 1) {
			if (mreturn != -1 && mreturn != -2) { // 未知错误
				isBusy = false;
				return mreturn + 605000;
			}
			isBusy = false;
			return mreturn;
		}
		isBusy = false;
		return 1;
	}

	// 读取一个完整的数据包，连续5次未读到数据则返回null
	private Package getPack() {

		// Only empty reads count as attempts. Reads that bring bytes without completing a package
		// loop again without limit, and five empty reads, about 250 ms of sleeping, give up.
		int trytime = 0;
		byte[] data = new byte[0x800];
		byte[] tempdata;

		if (mSerialPort != null) {

			Package tempPackage = null;
			while (trytime < 5) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Each read copies at most the 0x800 bytes of this buffer. Only the bytes actually
				// read are passed to recvBuffer.
				int bytes = mSerialPort.read(data);

				if (bytes > 0) {
					tempdata = new byte[bytes];
					System.arraycopy(data, 0, tempdata, 0, bytes);
					tempPackage = recvBuffer.Add(tempdata);

					if (tempPackage != null) {
						return tempPackage;
					}
					continue;
				}
				trytime++;
			}
		}

		return null;
	}

	/**
	 * Maps a command's outcome to 1 when the reply status is OK, the device status code when it is
	 * not, and -1 when sending failed or no package arrived, so a missing reply never shows up as
	 * -2 here.
	 */
	private int isOK(ComSentResult sentResult) {

		int result = -1;
		Package pack = null;

		if (sentResult == ComSentResult.OK) { // 发送命令成功
			pack = getPack();
			mpack = null;
			if (pack != null) { // 接收成功
				if (pack.commStatus.equals("OK")) { // 下位机返回成功
					result = 1;
				} else {// 下位机返回错误
					result = pack.commStatusCode;
				}
			} else { // 接收失败
				result = -1;
			}
		}

		return result;
	}

}

/*
 * Builds fixed-layout byte frames for a reader board and writes them to a serial port. Every frame
 * has the same shape: two header bytes, a frame-type byte, a big-endian two-byte length, a
 * two-byte field set per command, then the payload, and finally two trailer bytes. For application
 * frames the payload starts with an opcode at offset 7, and the length counts the bytes from
 * offset 7 up to the trailer. Each public method fills a fresh array and passes it to Sent, which
 * copies it into a scratch buffer and writes it while holding a lock on that buffer. The port sits
 * in a static field that the constructor sets, and the results report only whether a write was
 * made or the arguments were rejected.
 */
package com.daltavel.as3911;

import com.device.serialport.SerialPort;

public class CommandFun {

	/**
	 * FRAMING Raw COMMANDS TYPE
	 */

	public static class CommandType {
		/**
		 * Values for byte 2 of a frame. The builders here put FIRMWARE_VERSION_NUMBER,
		 * WRITE_REGISTER or READ_REGISTER there for the three raw commands. Every other builder
		 * uses APPLICATION_COMMAND, and its opcode then sits at offset 7.
		 */
		public final static int FIRMWARE_VERSION_NUMBER = 0x98;
		public final static int WRITE_REGISTER = 0x97;
		public final static int READ_REGISTER = 0x96;
		public final static int APPLICATION_COMMAND = 0xBB;
		public final static int FIRMWARE_INFORMATION = 0x99;
		public final static int RESET_MCU_of_READER = 0x9A;
	}

	/**
	 * STATUS MESSGES TYPE
	 */

	public static class Status {
		/**
		 * Status codes held as unsigned single-byte values, with OK as zero. A signed Java byte
		 * holding 0xCC equals -52, so it matches TRANSPONDER_NOT_FOUND only after masking with
		 * 0xFF. None of the builders below reads these codes.
		 */
		public final static int TRANSPONDER_NOT_FOUND = 0xCC;
		public final static int PARITY_EERROR = 0xC7;
		public final static int NO_MESSAGE = 0xFA;
		public final static int NOT_ENOUGH_MEMORY = 0xFF;
		public final static int IO_ERROR = 0xFD;
		public final static int INVALID_REQUEST = 0xFB;
		public final static int FRAMING_ERROR = 0xC6;
		public final static int FIFO_OVERFLOW_ERROR = 0xC8;
		public final static int DEVICE_BUSY = 0xFE;
		public final static int CRC_ERROR = 0xCE;
		public final static int COLLISION_ERROR = 0xCD;
		public final static int RF_COLLISION = 0xC4;
		public final static int WRITE_ERROR = 0xC9;
		public final static int TRANSPONDER_NOT_UNIQUE = 0xCB;
		public final static int OPERATION_NOT_SUPPORTED = 0xCA;
		public final static int TIMEOUT = 0xFC;
		public final static int TRANSFER_HAS_ALREADY_FINISHED = 0xC5;
		public final static int PARAMETER_ERROR = 0xF9;
		public final static int OK = 0x0;
	}

	/**
	 * Static, so every instance shares it. Each constructor call replaces the port that all
	 * existing CommandFun objects write to. While it is null, Sent returns SREIAL_ERROR and writes
	 * nothing.
	 */
	private static SerialPort mSerialPort = null;
	/**
	 * Written big-endian at offsets 0 and 1: (0x55AA & 0xFFFF) >> 8 gives 0x55, and 0x55AA & 0xFF
	 * gives 0xAA.
	 */
	public static final int HEADER = 0x55AA;
	/**
	 * Fills the last two bytes of each frame, high byte first, so every frame ends with 0xAA 0x55.
	 */
	public static final int TRAILER = 0xAA55;

	/**
	 * Per-instance scratch area that Sent copies each frame into before writing. Its 2048 bytes
	 * cap the frame size: a longer frame makes System.arraycopy throw IndexOutOfBoundsException
	 * before anything is written. It is also the lock object that Sent synchronizes on.
	 */
	private byte[] writeBuff = new byte[2048];

	/**
	 * Stores the port in the static field. Passing null leaves every instance unable to send until
	 * another instance is built with a port.
	 */
	public CommandFun(SerialPort serPort) {
		mSerialPort = serPort;
	}

	/**
	 * Raw frame with an empty payload. Length 0 in bytes 3–4 means the trailer follows directly at
	 * offset 7, for 9 bytes in total.
	 */
	public ComSentResult getVersion() {
		byte[] command = new byte[9];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.FIRMWARE_VERSION_NUMBER;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x0 & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		// Only the low byte of the field at offsets 5–6 is set, to 0x03; byte 5 stays zero.
		command[6] = (byte) 0x03;
		command[7] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[8] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Raw register write. Length 2 covers Register at offset 7 and data at offset 8, giving 7 + 2
	 * + 2 = 11 bytes.
	 */
	public ComSentResult writeRegister(byte Register, byte data) {
		byte[] command = new byte[11];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.WRITE_REGISTER;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x2 & 0xFF);

		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0x0 & 0xFF);
		command[7] = Register;
		command[8] = data;
		command[9] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[10] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Same layout as writeRegister without the data byte, so the length is 1 and the frame is 10
	 * bytes.
	 */
	public ComSentResult readRegister(byte Register) {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.READ_REGISTER;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);

		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0x0 & 0xFF);
		command[7] = Register;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Application frame whose two payload bytes, 0xEA and 0xD8, are fixed, so callers pass
	 * nothing. Bytes 5–6 carry 0x0001 and the length is 2.
	 */
	public ComSentResult calbrate() {
		byte[] command = new byte[11];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x2 & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) 0x01;

		command[7] = (byte) 0xEA;
		command[8] = (byte) 0xD8;
		command[9] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[10] = (byte) (TRAILER & 0xFF);
		return Sent(command);

	}

	/**
	 * Like calbrate, but with the single payload byte 0xDF and 0x0002 in bytes 5–6, so the length
	 * is 1.
	 */
	public ComSentResult measure() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) 0x02;

		command[7] = (byte) 0xDF;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Sends opcode 0xDD followed by lforOn exactly as given. No range check is made on lforOn.
	 */
	public ComSentResult antennaSwitch(byte lforOn) {
		byte[] command = new byte[11];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x2 & 0xFF);

		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0x0 & 0xFF);
		command[7] = (byte) 0xDD;
		command[8] = lforOn;
		command[9] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[10] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Payload is the opcode 0x1F alone, with length 1 and zeros in bytes 5–6. The argument-free
	 * Init, DeInit, DeSel and similar builders below share this 10-byte shape and differ only in
	 * the opcode and bytes 5–6.
	 */
	public ComSentResult MF_Init() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0x0 & 0xFF);
		command[7] = (byte) 0x1F;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Rejects a key that is not 6 bytes, or a UID that is not 4 bytes, with PARMS_ERROR before
	 * building anything, so nothing is sent in that case. A null array throws NullPointerException
	 * at these checks. UIDlength is copied as given and is not compared with UID.length. Length
	 * 0x0D is 13: opcode, block, 6 key bytes, UIDlength and 4 UID bytes.
	 */
	public ComSentResult MF_AuthA(byte blockNum, byte[] keyA, byte UIDlength,
			byte[] UID) {

		if (keyA.length != 6)
			return ComSentResult.PARMS_ERROR;

		if (UID.length != 4)
			return ComSentResult.PARMS_ERROR;

		// The fixed first nine bytes, up to and including blockNum, are built in temp and then
		// copied to the front of the full frame.
		byte[] temp = new byte[9];
		temp[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		temp[1] = (byte) (HEADER & 0xFF);
		temp[2] = (byte) CommandType.APPLICATION_COMMAND;
		temp[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		temp[4] = (byte) (0x0D & 0xFF);
		temp[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		temp[6] = (byte) 0x01;
		temp[7] = (byte) 0x1E;
		temp[8] = blockNum;

		// 9 template bytes, 6 key bytes and 4 UID bytes, plus 3 for UIDlength and the two trailer
		// bytes: 22 bytes in all.
		byte[] command = new byte[temp.length + keyA.length + UID.length + 3];
		System.arraycopy(temp, 0, command, 0, temp.length);
		System.arraycopy(keyA, 0, command, temp.length, keyA.length);
		// UIDlength lands right after the key at offset 15, and the UID fills offsets 16–19, just
		// before the trailer at 20–21.
		command[temp.length + keyA.length] = UIDlength;
		System.arraycopy(UID, 0, command, temp.length + keyA.length + 1,
				UID.length);
		command[command.length - 2] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[command.length - 1] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Mirrors MF_AuthA byte for byte, including the 6-byte key and 4-byte UID checks. The only
	 * difference is opcode 0x1D at offset 7.
	 */
	public ComSentResult MF_AuthB(byte blockNum, byte[] keyB, byte UIDlength,
			byte[] UID) {
		if (keyB.length != 6)
			return ComSentResult.PARMS_ERROR;

		if (UID.length != 4)
			return ComSentResult.PARMS_ERROR;

		byte[] temp = new byte[9];
		temp[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		temp[1] = (byte) (HEADER & 0xFF);
		temp[2] = (byte) CommandType.APPLICATION_COMMAND;
		temp[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		temp[4] = (byte) (0x0D & 0xFF);
		temp[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		temp[6] = (byte) 0x01;
		temp[7] = (byte) 0x1D;
		temp[8] = blockNum;

		byte[] command = new byte[temp.length + keyB.length + UID.length + 3];
		System.arraycopy(temp, 0, command, 0, temp.length);
		System.arraycopy(keyB, 0, command, temp.length, keyB.length);
		command[temp.length + keyB.length] = UIDlength;
		System.arraycopy(UID, 0, command, temp.length + keyB.length + 1,
				UID.length);
		command[command.length - 2] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[command.length - 1] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Opcode 0x1A followed by blockN, length 2. Bytes 5–6 carry 0x0012; blockN is not
	 * range-checked.
	 */
	public ComSentResult MF_Read1B(byte blockN) {
		byte[] command = new byte[11];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x2 & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) 0x12;

		command[7] = (byte) 0x1A;
		command[8] = blockN;
		command[9] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[10] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Data must be exactly 16 bytes, or PARMS_ERROR is returned and nothing is sent. Length 0x12
	 * is 18: opcode, block number and the 16 data bytes, giving a 9 + 16 + 2 = 27-byte frame.
	 */
	public ComSentResult MF_Write1B(byte blockN, byte[] Data) {
		if (Data.length != 16)
			return ComSentResult.PARMS_ERROR;

		byte[] temp = new byte[9];
		temp[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		temp[1] = (byte) (HEADER & 0xFF);
		temp[2] = (byte) CommandType.APPLICATION_COMMAND;
		temp[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		temp[4] = (byte) 0x12;
		temp[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		temp[6] = (byte) (0x0 & 0xFF);
		temp[7] = (byte) 0x19;
		temp[8] = blockN;

		byte[] command = new byte[temp.length + Data.length + 2];
		System.arraycopy(temp, 0, command, 0, temp.length);
		System.arraycopy(Data, 0, command, temp.length, Data.length);
		command[command.length - 2] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[command.length - 1] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * keepWorking is sent unchanged after opcode 0x10. Bytes 5–6 are 0xFF 0xFF here, because
	 * (0xFFFF & 0xFFFF) >> 8 and 0xFF & 0xFF both give 0xFF.
	 */
	public ComSentResult MF_DeInit(byte keepWorking) {
		byte[] command = new byte[11];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x2 & 0xFF);

		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);

		command[7] = (byte) 0x10;
		command[8] = keepWorking;

		command[9] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[10] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	public ComSentResult A43_Init() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0x0 & 0xFF);
		command[7] = (byte) 0x5F;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	public ComSentResult A43_HALT() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0x0 & 0xFF);
		command[7] = (byte) 0x5C;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * A43_SelREQA and A43_SelWUPA build the same frame, with opcode 0x5E and 0x0011 in bytes 5–6.
	 * They differ only in the byte at offset 8: 0x26 here and 0x52 there.
	 */
	public ComSentResult A43_SelREQA() {
		byte[] command = new byte[11];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x2 & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) 0x11;

		command[7] = (byte) 0x5E;
		command[8] = (byte) 0x26;
		command[9] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[10] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	public ComSentResult A43_SelWUPA() {
		byte[] command = new byte[11];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x2 & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) 0x11;

		command[7] = (byte) 0x5E;
		command[8] = (byte) 0x52;
		command[9] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);

		command[10] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * FSDI and CID go out unchanged at offsets 8 and 9. Length 3 counts them together with the
	 * opcode.
	 */
	public ComSentResult A43_RATS(byte FSDI, byte CID) {
		byte[] command = new byte[12];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x3 & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) 0x07;

		command[7] = (byte) 0x5B;
		command[8] = FSDI;
		command[9] = CID;
		command[10] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[11] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Three caller bytes follow opcode 0x5A at offsets 8–10, so the length is 4 and the frame is
	 * 13 bytes.
	 */
	public ComSentResult A43_PPS(byte ppss, byte pss0, byte pss1) {
		byte[] command = new byte[13];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x4 & 0xFF);

		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0x0 & 0xFF);

		command[7] = (byte) 0x5A;
		command[8] = ppss;
		command[9] = pss0;
		command[10] = pss1;
		command[11] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[12] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Argument-free frame with opcode 0x59 and zeros in bytes 5–6.
	 */
	public ComSentResult A43_DeSel() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0x0 & 0xFF);
		command[7] = (byte) 0x59;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * A43_DeInit and A43_DeInit_on differ only in byte 8: 0 here and 1 there. Callers pick that
	 * byte by choosing the method, whereas MF_DeInit and I56_DeInit take it as a parameter.
	 */
	public ComSentResult A43_DeInit() {
		byte[] command = new byte[11];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x2 & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) 0x0;

		command[7] = (byte) 0x50;
		command[8] = (byte) 0x0;
		command[9] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[10] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	public ComSentResult A43_DeInit_on() {
		byte[] command = new byte[11];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x2 & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) 0x0;

		command[7] = (byte) 0x50;
		command[8] = (byte) 0x1;
		command[9] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[10] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Opcode 0x58 with pageN at offset 8 and 0x0010 in bytes 5–6. No bound is put on pageN.
	 */
	public ComSentResult MFU_Read4P(byte pageN) {
		byte[] command = new byte[11];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x2 & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0x10 & 0xFF);

		command[7] = (byte) 0x58;
		command[8] = pageN;
		command[9] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[10] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * data must be exactly 4 bytes, otherwise PARMS_ERROR is returned and nothing is sent. The 4
	 * bytes land at offsets 9–12 after opcode 0x57 and pageN, so the length is 6 and the frame is
	 * 15 bytes.
	 */
	public ComSentResult MFU_Write1P(byte pageN, byte[] data) {
		if (data.length != 4)
			return ComSentResult.PARMS_ERROR;

		byte[] command = new byte[15];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) 0x06;
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0x10 & 0xFF);

		command[7] = (byte) 0x57;
		command[8] = pageN;
		// Copies a fixed 4 bytes, which the length check above makes the whole array.
		System.arraycopy(data, 0, command, 9, 4);
		command[13] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[14] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Same shape as MFU_Read4P, with opcode 0x52 and 0xFF 0xFF in bytes 5–6 instead of 0x00 0x10.
	 */
	public ComSentResult NT_Read4P(byte pageN) {
		byte[] command = new byte[11];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) 0x02;
		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);

		command[7] = (byte) 0x52;
		command[8] = pageN;
		command[9] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[10] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Same layout and 4-byte check as MFU_Write1P, with opcode 0x51 and 0xFF 0xFF in bytes 5–6.
	 */
	public ComSentResult NT_Write1P(byte pageN, byte[] data) {
		if (data.length != 4)
			return ComSentResult.PARMS_ERROR;

		byte[] command = new byte[15];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x06 & 0xFF);
		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);

		command[7] = (byte) 0x51;
		command[8] = pageN;
		System.arraycopy(data, 0, command, 9, 4);
		command[13] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[14] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Argument-free frame with opcode 0x3F and 0xFF 0xFF in bytes 5–6.
	 */
	public ComSentResult NFC_Init() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);
		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);
		command[7] = (byte) 0x3F;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Variable-length frame with Perform at offset 8 and Data from offset 9. The template writes a
	 * length of 0, and the real length is patched in only after the frame is assembled. For the
	 * frame to fit writeBuff, 9 + Data.length + 2 must not exceed 2048, so Data may hold at most
	 * 2037 bytes.
	 */
	public ComSentResult NFC_Transmit(byte Perform, byte[] Data) {
		byte[] temp = new byte[9];
		temp[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		temp[1] = (byte) (HEADER & 0xFF);
		temp[2] = (byte) CommandType.APPLICATION_COMMAND;
		temp[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		temp[4] = (byte) (0x0 & 0xFF);
		temp[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		temp[6] = (byte) (0xFF & 0xFF);
		temp[7] = (byte) 0x3E;
		temp[8] = Perform;

		byte[] command = new byte[temp.length + Data.length + 2];
		System.arraycopy(temp, 0, command, 0, temp.length);
		System.arraycopy(Data, 0, command, temp.length, Data.length);
		command[command.length - 2] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[command.length - 1] = (byte) (TRAILER & 0xFF);
		// The length counts opcode, Perform and Data and is split big-endian. With 300 data bytes,
		// 302 = 0x012E gives byte 3 = 0x01 and byte 4 = 0x2E.
		command[4] = (byte) ((Data.length + 2) & 0xFF);
		command[3] = (byte) (((Data.length + 2) >> 8) & 0xFF);
		return Sent(command);
	}

	/**
	 * NFC_Receive, NFC_InitRecv and NFC_DeInit share the NFC_Init layout and differ only in
	 * opcode: 0x3D, 0x3C and 0x30.
	 */
	public ComSentResult NFC_Receive() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);
		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);
		command[7] = (byte) 0x3D;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	public ComSentResult NFC_InitRecv() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);
		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);
		command[7] = (byte) 0x3C;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	public ComSentResult NFC_DeInit() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);

		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);

		command[7] = (byte) 0x30;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * TOP_Init, TOP_RALL and TOP_DeInit share the one-byte-payload layout with 0xFF 0xFF in bytes
	 * 5–6. They differ only in opcode: 0x6F, 0x6C and 0x60.
	 */
	public ComSentResult TOP_Init() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);
		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);
		command[7] = (byte) 0x6F;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * TOP_SelREQA and TOP_SelWUPA use opcode 0x6E and differ only in byte 8, as the A43 pair does,
	 * but they carry 0xFF 0xFF in bytes 5–6.
	 */
	public ComSentResult TOP_SelREQA() {
		byte[] command = new byte[11];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x2 & 0xFF);
		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);
		command[7] = (byte) 0x6E;
		command[8] = (byte) 0x26;
		command[9] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[10] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	public ComSentResult TOP_SelWUPA() {
		byte[] command = new byte[11];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x2 & 0xFF);
		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);
		command[7] = (byte) 0x6E;
		command[8] = (byte) 0x52;
		command[9] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[10] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * The four UID bytes arrive as separate parameters and are placed at offsets 8–11 in the order
	 * given. Length 5 adds the opcode.
	 */
	public ComSentResult TOP_RID(byte UID0, byte UID1, byte UID2, byte UID3) {
		byte[] command = new byte[14];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x5 & 0xFF);
		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);
		command[7] = (byte) 0x6D;
		command[8] = UID0;
		command[9] = UID1;
		command[10] = UID2;
		command[11] = UID3;
		command[12] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[13] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	public ComSentResult TOP_RALL() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);
		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);
		command[7] = (byte) 0x6C;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * UID0 to UID3 go to offsets 8–11, then Address and Data to 12 and 13. That gives length 7 and
	 * a 16-byte frame.
	 */
	public ComSentResult TOP_WriteE(byte UID0, byte UID1, byte UID2,
			byte UID3, byte Address, byte Data) {
		byte[] command = new byte[16];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x7 & 0xFF);
		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);
		command[7] = (byte) 0x6A;
		command[8] = UID0;
		command[9] = UID1;
		command[10] = UID2;
		command[11] = UID3;
		command[12] = Address;
		command[13] = Data;
		command[14] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[15] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	public ComSentResult TOP_DeInit() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);

		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);

		command[7] = (byte) 0x60;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Iof256 is sent at offset 8, followed by a fixed 0x80 at offset 9. Length 3 counts the opcode
	 * and both bytes.
	 */
	public ComSentResult I56_Init(byte Iof256) {
		byte[] command = new byte[12];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x3 & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0x4 & 0xFF);
		command[7] = (byte) 0x2F;
		command[8] = Iof256;
		command[9] = (byte) 0x80;
		command[10] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[11] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Argument-free frame with opcode 0x2C and 0x00A1 in bytes 5–6.
	 */
	public ComSentResult I56_Inv16slot() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) 0xA1;
		command[7] = (byte) 0x2C;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * UID must be exactly 8 bytes, or PARMS_ERROR is returned without sending. Length 0x0A is 10:
	 * opcode, flags and the 8 UID bytes, giving a 9 + 8 + 2 = 19-byte frame.
	 */
	public ComSentResult I56_GetPICC(byte flags, byte[] UID) {
		if (UID.length != 8)
			return ComSentResult.PARMS_ERROR;

		byte[] temp = new byte[9];
		temp[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		temp[1] = (byte) (HEADER & 0xFF);
		temp[2] = (byte) CommandType.APPLICATION_COMMAND;
		temp[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		temp[4] = (byte) (0xA & 0xFF);
		temp[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		temp[6] = (byte) (0xF & 0xFF);
		temp[7] = (byte) 0x29;
		temp[8] = flags;

		byte[] command = new byte[temp.length + UID.length + 2];
		System.arraycopy(temp, 0, command, 0, temp.length);
		System.arraycopy(UID, 0, command, temp.length, UID.length);
		command[command.length - 2] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[command.length - 1] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Uses the same 8-byte UID check as I56_GetPICC. The frame is filled out of order: blockN and
	 * the trailer go in first at offsets 17–19, and the UID is copied into 9–16 last. These ranges
	 * do not overlap, so the order has no effect on the result.
	 */
	public ComSentResult I56_Read1B(byte flags, byte[] UID, byte blockN) {
		if (UID.length != 8)
			return ComSentResult.PARMS_ERROR;

		byte[] command = new byte[20];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0xB & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0x28 & 0xFF);
		command[7] = (byte) 0x28;
		command[8] = flags;
		command[17] = blockN;
		command[18] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[19] = (byte) (TRAILER & 0xFF);
		System.arraycopy(UID, 0, command, 9, UID.length);
		return Sent(command);
	}

	/**
	 * This method does not check the UID length. Opcode 0x27 and flags fill the template, whose
	 * length byte is replaced once the size of Data is known.
	 */
	public ComSentResult I56_Write1B(byte flags, byte[] UID, byte blockN,
			byte[] Data) {
		byte[] temp = new byte[9];
		temp[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		temp[1] = (byte) (HEADER & 0xFF);
		temp[2] = (byte) CommandType.APPLICATION_COMMAND;
		temp[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		temp[4] = (byte) (0x0 & 0xFF);
		temp[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		temp[6] = (byte) 0x02;
		temp[7] = (byte) 0x27;
		temp[8] = flags;

		// frame sized for an 8-byte UID
		byte[] command = new byte[Data.length + 20];
		// UID starts at offset 9, blockN follows it, and Data follows blockN. With an 8-byte UID,
		// blockN sits at 17 and Data starts at 18.
		System.arraycopy(temp, 0, command, 0, temp.length);
		System.arraycopy(UID, 0, command, temp.length, UID.length);
		command[temp.length + UID.length] = blockN;
		System.arraycopy(Data, 0, command, temp.length + UID.length + 1,
				Data.length);
		command[command.length - 2] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[command.length - 1] = (byte) (TRAILER & 0xFF);
		// Only byte 4 is patched, with Data.length + 11 (opcode, flags, 8 UID bytes, blockN and
		// the data). A 4-byte Data gives 15. Byte 3 keeps the template's zero.
		command[4] = (byte) ((Data.length + 11) & 0xFF);
		return Sent(command);
	}

	/**
	 * Ten-byte template: opcode 0x21 and then the fixed bytes 0x06 and 0xA4 come before Data. The
	 * payload length is Data.length + 3 and is patched into bytes 3–4 after assembly, so 5 data
	 * bytes give 8. Data may hold up to 2036 bytes before the frame outgrows writeBuff.
	 */
	public ComSentResult I56_Transfer1frame(byte[] Data) {
		byte[] temp = new byte[10];
		temp[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		temp[1] = (byte) (HEADER & 0xFF);
		temp[2] = (byte) CommandType.APPLICATION_COMMAND;
		temp[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		temp[4] = (byte) (0x0 & 0xFF);
		temp[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		temp[6] = (byte) 0xFA;
		temp[7] = (byte) 0x21;
		temp[8] = 0x06;
		temp[9] = (byte) 0xA4;

		byte[] command = new byte[temp.length + Data.length + 2];
		System.arraycopy(temp, 0, command, 0, temp.length);
		System.arraycopy(Data, 0, command, temp.length, Data.length);
		command[command.length - 2] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[command.length - 1] = (byte) (TRAILER & 0xFF);
		command[4] = (byte) ((Data.length + 3) & 0xFF);
		command[3] = (byte) (((Data.length + 3) >> 8) & 0xFF);
		return Sent(command);
	}

	/**
	 * ItokeepOn is sent unchanged after opcode 0x20, with zeros in bytes 5–6.
	 */
	public ComSentResult I56_DeInit(byte ItokeepOn) {
		byte[] command = new byte[11];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x2 & 0xFF);
		command[5] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) 0x0;

		command[7] = (byte) 0x20;
		command[8] = ItokeepOn;
		command[9] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[10] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * B43_Init, B43_DeSel and B43_DeInit share the one-byte-payload layout with 0xFF 0xFF in bytes
	 * 5–6. They differ only in opcode: 0x4F, 0x4B and 0x40.
	 */
	public ComSentResult B43_Init() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);

		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);
		command[7] = (byte) 0x4F;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * AFI and slots go into bytes 9 and 10, while byte 8 is never written and is sent as zero.
	 * Length 4 counts the opcode, byte 8, AFI and slots.
	 */
	public ComSentResult B43_SelREQB(byte AFI, byte slots) {
		byte[] command = new byte[13];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x4 & 0xFF);

		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);

		command[7] = (byte) 0x4E;
		command[9] = AFI;
		command[10] = slots;
		command[11] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[12] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * A PUPI that is not 4 bytes returns null rather than PARMS_ERROR, so callers of this method
	 * must handle a null result. Length 9 counts the opcode, 4 PUPI bytes and the four parameter
	 * bytes.
	 */
	public ComSentResult B43_ATTRIB(byte[] PUPI, byte param1, byte param2,
			byte param3, byte CID) {
		if (PUPI.length != 4)
			return null;

		byte[] command = new byte[18];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x9 & 0xFF);

		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);

		command[7] = (byte) 0x4C;
		// UID
		command[12] = param1;
		command[13] = param2;
		command[14] = param3;
		command[15] = CID;

		command[16] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[17] = (byte) (TRAILER & 0xFF);
		// PUPI is copied into offsets 8–11 last. param1 through CID already occupy 12–15, so
		// nothing is overwritten.
		System.arraycopy(PUPI, 0, command, 8, PUPI.length);
		return Sent(command);
	}

	public ComSentResult B43_DeSel() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);

		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);

		command[7] = (byte) 0x4B;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * The B43_SR builders share opcode 0x41 and put a second command byte at offset 8: 0x06 here,
	 * 0x0E for SR_SEL, 0x0B for SR_UID, 0x09 for SR_WB and 0x08 for SR_RB. Here offset 9 is never
	 * written and goes out as zero, counted inside length 3.
	 */
	public ComSentResult B43_SR_Init() {
		byte[] command = new byte[12];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x3 & 0xFF);
		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);
		command[7] = (byte) 0x41;
		command[8] = (byte) 0x06;
		command[10] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[11] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Same frame as B43_SR_Init, but with 0x0E at offset 8 and ChipID in the byte that B43_SR_Init
	 * leaves zero.
	 */
	public ComSentResult B43_SR_SEL(byte ChipID) {
		byte[] command = new byte[12];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x3 & 0xFF);
		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);
		command[7] = (byte) 0x41;
		command[8] = (byte) 0x0E;
		command[9] = ChipID;
		command[10] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[11] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	public ComSentResult B43_SR_UID() {
		byte[] command = new byte[11];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x2 & 0xFF);
		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);
		command[7] = (byte) 0x41;
		command[8] = (byte) 0x0B;
		command[9] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[10] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * data must be exactly 4 bytes, or PARMS_ERROR is returned and nothing is sent. blockN sits at
	 * offset 9 and the data at 10–13, giving length 7 and a 16-byte frame.
	 */
	public ComSentResult B43_SR_WB(byte blockN, byte[] data) {
		if (data.length != 4)
			return ComSentResult.PARMS_ERROR;

		byte[] command = new byte[16];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x7 & 0xFF);
		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);
		command[7] = (byte) 0x41;
		command[8] = (byte) 0x09;
		command[9] = blockN;
		System.arraycopy(data, 0, command, 10, data.length);
		command[14] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[15] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	public ComSentResult B43_SR_RB() {
		byte[] command = new byte[11];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x2 & 0xFF);
		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);
		command[7] = (byte) 0x41;
		command[8] = (byte) 0x08;
		command[9] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[10] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	public ComSentResult B43_DeInit() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);

		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);

		command[7] = (byte) 0x40;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	public ComSentResult Fel_Init() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);

		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);

		command[7] = (byte) 0x0F;
		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * timeSlots, Code1, Code2 and param go to offsets 8–11 in that order. Length 5 counts them
	 * with the opcode.
	 */
	public ComSentResult Fel_Poll(byte timeSlots, byte Code1, byte Code2,
			byte param) {
		byte[] command = new byte[14];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x5 & 0xFF);

		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);

		command[7] = (byte) 0x0E;
		command[8] = timeSlots;
		command[9] = Code1;
		command[10] = Code2;
		command[11] = param;
		command[12] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[13] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Eight-byte template, so Data starts right after opcode 0x0D at offset 8. The patched length
	 * is Data.length + 1, so 16 data bytes give 17 = 0x0011. Data may hold up to 2038 bytes before
	 * the frame outgrows writeBuff.
	 */
	public ComSentResult Fel_TNRM(byte[] Data) {
		byte[] temp = new byte[8];
		temp[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		temp[1] = (byte) (HEADER & 0xFF);
		temp[2] = (byte) CommandType.APPLICATION_COMMAND;
		temp[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		temp[4] = (byte) (0x0 & 0xFF);

		temp[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		temp[6] = (byte) (0xFF & 0xFF);

		temp[7] = (byte) 0x0D;
		byte[] command = new byte[temp.length + Data.length + 2];
		System.arraycopy(temp, 0, command, 0, temp.length);
		System.arraycopy(Data, 0, command, temp.length, Data.length);
		command[command.length - 2] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[command.length - 1] = (byte) (TRAILER & 0xFF);
		command[4] = (byte) ((Data.length + 1) & 0xFF);
		command[3] = (byte) (((Data.length + 1) >> 8) & 0xFF);
		return Sent(command);
	}

	public ComSentResult Fel_DeInit() {
		byte[] command = new byte[10];
		command[0] = (byte) (((HEADER & 0xFFFF) >> 8) & 0xFF);
		command[1] = (byte) (HEADER & 0xFF);
		command[2] = (byte) CommandType.APPLICATION_COMMAND;
		command[3] = (byte) (((0x0 & 0xFFFF) >> 8) & 0xFF);
		command[4] = (byte) (0x1 & 0xFF);

		command[5] = (byte) (((0xFFFF & 0xFFFF) >> 8) & 0xFF);
		command[6] = (byte) (0xFF & 0xFF);

		command[8] = (byte) (((TRAILER & 0xFFFF) >> 8) & 0xFF);
		command[9] = (byte) (TRAILER & 0xFF);
		return Sent(command);
	}

	/**
	 * Returns SREIAL_ERROR without touching the buffer when no port is set. Otherwise it copies
	 * the frame to the front of writeBuff and writes command.length bytes, so leftover bytes from
	 * a longer earlier frame are never sent. OK means only that write returned; no acknowledgement
	 * is read here.
	 */
	private ComSentResult Sent(byte[] command) {
		if (mSerialPort != null) {
			// Locking writeBuff stops another thread using the same instance from overwriting the
			// copy before the write finishes. Each instance has its own buffer and lock, so calls
			// through two instances are not serialized with each other even though they share the
			// static port.
			synchronized (writeBuff) {
				System.arraycopy(command, 0, writeBuff, 0, command.length);
				mSerialPort.write(writeBuff, command.length);
			}
			return ComSentResult.OK;
		} else
			return ComSentResult.SREIAL_ERROR;
	}
}

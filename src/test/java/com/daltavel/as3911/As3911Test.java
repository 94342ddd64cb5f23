package com.daltavel.as3911;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.device.serialport.SerialPort;

import org.junit.After;
import org.junit.Test;

/** The AS3911 reader library, on the serial stand-in with the reply frames each test writes. */
public class As3911Test {
	/**
	 * A status-0 reply with no data, nine bytes: 55 AA BB 00, then status 00, length bytes 00 00,
	 * then AA 55.
	 */
	private static final String OK = reply(0, "");
	private final MainClass reader = new MainClass();

	/** A reply frame in hex: header, type, status, data length (bytes 5 and 6), data, trailer. */
	static String reply(int status, String data) {
		// Bytes 5 and 6 hold the data length as n/4 and n%4, so 5 data bytes give 01 01 and 1015
		// give FD 03; from 1024 data bytes on, n/4 takes three hex digits and no longer fits one
		// byte, so data stays below that.
		int n = data.length() / 2;
		return String.format("55AABB00%02X%02X%02X%sAA55", status, n / 4, n % 4, data);
	}

	/** Connects with the given replies after the version query's. */
	private void connect(String... replies) throws Exception {
		File file = File.createTempFile("serial", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), (OK + "\n" + String.join("\n", replies) + "\n").getBytes());
		System.setProperty("standin.serial", file.getPath());
		assertTrue(reader.ConnectRaido());
	}

	@After
	public void disconnect() {
		reader.DisconectionRadio();
	}

	@Test
	public void connectsAndDisconnects() throws Exception {
		connect();
		assertTrue(reader.DisconectionRadio());
		// a command with no port
		assertEquals(-1, reader.A43_halt());
		assertEquals(-1, reader.Inventory(true, true, new ArrayList<String>()));
	}

	@Test
	public void inventoryFindsA14443ACard() throws Exception {
		// Seven zero bytes, then the UID 04A13C2B; the inventory lists only those four bytes, in
		// lowercase hex after the 14443A tag and a tab, and drops the FF.
		String card = reply(0, "00000000000000" + "04A13C2BFF");
		String[] replies = new String[48];
		replies[0] = OK;
		replies[1] = card;
		replies[2] = OK;
		replies[3] = reply(0xCC, "");
		replies[4] = OK;
		// then a card that HALT keeps failing on: it answers each REQA again
		replies[5] = OK;
		for (int i = 0; i < 21; i++) {
			replies[6 + 2 * i] = card;
			replies[7 + 2 * i] = reply(0xC6, "");
		}
		connect(replies);
		ArrayList<String> cards = new ArrayList<String>();
		assertEquals(1, reader.Inventory(true, false, cards));
		assertEquals(Arrays.asList("14443A\t04a13c2b"), cards);

		cards.clear();
		// 301000 plus the 0xC6 status gives 301198, and the card found before that failure is
		// still listed.
		assertEquals(301000 + 0xC6, reader.Inventory(true, false, cards));
		assertEquals(Arrays.asList("14443A\t04a13c2b"), cards);
	}

	@Test
	public void inventoryFinds15693Tags() throws Exception {
		// A count byte 02, then two 10-byte records of two zero bytes and an 8-byte UID; each UID
		// is listed byte-reversed, so E004010203040506 becomes 06050403020104e0.
		connect(OK, reply(0, "02" + "0000E004010203040506" + "0000E00401AABBCCDD0E"), OK);
		ArrayList<String> cards = new ArrayList<String>();
		assertEquals(1, reader.Inventory(false, true, cards));
		assertEquals(Arrays.asList("15693\t060504030201" + "04e0", "15693\t0eddccbbaa0104e0"), cards);
	}

	@Test
	public void calibrates() throws Exception {
		connect(OK, OK, OK, OK, OK, OK, OK, OK, OK, reply(0, "00"), reply(0, "08"));
		assertEquals(1, reader.measureAndCalibrate());
		assertEquals(1, reader.Cailbrate());
		// the calibration flag is set
		assertEquals(-4, reader.Cailbrate());
	}

	@Test
	public void deviceErrorIsTheStepsBasePlusItsCode() throws Exception {
		connect(reply(5, ""), OK, reply(0xCC, ""), reply(0xFC, ""));
		// Each step adds the device status, read as a number, to its own base: 104000 + 5, 300000
		// + 0xCC (204), 103000 + 0xFC (252).
		assertEquals(104005, reader.measureAndCalibrate());
		assertEquals(300204, reader.A43_config());
		assertEquals(103252, reader.Cailbrate());
		// no reply at all
		assertEquals(-2, reader.Cailbrate());
	}

	@Test
	public void configuresRequestsAndHalts14443A() throws Exception {
		// the UID holds the trailer's bytes AA 55, and padding follows it
		connect(OK, OK, reply(0, "00000000000000" + "04AA552BFF"), OK);
		assertEquals(1, reader.A43_config());
		byte[] uid = new byte[4];
		// The length bytes, not a search for AA 55, mark where the frame ends, so the UID keeps
		// those bytes.
		assertEquals(1, reader.A43_REQA(uid));
		assertArrayEquals(new byte[] {4, (byte) 0xAA, 0x55, 0x2B}, uid);
		assertEquals(1, reader.A43_halt());
	}

	@Test
	public void mifareClassicAuthenticatesReadsAndWrites() throws Exception {
		// FF 07 80 is MIFARE Classic's transport access setting; the reader decodes it to one
		// value per block, 0 for the sector's three data blocks and 1 for its trailer.
		String trailer = "FFFFFFFFFFFF" + "FF0780" + "69" + "FFFFFFFFFFFF";
		connect(OK, OK, OK, reply(0, trailer), reply(0, trailer), OK);
		byte[] key = {-1, -1, -1, -1, -1, -1};
		byte[] uid = {4, 1, 2, 3};
		byte[] data = new byte[16];
		byte[] access = new byte[4];
		assertEquals(1, reader.MF_AuthenticateA((byte) 0, key, uid, data, access));
		assertArrayEquals(new byte[] {0, 0, 0, 1}, access);

		byte[] block = new byte[16];
		byte[] blockAccess = new byte[4];
		assertEquals(1, reader.MF_Read1Block((byte) 3, block, blockAccess));
		// Block 3 is the sector trailer, read from a reply with the same bytes as during
		// authentication, so it equals data.
		assertArrayEquals(data, block);
		assertArrayEquals(new byte[] {0, 0, 0, 1}, blockAccess);

		// the access bits are written back as the same three trailer bytes
		byte[] written = new byte[16];
		assertEquals(1, reader.MF_Write1Block((byte) 3, written, new byte[] {0, 0, 0, 1}));
		assertArrayEquals(new byte[] {(byte) 0xFF, 0x07, (byte) 0x80}, Arrays.copyOfRange(written, 6, 9));
	}

	@Test
	public void ultralightReadsAndWrites() throws Exception {
		connect(reply(0, "000102030405060708090A0B0C0D0E0F"), OK);
		byte[] pages = new byte[16];
		// Four 4-byte pages come back as one 16-byte buffer.
		assertEquals(1, reader.MFU_Read4P((byte) 4, pages));
		assertEquals(0x0F, pages[15]);
		assertEquals(1, reader.MFU_Write1P((byte) 4, new byte[] {1, 2, 3, 4}));
		// one page is 4 bytes
		assertEquals(-1, reader.MFU_Write1P((byte) 4, new byte[5]));
	}

	@Test
	public void tag15693ConfiguresSelectsReadsWritesAndTransfers() throws Exception {
		connect(OK, OK, reply(0, "01" + "0000E004010203040506"),
				reply(0, "000F" + "E004010203040506" + "01" + "02" + "1B" + "03" + "07"),
				reply(0, "00" + "AABBCCDD"), OK, OK);
		assertEquals(1, reader.I56_config((byte) 0));
		ArrayList<I56Card> cards = new ArrayList<I56Card>();
		assertEquals(1, reader.I56_Inv(cards));
		I56Card card = cards.get(0);
		assertArrayEquals(new byte[] {(byte) 0xE0, 4, 1, 2, 3, 4, 5, 6}, card.uid);

		assertEquals(1, reader.I56_GetPICC(card));
		assertEquals(0x0F, card.Info_flags);
		assertEquals(1, card.DSFID);
		assertEquals(2, card.AFI);
		// The reply's 1B and 03 give 0x1C blocks of 4 bytes, since ISO 15693 system information
		// stores both as one less than the value.
		assertEquals(0x1C, card.Number);
		assertEquals(4, card.size);

		byte[] block = new byte[4];
		assertEquals(1, reader.I56_Read1B(card, (byte) 0, block));
		assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD}, block);
		// the buffer must match the block size
		assertEquals(-1, reader.I56_Read1B(card, (byte) 0, new byte[8]));
		assertEquals(1, reader.I56_Write1B(card, (byte) 0, block));
		// A raw ISO 15693 request, flags 02, command 20 (read single block), block 00, sent as
		// given.
		assertEquals(1, reader.I56_Transfer(new byte[] {0x02, 0x20, 0x00}));
	}

	@Test
	public void loopBufJoinsASplitFrameAndDropsBadBlocks() {
		LoopBuf buf = new LoopBuf();
		byte[] frame = hex(reply(0, "0102030405"));
		// Six bytes end before the length bytes are complete, so no package comes out until the
		// rest of the frame arrives.
		assertNull(buf.Add(Arrays.copyOfRange(frame, 0, 6)));
		Package pack = buf.Add(Arrays.copyOfRange(frame, 6, frame.length));
		assertEquals("OK", pack.commStatus);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, pack.playload);

		// the length bytes say 4 data bytes, the frame holds 2
		byte[] bad = hex("55AABB00000100" + "0102" + "AA55");
		// The bad frame is dropped and the OK after it still parses, so one bad block does not
		// stall the buffer.
		assertNull(buf.Add(bad));
		assertFalse(buf.Add(hex(OK)) == null);

		// an end right after the header, too short to hold the length bytes
		assertNull(buf.Add(hex("55AAAA55")));
		assertFalse(buf.Add(hex(OK)) == null);
	}

	@Test
	public void loopBufKeepsAFrameThatRunsPastTheEndOfItsArray() {
		LoopBuf buf = new LoopBuf();
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < 1015; i++) {
			data.append(String.format("%02X", i & 0xFF));
		}
		byte[] frame = hex(reply(0, data.toString()));
		// 1015 data bytes plus 7 header and 2 trailer bytes.
		assertEquals(1024, frame.length);
		// the array holds 200 KiB: after 199 such frames, 1024 bytes are left before its end
		for (int i = 0; i < 199; i++) {
			assertFalse(buf.Add(frame) == null);
		}
		byte[] ok = hex(OK);
		byte[] head = Arrays.copyOf(ok, ok.length + 1020);
		System.arraycopy(frame, 0, head, ok.length, 1020);
		// 199 × 1024 = 203776 bytes leave 1024 of the 204800; the 9-byte OK and the next frame's
		// first 1015 bytes fill them, and its next 5 bytes run past the array's end.
		assertEquals("OK", buf.Add(head).commStatus);
		// the frame's last 4 bytes, padded to just fill what the 1020 unread bytes leave free
		byte[] rest = new byte[200 * 1024 - 1020];
		System.arraycopy(frame, 1020, rest, 0, 4);
		// The payload, bytes 7 to 1021 of the frame, is read across the wrap.
		assertArrayEquals(Arrays.copyOfRange(frame, 7, 1022), buf.Add(rest).playload);
	}

	@Test
	public void framesCarryTheirBlockAndOpcodeAndCountTheirPayload() {
		final List<byte[]> sent = new ArrayList<byte[]>();
		CommandFun fun = new CommandFun(new SerialPort() {
			@Override
			public synchronized int write(byte[] buffer, int length) {
				sent.add(Arrays.copyOf(buffer, length));
				return length;
			}
		});
		fun.MF_AuthB((byte) 8, new byte[6], (byte) 4, new byte[4]);
		fun.MF_DeInit((byte) 1);
		fun.B43_SelREQB((byte) 0, (byte) 1);
		fun.Fel_Poll((byte) 0, (byte) 0xFF, (byte) 0xFF, (byte) 0);
		// MF_AuthB puts its block number, 8, at byte 8; Fel_Poll's opcode 0x0E is at byte 7.
		assertEquals(8, sent.get(0)[8]);
		assertEquals(0x0E, sent.get(3)[7]);
		// Outgoing frames carry a big-endian 16-bit length, unlike replies, which split it as n/4
		// and n%4 in bytes 5 and 6.
		for (byte[] frame : sent) {
			// 7 header bytes, the payload, 2 trailer bytes; bytes 3-4 give the payload's length
			assertEquals(frame.length - 9, (frame[3] & 0xFF) << 8 | (frame[4] & 0xFF));
		}
	}

	/**
	 * Two hex digits per byte; an odd last digit is ignored.
	 */
	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}

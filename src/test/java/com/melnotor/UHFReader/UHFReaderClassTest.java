package com.melnotor.UHFReader;

import static com.melnotor.FakeModule.bytes;
import static com.melnotor.FakeModule.hex;
import static org.junit.Assert.*;

import com.melnotor.FakeModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class UHFReaderClassTest {
	/** Plays the module: frames are 68 01 FE 68, length, command bytes, CRC, 0D. */
	static class Module extends FakeModule {
		Module() throws IOException {}

		protected byte[] readFrame(DataInputStream in) throws IOException {
			byte[] head = new byte[6];
			in.readFully(head);
			int len = (head[4] & 0xFF) << 8 | head[5] & 0xFF;
			byte[] frame = Arrays.copyOf(head, len + 4);
			in.readFully(frame, 6, len - 2);
			return frame;
		}

		protected int code(byte[] frame) {
			return frame[6] & 0xFF;
		}
	}

	static final byte[] EPC = bytes(0xE2, 0x00, 0x34, 0x12, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08);
	static final byte[] PASSWORD = bytes(0x11, 0x22, 0x33, 0x44);
	static final byte[] DATA = bytes(0xCA, 0xFE, 0xBA, 0xBE);

	Module module;
	UHFReaderClass reader = new UHFReaderClass();
	final LinkedBlockingQueue<List<?>> got = new LinkedBlockingQueue<>();
	final UHFReaderClass.OnEPCsListener epcs = got::add;

	@After
	public void tearDown() throws IOException {
		if (reader.bConnected) reader.DisConnect();
		if (module != null) module.close();
	}

	void connect() throws Exception {
		module = new Module();
		module.replies.put(0x00, frame(0x00, 0));
		module.replies.put(0x01, frame(0x01, 0));
		assertEquals(0, reader.Connect());
	}

	static byte[] concat(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof byte[]) out.write((byte[])part, 0, ((byte[])part).length);
			else out.write((Integer)part);
		}
		return out.toByteArray();
	}

	/** A frame around the command bytes, with CRC-16/CCITT (0x1021, from 0xFFFF) over length and command. */
	static byte[] frame(Object... command) {
		byte[] cmd = concat(command);
		byte[] body = concat((cmd.length + 5) >> 8, (cmd.length + 5) & 0xFF, cmd);
		int crc = 0xFFFF;
		for (byte b : body)
			for (int bit = 7; bit >= 0; bit--) {
				boolean feedback = ((crc >> 15) ^ (b >> bit & 1)) != 0;
				crc = (crc << 1) & 0xFFFF;
				if (feedback) crc ^= 0x1021;
			}
		return concat(bytes(0x68, 0x01, 0xFE, 0x68), body, crc >> 8, crc & 0xFF, 0x0D);
	}

	/** Sends a command through job, the module answering its code with status; checks the frame sent. */
	int call(byte[] command, int status, IntSupplier job) throws Exception {
		module.replies.put(command[0] & 0xFF, frame(command[0] & 0xFF, status));
		int result = job.getAsInt();
		assertArrayEquals(frame(command), module.next(command[0] & 0xFF));
		return result;
	}

	/** An inventory frame of the first format: 12-byte IDs, each followed by its frequency. */
	static byte[] inventory(int frequency1, int frequency2) {
		return frame(0x80, 0x01, 0x00, 2, EPC, frequency1, DATA, DATA, DATA, frequency2);
	}

	@Test
	public void connectHandshakesAndDisconnectStopsReadingAndCloses() throws Exception {
		connect();
		assertArrayEquals(bytes(0x68, 0x01, 0xFE, 0x68, 0x00, 0x06, 0x00, 0x66, 0x3A, 0x0D), module.next(0x00));
		assertEquals(0, call(bytes(0x8F), 0, () -> reader.TirggerStart(epcs)));
		module.replies.put(0x88, frame(0x88, 0));
		assertEquals(0, reader.DisConnect());
		module.next(0x88);
		assertArrayEquals(frame(0x01), module.next(0x01));
		Thread.sleep(300);
		assertTrue(module.lineClosed);
	}

	@Test
	public void setPowerFailsWhereTheSysfsNodeIsMissing() {
		assertEquals(-1, reader.SetPower(true));
	}

	@Test
	public void settingsAreSentAndAnswered() throws Exception {
		connect();
		assertEquals(0, call(bytes(0x8F), 0, () -> reader.Reset(true)));
		assertEquals(0, call(bytes(0x88), 0, () -> reader.Reset(false)));
		assertEquals(0, call(bytes(0x28, 0x01), 0, reader::Halt));
		assertEquals(0, call(bytes(0x38, 0x02), 0, () -> reader.SetReaderMode(2)));
		assertEquals(2, reader.ReaderMode);
		assertEquals(2, call(bytes(0x39), 2, reader::GetReaderMode));
		assertEquals(0, call(bytes(0x20, 0x05), 0, () -> reader.SetRFAttenuation(5)));
		assertEquals(0xC7, call(bytes(0x21), 0xC7, reader::GetRFAttenuation));
		byte[] mask = new byte[19];
		mask[0] = 0x17;
		mask[1] = (byte)0x80;
		mask[2] = 0x40;
		mask[18] = 0x01;
		assertEquals(0, call(mask, 0, () -> reader.SetFrequency(new int[] {1, 10, 144, 0, 2})));
		assertEquals(0, call(bytes(0x18, 49), 0, () -> reader.SetFrequency(49)));
		assertEquals(7, call(bytes(0x19), 7, reader::GetFrequency));
		assertEquals(0, call(bytes(0x86), 0, () -> reader.SetRF(true)));
		assertEquals(0, call(bytes(0x87), 0, () -> reader.SetRF(false)));
		assertEquals(1, call(bytes(0x34, 15), 0, () -> reader.SetQValue(15)));
		assertEquals(4, call(bytes(0x35), 4, reader::GetQValue));
		module.replies.clear();
		CompletableFuture<Integer> split = CompletableFuture.supplyAsync(reader::GetQValue);
		module.next(0x35);
		byte[] reply = frame(0x35, 4);
		module.send(Arrays.copyOf(reply, 5));
		Thread.sleep(100);
		module.send(Arrays.copyOfRange(reply, 5, reply.length));
		assertEquals(4, (int)split.get());
	}

	@Test
	public void triggeredReadingDeliversTagsOfBothFrameFormats() throws Exception {
		connect();
		assertEquals(0, call(bytes(0x8F), 0, () -> reader.TirggerStart(epcs)));
		module.send(inventory(5, 6));
		assertEquals(Arrays.asList(hex(EPC), hex(concat(DATA, DATA, DATA))), got.poll(5, TimeUnit.SECONDS));
		byte[] id = Arrays.copyOf(DATA, 8);
		module.send(frame(0x80, 0x02, 0, 5, new byte[7], 1, id, 0, 0));
		assertEquals(Arrays.asList(hex(id)), got.poll(5, TimeUnit.SECONDS));
		assertEquals(0, call(bytes(0x88), 0, reader::TriggerStop));
	}

	@Test
	public void triggeredFrequencyReadingDeliversFrequenciesAndRawFramesAbove144() throws Exception {
		connect();
		LinkedBlockingQueue<byte[]> raw = new LinkedBlockingQueue<>();
		reader.mSerialDataListener = (data, index, len) -> raw.add(Arrays.copyOfRange(data, index, index + len));
		assertEquals(0, call(bytes(0x8F), 0, () -> reader.TirggerStart((UHFReaderClass.OnFrequencysListener)got::add)));
		module.send(inventory(20, 150));
		assertEquals(Arrays.asList(20, 150), got.poll(5, TimeUnit.SECONDS));
		assertArrayEquals(inventory(20, 150), raw.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void readEPCsReturnsOneInventoryOrHandsItToTheListener() throws Exception {
		connect();
		module.replies.put(0x80, inventory(5, 6));
		assertEquals(Arrays.asList(hex(EPC), hex(concat(DATA, DATA, DATA))), reader.ReadEPCs());
		assertArrayEquals(frame(0x80), module.next(0x80));
		module.replies.clear();
		assertEquals(0, reader.ReadEPCs(epcs));
		module.next(0x80);
		module.send(inventory(5, 6));
		assertEquals(Arrays.asList(hex(EPC), hex(concat(DATA, DATA, DATA))), got.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void tagMemoryAndStateCommands() throws Exception {
		connect();
		byte[] oldEpc = concat(DATA, DATA, DATA);
		byte[] none = new byte[4];
		assertEquals(0, call(concat(0x81, oldEpc, PASSWORD, 2, 6, EPC), 0,
				() -> reader.Write6CEPC(oldEpc, EPC, PASSWORD, 6, 2)));
		assertEquals(0, call(concat(0x82, EPC, 3, PASSWORD, 0xFF, 2, DATA), 0,
				() -> reader.Write6CUserData(EPC, PASSWORD, 0xFF, 2, DATA)));
		assertEquals(0, call(concat(0x91, EPC, 3, PASSWORD, 0x01, 0x23, 2, DATA), 0,
				() -> reader.Write6CUserData(EPC, PASSWORD, 0x123, 2, DATA)));
		module.replies.put(0x83, frame(0x83, DATA));
		assertArrayEquals(DATA, reader.Read6CUserData(EPC, 0x10, 2));
		assertArrayEquals(frame(0x83, EPC, 3, none, 0x10, 2), module.next(0x83));
		assertArrayEquals(DATA, reader.Read6CTID(EPC, 0, 2));
		assertArrayEquals(frame(0x83, EPC, 2, none, 0, 2), module.next(0x83));
		module.replies.put(0x90, frame(0x90, DATA));
		assertArrayEquals(DATA, reader.Read6CUserData(EPC, 0x123, 2));
		assertArrayEquals(frame(0x90, EPC, 3, none, 0x01, 0x23, 2), module.next(0x90));
		assertEquals(0, call(concat(0x89, EPC, 3, PASSWORD, 1), 0,
				() -> reader.Set6CLockState(EPC, (byte)3, PASSWORD, (byte)1)));
		assertEquals(0, call(concat(0xF2, EPC, 1, PASSWORD, DATA), 0,
				() -> reader.Set6CPassword(EPC, (byte)1, PASSWORD, DATA)));
		assertEquals(0, call(concat(0x8A, EPC, PASSWORD), 0, () -> reader.Kill6CTag(EPC, PASSWORD)));
	}

	@Test
	public void hexStringBecomesBytes() {
		assertArrayEquals(bytes(0xA0, 0xFF), UHFReaderClass.HexString2Bytes("A0FF"));
		assertArrayEquals(bytes(0x0B), UHFReaderClass.HexString2Bytes("0bc"));
	}

	@Test
	public void argumentsOutOfRangeAreRejectedBeforeSending() {
		assertEquals(-2, reader.SetReaderMode(1));
		assertEquals(-2, reader.SetRFAttenuation(20));
		assertEquals(-2, reader.SetFrequency((int[])null));
		assertEquals(-2, reader.SetFrequency(50));
		assertEquals(-2, reader.SetQValue(16));
		assertEquals(-5, reader.Write6CEPC(new byte[11], EPC, PASSWORD, 6, 0));
		assertEquals(-5, reader.Write6CUserData(EPC, PASSWORD, 0x10000, 2, DATA));
		assertEquals(-5, reader.Write6CUserData(EPC, PASSWORD, 0, 3, DATA));
		assertEquals(-5, reader.Set6CPassword(EPC, (byte)0, PASSWORD, new byte[3]));
		assertEquals(-5, reader.Kill6CTag(new byte[11], PASSWORD));
		assertNull(reader.Read6CUserData(new byte[11], 0, 2));
	}

	@Test
	public void commandsFailOnNonzeroStatusOtherEchoOrNoReply() throws Exception {
		connect();
		assertEquals(-1, call(bytes(0x86), 1, () -> reader.SetRF(true)));
		assertEquals(-1, call(bytes(0x34, 3), 1, () -> reader.SetQValue(3)));
		byte[] write = concat(0x81, EPC, PASSWORD, 0, 0);
		assertEquals(-1, call(write, 1, () -> reader.Write6CEPC(EPC, EPC, PASSWORD, 0, 0)));
		assertEquals(-2, call(write, 2, () -> reader.Write6CEPC(EPC, EPC, PASSWORD, 0, 0)));
		assertEquals(-3, call(write, 9, () -> reader.Write6CEPC(EPC, EPC, PASSWORD, 0, 0)));
		assertEquals(-2, call(concat(0x89, EPC, 3, PASSWORD, 0), 5,
				() -> reader.Set6CLockState(EPC, (byte)3, PASSWORD, (byte)0)));
		module.replies.put(0x87, frame(0x86, 0));
		assertEquals(-1, reader.SetRF(false));
		module.replies.clear();
		assertEquals(-1, reader.GetQValue());
	}

	@Test
	public void framesWithABadCrcAreDropped() throws Exception {
		connect();
		assertEquals(0, call(bytes(0x8F), 0, () -> reader.TirggerStart(epcs)));
		byte[] bad = frame(0x80, 0x01, 0x00, 1, DATA, DATA, DATA, 5);
		bad[bad.length - 2] ^= 1;
		module.send(bad);
		module.send(frame(0x80, 0x01, 0x00, 1, EPC, 5));
		assertEquals(Arrays.asList(hex(EPC)), got.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void connectFailsWithoutALineOrAHandshake() throws Exception {
		assertEquals(-1, reader.Connect());
		module = new Module();
		module.replies.put(0x00, frame(0x00, 1));
		assertEquals(-2, reader.Connect());
		module.next(0x00);
		Thread.sleep(300);
		assertTrue(module.lineClosed);
	}
}

/*
 * Drives a tag reader module on serial port /dev/ttySAC2: it switches module power through a sysfs
 * file, sends framed commands and decodes framed replies. Each frame is 0xFF, a length byte, an
 * opcode, data and a two-byte CRC that Send appends with M6e_Crc. After Connect, a background
 * ReadThread does all reading: it sends opcode 0x22 frames to AnalyseEPC, which decodes EPCs, TIDs
 * or frequencies for the listeners, and hands any other awaited reply to Query through RecvCMDBuf,
 * iCMDReplyLen and bCMDReply. Command methods fill the shared SendCMDBuf, call the synchronized
 * Query, then check the reply's opcode and two status bytes.
 */
package com.melnotor.M6e;

import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class M6eReader
{
	private static M6eReader mUHFReader = null;

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static M6eReader GetUHFReader()
	{
		if (mUHFReader == null) mUHFReader = new M6eReader();
		return mUHFReader;
	}

	/**
	 * Records the last power state written successfully by SetPower.
	 */
	private boolean			bPowerOn  = false;
	private boolean			bConnected = false;
	/**
	 * Stays null until Connect opens the port; SendCmd, Send, Query and FlushSerial all go through
	 * it.
	 */
	private volatile SerialPort   mSerialPort = null;
	private volatile InputStream  mInputStream   = null;
	/**
	 * Receives the copy of an awaited reply from the read thread; a frame never exceeds 262 bytes.
	 */
	private byte[]                RecvCMDBuf     = new byte[1024];
	/**
	 * Built in place by every command method, with byte 0 kept at 0xFF; the largest frame, 62
	 * channels in SetFrequency, needs 3 + 248 + 2 = 253 bytes.
	 */
	private byte[]                SendCMDBuf     = new byte[600];
	/**
	 * Also the lock shared by the read thread and TriggerStop; it is assigned only in the
	 * constructor, which locking on it relies on.
	 */
	private volatile ArrayList<String>  Tags = null;
	private volatile ArrayList<Integer> Frequencys = null;
	/**
	 * Chooses the AnalyseEPC branch: frequency decoding when true, tag decoding when false.
	 */
	private boolean                     bTestFrequencyOnly  = false;
	/**
	 * Set by the public TirggerStart methods and cleared by TriggerStop; a repeated start only
	 * swaps listeners, and DisConnect sends the stop frame only when this is set.
	 */
	private volatile boolean			bTriggerStarted      = false;
	/**
	 * While true, the read thread hands over a reply whose opcode matches SendCMDBuf[2]; Query
	 * raises it before sending and lowers it on every exit.
	 */
	private volatile boolean			bNeedCMDReply        = false;
	/**
	 * Raised by the read thread only after RecvCMDBuf and iCMDReplyLen are written, so Query sees
	 * both once it sees this flag.
	 */
	private volatile boolean			bCMDReply = false;
	private volatile int  	            iCMDReplyLen = 0;
	volatile boolean        NeedEPCReply=false;
	private ReadThread              mReadThread = null;
	/**
	 * Set by ReadThread.run on entry and cleared on exit; Query uses it to choose between waiting
	 * for the thread and reading the port itself.
	 */
	private volatile boolean        bReadThreadRunning   = false;
	private volatile boolean        ToStopReadThread = false;
	private final static String TAG="UHFReaderClass";

	/**
	 * Selects which callback AnalyseEPC uses: onEPCsRecv with the batched list, or
	 * onEPCsWithTIDRecv for each read.
	 */
	private boolean bWithTID=false;

	/**
	 * Both methods are called on the read thread, inside the lock on Tags.
	 */
	public interface OnEPCsListener
	{
		void onEPCsRecv(ArrayList<String> Tags);
		void onEPCsWithTIDRecv(String epc,String tid);
	};
	volatile OnEPCsListener  mOnEPCsListener = null;

	private interface OnFrequencysListener
	{
		void onFrqsRecv(ArrayList<Integer> Tags);
	};
	volatile OnFrequencysListener mOnFrqsListener = null;

	private interface OnSerialDataListener
	{
		void onDataRecv(byte[] Data, int Index, int Len);
	};
	private OnSerialDataListener  mSerialDataListener = null;

	/**
	 * Runs until interrupted or ToStopReadThread is set, reading one frame per pass and sorting it
	 * by opcode.
	 */
	private class ReadThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			bReadThreadRunning = true;
			// A length byte of at most 255 plus 7 bytes of header, opcode, status and CRC gives a
			// largest frame of 262 bytes.
			byte[] BytesFromReader=new byte[262];
			// Discards bytes already waiting, so the first frame read starts at a header.
			FlushSerial();
			while(!Thread.currentThread().isInterrupted() && !ToStopReadThread )
			{
                try
                {
                	Thread.sleep(1);
					// A non-zero result means no complete frame within Read's one-second limit or
					// a first byte other than 0xFF; the loop simply tries again.
					int Result = Recv(BytesFromReader);
                	if(Result!=0)
                		continue;
					Log.d("rec", Bytes2HexString(BytesFromReader, 50));
					// A 0x22 frame with status bytes 05 04 is dropped without analysis.
					if(BytesFromReader[2]==(byte)0x22&&BytesFromReader[3]==5&&BytesFromReader[4]==4) continue;
                	if(BytesFromReader[2]==(byte)0x22)
                	{
                		// Holding the Tags lock keeps TriggerStop from clearing the lists while a
                		// frame is decoded and delivered.
                		synchronized(Tags)
                		{
                			AnalyseEPC(BytesFromReader, Tags, Frequencys);
                		}
                	}
                	else if(bNeedCMDReply&&SendCMDBuf[2]==BytesFromReader[2])
                	{
                		// Copies the frame with its CRC, buf[1]+7 bytes, so AnalyseEPC can check it;
                		// the length handed over leaves the CRC out, so a reply with no data gives
                		// 5, which is what the setters check for. Only a reply whose opcode matches
                		// SendCMDBuf[2] is handed over while a Query waits; other replies are dropped.
                		for(int i=0;i<(BytesFromReader[1]&0xFF)+7;i++ )
                			RecvCMDBuf[i] = BytesFromReader[i];
                			Log.d("rec_toReccmdbuf", Bytes2HexString(RecvCMDBuf,80));
                		    iCMDReplyLen = (BytesFromReader[1]&0xFF)+5;
                		    // Written last, after the volatile iCMDReplyLen, so the waiting Query
                		    // also sees the finished RecvCMDBuf.
                		    bCMDReply = true;
                	}
                }
				catch (InterruptedException e) {
					// Restores the interrupt flag so the loop condition sees it and the thread
					// ends.
					Thread.currentThread().interrupt();
				}
                catch (Exception e)
                {
                	// Any exception from one frame is logged and the loop moves on to the next
                	// frame.
                	Log.e(TAG, "frame handling failed", e);
                }
			}
    		bReadThreadRunning = false;
		}
	}

	/**
	 * Starts a thread only when none reports running, so repeated Connect calls do not start a
	 * second reader.
	 */
	private void StartReadThread()
	{
		ToStopReadThread = false;
		if(!bReadThreadRunning)
		{
			mReadThread = new ReadThread();
			mReadThread.start();
			try {
				// Gives run() time to set bReadThreadRunning; otherwise a Query right after could
				// read the port itself alongside the thread.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Sets the stop flag, interrupts the sleep and waits at most 5 seconds for the thread; errors
	 * during the join are ignored.
	 */
	private void TerminateReadThread()
	{
		ToStopReadThread = true;
		try
		{
			if(mReadThread!=null)
			{
				mReadThread.interrupt();
				mReadThread.join(5000);
			}
		}catch(Exception e){}
	}


	public M6eReader()
	{
		mSerialPort   = null;
		mReadThread = null;
		Tags          = new ArrayList<String>();
		Frequencys    = new ArrayList<Integer>();
		SendCMDBuf[0] = (byte)0xFF;
		SendCMDBuf[1] = 0;
		SendCMDBuf[2] = 0;
	}

	/**
	 * Writes '1' or '0' to the sysfs power file; returns 0 on success and -1 when the file cannot
	 * be opened or written, leaving bPowerOn unchanged then.
	 */
	public int SetPower(boolean OnOrOff){
		FileOutputStream file = null;
		int ret = -1;
		try {
			file = new FileOutputStream("/sys/devices/platform/c110sysfs/rfid_power");
		}catch(FileNotFoundException e1){
			return -1;
		}
		if(file!=null){
				try
				{
					if(OnOrOff)
					{
						file.write('1');
						bPowerOn = true;
					}
					else
					{
						file.write('0');
						bPowerOn = false;
					}
					ret = 0;
				}
				catch(Exception e){
					ret = -1;
				}

				try{
					file.close();
				}catch(Exception e){

				}
			}

		return ret;
	}
	/**
	 * Opens the port, starts the reader, powers the module and then runs init; the sequence takes
	 * a little over two seconds.
	 */
	public int Connect() throws InterruptedException {
		try
		{
			if(mSerialPort == null)
			{
				// Opens at 115200 baud; an already open port is kept and its input stream is read
				// again.
				mSerialPort = new SerialPort(new File("/dev/ttySAC2"), 115200, 0);
			}
			mInputStream  = mSerialPort.getInputStream();
		} catch (Exception e) {
			// On any failure the half-open port is closed and dropped, so a later Connect starts
			// afresh.
			if(mSerialPort!=null)
				mSerialPort.close();
			mSerialPort = null;
			return -1;
		}

		StartReadThread();

		SetPower(true);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// init sends raw frames while bNeedCMDReply is false, so the read thread drops their
		// replies unless they carry opcode 0x22.
		init();
		return 0;
	}

	/**
	 * Stops continuous reading while the port is still open, then ends the thread, cuts power and
	 * closes the port; it returns 0 in every case.
	 */
	public int DisConnect()
	{
		if(bTriggerStarted)
			TriggerStop();
		TerminateReadThread();

		SetPower(false);

		if (mSerialPort != null)
		{
			mSerialPort.close();
			mSerialPort = null;
		}

		bConnected = false;
		return 0;
	}

	/**
	 * Starts continuous reading in EPC-only mode; when already started it just replaces the
	 * listener without sending anything.
	 */
	public int TirggerStart(OnEPCsListener listen)
	{
		if(bTriggerStarted)
		{
			bTestFrequencyOnly = false;
			mOnEPCsListener = listen;
			mOnFrqsListener = null;
			return 0;
		}
		bWithTID=false;
		byte[] continue_reading_test = { (byte)0xff,0x10,0x2f,0x00,0x00,0x01,0x22,0x00,0x00,0x05,0x07,0x22,0x10,0x00,0x1b,0x03,(byte)0xe8,0x01,(byte)0xff,(byte)0xdd,0x2b};
		// SendCmd writes the array unchanged, so its last two bytes must already hold the frame's
		// CRC.
		SendCmd(continue_reading_test);
		Log.d("tag_reading",Bytes2HexString(continue_reading_test,continue_reading_test.length));

		bTriggerStarted = true;

		bTestFrequencyOnly = false;
		// Frames decoded before this assignment stay in Tags and reach the listener with the next
		// frame after it.
		mOnEPCsListener = listen;
		mOnFrqsListener = null;
		return 0;
	}

	/**
	 * Like the one-argument form, but TID selects between two fixed frames and sets which callback
	 * AnalyseEPC uses.
	 */
	public int TirggerStart(OnEPCsListener listen,boolean TID)
	{
		if(bTriggerStarted)
		{
			bTestFrequencyOnly = false;
			mOnEPCsListener = listen;
			mOnFrqsListener = null;
			return 0;
		}
		bWithTID=TID;
		byte[] continue_reading_EPC = { (byte)0xff,0x10,0x2f,0x00,0x00,0x01,0x22,0x00,0x00,0x05,0x07,0x22,0x10,0x00,0x1b,0x03,(byte)0xe8,0x01,(byte)0xff,(byte)0xdd,0x2b};
		byte[] continue_reading_TIDEPC = { (byte)0xff,0x1c,0x2f,0x00,0x00,0x01,0x22,0x00,0x00,0x05,0x13,0x22,0x10,0x00,0x1f,0x03,(byte)0xe8,0x01,(byte)0xff,0x01,0x09,0x28,0x03,(byte)0xe8,0x00,0x02,0x00,0x00,0x00,0x00,0x00,0x1b,0x2c};
		if(bWithTID){
			SendCmd(continue_reading_TIDEPC);
			Log.d("tag_reading",Bytes2HexString(continue_reading_TIDEPC,continue_reading_TIDEPC.length));
		}
		else{
			SendCmd(continue_reading_EPC);
			Log.d("tag_reading",Bytes2HexString(continue_reading_EPC,continue_reading_EPC.length));
		}

		bTriggerStarted = true;
		bTestFrequencyOnly = false;
		mOnEPCsListener = listen;
		mOnFrqsListener = null;
		return 0;
	}

	/**
	 * Switches to frequency mode, in which AnalyseEPC reports a 24-bit value from each frame to
	 * the frequency listener.
	 */
	private int TirggerStart(OnFrequencysListener listen)
	{
		if(bTriggerStarted)
		{

			bTestFrequencyOnly = true;
			mOnEPCsListener = null;
			mOnFrqsListener = listen;
			return 0;
		}

		byte[] reading_Fre={ (byte)0xff,0x10,0x2f,0x00,0x00,0x01,0x22,0x00,0x00,0x05,0x07,0x22,0x10,0x00,0x1b,0x03,(byte)0xe8,0x00,0x08,(byte)0xdc,(byte)0xdc};             //for test 环境频率
		SendCmd(reading_Fre);
		Log.d("tag_reading",Bytes2HexString(reading_Fre,reading_Fre.length));
		// Leaves bTriggerStarted false, so DisConnect will not send the stop frame for this mode
		// and a second call sends the start frame again.
		bTriggerStarted = false;

		bTestFrequencyOnly = true;
		mOnEPCsListener = null;
		mOnFrqsListener = listen;
		return 0;
	}


	/**
	 * Sends the fixed stop frame, detaches both listeners and empties the pending lists under the
	 * same lock the read thread uses.
	 */
	public int TriggerStop()
	{
		byte[] stop_continue_reading={(byte)0xff,0x03,0x2f,0x00,0x00,0x02,0x5e,(byte)0x86};
		SendCmd(stop_continue_reading);
		bTestFrequencyOnly = false;
		mOnEPCsListener = null;
		mOnFrqsListener = null;
		synchronized(Tags)
		{
			Tags.clear();
			Frequencys.clear();
		}

		bTriggerStarted = false;
		return 0;
	}

	/**
	 * Returns -2 for a null, empty or over-long list, -1 for a failed or non-zero reply, 0 on
	 * success.
	 */
	public int SetFrequency(int[] Channels)
	{
		if(Channels==null||Channels.length==0)
			return -2;
		// 62 channels of 4 bytes give 248 data bytes, which fits in the single length byte.
		if(Channels.length>62)
			return -2;
		SendCMDBuf[0] = (byte)0xFF;
		SendCMDBuf[1] = (byte)(Channels.length*4);
		SendCMDBuf[2] = (byte) 0x95;
		for(int i=0;i<Channels.length;i++)
		{
			// Each channel is a zero byte then 24 bits big-endian: 915250 becomes 00 0D F7 32.
			SendCMDBuf[3+i*4]=0;
			SendCMDBuf[4+i*4]=(byte)(Channels[i]/256/256&0xFF);
			SendCMDBuf[5+i*4]=(byte)(Channels[i]/256&0xFF);
			SendCMDBuf[6+i*4]=(byte)(Channels[i]&0xFF);
		}
		int[] RecvCMDLen = new int[1];
		// The length passed counts the opcode plus data; a 200 ms timeout lets Query wait up to
		// 1.2 seconds.
		int Result = Query(1+Channels.length*4, RecvCMDLen,200,false,false);
		// A reply carrying no data gives a length of 5; anything else counts as failure.
		if(Result!=0||RecvCMDLen[0]!=5)
			return -1;
		if(RecvCMDBuf[2]==SendCMDBuf[2])
		{
			// Bytes 3 and 4 of a reply are its status, and both must be zero for success.
			if(RecvCMDBuf[3]==0&&RecvCMDBuf[4]==0)
				return 0;
			else
				return -1;
		}
		else
			return -1;
	}

	public int SetM6eFrequencyRegion(int regionCode)
	{
		// The region code must fit in the one data byte.
		if(regionCode>255 || regionCode<0)
			return -2;
		SendCMDBuf[0]=(byte)0xFF;
		SendCMDBuf[1]=0x01;
		SendCMDBuf[2]=(byte)0x97;
		SendCMDBuf[3]=(byte)regionCode;

		int[] RecvCMDLen = new int[1];
		int Result = Query(2, RecvCMDLen,200,false,false);
		if(Result!=0||RecvCMDLen[0]!=5)
			return -1;
		if(RecvCMDBuf[2]==SendCMDBuf[2])
		{
			if(RecvCMDBuf[3]==0&&RecvCMDBuf[4]==0)
				return 0;
			else
				return -1;
		}
		else
			return -1;
	}

	/**
	 * Sends one fixed byte then the low bytes of parameter and value, so a value of 0x1FF goes out
	 * as 0xFF.
	 */
	public int SetM6eProtocolConfig(int parameter, int value)
	{
		SendCMDBuf[0]=(byte)0xFF;
		SendCMDBuf[1]=0x03;
		SendCMDBuf[2]=(byte)0x9B;
		SendCMDBuf[3]=0x05;
		SendCMDBuf[4]=(byte)parameter;
		SendCMDBuf[5]=(byte)value;
		int[] RecvCMDLen = new int[1];
		int Result = Query(4, RecvCMDLen,200,false,false);
		if(Result==0&&RecvCMDLen[0]==5)
		{
			if(RecvCMDBuf[2]==SendCMDBuf[2])
			{
				if(RecvCMDBuf[3]==0&&RecvCMDBuf[4]==0)
					return 0;
				else
					return -1;
			}
			else
				return -1;
		}
		return -1;
	}

	public int SetM6eAntPower(int antpower)
	{
		// The range check happens before the multiplication, so the largest value sent is 2800.
		if(antpower>28||antpower<0) return -2;

		SendCMDBuf[0]=(byte)0xFF;
		SendCMDBuf[1]=0x02;
		SendCMDBuf[2]=(byte)0x92;
		antpower*=100;// power in units of 0.01 dBm

		// Big-endian two bytes: 27 becomes 2700, sent as 0A 8C.
		byte[] antBytes = getBytes(antpower,true);

		SendCMDBuf[3]= antBytes[0];
		SendCMDBuf[4]= antBytes[1];

		int[] RecvCMDLen = new int[1];
		int Result = Query(3,RecvCMDLen,200,false,false);
		if(Result!=0||RecvCMDLen[0]!=5)
			return -1;
		if(RecvCMDBuf[2]==SendCMDBuf[2])
		{
			if(RecvCMDBuf[3]==0&&RecvCMDBuf[4]==0)
				return 0;
			else
				return -1;
		}
		else
			return -1;
	}


	/**
	 * Writes EPCLength words from EPCCode; -4 means a failed Query, a reply of another length or
	 * opcode, and a non-zero status maps to -1, -2 or -3 by RecvCMDBuf[1].
	 */
	public int Write6CEPC(byte[] OldEpcCode,byte[] EPCCode,byte[] Password,int EPCLength,int StartAddress)//epc code is byte for hex and not for ascii
	{
		SendCMDBuf[0]=(byte)0xFF;
		// For EPCLength 6 the 12 EPC bytes give a length byte of 16 and a Query length of 17.
		SendCMDBuf[1]=(byte)((EPCLength*2+4)&0xFF);
		SendCMDBuf[2]=(byte)0x23;
		SendCMDBuf[3]=0x03;
		SendCMDBuf[4]=(byte)0xE8;
		SendCMDBuf[5]=0;
		SendCMDBuf[6]=0;
		// EPCCode must hold at least EPCLength*2 bytes.
		for(int i=0;i<EPCLength*2;i++)
			SendCMDBuf[7+i] = EPCCode[i];
		int[] RecvCMDLen = new int[1];
		// A 5000 ms timeout lets Query wait up to 6 seconds.
		int Result = Query(EPCLength*2+5, RecvCMDLen,5000,false,false);
		if(Result!=0||RecvCMDLen[0]!=5)
			return -4;
		if(RecvCMDBuf[2]==SendCMDBuf[2])
		{
			if(RecvCMDBuf[3]==0&&RecvCMDBuf[4]==0)
				return 0;
			else if(RecvCMDBuf[1]==1)
				return -1;
			else if(RecvCMDBuf[1]==2)
				return -2;
			else
				return -3;
		}
		else
			return -4;
	}


	/**
	 * Returns -5 for a password or address not of 4 bytes or for null or odd-length data; a failed
	 * Query passes its own code through.
	 */
	private int Write6CData(byte[] EPCCode,byte MemoryZone, byte[] Password, byte[] StartAdress, byte DataLength, byte[] UseData){
		//Password is a array of 4 bytes,StartAdress is a array of 4 bytes,DataLength is 1 byte
		int epclen=0;
		if(Password.length!=4)
			return  -5;

		if(StartAdress.length!=4)
			return -5;
		if(UseData==null||UseData.length%2!=0)
			return  -5;

		SendCMDBuf[0]=(byte)0xFF;
		// Thirteen fixed data bytes plus the payload: 4 bytes of data give 17 here and 18 for the
		// Query length.
		SendCMDBuf[1]=(byte)(12+epclen+UseData.length+1);
		SendCMDBuf[2]=(byte)0x24;
		SendCMDBuf[3]=0x03;
		SendCMDBuf[4]=(byte)0xE8;
		SendCMDBuf[5]=0x11;
		// Frame layout: address in bytes 6 to 9, memory zone in 10, password in 11 to 14, a zero
		// in 15, then the data from 16.
		for(int i=0;i<4;i++)
			SendCMDBuf[6+i] = StartAdress[i];
		SendCMDBuf[10] = MemoryZone;
		for(int i=0;i<4;i++)
			SendCMDBuf[11+i] = Password[i];
		SendCMDBuf[15] = 0;
		for(int i=0;i<UseData.length;i++)
			SendCMDBuf[16+i] = UseData[i];

		int[] RecvCMDLen = new int[1];
		int Result = Query(14+epclen+UseData.length, RecvCMDLen,5000,false,false);
		if(Result!=0||RecvCMDLen[0]<=1)
			return Result;
		if(RecvCMDBuf[2]==SendCMDBuf[2])
		{
			if(RecvCMDBuf[3]==0&&RecvCMDBuf[4]==0)
				return 0;
			else
				return -1;
		}
		else
			return -4;
	}

	/**
	 * Reads DataLength from a memory zone, optionally naming an EPC; returns null on a bad
	 * password length, a failed Query or a non-zero status.
	 */
	private byte[] Read6CData(byte[] EPCCode,byte MemoryZone, byte[] Password, byte[] StartAdress, byte DataLength){
		byte[] data=null;
		if(Password.length!=4)
			return  data;
		int epclen=0;
		if(EPCCode!=null)
			epclen=EPCCode.length;

		SendCMDBuf[0]=(byte)0xFF;
		// Sixteen fixed data bytes plus the EPC; a 12-byte EPC gives 28 here and 29 for the Query
		// length.
		SendCMDBuf[1]=(byte)(epclen+16);
		SendCMDBuf[2]=(byte)0x28;
		SendCMDBuf[3]=0x03;
		SendCMDBuf[4]=(byte)0xE8;
		SendCMDBuf[5]=0x11;
		SendCMDBuf[6]=0;
		SendCMDBuf[7]=0;
		SendCMDBuf[8] = MemoryZone;
		for(int i=0;i<4;i++)
			SendCMDBuf[9+i] = StartAdress[i];
		SendCMDBuf[13] = DataLength;
		for(int i=0;i<4;i++)
			SendCMDBuf[14+i] = Password[i];
		// Layout: zone in byte 8, address in 9 to 12, length in 13, password in 14 to 17, then the
		// EPC length and the EPC.
		SendCMDBuf[18]=(byte)epclen;
		for(int i=0;i<epclen;i++){
			SendCMDBuf[19+i] = EPCCode[i];
		}

		int[] RecvCMDLen = new int[1];
		int Result = Query(epclen+17, RecvCMDLen,5000,false,false);
		if(Result!=0||RecvCMDLen[0]<=1)
			return data;
		if(RecvCMDBuf[2]==SendCMDBuf[2])
		{
			if(RecvCMDBuf[3]==0&&RecvCMDBuf[4]==0)
			{
				// The result starts at reply byte 8: a reply length byte of 9 gives 14 here, so 6
				// bytes are copied from RecvCMDBuf[8] to [13].
				int l=RecvCMDLen[0]-8;
				data=new byte[l];
				for(int i=0;i<l;i++)
					data[i]=RecvCMDBuf[8+i];
				return data;
			}
			else
				return data;
		}
		else
			return data;
	}


	/**
	 * Builds the same frame and parses the reply the same way as Read6CData.
	 */
	private byte[] ReadOneEpc(byte[] EPCCode,byte MemoryZone, byte[] Password, byte[] StartAdress, byte DataLength){
		byte[] data=null;
		if(Password.length!=4)
			return  data;
		int epclen=0;
		if(EPCCode!=null)
			epclen=EPCCode.length;

		SendCMDBuf[0]=(byte)0xFF;
		SendCMDBuf[1]=(byte)(epclen+16);
		SendCMDBuf[2]=(byte)0x28;
		SendCMDBuf[3]=0x03;
		SendCMDBuf[4]=(byte)0xE8;
		SendCMDBuf[5]=0x11;
		SendCMDBuf[6]=0;
		SendCMDBuf[7]=0;
		SendCMDBuf[8] = MemoryZone;
		for(int i=0;i<4;i++)
			SendCMDBuf[9+i] = StartAdress[i];
		SendCMDBuf[13] = DataLength;
		for(int i=0;i<4;i++)
			SendCMDBuf[14+i] = Password[i];
		SendCMDBuf[18]=(byte)epclen;
		for(int i=0;i<epclen;i++){
			SendCMDBuf[19+i] = EPCCode[i];
		}

		int[] RecvCMDLen = new int[1];
		int Result = Query(epclen+17, RecvCMDLen,5000,false,false);
		if(Result!=0||RecvCMDLen[0]<=1)
			return data;
		if(RecvCMDBuf[2]==SendCMDBuf[2])
		{
			if(RecvCMDBuf[3]==0&&RecvCMDBuf[4]==0)
			{
				int l=RecvCMDLen[0]-8;
				data=new byte[l];
				for(int i=0;i<l;i++)
					data[i]=RecvCMDBuf[8+i];
				return data;
			}
			else
				return data;
		}
		else
			return data;
	}

	/**
	 * Returns -5 for an address outside 0 to 65535 or a length outside 0 to 256, otherwise
	 * Write6CData's result for memory zone 3.
	 */
	public int Write6CUserData(byte[] EPCCode, byte[] Password, int StartAddr, int Len, byte[] Data){
		if (StartAddr > 65535 || StartAddr < 0)
			return -5;
		if (Len > 256 || Len < 0)
			return -5;
		byte Mz = 0x03;
		byte[] Addr = new byte[4];
		// The address is split big-endian into 4 bytes: 300 becomes 00 00 01 2C.
		Addr[0] = (byte)((StartAddr >> 24) & 0x0FF);
		Addr[1] = (byte)((StartAddr >> 16) & 0x0FF);
		Addr[2] = (byte)((StartAddr >> 8) & 0x0FF);
		Addr[3] = (byte)(StartAddr & 0x0FF);
		byte len = (byte)(Len & 0x0FF);
		return Write6CData(EPCCode, Mz, Password, Addr, len, Data );
	}

	/**
	 * Reads memory zone 3 with an all-zero password; the address and length are not range-checked
	 * here.
	 */
	public byte[] Read6CUserData(byte[] EPCCode,int StartAddr,int Len){
		byte Mz = 0x03;
		byte[] Addr = new byte[4];
		Addr[0] = (byte)((StartAddr >> 24) & 0x0FF);
		Addr[1] = (byte)((StartAddr >> 16) & 0x0FF);
		Addr[2] = (byte)((StartAddr >> 8) & 0x0FF);
		Addr[3] = (byte)(StartAddr & 0x0FF);
		byte len = (byte)(Len & 0x0FF);
		byte[] PW = new byte[4];
		for(int i = 0;i < 4;i++)
		    PW[i]=0;
		byte[] data= Read6CData(EPCCode,Mz,PW,Addr,len);
		return data;
	}

	/**
	 * Reads memory zone 1 with an all-zero password through ReadOneEpc.
	 */
	public byte[] Read6CEpcData(byte[] EPCCode,int StartAddr,int Len){
		byte Mz = 0x01;
		byte[] Addr = new byte[4];
		Addr[0] = (byte)((StartAddr >> 24) & 0x0FF);
		Addr[1] = (byte)((StartAddr >> 16) & 0x0FF);
		Addr[2] = (byte)((StartAddr >> 8) & 0x0FF);
		Addr[3] = (byte)(StartAddr & 0x0FF);
		byte len = (byte)(Len & 0x0FF);
		byte[] PW = new byte[4];
		for(int i = 0;i < 4;i++)
			PW[i]=0;
		byte[] data= ReadOneEpc(EPCCode,Mz,PW,Addr,len);
		return data;
	}
	/**
	 * Sends opcode 0x21 with no data and decodes one tag from the reply; an empty list means no
	 * usable reply.
	 */
	public ArrayList<String> ReadEPCs()
	{
		ArrayList<String> EPCs = new ArrayList<String>();
		EPCs.clear();
		NeedEPCReply = true;
		// Byte 0 already holds 0xFF, since every command method writes it.
		SendCMDBuf[1]=0;
		SendCMDBuf[2]=(byte)0x21;
		int[] RecvCMDLen = new int[1];
		int Result = Query(1, RecvCMDLen,2000,false,false);
		// Only a reply longer than 11 with the same opcode is decoded; the wait lasts up to 3
		// seconds.
		if(Result==0&&RecvCMDLen[0]>11&&RecvCMDBuf[2]==SendCMDBuf[2])
			{
				bTestFrequencyOnly = false;
				// With no TID mode, AnalyseEPC ends in OnEPCsCome, so if an EPC listener is set
				// the tag goes to it and EPCs comes back empty.
				AnalyseEPC(RecvCMDBuf, EPCs, null);
			}
		NeedEPCReply = false;
		return EPCs;
	}

	/**
	 * Synchronized so only one command uses SendCMDBuf and RecvCMDBuf at a time; returns 0, -1 for
	 * no port, a Send error or -7 on timeout.
	 */
	private synchronized int Query(int SendCMDLen, int[] RecvCMDLen, int Timeout, boolean NotToSend, boolean NotToRecv)
	{
		int Result=0;
		// Clearing the hand-off first keeps an earlier reply from being taken for this command.
		bCMDReply = false;
		iCMDReplyLen = 0;
		RecvCMDLen[0] = 0;
		if(mSerialPort==null)
			return -1;
		if(mSerialPort.getInputStream()==null||mSerialPort.getOutputStream()==null)
			return -1;
		if(bReadThreadRunning==false)
			FlushSerial();

		// Raised before sending so a fast reply is not dropped by the read thread.
		bNeedCMDReply = true;
		if(NotToSend==false)
		{
			Result = Send(SendCMDBuf, SendCMDLen);
			if(Result<0)
			{
				bNeedCMDReply = false;
				return Result;
			}
		}
		if(NotToRecv==false)
		{
			if(bReadThreadRunning)
			{
				Log.d(TAG,"bReadThreadRunning");
				// The wait allows Timeout plus one second, in nanoseconds: 200 ms gives
				// 1,200,000,000 ns.
				long RecvTimeout = (Timeout+1000L)*1000000L;
				long start_time = System.nanoTime();
				long end_time;
				while(true)
				{
					Log.d(TAG,"Qeury while...");
					end_time = System.nanoTime();
					if((end_time - start_time)> RecvTimeout) {
						Log.d(TAG,"Timeout...");
						Log.d(TAG,String.valueOf(RecvTimeout));
						Result = -7;
						bNeedCMDReply = false;
						return Result;
						}
					try {
						// Polls every 50 ms; an interrupt ends the wait with -7.
						Thread.sleep(50);
					}catch(Exception e)
					{
						Log.d(TAG,"Exception");
						Result = -7;
						bNeedCMDReply = false;
						return Result;
					}
					if((bCMDReply==true))
					{
						Log.d(TAG,"bCMDReply");
						break;
					}
				}
				// RecvCMDLen is filled only on this path; when Query reads the port itself it
				// stays 0.
				RecvCMDLen[0] = iCMDReplyLen;
				Result = 0;
			}
			else
			{
				// Without the read thread the reply is read straight into RecvCMDBuf.
				Result = Recv(RecvCMDBuf);
				if(Result<=0)
					Result = 0;
			}
		}
		bNeedCMDReply = false;
		return Result;
	}

	/**
	 * Writes a complete frame as given, with no CRC added; returns -5 for null and -4 when the
	 * write throws, including when no port is open.
	 */
	private int SendCmd(byte[] data){
		int i;
		if(data==null)
			return -5;
		try
		{
			mSerialPort.getOutputStream().write(data, 0, data.length);
			String string = null;
			for(i=0;i<data.length;i++)
				string+=data[i];
			Log.i(TAG,string);
		}
		catch(Exception e)
		{
			return -4;
		}
		return 0;
	}

	/**
	 * Appends the CRC after CMDLen+1 bytes starting at the length byte, then writes CMDLen+4
	 * bytes: a Query length of 2 covers bytes 1 to 3 and writes 6 bytes.
	 */
	private int Send(byte[] SendBuffer, int CMDLen)
	{
		if(SendBuffer==null)
			return -5;
		byte[] crc = M6e_Crc(SendBuffer,1,CMDLen+1);
		SendBuffer[CMDLen+2]=crc[0];
		SendBuffer[CMDLen+3]=crc[1];
		try
		{
			mSerialPort.getOutputStream().write(SendBuffer, 0, CMDLen+4);
			Log.d("tag", (CMDLen+4) +" *&*& "+ Bytes2HexString(SendCMDBuf,CMDLen+4));
		}
		catch(Exception e)
		{
			return -4;
		}
		return 0;
	}

	/**
	 * Returns 0 for a whole frame, -1 when the header is missing or wrong and -2 when the rest
	 * arrives short.
	 */
	private int Recv(byte[] rcv_buf) //add crc check ???
	{
		int Result;
		Result = Read(rcv_buf, 0, 2);
		if(Result!=2)
			return -1;
		if(rcv_buf[0]!=(byte)0xFF)
			return -1;
		// Reads the opcode, two status bytes, the data and the CRC: a length byte of 0 means 5
		// more bytes, 7 in all.
		int len=(rcv_buf[1]&0xFF)+5;
		Result=Read(rcv_buf, 2, len);
		if(Result!=len)
			return -2;
		
		return 0;
	}

	/**
	 * Returns how many bytes arrived, which may be fewer than NumBytes after one second or an
	 * exception.
	 */
	private int Read(byte[] byteData, int index, int NumBytes)
	{
		if(mInputStream==null)
			return -1 ;
		int BytesRead = 0;
		int Count=0;
		int ToRead=NumBytes;
		long RecvTimeout = 1000000000;
		long start_time = System.nanoTime();
		long end_time;
		try
		{
			while(Count<ToRead)
			{
				end_time = System.nanoTime();
				if((end_time - start_time)> RecvTimeout) return BytesRead;
				// ToRead keeps the bytes still missing: for 10 bytes, a read of 4 leaves 6, and a
				// read of 6 ends the loop with 10.
				ToRead -= Count;
				Count=0;
				// Reads only what is available, so the loop polls without waiting until data or
				// the deadline comes.
				if( mInputStream.available() > 0 )
					Count = mInputStream.read(byteData, BytesRead+index, ToRead);
				BytesRead += Count;
			}
		}catch(Exception e)
		{
			return BytesRead;
		}
		return BytesRead;
	}

	/**
	 * Reads and discards whatever is waiting once; errors, including a null port, are ignored.
	 */
	void FlushSerial()
	{
		try {
			int n=mSerialPort.getInputStream().available();
			byte[] data=new byte[n];
			mSerialPort.getInputStream().read(data,0,n);
		}catch (Exception e)
		{}
	}

	/**
	 * Decodes a tag or frequency frame into the lists and notifies listeners; frames with a length
	 * byte of 10 or less, a non-zero status or a bad CRC are ignored.
	 */
	void AnalyseEPC(byte[] data, ArrayList<String> Tags, ArrayList<Integer> Frequencys)
	{
		String sTag="";
		String sTid="";
		int Frequency = 0;
		int TIDLen=0;
		if((data[1]&0xFF)<=10)
			return;
		if(data[3]!=0||data[4]!=0)
			return;

		// The CRC covers the length byte, opcode, status and data, and sits right after the data.
		byte[] crc = M6e_Crc(data, 1, (data[1]&0xFF)+4);
		if(data[(data[1]&0xFF)+5]!=crc[0])
			return;
		if(data[(data[1]&0xFF)+6]!=crc[1])
			return;
		if(!bTestFrequencyOnly)
		{
			// Zero in bytes 24 and 25 means no TID precedes the EPC.
			if(data[24]==0&&data[25]==0)
			{
				sTag = "";
				int epcLen=((data[27]&0xFF)*256)+(data[28]&0xFF);
				// The length is in bits, less 4 bytes: 128 bits give 12 EPC bytes from data[31].
				epcLen=epcLen/8-4;
				for(int j=0;j<epcLen;j++)
				{
					String hex = Integer.toHexString(data[31+j]&0xFF);
					if(hex.length()==1)
						hex='0'+hex;
					sTag+=hex.toUpperCase();
				}

				// Duplicates are dropped only among tags not yet handed to the listener.
				if(!Tags.contains(sTag))
				{
					Tags.add(sTag);
					Log.d("rec——stag",sTag);
				}
			}
			else
			{
				// A TID of 96 bits is 12 bytes from data[26], which moves the EPC length to
				// data[39] and [40] and the EPC to data[43].
				TIDLen=((data[24]&0xFF)*256)+(data[25]&0xFF);
				TIDLen=TIDLen/8;
				for(int j=0;j<TIDLen;j++)
				{
					String hex = Integer.toHexString(data[26+j]&0xFF);
					if(hex.length()==1)
						hex='0'+hex;
					sTid+=hex.toUpperCase();
				}
				sTag = "";
				int epcLen=((data[27+TIDLen]&0xFF)*256)+(data[28+TIDLen]&0xFF);
				epcLen=epcLen/8-4;
				for(int j=0;j<epcLen;j++)
				{
					String hex =  Integer.toHexString(data[31+TIDLen+j]&0xFF);
					if(hex.length()==1)
						hex='0'+hex;
					sTag+=hex.toUpperCase();
				}
			}
			if(bWithTID==false)
				 OnEPCsCome(Tags, Frequencys);
			else
				OnEPCWithTIDCome(sTag,sTid);
		}
		else
		{
			// Bytes 11 to 13 form a 24-bit big-endian value: 0D F7 32 gives 915250.
			Frequency = (data[11]&0xFF)*256*256;
			Frequency += (data[12]&0xFF)*256;
			Frequency += (data[13]&0xFF);
			Frequencys.add(Frequency);
			OnEPCsCome(Tags, Frequencys);
		}
	}

	/**
	 * Each list goes to its listener only when both exist and the list is non-empty.
	 */
	void OnEPCsCome(ArrayList<String> Tags, ArrayList<Integer> Frequencys)
	{
		if(mOnEPCsListener!=null)
		{
			if(Tags!=null&&!Tags.isEmpty())
			{
				// The listener gets a copy; clearing afterwards means a tag read again later is
				// reported again.
				mOnEPCsListener.onEPCsRecv((ArrayList<String>) Tags.clone());
				Tags.clear();
			}
		}
		if(mOnFrqsListener!=null)
		{
			if(Frequencys!=null&&!Frequencys.isEmpty())
			{
				mOnFrqsListener.onFrqsRecv((ArrayList<Integer>) Frequencys.clone());
				Frequencys.clear();
			}
		}
	}
	/**
	 * Delivers one EPC and TID pair as hex strings; nothing is stored.
	 */
	void OnEPCWithTIDCome(String epc,String tid)
	{
		if(mOnEPCsListener!=null)
			mOnEPCsListener.onEPCsWithTIDRecv(epc,tid);

	}

	/**
	 * Forwards raw data only when len is positive and a listener is set, ignoring anything the
	 * listener throws.
	 */
	void dataout(byte[] data, int Index, int len)
	{
		try
		{
			if(len>0 && mSerialDataListener!=null)
				mSerialDataListener.onDataRecv(data, Index, len);
		}catch(Exception e){}
	}

	/**
	 * Each byte is one ASCII hex digit; "1" and "A" give 0x1A, and a non-hex digit throws
	 * NumberFormatException.
	 */
	private static byte uniteBytes(byte src0, byte src1)
	{
		byte _b0 = Byte.decode("0x" + new String(new byte[] { src0 })).byteValue();
		_b0 = (byte)(_b0 << 4);
		byte _b1 = Byte.decode("0x" + new String(new byte[] { src1 })).byteValue();
		byte ret = (byte)(_b0 | _b1);
		return ret;
	}
	/**
	 * Converts pairs of hex digits to bytes; "0AFF" gives 0A FF, and an odd final digit is
	 * ignored.
	 */
	public static byte[] HexString2Bytes(String src){
		byte[] tmp = src.getBytes();
		int len = tmp.length/2;
		byte[] ret = new byte[len];
		for(int i = 0 ;i < len; i++){
			ret[i] = uniteBytes(tmp[i*2],tmp[i*2+1]);
		}

		return ret;
	}

	/**
	 * Sends the fixed setup frames with 50 ms gaps, then waits a second; no replies are checked.
	 */
	private void init() throws InterruptedException {
		Thread.sleep(50);
		SendCmd(GetCurrentProgram);
		Thread.sleep(50);
		SendCmd(BootFirmware);
		Log.d("tag",Bytes2HexString(BootFirmware));
		Thread.sleep(50);
		SendCmd(SetBaudRate);
		Log.d("tag",Bytes2HexString(SetBaudRate));
		Thread.sleep(50);
		SendCmd(SetCurrentRegion);
		Log.d("tag",Bytes2HexString(SetCurrentRegion));
		Thread.sleep(50);
		SendCmd(SetCurrentTagProtocol);
		Log.d("tag",Bytes2HexString(SetCurrentTagProtocol));
		Thread.sleep(50);
		SendCmd(SetNoFilter);
		Log.d("tag",Bytes2HexString(SetNoFilter));
		Thread.sleep(50);
		SendCmd(SetConnectionStatus);
		Log.d("tag",Bytes2HexString(SetConnectionStatus));
		Thread.sleep(50);

		SendCmd(set_one_ant);
		Log.d("tag",Bytes2HexString(set_one_ant));
		Thread.sleep(50);
		// This CRC is only logged; the frame is sent with its stored bytes.
		byte[] crc = M6e_Crc(set_antenna_power,1,4);
		Log.d("tag_ant_power",Bytes2HexString(set_antenna_power));
		Log.d("tag_ant_power cc",Bytes2HexString(crc));
        SendCmd(set_antenna_power);

		Thread.sleep(1000);
		Log.d("tag", "send_______________end");
	}

	/**
	 * One entry per value of the top nibble shifted out, used by M6e_Crc's four-bit steps.
	 */
	private int[] crcTable = new int[] {
			0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
			0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef,
	};

	// CRC-16/CCITT (poly 0x1021, init 0xFFFF), computed a nibble at a time
	private byte[] M6e_Crc(byte[] message, int offset, int length) {
		int crc = 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			// Shifts in the high nibble, then folds back the nibble shifted out; the mask keeps
			// crc to 16 bits, so crc >> 12 stays between 0 and 15.
			crc = (crc << 4 | (message[i] >> 4 & 0xF)) ^ crcTable[crc >> 12];
			crc &= 0xffff;
			crc = (crc << 4 | (message[i] >> 0 & 0xF)) ^ crcTable[crc >> 12];
			crc &= 0xffff;
		}
		byte[] ret = new byte[2];
		// High byte first, as Send and AnalyseEPC place it in the frame.
		ret[0] = (byte)(crc >> 8 & 0xff);
		ret[1] = (byte)(crc & 0xff);
		return ret;

	}

	/**
	 * Hex dump of the first len bytes, uppercase and space-separated, so 0A FF gives "0A FF ". The
	 * result is also left in the field sHex.
	 */
	private String Bytes2HexString(byte[] buffer,int len){
		sHex = "";
		for(int j=0;j<len;j++)
		{
			String hex = Integer.toHexString(buffer[j]&0xFF);
			if(hex.length()==1)
				hex='0'+hex;
			sHex+=hex.toUpperCase()+" ";
		}
		return sHex;
	}

	/**
	 * Same hex dump as the other overload, over the whole buffer.
	 */
	private String Bytes2HexString(byte[] buffer){
		sHex = "";
		for(int j=0;j<buffer.length;j++)
		{
			String hex = Integer.toHexString(buffer[j]&0xFF);
			if(hex.length()==1)
				hex='0'+hex;
			sHex+=hex.toUpperCase()+" ";
		}
		return sHex;
	}


	/**
	 * Complete frames with CRC included; changing a data byte means recomputing the last two with
	 * M6e_Crc over the length byte, opcode and data.
	 */
	private byte[] GetCurrentProgram = { (byte)0xFF, 0x00, 0x0C, 0x1D, 0x03 };
	byte[] BootFirmware = { (byte)0xFF, 0x00, 0x04, 0x1D, 0x0B };
	byte[] SetBaudRate = { (byte)0xFF, 0x04, 0x06, 0x00, 0x01, (byte)0xC2, 0x00, (byte)0xA4, 0x60,};
	byte[] SetCurrentRegion = { (byte)0xFF, 0x01, (byte)0x97, 0x06, 0x4B, (byte)0xBB };
	byte[] SetCurrentTagProtocol = { (byte)0xFF, 0x02, (byte)0x93, 0x00, 0x05, 0x51, 0x7D };
	byte[] SetNoFilter = { (byte)0xFF, 0x03, (byte)0x9A, 0x01, 0x0C, 0x00, (byte)0xA3, 0x5D };
	byte[] SetConnectionStatus = { (byte)0xFF, 0x01, 0x61, 0x05, (byte)0xBD, (byte)0xB8 };
	byte[] set_one_ant={ (byte)0xff,0x03,(byte)0x91 ,0x02,0x01,0x01,0x42,(byte)0xc5};               //单天线
	byte[] set_antenna_power_20={ (byte)0xff,0x02,(byte)0x92 ,0x07,(byte)0xd0,0x46 ,(byte)0x89};   //天线功率20dbm
	byte[] set_antenna_power={ (byte)0xff,0x02,(byte)0x92 ,0x0a,(byte)0x8c,0x4b ,(byte)0xd5};       //天线功率27dbm
	byte[] set_antenna_power_test={ (byte)0xff,0x02,(byte)0x92 ,0x05,(byte)0xdc,0x44 ,(byte)0x85};  //天线功率15dbm
	byte[] set_linkfre={ (byte)0xFF, 0x03, (byte)0x9B, 0x05, 0x10, 0x03,(byte)0xCC, (byte)0xEB};
	byte[] set_linkfre_320={ (byte)0xFF, 0x03, (byte)0x9B, 0x05, 0x10, 0x02,(byte)0xCC, (byte)0xEA};
	private byte[] SetDynamicQValue = { (byte)0xFF, 0x03, (byte)0x9B, 0x05, 0x12, 0x00,(byte)0xCE, (byte)0xE8};
	private byte first[]={ (byte)0xff,0x00,0x0c, 0x1d,0x03};
	/**
	 * Keeps the low 16 bits in 2 bytes: asc true gives big-endian, so 2700 is 0A 8C, and false
	 * gives 8C 0A.
	 */
	private static final byte[] getBytes(int s, boolean asc) {
		byte[] buf = new byte[2];
		if (asc)
			for (int i = buf.length - 1; i >= 0; i--) {
				buf[i] = (byte) (s & 0xFF);
				s >>= 8;
			}
		else
			for (int i = 0; i < buf.length; i++) {
				buf[i] = (byte) (s & 0xFF);
				s >>= 8;
			}
		return buf;
	}
	/**
	 * Holds the latest result of Bytes2HexString.
	 */
	String sHex="";
	private String message="";

	/**
	 * Maps the status pairs 01 00 and 01 05 to text; any other pair returns whatever message was
	 * set before.
	 */
	private String errorMessage(byte a,byte b)
	{
		if(a==0x01)
		{
			if(b==0x0)
			   message="确保参数数目与数据长度相匹配!";
            else if(b==0x05)
            {message="命令却包含一不受支持的或无效的值";}
		}

		return message;

	}

}

/*
 * Drives a reader attached to a serial port: each command is built as a framed packet in the
 * shared SendCMDBuf, and its reply is picked up in RecvCMDBuf, with results returned as small
 * integer codes. Connect opens the port, starts ReadThread, switches power on through a sysfs file
 * and checks the link with a handshake command; DisConnect undoes these steps. While ReadThread
 * runs it owns all port reads, and Query only sends and then waits for the thread to flag a
 * matching reply; without the thread, Query reads the frame itself through Recv. Frames carrying
 * code 0x80 outside a ReadEPCs wait are parsed by AnalyseEPC into Tags or Frequencys and passed to
 * the registered listener as copies.
 */
package com.melnotor.UHFReader;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Every command shares one frame layout in SendCMDBuf: bytes 0–3 hold the header set in the
 * constructor, 4–5 a big-endian length, 6 the command code and 7 onward the parameters, with CRC
 * and 0x0D appended by Send.
 */
public class UHFReaderClass {
	private static final String TAG = "UHFReaderClass";  
    
    /**
     * OnEPCsCome calls it with a copy of the collected IDs, each an upper-case hex string with two
     * characters per ID byte.
     */
    public interface OnEPCsListener {
        void onEPCsRecv(ArrayList<String> list);
    }
    /**
     * Gets a copy of the per-record frequency bytes (0–255) collected while bTestFrequencyOnly is
     * set; repeated values are kept.
     */
    public interface OnFrequencysListener {
        void onFrqsRecv(ArrayList<Integer> list);
    }
    /**
     * Only dataout calls it, with a whole raw frame when AnalyseEPC meets a frequency byte above
     * 144; Index is then 0 and len the frame size.
     */
    public interface OnSerialDataListener {
        void onDataRecv(byte[] data, int Index, int len);
    }

    volatile private static UHFReaderClass mUHFReader = null;

    /**
     * Returns the stored instance, creating one when none is stored yet; the constructor is
     * public, so other instances can still be made directly.
     */
    public static UHFReaderClass GetUHFReader(){
        if (mUHFReader == null) {
            mUHFReader = new UHFReaderClass();
        }
        return mUHFReader;
    }
    /**
     * While running, this thread does all reads from the port. Frames with command code 0x80 are
     * inventory results and go to Tags/Frequencys, unless ReadEPCs waits for one (NeedEPCReply).
     * Any other frame is handed to a waiting Query only if its code echoes the last sent command;
     * otherwise it is dropped.
     */
    private class ReadThread extends Thread {
    	@Override
        public void run() {
    		// Set first so that Query, which tests bReadThreadRunning, waits for this thread's
    		// flag instead of reading the port itself; StartReadThread's 200 ms sleep gives this
    		// line time to run.
    		bReadThreadRunning = true;
            byte[] BytesFromReader = new byte[1024];
            int[] CMDLenInFrame = new int[1];

            super.run();
            // Drops bytes already buffered so leftovers are not taken as the start of a frame.
            FlushSerial();
            while(!Thread.currentThread().isInterrupted())
            {
                // TerminateReadThread sets this flag; it is tested once per pass, so a stop can
                // wait until the current Recv call returns.
                if (ToStopReadThread) break;
                try
                {
                    // An interrupt from TerminateReadThread that lands in this sleep ends the loop
                    // through the catch below.
                    sleep(10);
                    CMDLenInFrame[0] = 0;

                    // Waits up to 500 ms for one frame; a timeout or bad frame only yields a
                    // negative code, and the loop tries again.
                    int Result = Recv(BytesFromReader, CMDLenInFrame, 500);
                    if (Result >= 0) {
                        if (CMDLenInFrame[0] >= 1)
                        {
                            // -128 is 0x80 as a signed byte. Such frames go to AnalyseEPC,
                            // except while ReadEPCs waits for its reply like any other Query.
                            if (BytesFromReader[6] == -128 && !NeedEPCReply) // EPC frame
                            {
                                // Parsing runs under the Tags lock, the same lock TriggerStop
                                // takes to clear both lists.
                                synchronized (Tags) {
                                    AnalyseEPC(BytesFromReader, CMDLenInFrame[0], Tags, Frequencys);
                                }
                            }
                            else
                            {
                                if (bNeedCMDReply) {
                                    // Byte 6 carries the command code in both directions, so a
                                    // reply is accepted only when it echoes the code Query last
                                    // sent; any other frame is dropped here.
                                    if (SendCMDBuf[6] == BytesFromReader[6])
                                    {
                                        // Copies the command bytes to the same offsets, so callers
                                        // find the echoed code at 6 and the status or data from 7
                                        // onward.
                                        for (int i = 0; i < CMDLenInFrame[0]; ++i)
                                            RecvCMDBuf[6 + i] = BytesFromReader[6 + i];

                                        // The length is stored before bCMDReply is raised, because
                                        // Query reads iCMDReplyLen as soon as it sees the flag.
                                        iCMDReplyLen = CMDLenInFrame[0];
                                        bCMDReply = true;

                                    }            
                                }                        
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the while condition ends the loop.
                    Thread.currentThread().interrupt();
                } catch (Exception ex) {
                }
            }
            // Cleared on exit so the next StartReadThread creates a fresh thread and Query falls
            // back to reading the port directly.
            bReadThreadRunning = false;
        }
    }
    
    
    /**
     * Written by caller threads and read by the read thread in OnEPCsCome; TirggerStart,
     * ReadEPCs(listener) and a successful TriggerStop set both together, leaving at most one
     * non-null.
     */
    volatile OnEPCsListener mOnEPCsListener = null;
    volatile OnFrequencysListener mOnFrqsListener = null;
    public OnSerialDataListener mSerialDataListener = null;

    /**
     * Clears the stop flag even when a thread already runs, starts a new thread only when none is
     * running, then sleeps 200 ms so the new thread has marked itself running before Connect sends
     * its first Query.
     */
    private void StartReadThread() {
    	ToStopReadThread = false;
        if (!bReadThreadRunning) {
            mReadThread = new ReadThread();
            mReadThread.start();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }        
        }
    }
    /**
     * Asks the thread to stop by flag and by interrupt, then waits at most 5 s for it; exceptions
     * from join are ignored and mReadThread keeps its reference.
     */
    private void TerminateReadThread() {
    	ToStopReadThread = true;
    	try{
            if(mReadThread != null){
            	mReadThread.interrupt();
            	mReadThread.join(5000);
            }
     	}catch(Exception ex){
      		
      	}
    }

    /**
     * Changed only by a successful write in SetPower.
     */
    public boolean bPowerOn = false; //true-powered on
    /**
     * Set true only after Connect's handshake succeeds; DisConnect sets it false.
     */
    public boolean bConnected = false;   //connected to serial port   true-connected
    /**
     * Null whenever the port is closed; Query returns -1 in that state.
     */
    private volatile SerialPort mSerialPort = null;
    private ReadThread mReadThread;
    private volatile InputStream mInputStream = null;
    private volatile boolean bReadThreadRunning = false;
    private volatile boolean ToStopReadThread = false;
    /**
     * Replies land here from index 6 on, written by the read thread or by Recv when Query reads
     * directly; Query sets bytes 6–8 to -1 before each command so a stale reply cannot pass the
     * echo check.
     */
    private byte[]   RecvCMDBuf = new byte[1024];
    /**
     * Bytes 0–3 keep the header, 4–5 the length written by Send, and the command starts at 6; Send
     * appends CRC and terminator right after the command bytes.
     */
    private byte[]   SendCMDBuf = new byte[600];
    /**
     * Collects IDs parsed by the read thread during continuous reading; emptied after each
     * hand-off to a listener and by TriggerStop.
     */
    private volatile ArrayList<String> Tags;
    private volatile ArrayList<Integer>  Frequencys;
    /**
     * Chooses what AnalyseEPC keeps from each record: the ID string when false, the byte after the
     * ID when true.
     */
    private boolean bTestFrequencyOnly = false; //true-get frequence  false-get Tag
    /**
     * Stays -1 until SetReaderMode succeeds or GetReaderMode reads a value.
     */
    public int  ReaderMode = -1;
    /**
     * Only these two values pass SetReaderMode's check.
     */
    private int NORMALMODE = 0; 
    private int TRIGGERMODE = 2;
    /**
     * True between a successful TirggerStart and the next TriggerStop; while set, TirggerStart
     * only swaps listeners and DisConnect calls TriggerStop first.
     */
    private volatile boolean bTriggerStarted = false;
    /**
     * Raised by Query for the span of one command; the read thread hands over a reply only while
     * it is true.
     */
    private volatile boolean bNeedCMDReply = false;
    private volatile boolean bCMDReply = false;
    private volatile int iCMDReplyLen;
    /**
     * True only inside ReadEPCs(), so that the read thread passes that 0x80 reply to Query instead
     * of parsing it.
     */
    volatile boolean NeedEPCReply = false; //should isr scan the EPC commond answer info
 
     
    
    /**
     * Writes the fixed 4-byte header once; no later code writes bytes 0–3, so every frame Send
     * writes starts with it.
     */
    public UHFReaderClass() {
        mSerialPort = null;
        mReadThread = null;
        Tags = new ArrayList<String>(); 
        Frequencys = new ArrayList<Integer>();
        SendCMDBuf[0] = (byte)0x68;
        SendCMDBuf[1] = (byte)0x01;
        SendCMDBuf[2] = (byte)0xFE;
        SendCMDBuf[3] = (byte)0x68;
    }

    /**
     * Returns 0 when the single character is written and -1 when the file cannot be opened or the
     * write throws.
     */
    public int SetPower(boolean OnOrOff) {
        int ret = -1;
        FileOutputStream file;
        try {
            file = new FileOutputStream("/sys/devices/platform/gpio_test/uart1power");
        } catch (FileNotFoundException e) {
            return ret;
        }
 
        if (file != null) {
            try {
                if (OnOrOff) {
                    file.write('1');
                    bPowerOn = true;
                } else {
                    file.write('0');
                    bPowerOn = false;
                }
                
                ret = 0;
            } catch (Exception e1) {                
                ret = -1;
            }
            try {
                file.close();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Returns -1 if the port cannot be opened, -2 if the handshake fails and 0 on success; an
     * already stored port is reused rather than reopened.
     */
    public int Connect() {
        try {
            if (mSerialPort == null) {
                mSerialPort = new SerialPort(new File("/dev/ttySAC2"), 115200, 0);
            }
            mInputStream = mSerialPort.getInputStream();
        } catch (Exception e) {
            if (mSerialPort != null) mSerialPort.close();
            mSerialPort = null;
            return -1;
        }
        
        // The read thread must run before the handshake so Query takes its waiting path; power
        // goes on afterwards, and the 1 s sleep gives the reader time to start. SetPower's result
        // is not checked.
        StartReadThread();
        SetPower(true);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        
        // The handshake sends code 0x00 with no parameters and expects a 2-byte reply: the echoed
        // code and a status byte of 0.
        SendCMDBuf[6] = 0x00;


   
        int Result;
        int[] RecvCMDLen = new int[1];
        // With the thread running, a 500 ms Timeout lets Query wait up to 1.5 s.
        Result = Query(1, RecvCMDLen, 500, false, false);        
        if ((Result == 0) && (RecvCMDLen[0] == 2)) {
            if ((RecvCMDBuf[6] == SendCMDBuf[6]) && (RecvCMDBuf[7] == 0)) Result = 0;
            else Result = -2;
        } else Result = -2;

        if (Result == 0) {
            bConnected = true;
        } else {
            // On a failed handshake the thread is stopped and the port closed; power stays as set
            // above.
            TerminateReadThread();
            if(mSerialPort != null) mSerialPort.close();
            mSerialPort = null; 
        }
        return Result;
    }

    /**
     * Returns 0 in every case and ignores the reply to code 0x01; continuous reading is stopped
     * first, while the read thread still runs to collect TriggerStop's reply.
     */
    public int DisConnect() {
        if (bTriggerStarted) TriggerStop();
        SendCMDBuf[6] = 0x01;

   
        int[] RecvCMDLen = new int[1];
        Query(1, RecvCMDLen, 200, false, false);
        // The thread stops before power is cut and the port closed, so it is no longer reading
        // from the port being closed.
        TerminateReadThread();
        SetPower(false);
        if(mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null; 
        }
        bConnected = false;
        return 0;
    }


    
    /**
     * Sends 0x8F when ToScan is true, else 0x88, the codes TirggerStart and TriggerStop send, but
     * leaves bTriggerStarted and the listeners untouched.
     */
    public int Reset(boolean ToScan){
        if (ToScan)
            SendCMDBuf[6] = (byte)0x8F;
        else
            SendCMDBuf[6] = (byte)0x88;
    
   
        int[] RecvCMDLen = new int[1];
        int Result = Query(1, RecvCMDLen, 200, false, false);
        if (Result == 0) {
            if ((RecvCMDLen[0] == 2) && (RecvCMDBuf[6] == SendCMDBuf[6])){
                if (RecvCMDBuf[7] == 0) {
                    Result = 0;
                } else {
                    Result = -1;
                }
            } else Result = -1;
        } else Result = -1;
        
        return Result;
    }
    
    /**
     * Sends 0x28 with parameter 1; unlike the setters it accepts any status byte as long as the
     * 2-byte reply echoes the code.
     */
    public int Halt(){
        SendCMDBuf[6] = 0x28;
        SendCMDBuf[7] = 0x01;
        
   
        int[] RecvCMDLen = new int[1];
        int Result = Query(2, RecvCMDLen, 200, false, false);
        if (Result == 0) {
            if ((RecvCMDLen[0] == 2) && (RecvCMDBuf[6] == SendCMDBuf[6])){
                Result = 0;
            } else Result = -1;
        } else Result = -1;
        
        return Result;
    }
    
    /**
     * Anything but NORMALMODE (0) or TRIGGERMODE (2) returns -2 before sending; ReaderMode changes
     * only on a status 0 reply.
     */
    public int SetReaderMode(int Mode){        
        if ((Mode != NORMALMODE) && (Mode != TRIGGERMODE)){
            return -2;
        }
    
        SendCMDBuf[6] = 0x38;
        SendCMDBuf[7] = (byte)Mode;
        
   
        int[] RecvCMDLen = new int[1];
        int Result = Query(2, RecvCMDLen, 200, false, false);
        if (Result == 0) {
            if ((RecvCMDLen[0] == 2) && (RecvCMDBuf[6] == SendCMDBuf[6])){
                if (RecvCMDBuf[7] == 0) {
                    ReaderMode = Mode;
                    Result = 0;
                } else Result = -1;
            } else Result = -1;
        } else Result = -1;
        
        return Result;
    }
    
    /**
     * Returns the reply byte read as 0–255 and also caches it in ReaderMode; -1 on any failure.
     */
    public int GetReaderMode(){    
        SendCMDBuf[6] = 0x39;    
    
   
        int[] RecvCMDLen = new int[1];
        int Result = Query(1, RecvCMDLen, 200, false, false);
        if (Result == 0) {
            if ((RecvCMDLen[0] == 2) && (RecvCMDBuf[6] == SendCMDBuf[6])){
                ReaderMode = RecvCMDBuf[7] & 0xff;
                Result = ReaderMode;
            } else Result = -1;
        } else Result = -1;
        
        return Result;    
    }
    
    /**
     * When continuous reading already runs, only the listener and result kind are swapped and
     * nothing is sent. Otherwise 0x8F is sent and state changes only on status 0; if Query itself
     * fails, its own negative code is returned unchanged.
     */
    public int TirggerStart(OnEPCsListener listen){
        int Result;

        if (bTriggerStarted){
            bTestFrequencyOnly = false;
            mOnEPCsListener = listen;
            mOnFrqsListener = null;
            return 0;
        }

        SendCMDBuf[6] = (byte)0x8F;
        int[] RecvCMDLen = new int[1];

        // Zeroing the first 30 reply bytes, together with Query's reset of bytes 6–8, keeps an
        // older reply from being read as this one.
        for (int k = 0; k < 30; ++k){
            RecvCMDBuf[k] = 0;
        }

   
        // A 1000 ms Timeout lets Query wait up to 2 s.
        Result = Query(1, RecvCMDLen, 1000, false, false); 
        

        
        if (Result == 0) {
            if ((RecvCMDLen[0] == 2) && (RecvCMDBuf[6] == SendCMDBuf[6])){

                if (RecvCMDBuf[7] == 0) {
                    bTriggerStarted = true;
                    bTestFrequencyOnly = false;
                    mOnEPCsListener = listen;
                    mOnFrqsListener = null;
                    Result = 0;
                } else Result = -1;
            } else Result = -1;
        }

        return Result;
    }
    
    /**
     * Same steps as the EPC variant, but sets bTestFrequencyOnly so AnalyseEPC stores each
     * record's frequency byte instead of its ID.
     */
    public int TirggerStart(OnFrequencysListener listen)    {
        int Result;

        if (bTriggerStarted) {
            bTestFrequencyOnly = true;
            mOnEPCsListener = null;
            mOnFrqsListener = listen;
            return 0;
        }

        SendCMDBuf[6] = (byte)0x8F;
        int[] RecvCMDLen = new int[1];

        for (int k = 0; k < 30; ++k) {
            RecvCMDBuf[k] = 0;            
        }
    
        Result = Query(1, RecvCMDLen, 1000, false, false);
        if (Result == 0) {
            if ((RecvCMDLen[0] == 2) && (RecvCMDBuf[6] == SendCMDBuf[6])) {
                if (RecvCMDBuf[7] == 0) {
                    bTriggerStarted = true;
                    bTestFrequencyOnly = true;
                    mOnEPCsListener = null;
                    mOnFrqsListener = listen;
                    Result = 0;
                } else
                    Result = -1;
            } else Result = -1;
        }

        return Result;
    }
    
    /**
     * bTriggerStarted is cleared and both lists emptied whatever the reply, but listeners and
     * bTestFrequencyOnly reset only on status 0. A Query failure keeps its own code; a reply of
     * the wrong length or status becomes -1.
     */
    public int TriggerStop() {
        int Result;
        SendCMDBuf[6] = (byte)0x88;
        
   
        int[] RecvCMDLen = new int[1];
        Result = Query(1, RecvCMDLen, 1000, false, false);
        if ((Result == 0) && (RecvCMDLen[0] == 2)) {
            if ((RecvCMDBuf[6] == SendCMDBuf[6]) && (RecvCMDBuf[7] == 0)){
                Result = 0;
                bTestFrequencyOnly = false;
                mOnEPCsListener = null;
                mOnFrqsListener = null;
            } else Result = -1;
        } else if (Result == 0) Result = -1;

        // Locks on Tags, as the read thread does while parsing, so the lists are not cleared in
        // the middle of AnalyseEPC.
        synchronized (Tags) {
            Tags.clear();
            Frequencys.clear();
        }
        
        bTriggerStarted = false;                

        return Result;
    }
    
    /**
     * Accepts only 0 to 19; other values return -2 without sending.
     */
    public int SetRFAttenuation(int RF){
        if ((RF > 19) || (RF < 0)) return -2;
        SendCMDBuf[6] = 0x20;
        SendCMDBuf[7] = (byte)RF;
        
   
        int[] RecvCMDLen = new int[1];
        int Result = Query(2, RecvCMDLen, 200, false, false);
        if (Result == 0) {
            if ((RecvCMDLen[0] == 2) && (RecvCMDBuf[6] == SendCMDBuf[6])){
                if (RecvCMDBuf[7] == 0) {
                    Result = 0;
                } else {
                    Result = -1;
                }
            } else Result = -1;
        } else Result = -1;
        
        return Result;
    }
    
    /**
     * Returns the reply byte as 0–255, or -1 on any failure.
     */
    public int GetRFAttenuation() {
        SendCMDBuf[6] = 0x21;
        
   
        int[] RecvCMDLen = new int[1];
        int Result = Query(1, RecvCMDLen, 200, false, false);
        if (Result == 0) {
            if ((RecvCMDLen[0] == 2) && (RecvCMDBuf[6] == SendCMDBuf[6])){
                Result = RecvCMDBuf[7] & 0xff;
            } else Result = -1;
        } else Result = -1;
        
        return Result;
    }
    
    /**
     * Sends 0x17 with an 18-byte bitmap at bytes 7–24, one bit per channel 1 to 144; a null or
     * empty array returns -2 without sending.
     */
    public int SetFrequency(int[] Channels){
        if ((Channels == null) || (Channels.length == 0)) return -2;
        SendCMDBuf[6] = 0x17;
        // Clears the whole bitmap first so bits from an earlier call are not sent again.
        for (int i = 7; i < 25; ++i) SendCMDBuf[i] = 0;
        int Frequency;
        for (int freq : Channels){
            Frequency = freq;
            // A value outside 1–144 ends the loop: channels before it stay set, later ones are
            // dropped, and the command is still sent.
            if (Frequency > 144 || Frequency < 1) break;
            // Channel c maps to bit c-1, most significant bit first: c=10 gives index 9, byte m=1
            // (SendCMDBuf[8]), n=8-1-1=6, value 0x40; c=1 sets 0x80 in SendCMDBuf[7].
            Frequency -= 1;
            int m = Frequency/8;
            int n = Frequency%8;
            n = 8 - n - 1;
            byte value = 1;
            value = (byte)(value << n);
            SendCMDBuf[7+m] |= value;
        }
        
   
        int[] RecvCMDLen = new int[1];
        // 19 command bytes: the code plus the 18 bitmap bytes.
        int Result = Query(19, RecvCMDLen, 200, false, false);
        if (Result == 0) {
            if ((RecvCMDLen[0] == 2) && (RecvCMDBuf[6] == SendCMDBuf[6])){
                if (RecvCMDBuf[7] == 0) {
                    Result = 0;
                } else Result = -1;
            } else Result = -1;
        } else Result = -1;
        
        return Result;
    }
    
    /**
     * Sends 0x18 with a single channel value, accepted only in 0–49.
     */
    public int SetFrequency(int Channel){
        if ((Channel > 49) || (Channel < 0)) return -2;
        SendCMDBuf[6] = 0x18;
        SendCMDBuf[7] = (byte)Channel;
        
   
        int[] RecvCMDLen = new int[1];
        int Result = Query(2, RecvCMDLen, 200, false, false);
        if (Result == 0) {
            if ((RecvCMDLen[0] == 2) && (RecvCMDBuf[6] == SendCMDBuf[6])){
                if (RecvCMDBuf[7] == 0) {
                    Result = 0;
                } else Result = -1;
            } else Result = -1;
        } else Result = -1;
        
        return Result;
    }
    
    /**
     * Returns the reply byte as 0–255, or -1 on any failure.
     */
    public int GetFrequency(){
        SendCMDBuf[6] = 0x19;
        
   
        int[] RecvCMDLen = new int[1];
        int Result = Query(1, RecvCMDLen, 200, false, false);
        if (Result == 0) {
            if ((RecvCMDLen[0] == 2) && (RecvCMDBuf[6] == SendCMDBuf[6])){
                Result = RecvCMDBuf[7] & 0xff;
            } else Result = -1;
        } else Result = -1;
        
        return Result;    
    }

    
    /**
     * Sends 0x86 for true and 0x87 for false, with no parameter.
     */
    public int SetRF(boolean val){
        if (val) {
            SendCMDBuf[6] = (byte)0x86;
        } else {
            SendCMDBuf[6] = (byte)0x87;
        }
        
   
        int[] RecvCMDLen = new int[1];
        int Result = Query(1, RecvCMDLen, 200, false, false);
        if (Result == 0) {
            if ((RecvCMDLen[0] == 2) && (RecvCMDBuf[6] == SendCMDBuf[6])){
                if (RecvCMDBuf[7] == 0) {
                    Result = 0;
                } else Result = -1;
            } else Result = -1;
        } else Result = -1;
        
        return Result;
    }

    /**
     * Accepts 0–15, else -2; on status 0 it returns 1 rather than the 0 the other setters return.
     */
    public int SetQValue(int Qvalue){
        int Result;
        if ((Qvalue < 0) || (Qvalue > 15)) return -2;
        SendCMDBuf[6] = 0x34;
        SendCMDBuf[7] = (byte)Qvalue;
   
        int[] RecvCMDLen = new int[1];
        Result = Query(2, RecvCMDLen, 200, false, false);
        if (Result == 0) {
            if ((RecvCMDLen[0] == 2) && (RecvCMDBuf[6] == SendCMDBuf[6])) {
                if (RecvCMDBuf[7] == 0) Result = 1;
                else Result = -1;
            } else Result = -1;
        } else Result = -1;

        return Result;
    }

    /**
     * Returns the reply byte as 0–255, or -1 on any failure.
     */
    public int GetQValue(){
        int Result;
        SendCMDBuf[6] = 0x35;
   
        int[] RecvCMDLen = new int[1];

        Result = Query(1, RecvCMDLen, 200, false, false);
        if (Result == 0) {
            if ((RecvCMDLen[0] == 2) && (RecvCMDBuf[6] == SendCMDBuf[6])){
                Result = RecvCMDBuf[7] & 0xff;
            } else Result = -1;
        } else Result = -1;

        return Result;
    }

/*
返回值:
0=成功
-1=失败（表示没找到对应场域）
-2=失败（读写器告知地址和数据长度超出范围）
-3=失败（读写器告知其它错误原因）
-4=失败（读写器返回数据错误）
-5=失败（参数不合理）
*/
    public int Write6CEPC(byte[]OldEpcCode,byte[]EPCCode,byte[]Password,int EPCLength,int StartAddress) {
        // Only the first 12 bytes of OldEpcCode are sent, so a longer array is accepted and cut;
        // EPCCode must hold EPCLength*2 bytes.
        if (OldEpcCode.length<12) {
        return  -5;
        }
        if(Password.length!=4){
            return  -5;
        }
        if(EPCCode.length<EPCLength*2){
            return  -5;
        }
        

        // Command 0x81 layout: old EPC at 7–18, password at 19–22, address at 23, word count at
        // 24, then the new EPC bytes from 25.
        SendCMDBuf[6] = (byte) 0x81;
        int i = 0;
        for (i = 0; i < 12; i++) {
            SendCMDBuf[7+i]=OldEpcCode[i];
        }
        for (i = 0; i < 4; ++i) {
            SendCMDBuf[19+i]=Password[i];
        }
        // Only the low 8 bits of StartAddress and EPCLength are sent; StartAddress 0x102 goes out
        // as 0x02.
        SendCMDBuf[23] = (byte) (StartAddress & 0xFF);
        SendCMDBuf[24] = (byte) (EPCLength & 0xFF);
        for(i=0;i<EPCLength*2;i++){
            SendCMDBuf[25+i]=EPCCode[i];
        }

    


        int Result = -1;
        int[] RecvCMDLen = new int[1];
        // 19 fixed bytes (code 1, old EPC 12, password 4, address 1, count 1) plus the data;
        // EPCLength 6 gives 12 data bytes and 31 in all. Timeout 5000 lets Query wait up to 6 s.
        Result = Query(EPCLength*2+19, RecvCMDLen, 5000, false, false);
		if ((Result == 0) && (RecvCMDLen[0] == 2)) {
            if (RecvCMDBuf[6] == SendCMDBuf[6]) {
                if (RecvCMDBuf[7] == 0) {

                    Result = 0;
                } else if (RecvCMDBuf[7] == 1) {
                    Result = -1;
                } else if (RecvCMDBuf[7] == 2) {
                    Result = -2;
                } else Result = -3;
            } else
                Result = -4;
        } else
            Result = -4;
        return Result;
    }

    /*
    参数解释：EPCCode 要写标签EPC编号 必须12字节
    MemoryZone 内标签内部的操作区域 1=区域1   2=区域2  3=区域3   0=区域0
    Password 操作该元件的密码 必须4字节
    StartAdress   操作区域的操作地址（包括0 -255）
    DataLength 数据长度（包括0 - 255）
    UseData 数据长度 必须不小于 DataLength*2
    返回值  0 成功
   -1  写入的地址或数据长度超出该区域范围，或读写器返回数据错误
   -2  操作验证失败
   -3  该区域不能被写入
   -5  参数不合理
    */
    private int Write6CData(byte[] EPCCode, byte MemoryZone, byte[] Password, byte StartAdress, byte DataLength, byte[] UseData){
        // Command 0x82 layout: EPC at 7–18, MemoryZone at 19, password 20–23, one-byte start
        // address at 24, word count at 25 and data from 26, giving 20 bytes plus the data.
        if(EPCCode.length<12){
            return  -5;
        }
        if(Password.length!=4){
            return  -5;
        }


        SendCMDBuf[6] = (byte)0x82;
        int i = 0;

        for (i = 0; i < 12; ++i){
            SendCMDBuf[7+i] = EPCCode[i];
        }

        SendCMDBuf[19] = MemoryZone;

        for (i = 0; i < 4; ++i){
            SendCMDBuf[20+i] = Password[i];
        }

        SendCMDBuf[24] = StartAdress;
        SendCMDBuf[25] = DataLength;
        int iDataLength;
        // Masking reads the count as unsigned, so (byte)0xFF means 255 words and 510 data bytes.
        iDataLength = DataLength & 0xFF;

        // The header fields are already in SendCMDBuf at this point, but returning -5 here sends
        // nothing.
        if(UseData.length<iDataLength*2){
            return  -5;
        }
        for(i=0;i<iDataLength*2;i++){
            SendCMDBuf[26+i]=UseData[i];
        }


   
        int Result = -1;
        int[] RecvCMDLen = new int[1];
        Result = Query(iDataLength*2+20, RecvCMDLen, 5000, false, false);
        // In this variant a wrong reply length or echo maps to -1, not -4.
        if ((Result == 0) && (RecvCMDLen[0] == 2)) {
            if (RecvCMDBuf[6] == SendCMDBuf[6]) {
                if (RecvCMDBuf[7] == 0) {
                    Result = 0;
                } else if (RecvCMDBuf[7] == 1) {
                    Result = -1;
                } else if (RecvCMDBuf[7] == 2) {
                    Result = -2;
                } else Result = -3;
            } else Result = -1;
        } else Result = -1;

        return Result;
    }



    /**
     * Sends 0x83 with the 0x82 layout minus the data (20 bytes) and returns the RecvCMDLen-1 reply
     * bytes after the echoed code. Returns null for a short EPC, a password not 4 bytes long, a
     * failed Query, a reply of one byte or less, or a wrong echo.
     */
    private byte[] Read6CData(byte[] EPCCode, byte MemoryZone, byte[] Password, byte StartAdress, byte DataLength){
        byte[] data = null;
        if (EPCCode.length < 12)
        {
            return data;
        }
        if (Password.length != 4)
        {
            return data;
        }

        SendCMDBuf[6] = (byte)0x83;
        int i;

        for (i = 0; i < 12; ++i){
            SendCMDBuf[7+i] = EPCCode[i];
        }

        SendCMDBuf[19] = MemoryZone;

        for (i = 0; i < 4; ++i){
            SendCMDBuf[20+i] = Password[i];
        }

        SendCMDBuf[24] = StartAdress;
        SendCMDBuf[25] = DataLength;
        int Result;
        int l;
        int[] RecvCMDLen = new int[1];
        Result = Query(20, RecvCMDLen, 5000, false, false);
        if ((Result == 0) && (RecvCMDLen[0] > 1) && (RecvCMDBuf[6] == SendCMDBuf[6])) {
            l = RecvCMDLen[0] - 1;
            if (l != 0) {
                data = new byte[l];
                for (i = 0; i < l; i++) {
                    data[i] = RecvCMDBuf[7+i];
                }
            }
                
        }

        return data;
    }

    
     /*
     参数解释：EPCCode 要写标签EPC编号 必须12字节
     MemoryZone 内标签内部的操作区域 1=区域1   2=区域2  3=区域3   0=区域0
     Password 操作该元件的密码 必须4字节
     StartAdress   操作区域的操作地址（16进制 包括0000 - FFFF）
     DataLength 数据长度（包括0 - 255）
     UseData 数据长度 必须不小于 DataLength*2
     返回值  0 成功
    -1  写入的地址或数据长度超出该区域范围
    -2  操作验证失败
    -3  该区域不能被写入
    -4  读写器返回数据错误
    -5  参数不合理
     */
    private int Write6CData(byte[] EPCCode, byte MemoryZone, byte[] Password, byte[] StartAdress,byte DataLength, byte[] UseData){
        // Command 0x91 differs from 0x82 by a 2-byte start address, high byte at 24 and low at 25,
        // so the count moves to 26, data starts at 27 and the command is 21 bytes plus the data.
        if (EPCCode.length < 12)
        {
            return -5;
        }
        if (Password.length != 4)
        {
            return -5;
        }


        SendCMDBuf[6] = (byte)0x91;
        int i;

        for (i = 0; i < 12; ++i){
            SendCMDBuf[7 + i] = EPCCode[i];
        }

        SendCMDBuf[19] = MemoryZone;
        for (i = 0; i < 4; ++i){
            SendCMDBuf[20 + i] = Password[i];
        }

        SendCMDBuf[24] = StartAdress[0];
        SendCMDBuf[25] = StartAdress[1];
        SendCMDBuf[26] = DataLength;

        int iDataLength = DataLength & 0xFF;

        if (UseData.length < iDataLength * 2)
        {
            return -5;
        }
        for (i = 0; i < iDataLength * 2; ++i){
            SendCMDBuf[27 + i] = UseData[i];
        }

        int Result = -1;
   
        int[] RecvCMDLen = new int[1];
        Result = Query(iDataLength * 2 + 21, RecvCMDLen, 5000, false, false);
        // In this variant a wrong reply length or echo maps to -4.
        if ((Result == 0) && (RecvCMDLen[0] == 2)) {
            if (RecvCMDBuf[6] == SendCMDBuf[6]) {
                if (RecvCMDBuf[7] == 0) {
                    Result = 0;
                } else if (RecvCMDBuf[7] == 1) {
                    Result = -1;
                } else if (RecvCMDBuf[7] == 2) {
                    Result = -2;
                } else Result = -3;
            } else Result = -4;
        } else Result = -4;

        return Result;
    }

    /**
     * Command 0x90 with the two-byte address at 24–25 and count at 26, 21 bytes in all; on a good
     * reply it returns the RecvCMDLen-1 bytes after the echoed code, otherwise null.
     */
    private byte[] Read6CData(byte[] EPCCode, byte MemoryZone, byte[] Password, byte[] StartAdress, byte DataLength){
        byte[] data = null;
        if (EPCCode.length < 12)
        {
            return data;
        }
        if (Password.length != 4)
        {
            return data;
        }

        SendCMDBuf[6] = (byte)0x90;

        int i;    

        for (i = 0; i < 12; ++i){
            SendCMDBuf[7 + i] = EPCCode[i];
        }

        SendCMDBuf[19] = MemoryZone;
        for (i = 0; i < 4; ++i){
            SendCMDBuf[20 + i] = Password[i];
        }

        SendCMDBuf[24] = StartAdress[0];
        SendCMDBuf[25] = StartAdress[1];
        SendCMDBuf[26] = DataLength;

   
        int[] RecvCMDLen = new int[1];
        int l;

        int Result = Query(21, RecvCMDLen, 5000, false, false);
        if ((Result == 0) && (RecvCMDLen[0] > 1) && (RecvCMDBuf[6] == SendCMDBuf[6])) {
            l = RecvCMDLen[0] - 1;
            data = new byte[l];
            for (i = 0; i < l; i++) {
                data[i] = RecvCMDBuf[7 + i];
            }                
        }

        return data;
    }

    /**
     * Rejects addresses outside 0–0xFFFF and lengths outside 0–255 with -5, then writes to zone 3.
     * Addresses up to 0xFF use the one-byte 0x82 command, larger ones the two-byte 0x91: 0x0123
     * sends {0x01, 0x23} through 0x91, while 0x20 sends the single byte 0x20 through 0x82.
     */
    public int Write6CUserData(byte[] EPCCode, byte[] Password,int StartAddr,int Len,byte[]Data){
        if (StartAddr > 0xFFFF || StartAddr < 0) return -5;
        if (Len > 255 || Len < 0) return -5;
        byte Mz = 3; //for user zone
        byte[] Addr = new byte[2];
        Addr[0] =(byte)(StartAddr>>8&0xFF);
        Addr[1] = (byte)(StartAddr & 0xFF);
        int Result = -1;
        byte len = (byte)(Len & 0xFF);
        if (StartAddr > 0xFF)
        {
            Result = Write6CData(EPCCode, Mz, Password, Addr, len, Data);
        }else{
            Result = Write6CData(EPCCode, Mz, Password, Addr[1], len, Data);
        }

        return Result;
    }

    /**
     * Reads zone 3 with a 4-byte password built here, choosing 0x83 or 0x90 by the same address
     * rule as Write6CUserData. No range check is made: StartAddr and Len are cut to their low
     * bits, so Len 256 goes out as 0.
     */
    public  byte[] Read6CUserData(byte[] EPCCode, int StartAddr, int Len){
        byte Mz = 3; //for user zone
        byte[] Addr = new byte[2];
        Addr[0] = (byte) (StartAddr >> 8 & 0xFF);
        Addr[1] = (byte) (StartAddr & 0xFF);
        byte len = (byte) (Len & 0xFF);
        byte[] PW = new byte[4];
        for (int i = 0; i < 4; ++i){
            PW[i] = 0;
        }
        byte[] data;
        if (StartAddr > 0xFF) {
            data = Read6CData(EPCCode, Mz, PW, Addr, len);
        } else {
            data = Read6CData(EPCCode, Mz, PW, Addr[1], len);
        }
        return data;
    }

    /**
     * Same steps as Read6CUserData, but for zone 2.
     */
    public  byte[] Read6CTID(byte[] EPCCode, int StartAddr, int Len){
        byte Mz = 2; //for tid zone area
        byte[] Addr = new byte[2];
        Addr[0] =(byte) (StartAddr >> 8 & 0xFF);
        Addr[1] = (byte) (StartAddr & 0xFF);
        byte len = (byte) (Len & 0xFF);
        byte[] PW = new byte[4];
        for (int i = 0; i < 4; ++i){
            PW[i] = 0;
        }
        byte[] data;
        if (StartAddr > 0xFF){
            data = Read6CData(EPCCode, Mz, PW, Addr, len);
        } else {
            data = Read6CData(EPCCode, Mz, PW, Addr[1], len);
        }
        return data;
    }

    /*
    参数解释：
    EPCCode 要写标签EPC编号 必须12字节
    MemoryZone 内标签内部的操作区域 1=区域1   2=区域2  3=区域3   0=区域0
    Password 操作该元件的密码 必须4字节

    注意：进行标签写操作之前有必要使用Halt函数让其它标签处于Halt状态，便于快速操作。

    返回值  0 成功
    -1  传参数的标签不正确
    -2  操作验证失败
    -4  读写器返回数据错误
    -5  参数不合理
     */  

    public int Set6CLockState(byte[] EPCCode,byte MemoryZone,byte[]Password,byte LockOrUnlock){
        // Command 0x89 layout: EPC at 7–18, MemoryZone at 19, password 20–23, LockOrUnlock at 24,
        // 19 bytes in all; Timeout 3000 lets Query wait up to 4 s.
        int Result = -1;
        if(EPCCode.length<12){
            return  -5;
        }
        if(Password.length!=4){
            return  -5;
        }

        SendCMDBuf[6] = (byte)0x89;
        int i=0;
        for(i=0;i<12;i++){
            SendCMDBuf[7+i]=EPCCode[i];
        }

        SendCMDBuf[19]=MemoryZone;
        for(i=0;i<4;i++){
            SendCMDBuf[20+i]=Password[i];
        }

        SendCMDBuf[24]=LockOrUnlock;



   
        int[] RecvCMDLen = new int[1];
        Result = Query(19, RecvCMDLen, 3000, false, false);
        // Any status other than 0 and 1 becomes -2.
        if ((Result == 0) && (RecvCMDLen[0] == 2)){
            if (RecvCMDBuf[6] == SendCMDBuf[6]){
                if (RecvCMDBuf[7] == 0){
                    Result = 0;
                }
                else if (RecvCMDBuf[7] == 1)
                {
                    Result = -1;
                }
                else
                    Result = -2;
            }
            else
                Result = -4;
        }
        else
            Result = -4;

        return Result;    
    }

 /*
    参数解释：
    EPCCode:要写标签EPC编号 必须12字节
    PWType:要写的密码类型 0=销毁密码   1=访问密码
    VisitPW:旧密码 必须4字节
    NewPW:新密码  必须4字节

    注意：进行标签写操作之前有必要使用Halt函数让其它标签处于Halt状态，便于快速操作。

    返回值  0 成功
    -1  传参数的标签不正确
    -2  操作验证失败
    -4  读写器返回数据错误
    -5  参数不合理
     */

    public int Set6CPassword(byte[] EPCCode,byte PWType,byte[]VisitPW,byte[]NewPW) {
        // Command 0xF2 layout: EPC at 7–18, PWType at 19, old password at 20–23 and new password
        // at 24–27, 22 bytes in all.
        int Result=-1;
        if(EPCCode.length<12){
            return  -5;
        }
        if(VisitPW.length!=4){
            return  -5;
        }
        if(NewPW.length!=4){
            return  -5;
        }

        SendCMDBuf[6] = (byte)0xF2;
        int i=0;
        for(i=0;i<12;i++){
            SendCMDBuf[7+i]=EPCCode[i];
        }

        SendCMDBuf[19]=PWType;
        for(i=0;i<4;i++){
            SendCMDBuf[20+i]=VisitPW[i];
        }
        for(i=0;i<4;i++){
            SendCMDBuf[24+i]=NewPW[i];
        }


   
        int[] RecvCMDLen = new int[1];
        Result = Query(22, RecvCMDLen, 3000, false, false);
        if ((Result == 0) && (RecvCMDLen[0] == 2)) {
            if (RecvCMDBuf[6] == SendCMDBuf[6]) {
                if (RecvCMDBuf[7] == 0) {
                    Result = 0;
                } else if (RecvCMDBuf[7] == 1) {
                    Result = -1;
                } else
                    Result = -2;
            } else
                Result = -4;
        } else
            Result = -4;

        return Result;
    }

    /*
    参数解释：
    EPCCode 要写标签EPC编号 必须12字节
    DestroyPW 销毁密码 必须4字节

    返回值  0 成功
    -1  读写器指令没有被执行
    -4  读写器返回数据错误
    -5  参数不合理
     */

    public int Kill6CTag(byte[] EPCCode,byte[]DestroyPW){
        // Command 0x8A layout: EPC at 7–18 and the 4-byte password at 19–22, 17 bytes in all; any
        // nonzero status becomes -1.
        int Result=-1;
        if(EPCCode.length<12){
            return  -5;
        }
        if(DestroyPW.length!=4){
            return  -5;
        }

        SendCMDBuf[6] = (byte)0x8A;
        int i=0;
        for(i=0;i<12;i++){
            SendCMDBuf[7+i]=EPCCode[i];
        }
        for(i=0;i<4;i++){
            SendCMDBuf[19+i]=DestroyPW[i];
        }

   
        int[] RecvCMDLen = new int[1];
        Result = Query(17, RecvCMDLen, 3000, false, false);

        if ((Result == 0) && (RecvCMDLen[0] == 2)) {
            if (RecvCMDBuf[6] == SendCMDBuf[6]) {
                if (RecvCMDBuf[7] == 0) {
                    Result = 0;
                } else
                    Result = -1;
            } else
                Result = -4;
        } else
            Result = -4;
        return Result;
    }
    /**
     * One inventory request: sends 0x80 and waits up to 3 s (Timeout 2000 plus Query's extra
     * second) for the reply, which NeedEPCReply routes to Query instead of the read thread's
     * parser. An empty list comes back when the reply is missing, has three bytes or fewer, or
     * does not echo 0x80.
     */
    public ArrayList<String> ReadEPCs() {
        ArrayList<String> EPCs = new ArrayList<String>();
        EPCs.clear();
        NeedEPCReply = true;


        SendCMDBuf[6] = (byte)0x80;

        int[] RecvCMDLen = new int[1];
        int Result = Query(1, RecvCMDLen, 2000, false, false);
        if (Result == 0)
        {
            if (RecvCMDLen[0] > 3)
            {
                if (RecvCMDBuf[6] == SendCMDBuf[6])
                {
                    // Forcing ID mode keeps AnalyseEPC off its frequency branch, which would add
                    // to the null list passed below; the mode also stays set for continuous
                    // reading afterwards.
                    bTestFrequencyOnly = false;
                    // AnalyseEPC ends in OnEPCsCome: when an EPC listener is registered, it
                    // receives a copy of the IDs and EPCs is cleared, so this method then returns
                    // an empty list.
                    AnalyseEPC(RecvCMDBuf,RecvCMDLen[0],EPCs,null);
                }
            }
        }

        // Reset on every path, timeouts included, so later 0x80 frames go back to the read
        // thread's parser.
        NeedEPCReply = false;
        return EPCs;
    }
    /**
     * Sends 0x80 with NotToRecv, so Query returns right after the write; results come later as
     * 0x80 frames that the read thread parses into Tags and passes to listen. The listener is set
     * only when the send succeeds.
     */
    public int ReadEPCs(OnEPCsListener listen) {
        SendCMDBuf[6] = (byte)0x80;

        int[] RecvCMDLen = new int[1];
        int Result = Query(1, RecvCMDLen, 200, false, true);
        if (Result == 0) {
            bTestFrequencyOnly = false;
            mOnEPCsListener = listen;
            mOnFrqsListener = null;
        }

        return Result;
    }
 
    /**
     * Synchronized, so one Query runs at a time per instance. Returns 0 on a reply, -1 with no
     * port or stream, Send's -4, -7 when the read thread flags no reply in time or the wait is
     * interrupted, or Recv's negative code when reading directly; with NotToRecv it returns right
     * after sending.
     */
    private synchronized int Query(int SendCMDLen, int[] RecvCMDLen, int Timeout, boolean NotToSend, boolean NotToRecv) {
        int Result = 0;
        // Resetting bytes 6–8 and the reply flag and length keeps a previous reply from being
        // taken for this one.
        for (int i = 6; i < 9; ++i) RecvCMDBuf[i] = -1;

        bCMDReply = false;
        iCMDReplyLen = 0;

        RecvCMDLen[0] = 0;

        if (mSerialPort == null) return -1;
        if ((mSerialPort.getInputStream() == null) || (mSerialPort.getOutputStream() == null))
        {
            return -1;
        }

        // Without the read thread, old bytes are dropped so Recv sees only this command's reply; a
        // running thread already flushed at its start.
        if (!bReadThreadRunning) FlushSerial();


        // Raised before sending so a reply that arrives quickly is still handed over by the read
        // thread.
        bNeedCMDReply = true;
        if (!NotToSend) {
            Result = Send(SendCMDBuf, SendCMDLen);
            if (Result < 0) {
                bNeedCMDReply = false;
                return Result;
            }
        }

        if (!NotToRecv) {
            if (bReadThreadRunning) {
                // The wait gets one second more than Timeout: 200 ms allows up to 1.2 s.
                long RecvTimeout = (Timeout+1000) * 1000000L;
                long start_time, end_time;
                start_time = System.nanoTime();
                for ( ; ; ) {
                    end_time = System.nanoTime();
                    if ((end_time - start_time) > RecvTimeout) {
                        Result = -7;
                        bNeedCMDReply = false;

                        return Result; //time out
                    }
                    try {
                        // Polls the read thread's flag every 50 ms.
                        Thread.sleep(50);
                    } catch (Exception ex) {
                        Result = -7;
                        bNeedCMDReply = false;

                        return Result; //time out
                    }
                    if (bCMDReply) break;
                }

                Result = 0;
                RecvCMDLen[0] = iCMDReplyLen;
            } else {
                Result = Recv(RecvCMDBuf, RecvCMDLen, Timeout);
                // Recv's error code passes through; any non-negative result becomes 0.
                if (Result < 0) { } else Result = 0;
            }
        }

        // Lowered so the read thread drops replies that arrive after this command is done.
        bNeedCMDReply = false;

        return Result;
    }


    /**
     * Writes raw bytes with no framing or CRC; -5 for null data and -4 when the write throws.
     */
    private int SendCmd(byte[] data) {
        if (data == null) return -5;
        try {
            mSerialPort.getOutputStream().write(data, 0, data.length);
        } catch (Exception ex) {
            return -4;
        }
        return 0;
    }

    /**
     * Completes the frame around CMDLen command bytes already at index 6 and writes CMDLen+9
     * bytes. With CMDLen=1: uLen=6, length bytes 00 06, CRC over indexes 4–6 stored at 7–8, 0x0D
     * at 9, 10 bytes written.
     */
    private int Send(byte[] SendBuffer, int CMDLen) {
        // The length field counts itself (2), the command bytes, the CRC (2) and the terminator
        // (1).
        int uLen = CMDLen+5;

        SendBuffer[4] = (byte)(uLen >> 8);
        SendBuffer[5] = (byte)(uLen >> 0);
        // calc_crc starts at index 4, so CMDLen+2 covers the length field and the command bytes.
        short crc = calc_crc(SendBuffer, CMDLen + 2) ;
        SendBuffer[CMDLen + 6] = (byte)(crc >> 8&0xFF);
        SendBuffer[CMDLen + 7] = (byte)(crc);
        SendBuffer[CMDLen + 8] = 0x0D;

        try
        {
            mSerialPort.getOutputStream().write(SendBuffer, 0, CMDLen + 9);
        }
        catch(Exception ex)
        {
            return -4;
        }
        return 0;        
    }

    /**
     * Reads one frame: the 4-byte header 68 01 FE 68, a 2-byte big-endian length, then length-2
     * more bytes (command bytes, 2 CRC bytes, 0x0D). On success the command bytes start at index 6
     * and CMDLen[0] holds their count. Returns -5 with no stream, -7 if no header arrives within
     * Timeout ms or no length within Timeout ms after it, -6 for a short or oversized frame or a
     * timeout after the length, and -8 on a CRC mismatch.
     */
    private int Recv(byte[] RecvBuffer, int[] CMDLen, int Timeout) {
        CMDLen[0] = 0;
        int RecvResult = -1;
        boolean bHead = false;
        int step = 0;
        boolean Tomove = true;

        // Milliseconds converted to nanoseconds for System.nanoTime.
        long RecvTimeout = Timeout * 1000000L;
        long start_time, end_time;
        start_time = System.nanoTime();
        if (mInputStream == null) {
            return -5;
        }
        for ( ; ; ) {
            end_time = System.nanoTime();
            if ((end_time - start_time) > RecvTimeout) {
                return -7;
            }
            if (!bHead) {
                if (step == 0) {
                    try {
                        // Waits for at least 4 bytes so a header candidate is read in one go; the
                        // 1 ms sleep keeps the loop from spinning.
                        if (mInputStream.available() <= 3) {
                            Thread.sleep(1);
                            continue;
                        }
                        RecvResult = mInputStream.read(RecvBuffer, 0, 4);
                        if (RecvResult != 4) {
                            continue;
                        }
                    } catch (Exception ex) {

                    }
                }
                else if (step == 1)
                {
                    if (Tomove)
                    {
                        
                        // Shifts the window left by one so a new byte at index 3 can complete a
                        // header that began mid-window; skipped when the previous pass read
                        // nothing, so one byte is never shifted twice.
                        for (int i = 0; i < 3; ++i)
                        {
                            RecvBuffer[i] = RecvBuffer[i + 1];
                        }
                    }
                    try {
                        if (mInputStream.available() > 0) {
                            RecvResult = mInputStream.read(RecvBuffer, 3, 1);
                        } else {
                            RecvResult = 0;
                        }
                    } catch (Exception ex) {

                    }

                    if (RecvResult < 1)
                    {
                        Tomove = false;                    
                    }
                    else
                    {
                        Tomove = true;
                    }
                 }


                if ((RecvBuffer[0] != (byte) 0x68) || (RecvBuffer[1] != (byte) 0x01) || (RecvBuffer[2] != (byte) 0xFE)
                        || (RecvBuffer[3] != (byte) 0x68)) {
                    bHead = false;
                    // A 0x68 at index 1, 2 or 3 may start a header, so the search goes on one byte
                    // at a time; otherwise four fresh bytes are read.
                    if ((RecvBuffer[1] == 0x68) || (RecvBuffer[2] == 0x68) || (RecvBuffer[3] == 0x68))
                    {
                        step = 1;
                    }
                    else
                    {
                        step = 0;
                    }
                } else {
                    bHead = true;
                    // The rest of the frame gets a whole Timeout of its own, so a header found late
                    // in the wait does not lose its frame.
                    start_time = System.nanoTime();
                }
                continue;
            }

            int DataLen;
            try {
                RecvResult = 0;
                // keep waiting for both length bytes until the timeout
                if (mInputStream.available() < 2) {
                    // Continuing leads back to the top-of-loop check, so length bytes that never
                    // arrive end in -7.
                    continue;
                }
                RecvResult = mInputStream.read(RecvBuffer, 4, 2);
            } catch (Exception ex) {

            }

            if (RecvResult < 2) {
                return -6;
            } else {
                // Big-endian length: bytes 00 07 give 7.
                DataLen = ((RecvBuffer[4] << 8) & 0xFF00) + (RecvBuffer[5] & 0xFF);
                // The rest of the frame, DataLen-2 bytes from index 6, must fit the buffer.
                if (6 + DataLen - 2 > RecvBuffer.length) return -6;
                for (int i = 0; i < (DataLen - 2); )
                {
                    end_time = System.nanoTime();
                    if ((end_time - start_time) > RecvTimeout) {
                        return -6;
                    }

                    try {
                        RecvResult = 0;
                        if (mInputStream.available() <= 0) {
                            // No byte yet: loops without advancing i until the timeout check
                            // returns -6.
                            continue;
                        }
                        RecvResult = mInputStream.read(RecvBuffer, 6 + i, 1);
                    } catch (Exception ex) {

                    }
                    if (RecvResult < 1) return -6;
                    ++i;
                }
                if (DataLen < 3) return -6;

                // DataLen-3 bytes from index 4 are the length field plus the command bytes, the
                // span Send covers. With DataLen=7 the CRC covers indexes 4–7, is expected at 8–9,
                // and the terminator sits at 10.
                short crc = calc_crc(RecvBuffer, DataLen - 3);
                byte temp1 = (byte)(crc>>8&0xFF);
                byte temp2 = (byte)(crc);
                if ((RecvBuffer[4 + DataLen - 3] == temp1) && (RecvBuffer[4 + DataLen - 2] == temp2))
                {
                }else{
                    return -8;
                }

                // DataLen minus length field, CRC and terminator: 7 gives 2 command bytes.
                CMDLen[0] = DataLen - 5;
                return 0;
            }
        }
    }

    /**
     * Reads and drops what is available in one read; any exception, including no open port, is
     * ignored.
     */
    void FlushSerial()  {
        try {
            int n = mSerialPort.getInputStream().available();
            byte[] data = new byte[n];
            mSerialPort.getInputStream().read(data, 0 , n);
        } catch (Exception ex) {
        }
        return;
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021 and start value 0xFFFF over len bytes from index 4,
     * most significant bit first. XORing once for the old top bit and again for the data bit
     * cancels when both are set, which matches XORing on top bit XOR data bit.
     */
    private short calc_crc(byte[] data, int len)   {
     short crc = (short)0xFFFF;
     for (int j = 4; len-- != 0; j++) {
            byte i;
            // The mask walks 0x80, 0x40 … 0x01: (byte)0x80 is -128, and >>= 1 sign-extends it to
            // 0xC0, so &= 0x7F gives 0x40; after 0x01 it becomes 0, giving eight passes per byte.
            for (i= (byte)0x80; i != 0; i>>=1, i &= 0x7F) {
             if((crc & 0x8000)!= 0) {
              // Doubling a short is a left shift by one; the cast back to short drops the old top
              // bit.
              crc *= 2;
              crc ^= 0x1021;
             } else
              crc *= 2;
             if((data[j] & i)!= 0)
              crc ^= 0x1021;
            }
        }
        return crc;
    };

    /**
     * Parses a frame whose command bytes start at index 6: data[7] selects the record layout, and
     * each record yields an upper-case hex ID or, with bTestFrequencyOnly, its trailing byte. It
     * ends by calling OnEPCsCome so a listener receives what was collected; frames of three
     * command bytes or fewer are ignored.
     */
    void AnalyseEPC(byte[]data,int len,ArrayList<String> TagList,ArrayList<Integer> FrequencyList){
        if (len > 3)
        {
            String sTag;
            int TagIDLen = 12;
            int LenforOneTag = 12+1;
            int TagStartIndex = 10;
            int EpcsCount = 0;
            int temp;
            int Frequency = 0;
            sTag = "";
            // Layout 1: data[8] picks 12-byte or 8-byte IDs, data[9] is the record count, and
            // records of ID plus one byte start at 10.
            if (data[7] == 1)
            {
                if (data[8] == 0) TagIDLen = 12;
                else TagIDLen = 8;
                LenforOneTag = TagIDLen + 1;
                TagStartIndex = 10;
                EpcsCount = data[9] & 0xFF;
            }
            else if (data[7] == 2)
            {
                // Layout 2: data[9] gives the ID length, 0 for 12 bytes, 1 for 8, any other v for
                // (v-1)*2 (7 gives 12); records carry two bytes after the ID, the count is
                // data[17] and records start at 18.
                if (data[9] == 0) TagIDLen = 12; //96 bit
                else if (data[9] == 1) TagIDLen = 8;
                else
                {
                    temp = data[9] & 0xFF;
                    TagIDLen = (temp - 1) * 2;
                }
                LenforOneTag = TagIDLen + 2;
                TagStartIndex = 18;
                EpcsCount = data[17] & 0xFF;
            }
            String hex;
            // Any other data[7] leaves EpcsCount at 0, so nothing is added, though OnEPCsCome
            // still runs.
            for (int i = 0; i < EpcsCount; ++i)
            {
                // Stops at the first record that would run past the array; the bound is the array
                // size, not len.
                if (TagStartIndex + (i + 1) * LenforOneTag > data.length) break;
                if (!bTestFrequencyOnly)
                {
                    sTag = "";
                                
                    for (int j = 0; j < TagIDLen; ++j)
                    {
                        // Each byte gives two hex digits: 0x0A gives "a", padded to "0a" and
                        // upper-cased to "0A".
                        hex = Integer.toHexString(data[TagStartIndex + j + i * LenforOneTag] & 0xFF);
                        if (hex.length() == 1) hex = '0' + hex;
                        sTag += hex.toUpperCase();
                    }                   
                    // Duplicates are dropped only against what is still in TagList, which is cleared
                    // after each hand-off to a listener.
                    if (!TagList.contains(sTag)){
                        TagList.add(sTag);
                    }
                }
                else
                {
                    // The frequency is the first byte after the ID in each record.
                    Frequency = (data[TagStartIndex + TagIDLen + i * LenforOneTag] & 0xFF);
                    FrequencyList.add(Frequency);
                    if (Frequency > 144)
                    {
                        // len+9 is the whole frame: 4 header bytes, 2 length bytes, len command
                        // bytes, 2 CRC bytes and the terminator.
                        dataout(data, 0, len + 9);
                    }
                }
            }
            OnEPCsCome(TagList,FrequencyList);
        }
    }

    /**
     * Hands each listener a clone, then clears the source, so the listener owns its copy and the
     * next batch starts empty. A list whose listener is null is kept, so results build up until
     * one is registered; from the read thread this runs under the Tags lock, so a slow listener
     * also delays parsing and TriggerStop.
     */
    void OnEPCsCome(ArrayList<String> TagList,ArrayList<Integer> FrequencyList){
        if (mOnEPCsListener != null) {
                if (TagList != null) {
                    if (!TagList.isEmpty()) {
                        mOnEPCsListener.onEPCsRecv((ArrayList<String>) TagList.clone());
                        TagList.clear();
                    } 
                }
            }

            if (mOnFrqsListener != null) {
                if (FrequencyList != null) {
                    if (!FrequencyList.isEmpty()) {
                        mOnFrqsListener.onFrqsRecv((ArrayList<Integer>) FrequencyList.clone());
                        FrequencyList.clear();
                    }  
                }
            } 
        return;
    }

    /**
     * Forwards raw bytes when len is positive; exceptions thrown by the listener are swallowed.
     */
    void dataout(byte[]data,int Index,int len ) {
        try {
            if (len > 0) {
                if (mSerialDataListener != null) {
                    mSerialDataListener.onDataRecv(data, Index, len);
                }

            }
        }catch (Exception ex){}
    }

    /**
     * Joins two ASCII hex digits into one byte, the first as the high nibble: '1' and 'F' give
     * 0x10 | 0x0F = 0x1F. A non-hex character makes Byte.decode throw NumberFormatException.
     */
    private static byte uniteBytes(byte src0, byte src1) {
        byte _b0 = Byte.decode("0x" + new String(new byte[] { src0 }))
                .byteValue();
        _b0 = (byte) (_b0 << 4);
        byte _b1 = Byte.decode("0x" + new String(new byte[] { src1 }))
                .byteValue();
        byte ret = (byte) (_b0 | _b1);
        return ret;
    }
    /**
     * Converts each pair of characters into one byte, so "1F03" gives {0x1F, 0x03}; a trailing odd
     * character is ignored because the length is halved with integer division.
     */
    public static byte[] HexString2Bytes(String src){
        byte[] tmp=src.getBytes();
        byte[] ret=new byte[tmp.length/2];
        for(int i=0;i<ret.length;i++){
            ret[i]=uniteBytes(tmp[i*2], tmp[i*2+1]);
        }
        return ret;
    }
}

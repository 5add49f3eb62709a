package com.melnotor;

import com.melnotor.M6e.M6eReader;
import com.melnotor.UHFReader.UHFReaderClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Uses each driver as an app would: connect, read tags for a few seconds, stop, disconnect.
 * Something must listen at serialport.address and play the module, e.g.
 * mvn test -Dtest=ReaderExample#uhf -Dserialport.address=127.0.0.1:4001
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
	@Test
	public void uhf() throws Exception {
		UHFReaderClass reader = UHFReaderClass.GetUHFReader();
		System.out.println("Connect: " + reader.Connect());
		System.out.println("TirggerStart: " + reader.TirggerStart(new UHFReaderClass.OnEPCsListener() {
			public void onEPCsRecv(ArrayList<String> list) {
				for (String epc : list) System.out.println("EPC " + epc);
			}
		}));
		Thread.sleep(5000);
		System.out.println("TriggerStop: " + reader.TriggerStop());
		System.out.println("DisConnect: " + reader.DisConnect());
	}

	@Test
	public void m6e() throws Exception {
		M6eReader reader = M6eReader.GetUHFReader();
		System.out.println("Connect: " + reader.Connect());
		System.out.println("TirggerStart: " + reader.TirggerStart(new M6eReader.OnEPCsListener() {
			public void onEPCsRecv(ArrayList<String> tags) {
				for (String epc : tags) System.out.println("EPC " + epc);
			}

			public void onEPCsWithTIDRecv(String epc, String tid) {
				System.out.println("EPC " + epc + " TID " + tid);
			}
		}));
		Thread.sleep(5000);
		System.out.println("TriggerStop: " + reader.TriggerStop());
		System.out.println("DisConnect: " + reader.DisConnect());
	}
}

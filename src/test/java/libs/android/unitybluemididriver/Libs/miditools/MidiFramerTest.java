/*
 * Feeds MidiFramer byte sends built by hand and records each message it passes on as a hex string.
 * Each test then compares the messages that came out, in order, with what went in.
 */
package libs.android.unitybluemididriver.Libs.miditools;

import static org.junit.Assert.assertEquals;

import android.media.midi.MidiReceiver;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MidiFramerTest {

    private final List<String> mMessages = new ArrayList<>();

    private final MidiFramer mFramer = new MidiFramer(new MidiReceiver() {
        @Override
        public void onSend(byte[] data, int offset, int count, long timestamp) {
            StringBuilder message = new StringBuilder();
            for (int i = offset; i < offset + count; i++) {
                message.append(String.format("%02X", data[i] & 0xFF));
            }
            mMessages.add(message.toString());
        }
    });

    private void send(int... values) throws IOException {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        mFramer.send(bytes, 0, bytes.length, 0);
    }

    @Test
    public void regroupsChannelMessages() throws IOException {
        // Data with no status before it is dropped.
        send(0x3C, 0x64);
        // Running status, then a note split across two sends.
        send(0x90, 0x3C, 0x64, 0x3E);
        send(0x50);
        // A program change is two bytes long; a new status drops the unfinished message.
        send(0xC1, 0x05, 0x80, 0x3C, 0xB0, 0x07, 0x64);
        // Trace: 90 3C 64 completes, 3E waits, and 50 completes it under running status 90. C1 05
        // is whole at two bytes, and 80 3C never completes before B0 arrives.
        assertEquals(List.of("903C64", "903E50", "C105", "B00764"), mMessages);
    }

    @Test
    public void passesRealTimeAtOnceAndKeepsSysExWhole() throws IOException {
        send(0x90, 0xF8, 0x3C, 0x64);
        send(0xF0, 0x7E, 0xFE, 0x01);
        send(0x02, 0xF7, 0x3C, 0x40, 0x41);
        // F8 and FE go out ahead of the messages they interrupt. The 3C 40 41 after F7 are
        // dropped, because F0 had cleared running status.
        assertEquals(List.of("F8", "903C64", "FE", "F07E0102F7"), mMessages);
    }
}

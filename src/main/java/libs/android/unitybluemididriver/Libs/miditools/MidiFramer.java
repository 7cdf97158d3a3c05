/*
 * Keeps framing state across onSend calls. Channel and system common bytes build up in a
 * three-byte buffer, and SysEx bytes build up in a growing stream. Each message goes to the single
 * target as soon as it is complete, with the timestamp of the send that completed it.
 */
package libs.android.unitybluemididriver.Libs.miditools;

import android.media.midi.MidiReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Regroups a raw byte stream into whole MIDI messages and sends each to the target: running
 * status is applied, a message split across sends is completed, SysEx is kept whole, and
 * real-time bytes pass at once without breaking the message in progress. Data bytes with no
 * status before them are dropped.
 */
public class MidiFramer extends MidiReceiver {

    private MidiReceiver mReceiver;
    private byte[] mBuffer = new byte[3];
    /**
     * Bytes in mBuffer so far; 0 means no message is in progress.
     */
    private int mCount;
    private int mNeeded;
    /**
     * The last channel status, or 0 after any system status; it is reused when data bytes arrive
     * with no status before them.
     */
    private int mRunningStatus;
    private boolean mInSysEx;
    private ByteArrayOutputStream mSysEx = new ByteArrayOutputStream();

    public MidiFramer(MidiReceiver target) {
        mReceiver = target;
    }

    /**
     * Bytes in a message, status included.
     */
    private static int getMessageLength(int status) {
        // For example 0xC3 masks to 0xC0 and gives 2, 0xF2 gives 3, and 0xF6 or any real-time byte
        // gives 1.
        if (status < 0xF0) {
            int command = status & 0xF0;
            return (command == 0xC0 || command == 0xD0) ? 2 : 3;
        }
        if (status == 0xF1 || status == 0xF3) {
            return 2;
        }
        return status == 0xF2 ? 3 : 1;
    }

    @Override
    public void onSend(byte[] data, int offset, int count, long timestamp) throws IOException {
        for (int i = offset; i < offset + count; i++) {
            int b = data[i] & 0xFF;
            if (b >= 0xF8) {
                // Real-time: passed on at once, the message in progress goes on after it.
                mReceiver.send(data, i, 1, timestamp);
            } else if (b == 0xF7 && mInSysEx) {
                // The end byte stays in the SysEx message, so the target gets F0 through F7 in one
                // send.
                mSysEx.write(b);
                mInSysEx = false;
                mCount = 0;
                mReceiver.send(mSysEx.toByteArray(), 0, mSysEx.size(), timestamp);
            } else if (b >= 0x80) {
                // A new status ends any message in progress; system messages end running status.
                mInSysEx = b == 0xF0;
                mSysEx.reset();
                mSysEx.write(b);
                mRunningStatus = b < 0xF0 ? b : 0;
                mBuffer[0] = (byte) b;
                mCount = 1;
                mNeeded = mInSysEx ? 0 : getMessageLength(b);
                // Single-byte statuses such as 0xF6 go out at once and leave nothing in progress.
                // So does a 0xF7 seen outside SysEx, which reaches this branch.
                if (mNeeded == 1) {
                    mReceiver.send(mBuffer, 0, 1, timestamp);
                    mCount = 0;
                }
            } else if (mInSysEx) {
                mSysEx.write(b);
            } else if (mCount > 0 || mRunningStatus != 0) {
                // Running status: after 90 3C 64 has gone out, a lone 3E rebuilds the buffer as 90
                // 3E and waits for one more byte.
                if (mCount == 0) {
                    mBuffer[0] = (byte) mRunningStatus;
                    mCount = 1;
                    mNeeded = getMessageLength(mRunningStatus);
                }
                mBuffer[mCount++] = (byte) b;
                if (mCount == mNeeded) {
                    mReceiver.send(mBuffer, 0, mCount, timestamp);
                    mCount = 0;
                }
            }
        }
    }
}

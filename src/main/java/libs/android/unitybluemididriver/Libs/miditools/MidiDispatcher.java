/*
 * Fans one stream out to many receivers: connecting a receiver to the sender from getSender() adds
 * it to a shared list, and each message is forwarded to every receiver in list order.
 */
package libs.android.unitybluemididriver.Libs.miditools;

import android.media.midi.MidiReceiver;
import android.media.midi.MidiSender;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes each message on to every receiver connected through getSender(). Receivers may connect
 * and disconnect while messages flow.
 */
public class MidiDispatcher extends MidiReceiver {

    /**
     * Copy-on-write, so onSend walks a snapshot: a receiver that connects or disconnects during a
     * dispatch counts from the next message.
     */
    private final CopyOnWriteArrayList<MidiReceiver> mReceivers = new CopyOnWriteArrayList<MidiReceiver>();

    private final MidiSender mSender = new MidiSender() {
        @Override
        public void onConnect(MidiReceiver receiver) {
            mReceivers.add(receiver);
        }

        @Override
        public void onDisconnect(MidiReceiver receiver) {
            mReceivers.remove(receiver);
        }
    };

    public MidiSender getSender() {
        return mSender;
    }

    @Override
    public void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
        for (MidiReceiver receiver : mReceivers) {
            // An IOException from one receiver ends the loop, and the receivers after it miss that
            // message.
            receiver.send(msg, offset, count, timestamp);
        }
    }
}

/*
 * Decodes only the first three bytes of each send, and writes every byte of the send into the hex
 * part of the line for the ScopeLogger it was given.
 */
package libs.android.unitybluemididriver.Libs.midiscope;

import android.media.midi.MidiReceiver;

/**
 * Turns each whole MIDI message into one line, "timestamp|hex bytes|Cmd;data1;data2;channel",
 * and hands it to the ScopeLogger. For example "81234|90 3C 64|NoteOn;60;100;0".
 */
public class LoggingReceiver extends MidiReceiver {

    // Indexed by the high nibble of a channel message's status byte, less 8.
    private static final String[] CHANNEL_COMMANDS = {
            "NoteOff", "NoteOn", "PolyTouch", "Control", "Program", "Pressure", "Bend"
    };

    private ScopeLogger mLogger;

    public LoggingReceiver(ScopeLogger logger) {
        mLogger = logger;
    }

    @Override
    public void onSend(byte[] data, int offset, int count, long timestamp) {
        // An empty send logs nothing; without this return, data[offset] below would read a byte
        // that belongs to no message.
        if (count <= 0) {
            return;
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                hex.append(' ');
            }
            hex.append(String.format("%02X", data[offset + i] & 0xFF));
        }
        int status = data[offset] & 0xFF;
        // A byte the message lacks shows as 0, so a two-byte program change 0xC5 0x07 logs as
        // Program;7;0;5.
        int data1 = count > 1 ? data[offset + 1] & 0xFF : 0;
        int data2 = count > 2 ? data[offset + 2] & 0xFF : 0;
        String cmd;
        int channel = 0;
        if (status >= 0x80 && status < 0xF0) {
            // For example 0xE2 gives 14 - 8 = 6, Bend, on channel 2; the range test above keeps
            // the index within 0 to 6.
            cmd = CHANNEL_COMMANDS[(status >> 4) - 8];
            channel = status & 0x0F;
        } else {
            // Every other first byte except 0xF0 is logged as System, and channel stays 0.
            cmd = status == 0xF0 ? "SysEx" : "System";
        }
        mLogger.log(timestamp + "|" + hex + "|" + cmd + ";" + data1 + ";" + data2 + ";" + channel);
    }
}

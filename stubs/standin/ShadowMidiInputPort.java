package standin;

import android.media.midi.MidiInputPort;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's file descriptors carry no bytes, so what the app sends to a keyboard's input port
 * is handed to that keyboard here.
 */
@Implements(MidiInputPort.class)
public class ShadowMidiInputPort {

    @RealObject
    private MidiInputPort mRealPort;

    @Implementation
    protected void onSend(byte[] msg, int offset, int count, long timestamp) {
        // The timestamp is dropped here; the real port packs it in with the bytes.
        KeyboardStandIn keyboard = ReflectionHelpers.getField(mRealPort, "mDeviceServer");
        keyboard.receive(msg, offset, count);
    }
}

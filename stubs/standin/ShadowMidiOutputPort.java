package standin;

import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's file descriptors carry no bytes, so a receiver connected to a keyboard's output
 * port is connected at the keyboard itself, which plays to it.
 */
@Implements(MidiOutputPort.class)
public class ShadowMidiOutputPort {

    @RealObject
    private MidiOutputPort mRealPort;

    @Implementation
    protected void onConnect(MidiReceiver receiver) {
        // The real port keeps receivers in its own dispatcher; here the keyboard keeps them, under
        // the port's token.
        keyboard().connect(ReflectionHelpers.getField(mRealPort, "mToken"), receiver);
    }

    @Implementation
    protected void onDisconnect(MidiReceiver receiver) {
        keyboard().disconnect(ReflectionHelpers.getField(mRealPort, "mToken"), receiver);
    }

    private KeyboardStandIn keyboard() {
        return ReflectionHelpers.getField(mRealPort, "mDeviceServer");
    }
}

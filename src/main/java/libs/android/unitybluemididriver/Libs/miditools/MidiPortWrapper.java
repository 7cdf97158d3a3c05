package libs.android.unitybluemididriver.Libs.miditools;

import android.media.midi.MidiDeviceInfo;

/**
 * One port of a MIDI device: the device, the port's type and its index. Two wrappers are equal
 * when they name the same port of the same device.
 */
public class MidiPortWrapper {

    private MidiDeviceInfo mInfo;
    private int mType;
    private int mPortIndex;

    public MidiPortWrapper(MidiDeviceInfo info, int type, int portIndex) {
        mInfo = info;
        mType = type;
        mPortIndex = portIndex;
    }

    public MidiDeviceInfo getDeviceInfo() {
        return mInfo;
    }

    public int getPortIndex() {
        return mPortIndex;
    }

    /**
     * The device's name, with the port's index added when the device has more than one port of
     * this type.
     */
    public String GetName() {
        String name = mInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME, "Device " + mInfo.getId());
        int ports = mType == MidiDeviceInfo.PortInfo.TYPE_INPUT
                ? mInfo.getInputPortCount() : mInfo.getOutputPortCount();
        return ports > 1 ? name + "[" + mPortIndex + "]" : name;
    }

    @Override
    public String toString() {
        return mInfo.getId() + ":" + mType + ":" + mPortIndex;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MidiPortWrapper)) {
            return false;
        }
        MidiPortWrapper wrapper = (MidiPortWrapper) other;
        return mInfo.getId() == wrapper.mInfo.getId()
                && mType == wrapper.mType
                && mPortIndex == wrapper.mPortIndex;
    }

    @Override
    public int hashCode() {
        return (mInfo.getId() * 31 + mType) * 31 + mPortIndex;
    }
}

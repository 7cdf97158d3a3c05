package standin;

import android.bluetooth.BluetoothDevice;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a MIDI keyboard (USB or Bluetooth): the device server that Android's MIDI service
 * hands to a client that opens it. It keeps every byte the app sends to its input ports, and
 * play() sends bytes to each receiver connected to its output ports, as keys pressed. Its file
 * descriptors carry nothing: ShadowMidiInputPort and ShadowMidiOutputPort move the bytes.
 */
public class KeyboardStandIn extends IMidiDeviceServer.Default {

    private static int sNextId = 1;

    private final MidiDeviceInfo mInfo;
    // Port token -> input port index. An input port is open to one client at a time.
    private final Map<IBinder, Integer> mOpenInputs = new ConcurrentHashMap<>();
    // Port token -> receivers connected to that output port.
    private final Map<IBinder, List<MidiReceiver>> mOutputs = new ConcurrentHashMap<>();
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    MidiServiceStandIn mService;

    public KeyboardStandIn(String name, int inputPorts, int outputPorts) {
        this(name, inputPorts, outputPorts, MidiDeviceInfo.TYPE_USB, null);
    }

    KeyboardStandIn(String name, int inputPorts, int outputPorts, int type, BluetoothDevice device) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        if (device != null) {
            properties.putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, device);
        }
        mInfo = new MidiDeviceInfo(type, sNextId++, inputPorts, outputPorts, new String[inputPorts],
                new String[outputPorts], properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    @Override
    public MidiDeviceInfo getDeviceInfo() {
        return mInfo;
    }

    @Override
    public FileDescriptor openInputPort(IBinder token, int portNumber) {
        if (portNumber >= mInfo.getInputPortCount() || mOpenInputs.containsValue(portNumber)) {
            return null;
        }
        mOpenInputs.put(token, portNumber);
        reportStatus();
        return new FileDescriptor();
    }

    @Override
    public FileDescriptor openOutputPort(IBinder token, int portNumber) {
        if (portNumber >= mInfo.getOutputPortCount()) {
            return null;
        }
        mOutputs.put(token, new CopyOnWriteArrayList<>());
        return new FileDescriptor();
    }

    @Override
    public void closePort(IBinder token) {
        mOutputs.remove(token);
        if (mOpenInputs.remove(token) != null) {
            reportStatus();
        }
    }

    @Override
    public void closeDevice() {
        mOutputs.clear();
        mOpenInputs.clear();
        reportStatus();
    }

    private void reportStatus() {
        boolean[] inputPortOpen = new boolean[mInfo.getInputPortCount()];
        for (int port : mOpenInputs.values()) {
            inputPortOpen[port] = true;
        }
        if (mService != null) {
            // Output ports are always reported with zero opens, unlike Android's MidiDeviceServer,
            // which counts the clients on each output port.
            mService.statusChanged(new MidiDeviceStatus(mInfo, inputPortOpen, new int[mInfo.getOutputPortCount()]));
        }
    }

    void connect(IBinder outputPortToken, MidiReceiver receiver) {
        List<MidiReceiver> receivers = mOutputs.get(outputPortToken);
        if (receivers != null) {
            receivers.add(receiver);
        }
    }

    void disconnect(IBinder outputPortToken, MidiReceiver receiver) {
        List<MidiReceiver> receivers = mOutputs.get(outputPortToken);
        if (receivers != null) {
            receivers.remove(receiver);
        }
    }

    synchronized void receive(byte[] data, int offset, int count) {
        mReceived.write(data, offset, count);
    }

    /**
     * Every byte the app has sent to this keyboard so far.
     */
    public synchronized byte[] received() {
        return mReceived.toByteArray();
    }

    /**
     * Sends the bytes to each receiver connected to an output port, in one send.
     */
    public void play(int... values) throws IOException {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        for (List<MidiReceiver> receivers : mOutputs.values()) {
            for (MidiReceiver receiver : receivers) {
                receiver.send(bytes, 0, bytes.length, System.nanoTime());
            }
        }
    }
}

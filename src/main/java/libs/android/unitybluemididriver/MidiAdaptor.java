/*
 * Connects Android MIDI to Bluetooth LE scanning for the plugin layer, and reports most results
 * and errors through PluginCallback rather than through return values. Start must run first. It
 * creates the two connected-device maps, checks MIDI support, gets the MidiManager, builds the
 * BlteScan scanner and a MidiCallbackAdaptor, and registers the adaptor for device events.
 * ConnectBluetoothDevice and DisconnectBluetoothDevice keep the two address-keyed maps in step.
 * The note methods build a three-byte message in a shared buffer and send it to the receiver the
 * callback adaptor has selected.
 */
package libs.android.unitybluemididriver;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiManager;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import libs.android.unitybluemididriver.Libs.MidiCallbackAdaptor;
import libs.android.unitybluemididriver.Libs.btlepairing.BlteScan;
import libs.android.unitybluemididriver.Libs.global.DebugLog;
import libs.android.unitybluemididriver.Libs.miditools.MidiPortWrapper;

public class MidiAdaptor {

    private Activity mActivity;
    private Context mContext;
    private MidiManager mMidiManager;
    /**
     * Built in Start on API 23 and up. It tracks device events, holds the selected output receiver
     * that midiSend writes to, and is told to clear a device before DisconnectBluetoothDevice
     * closes it.
     */
    private MidiCallbackAdaptor mMidiDeviceCallback;
    private int mChannel;
    private int[] mPrograms = new int[16];
    /**
     * Reused for every three-byte message, so each midiCommand call overwrites the previous
     * contents before sending.
     */
    private byte[] mByteBuffer = new byte[3];
    /**
     * Built in Start; the methods that pass calls through to the scanner reach it directly.
     */
    private BlteScan mBlteScan;
    private PluginCallback mPluginCallback = null;

    /**
     * Maps an address to its BluetoothDevice for devices opened through ConnectBluetoothDevice.
     * The map below holds the MidiDevice under the same address, and entries enter and leave both
     * maps together. Both maps are created at the top of Start.
     */
    HashMap<String, BluetoothDevice> mBluetoothDevicesConnected;
    HashMap<String, MidiDevice> mBluetoothDevicesConnected_MidiDevice;

    public HashMap<String, BluetoothDevice> getBluetoothDevices() {
        return mBlteScan.getBluetoothDevices();
    }

    public BluetoothDevice getBluetoothDevice(String key) {
        return mBlteScan.getBluetoothDevice(key);
    }

    /**
     * Returns the live map rather than a copy, so the caller sees later connects and disconnects.
     */
    public HashMap<String, BluetoothDevice> GetBluetoothDeviceConnected() {
        return this.mBluetoothDevicesConnected;
    }

    public boolean CheckBluetoothDeviceConnected(String deviceAddress) {
        if (
                mBluetoothDevicesConnected_MidiDevice.containsKey(deviceAddress)
                        &&
                        mBluetoothDevicesConnected.containsKey(deviceAddress)
        ) {
            MidiDevice midiDevice = mBluetoothDevicesConnected_MidiDevice.get(deviceAddress);

            BluetoothDevice bluetoothDevice = mBlteScan.getBluetoothDevice(deviceAddress);
        }
        return false;
    }

    /**
     * Success, or a failed open, is reported later from the open listener. The other two failures
     * are reported before this method returns.
     */
    public void ConnectBluetoothDevice(String deviceAddress) {

        // Only addresses the scanner has recorded can be opened; any other address fails at once
        // with "Device not found".
        BluetoothDevice bluetoothDevice = mBlteScan.getBluetoothDevice(deviceAddress);

        if (bluetoothDevice != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Opening is asynchronous: this call returns right away, and the listener below
                // runs once the system has tried the device.
                mMidiManager.openBluetoothDevice(
                        bluetoothDevice,
                        new MidiManager.OnDeviceOpenedListener() {
                            @Override
                            public void onDeviceOpened(MidiDevice midiDevice) {
                                // A null device means the open failed, so nothing is stored.
                                if (midiDevice == null) {
                                    mPluginCallback.onConnectBlueDeviceFail("Device not opened");
                                    return;
                                }
                                // If the address is already stored, the first MidiDevice is kept
                                // and the new one closed, but success is still reported.
                                if (!mBluetoothDevicesConnected.containsKey(deviceAddress)) {
                                    mBluetoothDevicesConnected.put(deviceAddress, bluetoothDevice);
                                    mBluetoothDevicesConnected_MidiDevice.put(deviceAddress, midiDevice);
                                } else {
                                    try {
                                        midiDevice.close();
                                    } catch (IOException e) {
                                    }
                                }

                                DebugLog.logI(Adaptor.LOGTAG, "onConnectBlueDeviceSuccess [" + deviceAddress + "]");
                                mPluginCallback.onConnectBlueDeviceSuccess(deviceAddress);
                            }
                        },
                        null); // A null Handler delivers the listener call on the main thread
            } else {
                // Opening a Bluetooth MIDI device needs API 23, the level at which MidiManager
                // exists.
                mPluginCallback.onConnectBlueDeviceFail("Device not support");
            }

        } else {
            mPluginCallback.onConnectBlueDeviceFail("Device not found");
        }
    }

    /**
     * Answers from the scanner's own state, not from the two maps kept here.
     */
    public boolean IsBluetoothDeviceConnected(String deviceAddress) {
        return mBlteScan.isBluetoothDeviceConnected(deviceAddress);
    }

    /**
     * "ALL" or an empty address disconnects each device opened through ConnectBluetoothDevice,
     * then everything else through the scanner, and always returns true. Otherwise this returns
     * true only for an address opened through ConnectBluetoothDevice whose close succeeded.
     */
    public boolean DisconnectBluetoothDevice(String deviceAddress) {
        // Checked before any lookup; a null address throws NullPointerException at equals.
        if (deviceAddress.equals("ALL") || deviceAddress.equals("")) {
            DebugLog.logI(Adaptor.LOGTAG, "Disconnect All Bluetooth Device");

            // Devices opened here are closed first, each through the single-address path below,
            // and only then does the scanner drop its own connections.
            disconnectOpenedBluetoothDevices();
            mBlteScan.disConnectAll();

            return true;
        }

        DebugLog.logI(Adaptor.LOGTAG, "DisconnectBluetoothDevice.....: " + deviceAddress);
        // An address the scanner knows but that was never opened here returns false.
        if (mBluetoothDevicesConnected_MidiDevice.containsKey(deviceAddress)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                MidiDevice midiDevice = mBluetoothDevicesConnected_MidiDevice.get(deviceAddress);

                try {
                    // The callback adaptor lets go of the device before it is closed. The map
                    // entries are removed before close, so if close throws, the address is no
                    // longer tracked even though false comes back.
                    mMidiDeviceCallback.clear(midiDevice);
                    mBluetoothDevicesConnected_MidiDevice.remove(deviceAddress);
                    mBluetoothDevicesConnected.remove(deviceAddress);
                    midiDevice.close();


                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            // Below API 23 no MidiDevice could have been stored, so the result is false.
            return false;
        }

        return false;
    }

    /**
     * Builds an empty adaptor; nothing works until Start supplies the activity and the callback.
     */
    public MidiAdaptor() {
    }

    public void Start(Activity activity, PluginCallback pluginCallback) {

        // The application context, which outlives the activity, is used for the system-service
        // lookup and for the helpers.
        mContext = activity.getApplicationContext();
        mActivity = activity;
        mPluginCallback = pluginCallback;

        // The maps are created before any check, so calls that look up the maps still find them
        // when a later check stops Start.
        mBluetoothDevicesConnected = new HashMap<>();
        mBluetoothDevicesConnected_MidiDevice = new HashMap<>();

        // Checks run in this order: MIDI feature, API level, MidiManager, Bluetooth support. The
        // first failure sends one onStartMidiManagerFail message and returns, leaving the later
        // fields null.
        if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
            this.mPluginCallback.onStartMidiManagerFail("MIDI not supported!");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMidiManager = (MidiManager) mContext.getSystemService(Context.MIDI_SERVICE);
            if (mMidiManager == null) {
                this.mPluginCallback.onStartMidiManagerFail("MidiManager is null!");
                return;
            }

            // The scanner and the callback adaptor get the same context, activity, callback and
            // manager.
            mBlteScan = new BlteScan(mContext, mActivity, this.mPluginCallback, this.mMidiManager);
            if (!mBlteScan.checkFeatureIsSupport()) {
                this.mPluginCallback.onStartMidiManagerFail("Bluetooth not supported!");
                return;
            }

            mMidiDeviceCallback = new MidiCallbackAdaptor(mContext, this.mActivity, this.mPluginCallback, this.mMidiManager);
            // Registration posts the manager's device events to the main looper.
            mMidiManager.registerDeviceCallback(mMidiDeviceCallback, new Handler(Looper.getMainLooper()));

            // Reached only after every check has passed.
            this.mPluginCallback.onStartMidiManagerSuccess("Success");

        } else {
            this.mPluginCallback.onStartMidiManagerFail("MIDI not supported!");
        }


    }

    /**
     * Does nothing when Start never got a MidiManager. Otherwise it stops device events, then
     * closes the devices opened here. Unlike DisconnectBluetoothDevice("ALL"), it leaves alone
     * connections held only by the scanner.
     */
    public void Stop() {
        if (mMidiManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMidiManager.unregisterDeviceCallback(mMidiDeviceCallback);
            disconnectOpenedBluetoothDevices();
        }

    }

    // Each device opened through ConnectBluetoothDevice; a copy of the keys, as each disconnect
    // removes its own.
    private void disconnectOpenedBluetoothDevices() {
        for (String deviceAddress : new ArrayList<>(mBluetoothDevicesConnected_MidiDevice.keySet())) {
            DisconnectBluetoothDevice(deviceAddress);
        }
    }

    /**
     * This and the scanner methods that follow pass straight through to the BlteScan built in
     * Start.
     */
    public boolean StartScanBlue() {
        return mBlteScan.startScanDevice();
    }

    public boolean checkFeatureIsSupport() {
        return mBlteScan.checkFeatureIsSupport();
    }

    public boolean BluetoothOn() {
        return mBlteScan.BluetoothOn();
    }

    public boolean BluetoothOff() {
        return mBlteScan.BluetoothOff();
    }

    public boolean BluetoothIsEnabled() {
        return mBlteScan.BluetoothIsEnabled();
    }

    public boolean StopScanBlue() {
        return mBlteScan.stopScanDevice();
    }

    /**
     * Builds one display string for each output port wrapper the callback adaptor reports. It uses
     * the scanner's key for the port's device and falls back to the wrapper's name.
     */
    public ArrayList<String> getDevicesConnected() {
        ArrayList<MidiPortWrapper> outputPortWrappers = mMidiDeviceCallback.getDevicesConnected();
        ArrayList<String> outNames = new ArrayList<>();
        for (MidiPortWrapper wrapper : outputPortWrappers) {
            String key = BlteScan.GetReturnStringKey(wrapper.getDeviceInfo());

            if (key != "") {
                outNames.add(key);
                continue;
            }

            outNames.add(wrapper.GetName());
        }

        return outNames;
    }

    /**
     * The chosen device's receiver becomes the target of every later midiSend.
     */
    public void selectDevice(String deviceName) {
        mMidiDeviceCallback.selectDevice(deviceName);
    }

    public boolean clearDeviceSelected() {
        return mMidiDeviceCallback.clearDeviceSelected();
    }

    /**
     * The channel must be 0–15 for the sum to stay a note-off status byte: channel 3 gives 0x83,
     * while 16 would give 0x90.
     */
    public void noteOff(int channel, int note, int velocity) {
        DebugLog.logI(Adaptor.LOGTAG, "Play Note Off: c = " + channel + ", i = " + note + ", v = " + velocity);
        // 0x80: MIDI note-off status byte
        int cmd = 0x80 + channel;
        midiCommand(cmd, note, velocity);
    }

    /**
     * Channel 9 gives 0x99; note and velocity are expected in 0–127, the range of MIDI data bytes.
     */
    public void noteOn(int channel, int note, int velocity) {
        DebugLog.logI(Adaptor.LOGTAG, "Play Note On: c = " + channel + ", i = " + note + ", v = " + velocity);
        // 0x90: MIDI note-on status byte
        int cmd = 0x90 + channel;
        midiCommand(cmd, note, velocity);
    }

    /**
     * Convenience function for sending a three byte message to the MIDI device.
     */
    private void midiCommand(int b1, int b2, int b3) {
        // Each cast keeps only the low eight bits: 0x90 is stored as the byte -112, which goes out
        // as 0x90.
        mByteBuffer[0] = (byte) b1;
        mByteBuffer[1] = (byte) b2;
        mByteBuffer[2] = (byte) b3;
        // Stamping the message with the current nanoTime asks the receiver to deliver it without
        // delay.
        long timeNs = System.nanoTime();
        midiSend(mByteBuffer, 3, timeNs);
    }

    /**
     * Convenience function for sending data to MIDI.
     * Sends to the currently selected output device.
     *
     * @param buffer  byte array containing MIDI data bytes
     * @param count   number of bytes to send
     * @param timeNs  time to schedule sending in nanoseconds
     *                Note that time is based on System.nanoTime()
     *                not System.currentTimeMillis().
     */
    private void midiSend(byte[] buffer, int count, long timeNs) {
        // Every failure path reports through onNoteError and returns normally; nothing is thrown
        // to the caller.
        if (mMidiDeviceCallback != null) {
            try {
                // Send to the selected device.
                MidiReceiver receiver = mMidiDeviceCallback.getDeviceSelected();
                if (receiver != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        receiver.send(buffer, 0, count, timeNs);
                    } else {
                        mPluginCallback.onNoteError("MIDI not supported");
                    }
                } else {
                    mPluginCallback.onNoteError("Not found receiver");
                }
            } catch (IOException e) {
                mPluginCallback.onNoteError("MIDI Send failed "+ e);
            }

        } else {
            mPluginCallback.onNoteError("Not found mMidiDeviceCallback");
        }
    }

}

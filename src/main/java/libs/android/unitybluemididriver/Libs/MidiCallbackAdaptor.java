/*
 * Keeps a list of MIDI port wrappers for the devices Android's MidiManager reports, opens one of
 * them by name, and turns incoming note messages into PluginCallback events. The constructor
 * builds one fixed receive chain. Bytes from the open device's output port go into mDispatcher,
 * whose sender feeds MyDirectReceiver. That passes them to a MidiFramer whose receiver is a
 * LoggingReceiver given this object as its ScopeLogger, and log parses the note text. The device
 * callbacks keep lMidiPortWrapper and mBusyPorts in step, and selectDevice and clear share the
 * open device and port fields.
 */
package libs.android.unitybluemididriver.Libs;

import android.app.Activity;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import libs.android.unitybluemididriver.Libs.btlepairing.BlteScan;
import libs.android.unitybluemididriver.Libs.global.DebugLog;
import libs.android.unitybluemididriver.Libs.midiscope.LoggingReceiver;
import libs.android.unitybluemididriver.Libs.midiscope.ScopeLogger;
import libs.android.unitybluemididriver.Libs.miditools.MidiDispatcher;
import libs.android.unitybluemididriver.Libs.miditools.MidiFramer;
import libs.android.unitybluemididriver.Libs.miditools.MidiPortWrapper;
import libs.android.unitybluemididriver.PluginCallback;

public class MidiCallbackAdaptor extends MidiManager.DeviceCallback implements ScopeLogger {
    private Context mContext;
    private Activity mActivity;
    private MidiManager mMidiManager;

    private final static String TAG = "Unity";
    private MidiInputPort mInputPort;
    private MidiOutputPort mOutputPort;
    private MidiDevice mOpenDevice;
    /**
     * Wrapper of the port opened by selectDevice, or null. onDeviceStatusChanged skips it because
     * this class's own open makes that port report as open.
     */
    private MidiPortWrapper mCurrentWrapper;
    private PluginCallback mPluginCallback;
    /**
     * Ports the caller can pick from. getDevicesConnected hands out this same list, so callers see
     * later additions and removals.
     */
    protected ArrayList<MidiPortWrapper> lMidiPortWrapper;
    /**
     * Never reassigned in this class, so getInfoPortCount always counts input ports.
     */
    private int mType = MidiDeviceInfo.PortInfo.TYPE_INPUT;

    /**
     * Ports that something else has open. Each one is taken out of lMidiPortWrapper while it is
     * busy and put back when it closes. Freshly built wrappers are matched through
     * MidiPortWrapper.equals.
     */
    protected HashSet<MidiPortWrapper> mBusyPorts = new HashSet<MidiPortWrapper>();
    private MidiFramer mConnectFramer;
    private MidiReceiver mLoggingReceiver;

    // Hears the keys that the dispatcher passes on
    private MyDirectReceiver mDirectReceiver;
    private MidiDispatcher mDispatcher;

    public MidiCallbackAdaptor(Context context, Activity activity, PluginCallback pluginCallback, MidiManager midiManager) {
        mContext = context;
        mActivity = activity;
        mPluginCallback = pluginCallback;
        mMidiManager = midiManager;

        lMidiPortWrapper = new ArrayList<MidiPortWrapper>();

        // The chain is built from its end backwards: framer on top of the logging receiver, then
        // the direct receiver on the dispatcher's sender. Anything the dispatcher forwards already
        // has a full path to log.
        mDispatcher = new MidiDispatcher();
        mLoggingReceiver = new LoggingReceiver(this);
        mConnectFramer = new MidiFramer(mLoggingReceiver);
        mDirectReceiver = new MyDirectReceiver();
        mDispatcher.getSender().connect(mDirectReceiver);

        // MidiManager does not report devices already attached to a new callback, so add them here.
        for (MidiDeviceInfo info : mMidiManager.getDevices()) {
            // Each already-attached device goes through the same path as a live addition, so the
            // plugin also gets one onDeviceAdded per existing device.
            onDeviceAdded(info);
        }
    }

    class MyDirectReceiver extends MidiReceiver {
        @Override
        public void onSend(byte[] data, int offset, int count, long timestamp) throws IOException {
            if (mConnectFramer != null) {
                mConnectFramer.send(data, offset, count, timestamp);
            }
        }
    }

    @Override
    public void onDeviceAdded(MidiDeviceInfo info) {
        // The plugin is told before the ports are listed, and it is told even for a device with
        // zero ports of the counted type.
        mPluginCallback.onDeviceAdded(info.toString());

        int numPorts = getInfoPortCount(info);
        // One wrapper per port. For example, a device with 2 input ports adds wrappers for ports 0
        // and 1.
        for (int portNumber = 0; portNumber < numPorts; ++portNumber) {
            MidiPortWrapper wrapper = new MidiPortWrapper(info, mType, portNumber);
            lMidiPortWrapper.add(wrapper);
            DebugLog.logI(TAG, "onDeviceAdded: " + info.getId() + "[Name = " + wrapper.GetName() + "][" + wrapper + "] was added");
        }
    }

    @Override
    public void onDeviceRemoved(MidiDeviceInfo info) {
        // Ports are removed by rebuilding equal wrappers, because the listed instances are not
        // kept per device.
        mPluginCallback.onDeviceRemoved(info.toString());
        int numPorts = getInfoPortCount(info);
        for (int portNumber = 0; portNumber < numPorts; ++portNumber) {
            MidiPortWrapper wrapper = new MidiPortWrapper(info, mType, portNumber);
            lMidiPortWrapper.remove(wrapper);
            DebugLog.logI(TAG, "onDeviceRemoved: " + info.getId() + "[Name = " + wrapper.GetName() + "][" + wrapper + "] was removed");
        }
        //remove port selected
        clear();
    }

    @Override
    public void onDeviceStatusChanged(MidiDeviceStatus status) {
        MidiDeviceInfo info = status.getDeviceInfo();
        mPluginCallback.onDeviceStatusChanged(info.toString());
        DebugLog.logI(TAG, "onDeviceStatusChanged status = " + status + ", mType = " + mType + ", Type = " + info.getType() + ", info = " + info);
        // Reads the input port count directly, which matches getInfoPortCount while mType stays
        // TYPE_INPUT.
        int numPorts = info.getInputPortCount();
        for (int portNumber = 0; portNumber < numPorts; ++portNumber) {
            MidiPortWrapper wrapper = new MidiPortWrapper(info, mType, portNumber);
            if (!wrapper.equals(mCurrentWrapper)) {
                // Example: port 0 of another device goes open, so it moves from the list into
                // mBusyPorts. When it later reports closed, the remove call returns true and it is
                // listed again. The contains check stops a second open report from removing it
                // twice.
                if (status.isInputPortOpen(portNumber)) {
                    if (!mBusyPorts.contains(wrapper)) {
                        mBusyPorts.add(wrapper);
                        lMidiPortWrapper.remove(wrapper);
                    }
                } else {
                    if (mBusyPorts.remove(wrapper)) {
                        lMidiPortWrapper.add(wrapper);
                    }
                }
            }
        }
    }

    /**
     * Always returns true, whatever the close calls did.
     */
    public boolean clearDeviceSelected() {
        DebugLog.logI(TAG, "clearDeviceSelected  ===================");

        clear();
        return true;
    }

    public void clear(MidiDevice device) {
        try {
            MidiDeviceInfo info = device.getInfo();
            // If nothing is open, mOpenDevice is null and the resulting exception is caught and
            // logged. Other devices leave the selection untouched.
            if (info.equals(mOpenDevice.getInfo())) {
                DebugLog.logI(TAG, "Call clear ====================");
                clear();
            }
        } catch (Exception e) {
            DebugLog.logE(TAG, "Exception to close " + e);
        }
    }

    /**
     * Each close has its own try, so a failure on one part does not stop the rest. The fields are
     * nulled afterwards in every case, which leaves the adaptor ready for a new selection.
     */
    public void clear() {
        if (mInputPort != null) {
            try {
                DebugLog.logI(TAG, "mInputPort.close");
                mInputPort.close();
            } catch (Exception e) {
                DebugLog.logE(TAG, "mInputPort " + e);
            }
        }
        if (mOutputPort != null) {
            try {
                DebugLog.logI(TAG, "mOutputPort.close");
                mOutputPort.close();
                // Unhooking the dispatcher stops further bytes from reaching the note chain.
                mOutputPort.disconnect(mDispatcher);
            } catch (Exception e) {
                DebugLog.logE(TAG, "mOutputPort " + e);
            }
        }
        if (mOpenDevice != null) {
            try {
                DebugLog.logI(TAG, "mOpenDevice.close");
                mOpenDevice.close(); // this will cause all open ports to close
            } catch (Exception e) {
                DebugLog.logE(TAG, "mOpenDevice " + e);
            }
        }
        mCurrentWrapper = null;
        mOpenDevice = null;
        mInputPort = null;
        mOutputPort = null;
    }

    public ArrayList<MidiPortWrapper> getDevicesConnected() {
        return lMidiPortWrapper;
    }

    /**
     * Bluetooth MIDI devices are matched on the key in the form name|address. Others are matched
     * on the wrapper's name. The first match in list order is opened. With no match the plugin
     * gets onSelectDeviceFail and any current selection is closed.
     */
    public void selectDevice(String deviceName) {
        int size = lMidiPortWrapper.size();
        for (int i = 0; i < size; i++) {
            MidiPortWrapper w = lMidiPortWrapper.get(i);
            String returnStringKey = BlteScan.GetReturnStringKey(w.getDeviceInfo());
            if (returnStringKey != "") {
                if (returnStringKey.equals(deviceName)) {
                    selectDevice(w);
                    return;
                }
            } else {
                if (w.GetName().equals(deviceName)) {
                    selectDevice(w);
                    return;
                }
            }
        }
        DebugLog.logI(TAG, "lMidiPortWrapper = 0");
        mPluginCallback.onSelectDeviceFail("Midi Port is Empty");
        clear();
    }

    /**
     * Gives the caller the open input port to send MIDI to the device. It is null until
     * onDeviceOpened succeeds and again after clear.
     */
    public MidiReceiver getDeviceSelected() {
        return mInputPort;
    }

    private void selectDevice(final MidiPortWrapper wrapper) {
        // The previous selection is closed before the asynchronous open starts, so during the open
        // getDeviceSelected returns null.
        clear();
        final MidiDeviceInfo info = wrapper.getDeviceInfo();
        if (info != null) {
            mMidiManager.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
                @Override
                public void onDeviceOpened(MidiDevice device) {
                    if (device == null) {
                        Log.e(TAG, "could not open " + info);
                        mPluginCallback.onSelectDeviceFail("could not open " + info);
                    } else {
                        // After clear() above, a device is open here only if an earlier open
                        // finished first. That earlier device is closed before being replaced.
                        if (mOpenDevice != null) {
                            clear();
                        }
                        mCurrentWrapper = wrapper;
                        mOpenDevice = device;
                        // The same port index is used for both directions, so the chosen device
                        // needs an input and an output port at that index.
                        mInputPort = device.openInputPort(wrapper.getPortIndex());
                        mOutputPort = device.openOutputPort(wrapper.getPortIndex());
                        String returnStringKey = BlteScan.GetReturnStringKey(mCurrentWrapper.getDeviceInfo());
                        // Both ports are required. If either fails, the device is closed again and
                        // the plugin gets a failure instead of a half-open selection.
                        if (mInputPort == null || mOutputPort == null) {
                            clear();
                            mPluginCallback.onSelectDeviceFail("could not open input port on " + info);
                        } else {
                            DebugLog.logI(TAG, returnStringKey + " was Selected");
                            // The key passed on comes from GetReturnStringKey, so it is empty for
                            // devices without Bluetooth name and device properties.
                            mPluginCallback.onSelectDeviceSuccess(returnStringKey);
                            // Connected only after success is reported. From here the device's
                            // bytes flow through the dispatcher into log.
                            mOutputPort.connect(mDispatcher);
                        }
                    }
                }
            },
                    null);
        } else {
            DebugLog.logI(TAG, "selectDevice info = null");
        }
    }

    private int getInfoPortCount(MidiDeviceInfo info) {
        return mType == MidiDeviceInfo.PortInfo.TYPE_INPUT
                ? info.getInputPortCount() : info.getOutputPortCount();
    }

    /**
     * Expects three "|"-separated sections, the last being "Cmd;key;velocity;channel". For example
     * "...|...|NoteOn;60;100;0" gives onNoteOn(0, 60, 100). Numbers are parsed untrimmed. Fewer
     * than four fields or a non-integer throws.
     */
    @Override
    public void log(String s) {
        DebugLog.logI(TAG, "log: " + s);
        String[] sections = s.split("\\|");
        // Any other section count is reported through onNoteError and nothing is parsed.
        if (sections.length == 3) {
            String[] noteFields = sections[2].trim().split(";");
            String command = noteFields[0].trim();
            int key = Integer.parseInt(noteFields[1]);
            int velocity = Integer.parseInt(noteFields[2]);
            int channel = Integer.parseInt(noteFields[3]);
            // Comparisons are case-sensitive. For example, "noteon" falls through to the error
            // callback.
            if (command.equals("NoteOn")) {
                DebugLog.logI(TAG, "mPluginCallback.onNoteOn: " + key + "," + velocity + "," + channel);
                mPluginCallback.onNoteOn(channel, key, velocity);
            } else {
                if (command.equals("NoteOff")) {
                    DebugLog.logI(TAG, "mPluginCallback.onNoteOff: " + key + "," + velocity + "," + channel);
                    mPluginCallback.onNoteOff(channel, key, velocity);
                } else {
                    mPluginCallback.onNoteError("Not fond status(on/off)");
                }
            }
        } else {
            mPluginCallback.onNoteError("log ===> Not fond data");
        }
    }
}

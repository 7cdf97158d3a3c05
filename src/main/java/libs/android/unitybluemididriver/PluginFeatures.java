/*
 * Entry object that the host calls into. ReceiveUnityActivity stores the activity statically,
 * GetInstance makes a fresh instance with its Adaptor, SetPluginCallback sets the callback, and
 * Start then creates and starts a MidiAdaptor. Every other method forwards to that MidiAdaptor,
 * and device lists and maps come back as JSON strings built by Converter. Only NoteOn and NoteOff
 * check whether Start has run.
 */
package libs.android.unitybluemididriver;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import libs.android.unitybluemididriver.Libs.global.Converter;
import libs.android.unitybluemididriver.Libs.global.DebugLog;

public class PluginFeatures {

    /**
     * Static, so it is shared by every instance; it must be set before Start and StartScanBlue
     * read it.
     */
    private static Activity unityActivity;

    private MidiAdaptor midiAdaptor = null;

    public static void ReceiveUnityActivity(Activity activity) {
        unityActivity = activity;
    }

    /**
     * Each call returns a new instance, so a MidiAdaptor started on one instance is not visible
     * through another.
     */
    public static PluginFeatures GetInstance() {
        PluginFeatures features = new PluginFeatures();
        features.SetAdaptor(new Adaptor(unityActivity));
        return features;
    }

    private Adaptor adaptor;

    /**
     * Must be called before Start, which hands this callback to the MidiAdaptor. A later change
     * reaches Adaptor but not a MidiAdaptor that has already started, since it keeps its own
     * reference.
     */
    public void SetPluginCallback(PluginCallback pluginCallback) {
        this.pluginCallback = pluginCallback;
        adaptor.SetPluginCallback(this.pluginCallback);
    }

    private void SetAdaptor(Adaptor adaptor) {
        this.adaptor = adaptor;
    }

    PluginCallback pluginCallback;

    /**
     * Each call replaces midiAdaptor with a newly started one.
     */
    public void Start() {
        midiAdaptor = new MidiAdaptor();
        midiAdaptor.Start(unityActivity, this.pluginCallback);
    }

    public boolean StartScanBlue() {
        DebugLog.logD(Adaptor.LOGTAG, "StartScanBlue =============");

        // Both permissions must be granted; the first one missing ends the loop, and false is
        // returned without scanning. Activity.checkSelfPermission exists from API 23.
        String[] scanPermissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH,
        };

        boolean isPermission = true;
        for (String scanPermission : scanPermissions) {
            int permission = unityActivity.checkSelfPermission(scanPermission);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                isPermission = false;
                break;
            }
        }

        if (!isPermission) {
            DebugLog.logD(Adaptor.LOGTAG, "StartScanBlue NotPermission");

            return false;
        }

        DebugLog.logD(Adaptor.LOGTAG, "StartScanBlue StartScanBlue");
        return midiAdaptor.StartScanBlue();
    }

    public boolean CheckFeatureIsSupport() {
        return midiAdaptor.checkFeatureIsSupport();
    }

    public boolean BluetoothOn() {
        return midiAdaptor.BluetoothOn();
    }

    public boolean BluetoothOff() {
        return midiAdaptor.BluetoothOff();
    }

    public boolean BluetoothIsEnabled() {
        return midiAdaptor.BluetoothIsEnabled();
    }

    public boolean StopScanBlue() {
        return midiAdaptor.StopScanBlue();
    }

    /**
     * Logs each name, then encodes the list as JSON; if encoding throws, the exception is
     * swallowed and an empty string is returned.
     */
    public String GetDevicesConnected() {
        ArrayList<String> deviceNames = midiAdaptor.getDevicesConnected();

        DebugLog.logI(Adaptor.LOGTAG, "GetDevicesConnected ====== Begin");
        for (String item : deviceNames) {
            DebugLog.logI(Adaptor.LOGTAG, item);
        }

        String jsonData = "";
        try {
            jsonData = Converter.jsonEncode(deviceNames);
        } catch (Exception e) {
        }

        DebugLog.logI(Adaptor.LOGTAG, "GetDevicesConnected ====== End");
        return jsonData;
    }

    public void SelectDevice(String deviceName) {
        DebugLog.logI(Adaptor.LOGTAG, "SelectDevice " + deviceName);
        midiAdaptor.selectDevice(deviceName);
    }

    public boolean ClearDeviceSelected() {
        return midiAdaptor.clearDeviceSelected();
    }

    public void ConnectBluetoothDevice(String deviceAddress) {
        midiAdaptor.ConnectBluetoothDevice(deviceAddress);
    }

    public boolean IsBluetoothDeviceConnected(String deviceAddress) {
        return midiAdaptor.IsBluetoothDeviceConnected(deviceAddress);
    }

    public boolean DisconnectBluetoothDevice(String deviceAddress) {
        return midiAdaptor.DisconnectBluetoothDevice(deviceAddress);
    }

    /**
     * Only the keys (device addresses) are encoded; the BluetoothDevice values are only logged.
     */
    public String GetBluetoothDeviceConnected() {
        HashMap<String, BluetoothDevice> bluetoothDevices = midiAdaptor.GetBluetoothDeviceConnected();

        ArrayList<String> result = new ArrayList<String>();

        DebugLog.logI(Adaptor.LOGTAG, "GetBluetoothDeviceConnected ======");

        for (Map.Entry<String, BluetoothDevice> entry : bluetoothDevices.entrySet()) {
            // The key and its device
            String key = entry.getKey();
            BluetoothDevice value = entry.getValue();

            result.add(key);

            DebugLog.logI(Adaptor.LOGTAG, key + " = " + value);
        }

        String jsonData = "";
        try {
            jsonData = Converter.jsonEncode(result);
        } catch (Exception e) {
        }

        DebugLog.logI(Adaptor.LOGTAG, "GetBluetoothDeviceConnected ======");

        return jsonData;
    }

    /**
     * Works like GetBluetoothDeviceConnected, but reads every device the scanner has detected, not
     * only those opened through ConnectBluetoothDevice.
     */
    public String GetBlueDevicesDetected() {
        HashMap<String, BluetoothDevice> bluetoothDevices = midiAdaptor.getBluetoothDevices();

        ArrayList<String> result = new ArrayList<String>();

        DebugLog.logI(Adaptor.LOGTAG, "GetBlueDevicesDetected ======");

        for (Map.Entry<String, BluetoothDevice> entry : bluetoothDevices.entrySet()) {
            // The key and its device
            String key = entry.getKey();
            BluetoothDevice value = entry.getValue();

            result.add(key);

            DebugLog.logI(Adaptor.LOGTAG, key + " = " + value);
        }

        String jsonData = "";
        try {
            jsonData = Converter.jsonEncode(result);
        } catch (Exception e) {
        }

        DebugLog.logI(Adaptor.LOGTAG, "GetBlueDevicesDetected ======");

        return jsonData;
    }

    /**
     * Before Start, midiAdaptor is null, so the note is dropped and only a debug message is
     * logged.
     */
    public void NoteOn(int channel, int note, int velocity) {
        if (midiAdaptor != null) {
            midiAdaptor.noteOn(channel, note, velocity);
        } else {
            DebugLog.logD(Adaptor.LOGTAG, "Call Initializer before using");
        }
    }

    public void NoteOff(int channel, int note, int velocity) {
        if (midiAdaptor != null) {
            midiAdaptor.noteOff(channel, note, velocity);
        } else {
            DebugLog.logD(Adaptor.LOGTAG, "Call Initializer before using");
        }
    }

    /**
     * Closes the devices opened through ConnectBluetoothDevice but keeps midiAdaptor, so the
     * forwarding methods still reach the same object afterwards.
     */
    public void Stop() {
        midiAdaptor.Stop();
    }

}

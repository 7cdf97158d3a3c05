/*
 * Handles the Bluetooth LE side. It checks platform support, turns the adapter on or off, and
 * builds a map of candidate MIDI devices from bonded devices plus a timed LE scan filtered by a
 * service UUID. Map keys are "name|address" from CreatReturnStringKey. GetReturnStringKey builds
 * the same shape from a MidiDeviceInfo, which is what the MIDI adaptor's selectDevice compares
 * against. mBluetoothAdapter is assigned only in checkFeatureIsSupport, so that must have
 * succeeded before any method that uses the adapter without calling it first. mScanning and
 * mRunnable are shared between the manual stop and the timed auto-stop.
 */
package libs.android.unitybluemididriver.Libs.btlepairing;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Build;
import android.os.Handler;

import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import libs.android.unitybluemididriver.Libs.global.DebugLog;
import libs.android.unitybluemididriver.PluginCallback;

public class BlteScan {
    /**
     * Keyed by name|address. The first device stored under a key is kept for the rest of the scan.
     * getBluetoothDevices returns this live map.
     */
    HashMap<String, BluetoothDevice> mBluetoothDevices;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set while a scan runs. The timed stop checks it, so it does nothing after a manual stop.
     */
    private boolean mScanning;
    private Handler mHandler;
    private Runnable mRunnable;
    // Stops scanning after 4 seconds.
    private static final long SCAN_PERIOD = 4000;
    private Context mContext;
    private Activity mActivity;
    private PluginCallback mPluginCallback;

    private MidiManager mMidiManager;

    public BlteScan(Context context, Activity activity, PluginCallback pluginCallback, MidiManager midiManager) {
        mContext = context;
        mActivity = activity;
        mPluginCallback = pluginCallback;
        mMidiManager = midiManager;
        mBluetoothDevices = new HashMap<>();
        // The no-argument Handler binds to the calling thread's Looper, so the scan timer runs on
        // the thread that built this object.
        mHandler = new Handler();
    }

    public HashMap<String, BluetoothDevice> getBluetoothDevices() {
        return mBluetoothDevices;
    }

    public BluetoothDevice getBluetoothDevice(String key) {
        if (mBluetoothDevices.containsKey(key)) {
            return mBluetoothDevices.get(key);
        }
        return null;
    }

    /**
     * Besides answering, this assigns mBluetoothAdapter. The checks run in order: API level, LE
     * feature, adapter present. The first failure returns false.
     */
    public boolean checkFeatureIsSupport() {
        // M is the first API level with android.media.midi.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            DebugLog.logD("Unity", "SDK NOT SUPPORT ");
            return false;
        }
        // Checks if Bluetooth LE is supported on the device.
        final PackageManager packageManager = mActivity.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DebugLog.logD("Unity", "NOT FEATURE_BLUETOOTH_LE ");
            return false;
        }


        final BluetoothManager bluetoothManager =
                (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            DebugLog.logD("Unity", "mBluetoothAdapter = NULL");
            return false;
        }
        return true;
    }


    /**
     * Returns true when Bluetooth is already off, the result of disable() when it was on, and
     * false when support or BLUETOOTH_CONNECT permission is missing.
     */
    public boolean BluetoothOff() {
        // Checks if Bluetooth LE is supported on the device.
        if (checkFeatureIsSupport()) {
            if (mActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                if (mBluetoothAdapter.isEnabled()) {
                    return mBluetoothAdapter.disable();
                }
                return true;
            } else {
                DebugLog.logD("Unity", "Not permission");
            }
        } else {
            DebugLog.logD("Unity", "Bluetooth not support ");
        }
        return false;
    }

    public boolean BluetoothOn() {
        // Checks if Bluetooth LE is supported on the device.
        if (checkFeatureIsSupport()) {
            // If Bluetooth is not enabled, displays a dialog requesting user permission to enable it.
            if (mActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                // Returns true once the enable request is shown, not when Bluetooth is actually
                // on. The result comes back to the activity with request code 1.
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    mActivity.startActivityForResult(enableBtIntent, 1);
                }
                return true;
            } else {
                DebugLog.logD("Unity", "Not permission");
            }
        } else {
            DebugLog.logD("Unity", "Bluetooth not support ");
        }
        return false;
    }

    public boolean BluetoothIsEnabled() {
        // Checks if Bluetooth LE is supported on the device.
        if (checkFeatureIsSupport()) {
            return mBluetoothAdapter.isEnabled();
        } else {
            DebugLog.logD("Unity", "Bluetooth not support ");
        }
        return false;
    }

    // Whether the device at this address is bonded
    public boolean isBluetoothDeviceConnected(String deviceAddress) {
        // Matches the exact address string against the bonded set. It returns false without
        // BLUETOOTH_CONNECT permission.
        if (mActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (deviceAddress.equals(device.getAddress()))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void disConnectAll() {
        if (mActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // Each bonded device is opened as a MIDI device and closed as soon as the open
                    // completes. Any exception from close, including one on a null device, is
                    // dropped.
                    mMidiManager.openBluetoothDevice(device, new MidiManager.OnDeviceOpenedListener() {
                                @Override
                                public void onDeviceOpened(MidiDevice device) {
                                    try {
                                        device.close();
                                    } catch (Exception e) {
                                    }
                                }
                            },
                            null);
                }
            }
        } else {
            DebugLog.logI("Unity", "Khong co quyen BLUETOOTH_CONNECT:");
        }
    }

    public boolean startScanDevice() {
        // Start the scan
        mBluetoothDevices.clear();
        if (mActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // Example: name "Keys" and address A give "Keys|A". A null name gives "null|A"
                    // through string concatenation.
                    String key = CreatReturnStringKey(device.getName(), device.getAddress());
                    if (!mBluetoothDevices.containsKey(key)) mBluetoothDevices.put(key, device);
                }
            }
        } else {
            DebugLog.logI("Unity", "Khong co quyen BLUETOOTH_CONNECT:");
        }
        // startScanningLeDevices always returns true, so this result does not reflect the
        // permission check above.
        return startScanningLeDevices();
    }

    /**
     * Cancels the pending auto-stop and notifies the plugin even when no scan was running.
     */
    public boolean stopScanDevice() {
        mScanning = false;
        mHandler.removeCallbacks(mRunnable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
        }
        mBluetoothAdapter.stopLeScan(mLeScanCallback);

        mPluginCallback.onStopScan("stopScanDevice");
        return true;
    }

    private boolean startScanningLeDevices() {
        mScanning = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
        }
        // Only devices advertising a UUID in MIDI_UUIDS are reported to mLeScanCallback.
        mBluetoothAdapter.startLeScan(MIDI_UUIDS, mLeScanCallback);

        // Stops scanning after a predefined scan period. An earlier start's pending stop is
        // dropped first, so it cannot end this scan early.
        mHandler.removeCallbacks(mRunnable);
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (mScanning) {
                    DebugLog.logI("Unity", "stopLeScan:");
                    mScanning = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
                    }
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    mPluginCallback.onStopScan("Auto stop");
                }
            }
        };

        // After SCAN_PERIOD the runnable stops the scan and reports "Auto stop", unless
        // stopScanDevice ran first.
        mHandler.postDelayed(mRunnable, SCAN_PERIOD);
        return true;
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Bonded devices added at scan start already have keys, so a scan hit for one
                    // of them does not replace the stored device.
                    String key = CreatReturnStringKey(device.getName(), device.getAddress());
                    if (!mBluetoothDevices.containsKey(key)) mBluetoothDevices.put(key, device);
                    // Called on every advertisement received, so the same device can be reported
                    // to the plugin many times during one scan.
                    mPluginCallback.onScanBtleResult(device.toString());
                }
            };

    private static final UUID[] MIDI_UUIDS = {
            UUID.fromString("03b80e5a-ede8-4b33-a751-6ce34ec4c700"),
    };

    public static String CreatReturnStringKey(String name, String address) {
        return name + "|" + address;
    }

    /**
     * Returns an empty string unless both the Bluetooth device and name properties are present.
     * Any exception while reading them also yields the empty string. The second part comes from
     * the property's toString.
     */
    public static String GetReturnStringKey(MidiDeviceInfo deviceInfo) {
        String returnKey = "";
        try {
            Object bluetoothDevice = deviceInfo.getProperties().get(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
            Object name = deviceInfo.getProperties().get(MidiDeviceInfo.PROPERTY_NAME);
            if (bluetoothDevice != null) {
                if (name != null) {
                    returnKey = CreatReturnStringKey(name.toString(), bluetoothDevice.toString());
                }
            }
        } catch (Exception e) {
        }
        return returnKey;
    }

}

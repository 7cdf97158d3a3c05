package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Android's MIDI service, which Robolectric lacks. Once installed, the real
 * MidiManager, MidiDevice and port classes run on it: it lists the attached keyboards, tells
 * registered listeners when a keyboard is attached, detached or has a port opened or closed,
 * opens keyboards, and opens a Bluetooth device, while Bluetooth is on, as a keyboard that stays
 * attached until its last opening is closed. Each open is answered later, on the main thread.
 */
public class MidiServiceStandIn extends IMidiManager.Default {

    private final List<KeyboardStandIn> mKeyboards = new CopyOnWriteArrayList<>();
    private final Map<IBinder, IMidiDeviceListener> mListeners = new ConcurrentHashMap<>();
    // Device token of each open Bluetooth device -> its keyboard.
    private final Map<IBinder, KeyboardStandIn> mBluetoothOpen = new ConcurrentHashMap<>();

    /**
     * Registers a new service as the phone's MIDI service and gives the phone the MIDI and
     * Bluetooth LE features. Must run before anything asks for the MIDI service.
     */
    public static MidiServiceStandIn install() {
        MidiServiceStandIn service = new MidiServiceStandIn();
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, service);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.setSystemFeature(PackageManager.FEATURE_MIDI, true);
        packageManager.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return service;
    }

    public void attach(KeyboardStandIn keyboard) throws RemoteException {
        keyboard.mService = this;
        mKeyboards.add(keyboard);
        for (IMidiDeviceListener listener : mListeners.values()) {
            listener.onDeviceAdded(keyboard.getDeviceInfo());
        }
    }

    public void detach(KeyboardStandIn keyboard) throws RemoteException {
        mKeyboards.remove(keyboard);
        for (IMidiDeviceListener listener : mListeners.values()) {
            listener.onDeviceRemoved(keyboard.getDeviceInfo());
        }
    }

    void statusChanged(MidiDeviceStatus status) {
        try {
            for (IMidiDeviceListener listener : mListeners.values()) {
                listener.onDeviceStatusChanged(status);
            }
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public MidiDeviceInfo[] getDevices() {
        MidiDeviceInfo[] infos = new MidiDeviceInfo[mKeyboards.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = mKeyboards.get(i).getDeviceInfo();
        }
        return infos;
    }

    @Override
    public void registerListener(IBinder clientToken, IMidiDeviceListener listener) {
        // One listener per client token: a second registration from the same MidiManager replaces
        // the first, and unregistering ignores which listener it names, whereas Android's
        // MidiService keeps every listener a client registers.
        mListeners.put(clientToken, listener);
    }

    @Override
    public void unregisterListener(IBinder clientToken, IMidiDeviceListener listener) {
        mListeners.remove(clientToken);
    }

    @Override
    public void openDevice(IBinder clientToken, MidiDeviceInfo info, IMidiDeviceOpenCallback callback)
            throws RemoteException {
        for (KeyboardStandIn keyboard : mKeyboards) {
            if (keyboard.getDeviceInfo().getId() == info.getId()) {
                reply(callback, keyboard, new Binder());
                return;
            }
        }
        // An unknown device is answered later, on the main thread, with no device server;
        // Android's MidiService instead throws IllegalArgumentException from openDevice.
        reply(callback, null, null);
    }

    @Override
    public void openBluetoothDevice(IBinder clientToken, BluetoothDevice device, IMidiDeviceOpenCallback callback)
            throws RemoteException {
        if (!RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter().isEnabled()) {
            reply(callback, null, null);
            return;
        }
        KeyboardStandIn keyboard = bluetoothKeyboard(device);
        if (keyboard == null) {
            keyboard = new KeyboardStandIn(device.getName(), 1, 1, MidiDeviceInfo.TYPE_BLUETOOTH, device);
            attach(keyboard);
        }
        IBinder deviceToken = new Binder();
        mBluetoothOpen.put(deviceToken, keyboard);
        reply(callback, keyboard, deviceToken);
    }

    private static void reply(IMidiDeviceOpenCallback callback, KeyboardStandIn keyboard, IBinder deviceToken) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                callback.onDeviceOpened(keyboard, deviceToken);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * The attached keyboard for this Bluetooth device, or null.
     */
    public KeyboardStandIn bluetoothKeyboard(BluetoothDevice device) {
        for (KeyboardStandIn keyboard : mKeyboards) {
            if (device.equals(keyboard.getDeviceInfo().getProperties().getParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE))) {
                return keyboard;
            }
        }
        return null;
    }

    /**
     * Closing the last open of a Bluetooth device through openBluetoothDevice disconnects it: it is
     * detached.
     */
    @Override
    public void closeDevice(IBinder clientToken, IBinder deviceToken) throws RemoteException {
        KeyboardStandIn keyboard = mBluetoothOpen.remove(deviceToken);
        if (keyboard != null && !mBluetoothOpen.containsValue(keyboard) && mKeyboards.contains(keyboard)) {
            keyboard.closeDevice();
            detach(keyboard);
        }
    }
}

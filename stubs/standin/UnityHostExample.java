package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.Collections;

import libs.android.unitybluemididriver.PluginFeatures;

/**
 * Stand-in for the Unity game: calls PluginFeatures as the game would, over the MIDI service and
 * keyboard stand-ins, and prints each call's result and each callback. Run it with
 * mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static void say(String call, Object result) {
        System.out.println(call + (result == null ? "" : " -> " + result));
    }

    /**
     * Robolectric's main looper is paused, so the plugin's posted work and callbacks run only when
     * this is called, not as they arrive in a running app.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void session() throws Exception {
        MidiServiceStandIn midiService = MidiServiceStandIn.install();
        KeyboardStandIn usbPiano = new KeyboardStandIn("USB Piano", 1, 1);
        midiService.attach(usbPiano);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        say("ReceiveUnityActivity", null);
        PluginFeatures.ReceiveUnityActivity(activity);
        say("GetInstance", null);
        PluginFeatures plugin = PluginFeatures.GetInstance();
        say("SetPluginCallback", null);
        plugin.SetPluginCallback(new CallbackLog(true));
        say("Start", null);
        plugin.Start();

        say("(a second keyboard is attached)", null);
        KeyboardStandIn padController = new KeyboardStandIn("Pad Controller", 2, 2);
        midiService.attach(padController);
        idle();
        say("GetDevicesConnected", plugin.GetDevicesConnected());

        say("SelectDevice USB Piano", null);
        plugin.SelectDevice("USB Piano");
        idle();
        say("NoteOn 0 60 100", null);
        plugin.NoteOn(0, 60, 100);
        say("NoteOff 0 60 0", null);
        plugin.NoteOff(0, 60, 0);
        say("(the keyboard received)", hex(usbPiano.received()));

        say("(a key is pressed and released on the keyboard: 91 40 70, 81 40 00)", null);
        usbPiano.play(0x91, 0x40, 0x70);
        usbPiano.play(0x81, 0x40, 0x00);

        say("ClearDeviceSelected", plugin.ClearDeviceSelected());
        say("(NoteOn with nothing selected)", null);
        plugin.NoteOn(0, 60, 100);

        say("(the pad controller is detached)", null);
        midiService.detach(padController);
        idle();
        say("GetDevicesConnected", plugin.GetDevicesConnected());

        // Bluetooth: the phone's adapter is off, the keyboard nearby is bonded and advertising.
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(false);
        BleKeyboardStandIn bleKeys = new BleKeyboardStandIn("BLE Keys", "00:11:22:33:44:55");
        shadowAdapter.setBondedDevices(Collections.singleton(bleKeys.device));
        // The permissions are granted outright here, while on a device the user would be asked at
        // run time.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);

        say("CheckFeatureIsSupport", plugin.CheckFeatureIsSupport());
        say("BluetoothIsEnabled", plugin.BluetoothIsEnabled());
        say("BluetoothOn", plugin.BluetoothOn());
        say("(the system's enable request was launched)",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // The adapter is switched on directly, standing in for the user accepting the request; no
        // activity result is delivered to the activity.
        shadowAdapter.setEnabled(true);
        say("BluetoothIsEnabled", plugin.BluetoothIsEnabled());

        say("StartScanBlue", plugin.StartScanBlue());
        say("(the keyboard advertises)", null);
        bleKeys.advertise();
        say("(4 s pass)", null);
        // The looper's clock jumps four seconds at once instead of waiting, running whatever the
        // plugin scheduled in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        String detected = plugin.GetBlueDevicesDetected();
        say("GetBlueDevicesDetected", detected);

        String key = "BLE Keys|00:11:22:33:44:55";
        say("ConnectBluetoothDevice " + key, null);
        plugin.ConnectBluetoothDevice(key);
        idle();
        say("GetBluetoothDeviceConnected", plugin.GetBluetoothDeviceConnected());
        String devices = plugin.GetDevicesConnected();
        say("GetDevicesConnected", devices);
        String portKey = new org.json.JSONArray(devices).getString(1);

        KeyboardStandIn bleKeyboard = midiService.bluetoothKeyboard(bleKeys.device);
        say("SelectDevice " + portKey, null);
        plugin.SelectDevice(portKey);
        idle();
        say("NoteOn 9 38 90", null);
        plugin.NoteOn(9, 38, 90);
        say("(the Bluetooth keyboard received)", hex(bleKeyboard.received()));
        say("(a key is pressed on the Bluetooth keyboard: 90 3C 64)", null);
        bleKeyboard.play(0x90, 0x3C, 0x64);

        say("IsBluetoothDeviceConnected 00:11:22:33:44:55", plugin.IsBluetoothDeviceConnected("00:11:22:33:44:55"));
        say("DisconnectBluetoothDevice " + key, plugin.DisconnectBluetoothDevice(key));
        idle();
        say("GetDevicesConnected", plugin.GetDevicesConnected());
        say("BluetoothOff", plugin.BluetoothOff());
        say("BluetoothIsEnabled", plugin.BluetoothIsEnabled());

        say("Stop", null);
        plugin.Stop();
        say("(the USB piano is detached after Stop: no event follows)", null);
        midiService.detach(usbPiano);
        idle();
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X ", b & 0xFF));
        }
        return text.toString().trim();
    }
}

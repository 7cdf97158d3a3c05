/*
 * Drives the plugin through its public calls with MidiServiceStandIn as the MIDI service,
 * KeyboardStandIn and BleKeyboardStandIn as devices, and CallbackLog collecting every callback.
 * Assertions read that log, the JSON lists the plugin returns and the bytes the keyboards
 * received. The main looper runs only when a test idles it, so asynchronous replies arrive at
 * chosen points.
 */
package libs.android.unitybluemididriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.BleKeyboardStandIn;
import standin.CallbackLog;
import standin.KeyboardStandIn;
import standin.MidiServiceStandIn;

/**
 * Each job through PluginFeatures, as the game joins it, over the MIDI service and keyboard
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginFeaturesTest {

    /**
     * A name and an address joined by a bar: the form in which the plugin lists detected and
     * connected Bluetooth devices and takes them back in ConnectBluetoothDevice.
     */
    private static final String BLE_KEY = "BLE Keys|00:11:22:33:44:55";

    private MidiServiceStandIn mService;
    private KeyboardStandIn mPiano;
    private Activity mActivity;
    private CallbackLog mEvents;
    private PluginFeatures mPlugin;
    private ShadowBluetoothAdapter mAdapter;
    private BleKeyboardStandIn mBleKeys;

    @Before
    public void setUp() throws Exception {
        // Installed first, so the service and the MIDI and Bluetooth LE features exist before the
        // activity or the plugin looks them up. Piano is attached before Start, so it is listed
        // from the outset.
        mService = MidiServiceStandIn.install();
        mPiano = new KeyboardStandIn("Piano", 1, 1);
        mService.attach(mPiano);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        PluginFeatures.ReceiveUnityActivity(mActivity);
        mPlugin = PluginFeatures.GetInstance();
        mEvents = new CallbackLog(false);
        mPlugin.SetPluginCallback(mEvents);
        // The shadow lets tests switch the adapter on or off and set bonded devices.
        mAdapter = shadowOf(mActivity.getSystemService(BluetoothManager.class).getAdapter());
        mBleKeys = new BleKeyboardStandIn("BLE Keys", "00:11:22:33:44:55");
    }

    private void start() {
        mPlugin.Start();
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main thread; MidiServiceStandIn posts its answers to device
        // opens there, so a selection or connection completes only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantBluetoothPermissions() {
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private static Set<String> keys(String json) throws Exception {
        Set<String> keys = new HashSet<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            keys.add(array.getString(i));
        }
        return keys;
    }

    // Job 1: start and stop.

    @Test
    public void startSucceedsAndStopEndsDeviceEvents() throws Exception {
        start();
        // Stop comes before Late is attached, and the whole log must hold only one onDeviceAdded.
        assertEquals(List.of("Success"), mEvents.named("onStartMidiManagerSuccess"));

        mPlugin.Stop();
        mService.attach(new KeyboardStandIn("Late", 1, 1));
        idle();
        assertEquals(1, mEvents.named("onDeviceAdded").size());
    }

    @Test
    public void startFailsWithoutMidiOrBluetoothLe() {
        PackageManager packageManager = mActivity.getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_MIDI, false);
        // The first Start lacks only MIDI and the second lacks only Bluetooth LE, so each failure
        // message is tied to one feature, and neither run may report success.
        start();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        start();
        assertEquals(List.of("MIDI not supported!", "Bluetooth not supported!"), mEvents.named("onStartMidiManagerFail"));
        assertTrue(mEvents.named("onStartMidiManagerSuccess").isEmpty());
    }

    // Job 2: tracking attached devices.

    @Test
    public void listsKeyboardsAttachedBeforeAndAfterStart() throws Exception {
        start();
        KeyboardStandIn pads = new KeyboardStandIn("Pads", 2, 2);
        mService.attach(pads);
        idle();
        // Pads has two ports of each type, so it is listed once per port with the index added;
        // Piano, with one port, keeps its bare name.
        assertEquals("[\"Piano\",\"Pads[0]\",\"Pads[1]\"]", mPlugin.GetDevicesConnected());

        mService.detach(pads);
        idle();
        assertEquals("[\"Piano\"]", mPlugin.GetDevicesConnected());
        assertEquals(1, mEvents.named("onDeviceRemoved").size());
    }

    @Test
    public void leavesOutPortsThatAnotherClientHolds() throws Exception {
        start();
        MidiInputPort[] held = new MidiInputPort[1];
        // A second MidiManager client on the same service holds Piano's only input port, and the
        // keyboard reports that port as open, so the plugin lists nothing.
        new MidiManager(mService).openDevice(mPiano.getDeviceInfo(), device -> held[0] = device.openInputPort(0), null);
        idle();
        assertEquals("[]", mPlugin.GetDevicesConnected());

        held[0].close();
        idle();
        assertEquals("[\"Piano\"]", mPlugin.GetDevicesConnected());
    }

    // Job 3: selecting a device.

    @Test
    public void selectsByNameOrReportsFailure() throws Exception {
        start();
        mService.attach(new KeyboardStandIn("Pads", 1, 1));
        idle();
        // Pads is chosen before Piano has opened: Piano is closed, so its port is free again.
        mPlugin.SelectDevice("Piano");
        mPlugin.SelectDevice("Pads");
        idle();
        assertEquals(2, mEvents.named("onSelectDeviceSuccess").size());
        assertEquals(Set.of("Piano", "Pads"), keys(mPlugin.GetDevicesConnected()));

        // Organ names no device; the failure is asserted without idling, so it arrives within the
        // SelectDevice call.
        mPlugin.SelectDevice("Organ");
        assertEquals(List.of("Midi Port is Empty"), mEvents.named("onSelectDeviceFail"));
    }

    // Job 4: sending notes.

    @Test
    public void sendsNotesToTheSelectedKeyboardOnly() {
        start();
        mPlugin.SelectDevice("Piano");
        idle();
        mPlugin.NoteOn(9, 60, 100);
        mPlugin.NoteOff(9, 60, 0);
        // The channel goes into the low nibble: 0x90 | 9 gives 0x99 for NoteOn, and 0x80 | 9 gives
        // 0x89 for NoteOff.
        assertArrayEquals(new byte[]{(byte) 0x99, 60, 100, (byte) 0x89, 60, 0}, mPiano.received());

        assertTrue(mPlugin.ClearDeviceSelected());
        mPlugin.NoteOn(9, 60, 100);
        // With nothing selected, NoteOn reports Not found receiver and the keyboard still holds
        // only its six bytes.
        assertEquals(List.of("Not found receiver"), mEvents.named("onNoteError"));
        assertEquals(6, mPiano.received().length);
    }

    // Job 5: receiving notes.

    @Test
    public void reportsWhatTheSelectedKeyboardPlays() throws Exception {
        start();
        mPlugin.SelectDevice("Piano");
        idle();
        mPiano.play(0x91, 0x40, 0x70);
        mPiano.play(0x81, 0x40, 0x00);
        // A note split across two sends, then one in running status.
        mPiano.play(0x92, 0x3C);
        mPiano.play(0x64);
        mPiano.play(0x3E, 0x50);
        mPiano.play(0xB0, 0x07, 0x64);

        // 0x91 0x40 0x70 arrives as channel 1, note 64, value 112; 0x3E 0x50 reuses status 0x92,
        // giving 2 62 80.
        assertEquals(List.of("1 64 112", "2 60 100", "2 62 80"), mEvents.named("onNoteOn"));
        assertEquals(List.of("1 64 0"), mEvents.named("onNoteOff"));
        // The control change B0 07 64 is neither note on nor note off, and it yields one
        // onNoteError.
        assertEquals(1, mEvents.named("onNoteError").size());
    }

    // Job 6: the Bluetooth adapter.

    @Test
    public void bluetoothOnRequestsEnablingAndOffTurnsItOff() {
        start();
        mAdapter.setEnabled(false);
        // Without the permissions, BluetoothOn returns false and starts no enable request.
        assertFalse(mPlugin.BluetoothOn());
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());

        grantBluetoothPermissions();
        assertTrue(mPlugin.CheckFeatureIsSupport());
        assertFalse(mPlugin.BluetoothIsEnabled());
        // With permissions granted and the adapter off, BluetoothOn returns true and starts
        // ACTION_REQUEST_ENABLE for a result.
        assertTrue(mPlugin.BluetoothOn());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(mActivity).getNextStartedActivityForResult().intent.getAction());

        mAdapter.setEnabled(true);
        assertTrue(mPlugin.BluetoothIsEnabled());
        assertTrue(mPlugin.BluetoothOff());
        assertFalse(mPlugin.BluetoothIsEnabled());
    }

    // Job 7: scanning.

    @Test
    public void scanFindsBondedAndAdvertisedDevicesAndStopsOnce() throws Exception {
        start();
        assertFalse(mPlugin.StartScanBlue());

        grantBluetoothPermissions();
        BleKeyboardStandIn bonded = new BleKeyboardStandIn("Bonded Keys", "AA:BB:CC:DD:EE:FF");
        mAdapter.setBondedDevices(Set.of(bonded.device));
        assertTrue(mPlugin.StartScanBlue());
        mBleKeys.advertise();
        // Only one onScanBtleResult is logged, while the detected list holds both the bonded
        // keyboard and the advertised one.
        assertEquals(1, mEvents.named("onScanBtleResult").size());
        assertEquals(Set.of(BLE_KEY, "Bonded Keys|AA:BB:CC:DD:EE:FF"), keys(mPlugin.GetBlueDevicesDetected()));

        // Four seconds of main-looper time end the first scan on its own, which logs Auto stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(mPlugin.StartScanBlue());
        assertTrue(mPlugin.StopScanBlue());
        // Another four seconds add nothing: after StopScanBlue, the second scan logs no Auto stop,
        // so exactly two onStopScan events remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(List.of("Auto stop", "stopScanDevice"), mEvents.named("onStopScan"));
    }

    // Job 8: Bluetooth MIDI connections.

    @Test
    public void connectsAndDisconnectsABluetoothKeyboard() throws Exception {
        start();
        grantBluetoothPermissions();
        // With no bonded device and no scan yet, the key is unknown and the plugin reports Device
        // not found.
        mPlugin.ConnectBluetoothDevice(BLE_KEY);

        mAdapter.setBondedDevices(Set.of(mBleKeys.device));
        mPlugin.StartScanBlue();
        // The device is now known, but the adapter is still off, so the service answers the open
        // with no device and the plugin reports Device not opened.
        mPlugin.ConnectBluetoothDevice(BLE_KEY);
        idle();
        assertEquals(List.of("Device not found", "Device not opened"), mEvents.named("onConnectBlueDeviceFail"));
        assertEquals("[]", mPlugin.GetBluetoothDeviceConnected());

        mAdapter.setEnabled(true);
        mPlugin.ConnectBluetoothDevice(BLE_KEY);
        idle();
        assertEquals(List.of(BLE_KEY), mEvents.named("onConnectBlueDeviceSuccess"));
        assertEquals("[\"BLE Keys|00:11:22:33:44:55\"]", mPlugin.GetBluetoothDeviceConnected());
        // The keyboard that the service opens over Bluetooth is attached as a MIDI device, so it
        // is listed next to Piano.
        assertEquals(2, keys(mPlugin.GetDevicesConnected()).size());
        assertTrue(mPlugin.IsBluetoothDeviceConnected("00:11:22:33:44:55"));

        // Disconnecting closes the plugin's only opening of the device, so the service detaches
        // the keyboard and Piano is left alone in the list.
        assertTrue(mPlugin.DisconnectBluetoothDevice(BLE_KEY));
        idle();
        assertEquals("[]", mPlugin.GetBluetoothDeviceConnected());
        assertEquals("[\"Piano\"]", mPlugin.GetDevicesConnected());

        mPlugin.ConnectBluetoothDevice(BLE_KEY);
        idle();
        assertTrue(mPlugin.DisconnectBluetoothDevice("ALL"));
        idle();
        assertEquals("[]", mPlugin.GetBluetoothDeviceConnected());
        assertEquals("[\"Piano\"]", mPlugin.GetDevicesConnected());
    }
}

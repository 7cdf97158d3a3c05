package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for a Bluetooth MIDI keyboard nearby: advertise() reports it to every scan in progress.
 */
public class BleKeyboardStandIn {

    private final BluetoothAdapter mAdapter;
    public final BluetoothDevice device;

    public BleKeyboardStandIn(String name, String address) {
        mAdapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        device = mAdapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(mAdapter).getLeScanCallbacks()) {
            // Each scan callback gets a fixed signal strength of -50 and an empty scan record.
            callback.onLeScan(device, -50, new byte[0]);
        }
    }
}

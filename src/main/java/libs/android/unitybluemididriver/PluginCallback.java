/*
 * Receives the events and results that MidiAdaptor and the helpers it builds report. The String
 * arguments carry a status or error message, or the device address when a Bluetooth connect
 * succeeds.
 */
package libs.android.unitybluemididriver;

public interface PluginCallback {

    void onDeviceAdded(String s);

    void onDeviceStatusChanged(String s);

    void onDeviceRemoved(String s);

    void onSelectDeviceSuccess(String s);

    void onSelectDeviceFail(String s);

    void onNoteOn(int channel, int note, int value);

    void onNoteOff(int channel, int note, int value);

    void onNoteError(String errorMessage);

    void onStartMidiManagerSuccess(String s);

    void onStartMidiManagerFail(String s);

    void onScanBtleResult(String s);

    void onStopScan(String s);

    void onConnectBlueDeviceSuccess(String s);

    void onConnectBlueDeviceFail(String s);
}

package standin;

import java.util.ArrayList;
import java.util.List;

import libs.android.unitybluemididriver.PluginCallback;

/**
 * Stand-in for the game's side of PluginCallback: keeps each event as one line, "name args", and
 * prints it when asked to.
 */
public class CallbackLog implements PluginCallback {

    public final List<String> events = new ArrayList<>();
    private final boolean mPrint;

    public CallbackLog(boolean print) {
        mPrint = print;
    }

    private void add(String event, Object... args) {
        StringBuilder line = new StringBuilder(event);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        events.add(line.toString());
        if (mPrint) {
            System.out.println("  <- " + line);
        }
    }

    /**
     * The events with this name, each as its arguments.
     */
    public List<String> named(String event) {
        List<String> found = new ArrayList<>();
        for (String line : events) {
            if (line.equals(event) || line.startsWith(event + " ")) {
                found.add(line.substring(event.length()).trim());
            }
        }
        return found;
    }

    @Override
    public void onDeviceAdded(String s) {
        add("onDeviceAdded", s);
    }

    @Override
    public void onDeviceStatusChanged(String s) {
        add("onDeviceStatusChanged", s);
    }

    @Override
    public void onDeviceRemoved(String s) {
        add("onDeviceRemoved", s);
    }

    @Override
    public void onSelectDeviceSuccess(String s) {
        add("onSelectDeviceSuccess", s);
    }

    @Override
    public void onSelectDeviceFail(String s) {
        add("onSelectDeviceFail", s);
    }

    @Override
    public void onNoteOn(int channel, int note, int value) {
        add("onNoteOn", channel, note, value);
    }

    @Override
    public void onNoteOff(int channel, int note, int value) {
        add("onNoteOff", channel, note, value);
    }

    @Override
    public void onNoteError(String errorMessage) {
        add("onNoteError", errorMessage);
    }

    @Override
    public void onStartMidiManagerSuccess(String s) {
        add("onStartMidiManagerSuccess", s);
    }

    @Override
    public void onStartMidiManagerFail(String s) {
        add("onStartMidiManagerFail", s);
    }

    @Override
    public void onScanBtleResult(String s) {
        add("onScanBtleResult", s);
    }

    @Override
    public void onStopScan(String s) {
        add("onStopScan", s);
    }

    @Override
    public void onConnectBlueDeviceSuccess(String s) {
        add("onConnectBlueDeviceSuccess", s);
    }

    @Override
    public void onConnectBlueDeviceFail(String s) {
        add("onConnectBlueDeviceFail", s);
    }
}

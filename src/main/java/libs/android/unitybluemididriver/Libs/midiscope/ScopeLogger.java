package libs.android.unitybluemididriver.Libs.midiscope;

/**
 * Receives one text line for each MIDI message that LoggingReceiver sees.
 */
public interface ScopeLogger {

    void log(String s);
}

/*
 * Encodes a list of strings as the text of one JSON array through org.json, so the names Piano and
 * Pads[0] come out as ["Piano","Pads[0]"].
 */
package libs.android.unitybluemididriver.Libs.global;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Turns the plugin's lists into the JSON text handed to the host.
 */
public class Converter {

    public static String jsonEncode(ArrayList<String> list) {
        return new JSONArray(list).toString();
    }
}

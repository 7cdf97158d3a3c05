/*
 * Holds the activity and the plugin callback for PluginFeatures: GetInstance builds one for each
 * new instance, and SetPluginCallback forwards the callback here.
 */
package libs.android.unitybluemididriver;

import android.app.Activity;

public class Adaptor  {

    public static final String LOGTAG = "Unity";

    PluginCallback pluginCallback;

    private boolean isOpen = false;

    private Activity unityActivity;

    public Adaptor(Activity activity) {
       this.unityActivity = activity;
    }

    public void SetPluginCallback(PluginCallback pluginCallback) {
        this.pluginCallback = pluginCallback;
    }

}

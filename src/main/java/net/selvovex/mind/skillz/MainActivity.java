package net.selvovex.mind.skillz;

import android.os.Bundle;

/**
 * The home screen: the launcher, and what the reminder notification opens. It starts the parts
 * that nothing else starts.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MainApplication.initialized) {
            runStartupChecks();
        }
        setContentView(R.layout.activity_main);
    }

    /** Called by the settings dialog after a language pick: shows the screen in the new language. */
    public void onLanguageChanged() {
        recreate();
    }
}

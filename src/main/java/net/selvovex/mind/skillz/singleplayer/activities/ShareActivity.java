/*
 * Shows the activity_share layout and nothing else; any behaviour comes from that layout.
 */
package net.selvovex.mind.skillz.singleplayer.activities;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import net.selvovex.mind.skillz.R;

public class ShareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
    }
}

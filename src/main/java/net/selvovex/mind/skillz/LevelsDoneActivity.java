package net.selvovex.mind.skillz;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.selvovex.mind.skillz.fonts.AppPreferences;

/**
 * Shown after the last level is passed: the player has finished every level. Back returns to the
 * picker.
 */
public class LevelsDoneActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_levels_done);

        ((TextView) findViewById(R.id.text_view_content)).setTypeface(AppPreferences.font);
        findViewById(R.id.back_cardView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

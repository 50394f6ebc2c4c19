/*
 * Shows a waiting screen with a message and a progress bar. The view is inflated once and reused.
 * The message is read from the MESSAGE_TEXT argument in onViewCreated, falling back to a fixed
 * text when the arguments or the key are absent. The pause, release and level-stop hooks do
 * nothing.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.multiplayer.activities.MultiPlayerLevelActivity;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelScreenFragment;

public class WaitingFragment extends LevelScreenFragment {
    private View rootView;
    private TextView messageTextView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Reusing rootView keeps bindViews from running twice, so messageTextView stays bound for
        // onViewCreated.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_waiting, container, false);
            bindViews(rootView);
        }
        return rootView;
    }

    private void bindViews(View rootView) {
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        messageTextView = (TextView) rootView.findViewById(R.id.message_text_view);
    }

    @Override
    public void onPauseBlocked() {
        // Do nothing
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRelease() {
        // Do nothing
    }

    @Override
    public void onLevelStop() {
        // Do nothing
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments and a missing key both give null here, which the next line replaces
        // with the default.
        String message = args != null ? args.getString("MESSAGE_TEXT") : null;
        message = (message == null) ? "Please wait.." : message;
        messageTextView.setText(message);
    }

    public void onMultiPlayerEvent(MultiPlayerLevelActivity info) {
    }
}

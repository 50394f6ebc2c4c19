/*
 * Shows a message screen of four texts taken from the fragment arguments. It moves the host to the
 * next round when tapped or, if a positive "delay" argument is given, on its own after that many
 * milliseconds. A posted task turns clicking on 450 ms after the view is built; a tap before then
 * does not advance and only turns clicking on, so the next tap advances. The pending auto-advance
 * is removed on tap and on level stop, and a pause counts as a failure only on auto-advancing
 * screens. The hosting activity's ads are hidden on pause and loaded on resume.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.AbstractLevelActivity;
import net.selvovex.mind.skillz.utils.Logger;

public class FirstScreenFragment extends LevelScreenFragment implements View.OnClickListener {

	private TextView textUp;
	private TextView textMiddle;
	private TextView textDown;
	private TextView textRound;

	private int delay;
	private ClickEnableTask clickEnableTask = new ClickEnableTask();
	private NextRoundTask nextRoundTask;

	private int level;
	private boolean clickEnabled = false;
	private View rootView;
	private RelativeLayout bgLayout;

	/**
	 * Looks up the four text views, shows them in the app font and makes the background layout the
	 * click target. On level 1 it also adds a hidden hand image above the bottom text, so level
	 * must already be read from the arguments when this runs.
	 */
	private void initViews(View rootView) {
		bgLayout = (RelativeLayout) rootView.findViewById(R.id.bg_layout);
		bgLayout.setOnClickListener(this);

		textMiddle = (TextView) rootView.findViewById(R.id.textViewMiddle);
		textMiddle.setVisibility(View.VISIBLE);
		textMiddle.setTypeface(AppPreferences.font);

		textUp = (TextView) rootView.findViewById(R.id.textViewUp);
		textUp.setVisibility(View.VISIBLE);
		textUp.setTypeface(AppPreferences.font);

		textDown = (TextView) rootView.findViewById(R.id.textViewDown);
		textDown.setVisibility(View.VISIBLE);
		textDown.setTypeface(AppPreferences.font);

		textRound = (TextView) rootView.findViewById(R.id.viewRound);
		textRound.setVisibility(View.VISIBLE);
		textRound.setTypeface(AppPreferences.font);

		nextRoundTask = new NextRoundTask();
		if (level == 1) {
			ImageView imvNext = new ImageView(getActivity());
			imvNext.setId(R.id.hand_imageView);
			imvNext.setVisibility(View.INVISIBLE);
			imvNext.setImageResource(R.drawable.ic_hand_tutorial_up);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					getResources().getDimensionPixelSize(R.dimen.tutorial_hand_size),
					getResources().getDimensionPixelSize(R.dimen.tutorial_hand_size));
			params.addRule(RelativeLayout.ABOVE, R.id.textViewDown);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			bgLayout.addView(imvNext, params);
		}

	}

	private class ClickEnableTask implements Runnable {
		@Override
		public void run() {
			clickEnabled = true;
		}
	}

	/**
	 * Auto-advance run on the main thread through the background layout's postDelayed; any failure
	 * in the host is logged rather than thrown.
	 */
	private class NextRoundTask implements Runnable {
		@Override
		public void run() {
			try {
				host.showNextRound();
			} catch (Throwable t) {
				Logger.logException(t, "Runnable Next Round FirstScreenFragment");
			}
		}
	}

	private void setTexts(String textUp, String textMiddle, String textDown, String textRound) {
		this.textUp.setText(textUp);
		this.textMiddle.setText(textMiddle);
		this.textDown.setText(textDown);
		this.textRound.setText(textRound);
	
	}

	@Override
	public void onPauseBlocked() {
		// only screens that advance on their own after a delay fail on pause
		if (delay > 0)
			try {
				// Falls back to the default string when no "onpauseerror" argument is set; the
				// title is the level number put through the level format string.
				String errorMessage = getArguments().getString("onpauseerror");
				if (errorMessage == null)
					errorMessage = getString(R.string.on_pause_error_default);
				host.showFailed(String.format(getString(R.string.level_upper_format), level), errorMessage, null, null);
			} catch (Throwable t) {
				Logger.logException(t, "Exception in FirstScreenFragment in resumeGame()");
			}
	}
	
	@Override
	public void onRelease() {
		// Drops the host, the views and the posted tasks so the fragment no longer holds them.
		host = null;
		rootView = null;
		textUp = null;
		textMiddle = null;
		textDown = null;
		textRound = null;
		clickEnableTask = null;
		nextRoundTask = null;
	}

	@Override
	public void onLevelStop() {
		// Removes the posted auto-advance so the host is not moved on after the level stops; a
		// screen without a delay has nothing posted.
		if (delay > 0)
			if (delay > 0)
				bgLayout.removeCallbacks(nextRoundTask);
	}

	@Override
	public void onClick(View v) {
		// Clearing the flag before advancing stops a quick second tap from advancing twice, and
		// removing the pending auto-advance stops the timer from calling showNextRound a second
		// time.
		if (clickEnabled) {
			clickEnabled = false;
			if (delay > 0)
				bgLayout.removeCallbacks(nextRoundTask);

			host.showNextRound();
		} else {
			clickEnabled = true;
		}

	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and set up only once and kept in rootView, while the texts, the
		// delay and the posted tasks below are applied on every call.
		Bundle args = getArguments();
		level = args.getInt("level");
	
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_first_screen, container, false);
			initViews(rootView);
		}

		String textUp = args.getString("textup");
		String textMiddle = args.getString("textmiddle");
		String textDown = args.getString("textdown");
		String textRound = args.getString("textround");
		args.getInt("round");
		// A missing "delay" gives -1, which means no auto-advance; for example delay 3000 advances
		// three seconds after the view is built unless the screen is tapped first.
		delay = args.getInt("delay", -1);

		if (delay > 0)
			bgLayout.postDelayed(nextRoundTask, delay);

		setTexts(textUp, textMiddle, textDown, textRound);

		bgLayout.postDelayed(clickEnableTask, 450L);
		
		afterViewCreated();
		shouldShowHint();

		return rootView;
	}
	
	private boolean shouldShowHint() {
		return false;
	}

	private void afterViewCreated() {

	}

	@Override
	public void onPause() {
		super.onPause();
		// Ads are only handled when the host activity is an AbstractLevelActivity.
		if (getActivity() instanceof AbstractLevelActivity)
			((AbstractLevelActivity) getActivity()).hideAds();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() instanceof AbstractLevelActivity)
			((AbstractLevelActivity) getActivity()).loadAds();
	}

}

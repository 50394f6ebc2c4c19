/*
 * Shows the result screen of a bonus level. It reads two captions and a brain count from the
 * fragment arguments, credits that many brains to the wallet and marks a bonus level as played. It
 * then counts a "+N" label up from zero on screen. onCreateView inflates and binds the layout only
 * on its first call and reuses the cached view later, while the captions, count and animation are
 * reset on every call. The share button captures the window as a bitmap, passes it to a share call
 * with a store link and logs an analytics event; the back button finishes the activity.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class BonusLevelFragment2 extends LevelScreenFragment
{
	/**
	 * Inflated once and kept across onCreateView calls until onRelease clears it.
	 */
	private View rootView;

	private TextView textUp;
	private TextView textDown;
	private TextView brainsCounterText;

	private int maxCount;
	/**
	 * Value shown in the counter label, raised by one per 50 ms step until it reaches maxCount.
	 */
	private int currentCount;
	/**
	 * Kept on the instance, so the wallet is credited at most once per fragment instance, however
	 * often the view is recreated.
	 */
	private boolean brainsCredited;

	/**
	 * Increments first, then posts a runnable that shows the new value and calls back in, so each
	 * step waits 50 ms. For maxCount 3 the label reads +1, +2 and +3 about 50, 100 and 150 ms
	 * after the start. With maxCount 0 or less nothing is posted and +0 stays.
	 */
	private void animateCount()
	{
		if (currentCount < maxCount)
		{
			currentCount++;
			if (brainsCounterText != null)
			{
				brainsCounterText.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// Checked again inside the runnable because onRelease may have cleared the
						// label during the delay; a null here ends the chain.
						if (brainsCounterText != null)
						{
							brainsCounterText.setText("+" + currentCount);
							animateCount();
						}
					}
				}, 50);
			}
		}
	}

	@Override
	public void onPauseBlocked()
	{

	}

	@Override
	public void onLevelStop()
	{

	}

	private void bindViews(View view)
	{
		// Looks views up through rootView rather than the parameter; both are the same view
		// because onCreateView passes rootView.
		brainsCounterText = (TextView) rootView.findViewById(R.id.text_view_brains_number);
		brainsCounterText.setTypeface(AppPreferences.font);

		RelativeLayout bgLayout = (RelativeLayout) rootView.findViewById(R.id.bg_layout);

		textUp = (TextView) view.findViewById(R.id.textViewUp);
		textUp.setVisibility(View.VISIBLE);

		textUp.setTypeface(AppPreferences.font);

		textDown = (TextView) view.findViewById(R.id.textViewDown);
		textDown.setVisibility(View.VISIBLE);

		textDown.setTypeface(AppPreferences.font);

		rootView.findViewById(R.id.share_cardView).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Failures while sharing are logged instead of propagating out of the click
				// handler.
				try
				{
			            shareClicked(v);
				}
				catch (Throwable e)
				{
					Logger.logException(e, "share clicked in Bonus Level");
				}
			}
		});


		rootView.findViewById(R.id.back_cardView).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					getActivity().finish();
				}
				catch (Throwable e)
				{
					Logger.logException(e, "back clicked in Bonus Level");
				}
			}
		});


	}

	private void setTexts(String textLeft, String textRight)
	{
		textUp.setText(textLeft);
		textDown.setText(textRight);
	}

	@Override
	public void onRelease()
	{
		// Clearing brainsCounterText also ends any pending animateCount step, since that step
		// checks the label for null.
		host = null;
		rootView = null;
		textUp = null;
		textDown = null;
		brainsCounterText = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle arguments = getArguments();

		// Views are bound only on first inflation; later calls reuse them and refresh only the
		// texts and the counter.
		if (rootView == null)
		{
			rootView = inflater.inflate(
					R.layout.fragment_bonus_level_christmas_final, container, false);
			bindViews(rootView);
		}

		String upText = arguments.getString("textup");
		String downText = arguments.getString("textdown");
		// getInt gives 0 when COUNTS is absent; the wallet then receives 0 and the label stays at
		// +0.
		maxCount = arguments.getInt("COUNTS");

		currentCount = 0;

		brainsCounterText.setText("+" + 0);

		// The wallet is credited up front, and the counter only animates the display. It is
		// credited only once for this level, not again when the view is recreated. Likewise only
		// the first bonus level still available is marked; when none is, all are marked as played.
		if (savedInstanceState == null && !brainsCredited)
		{
			BrainsWallet.addBrains(maxCount);
			if (AppPreferences.isBonusLevel25Available())
			{
				AppPreferences.markBonusLevel25Played();
			}
			else if (AppPreferences.isBonusLevel50Available())
			{
				AppPreferences.markBonusLevel50Played();
			}
			else if (AppPreferences.isBonusLevel75Available())
			{
				AppPreferences.markBonusLevel75Played();
			}
			else if (AppPreferences.isBonusLevel100Available())
			{
				AppPreferences.markBonusLevel100Played();
			}
			else if (AppPreferences.isBonusLevel125Available())
			{
				AppPreferences.markBonusLevel125Played();
			}
			else if (AppPreferences.isBonusLevel150Available())
			{
				AppPreferences.markBonusLevel150Played();
			}
			else if (AppPreferences.isBonusLevel175Available())
			{
				AppPreferences.markBonusLevel175Played();
			}
			else
			{
				AppPreferences.markBonusLevel25Played();
				AppPreferences.markBonusLevel50Played();
				AppPreferences.markBonusLevel75Played();
				AppPreferences.markBonusLevel100Played();
				AppPreferences.markBonusLevel125Played();
				AppPreferences.markBonusLevel150Played();
				AppPreferences.markBonusLevel175Played();
			}
		}
		// Set even when the block was skipped because of a restored state, so a restored instance
		// never credits afterwards.
		brainsCredited = true;


		animateCount();
		setTexts(upText, downText);
		return rootView;
	}

	public void shareClicked(View v)
        {
            try
            {
                // Captures the root of the decor view, so the image covers the whole window, not
                // only this fragment's layout.
                Bitmap bitmap = AppUtils.captureView(getActivity().getWindow().getDecorView().getRootView());
                AppUtils.shareBitmap(getActivity(), String.format(getString(R.string.main_share_text_format), getString(R.string.skillz_playstore_url)), bitmap);

                {
                    // Sent only when the capture and share calls returned without throwing.
                    Tracker tracker = AppPreferences.getTracker();
                    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                    builder.setCategory("Action");
                    builder.setAction("Shared Game from MultiplayerExampleTestActivity");
                    tracker.send(builder.build());
                }
            }
            catch (Throwable e)
            {
                Logger.logException(e, "Share clicked error MultiplayerExampleTestActivity "+e);
            }
        }

}

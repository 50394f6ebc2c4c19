/*
 * A card-shaped counter widget with minus and plus buttons, wired up from its inflated children in
 * onFinishInflate. Each button click reads the current number back from the text, changes it by
 * one, and reports both the step and the new count to an optional CoinListener. setNumber writes
 * the text directly without notifying the listener, and setImage swaps the coin picture. Both need
 * inflation to have finished first.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;

public class Level100CoinLayout extends CardView implements View.OnClickListener {

    public interface CoinListener {
        void onCoinChanged(int change, int count);
    }

    private TextView numberText;
    private View minusButton;
    private View plusButton;

    private boolean initialized = false;

    private CoinListener coinListener;

    private ImageView coinImage;

    public Level100CoinLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Parses the shown text; any non-numeric text, or a call before inflation while numberText is
     * still null, yields 0.
     */
    public int getNumber() {
        try {
            return Integer.parseInt(numberText.getText().toString());
        } catch (Throwable t) {
            return 0;
        }
    }

    @Override
    public void onClick(View v) {
        // Unparseable text counts as 0, so a plus click on it shows 1.
        int num = 0;
        try {
            num = Integer.valueOf(numberText.getText().toString());
        } catch (Throwable t) {
        }
        if(v.getId() == R.id.minus_button) {
            // At 0 the minus click does nothing and no event fires, so the buttons never take the
            // counter below zero.
            if (num>0) {
                numberText.setText(String.valueOf(num-1));
                if (coinListener != null) {
                    coinListener.onCoinChanged(-1, num - 1);
                }
            }
        } else {
            if (v.getId() == R.id.plus_button) {
                numberText.setText(String.valueOf(num+1));
                if (coinListener != null) {
                    coinListener.onCoinChanged(1, num + 1);
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Keeps the children from being looked up and wired a second time if onFinishInflate runs
        // again.
        if(initialized) return;

        initialized = true;
        numberText = (TextView) findViewById(R.id.textView);
        numberText.setTypeface(AppPreferences.font);
        minusButton = findViewById(R.id.minus_button);
        minusButton.setOnClickListener(this);
        plusButton = findViewById(R.id.plus_button);
        plusButton.setOnClickListener(this);

        coinImage = (ImageView) findViewById(R.id.imageView);

    }

    public void setCoinListener(CoinListener listener) {
        coinListener = listener;
    }

    public void setImage(int imageRes) {
        coinImage.setImageResource(imageRes);
    }

    /**
     * Does not call coinListener; only button clicks report changes.
     */
    public void setNumber(int number) {
        setNumber(String.valueOf(number));
    }

    public void setNumber(String number) {
        numberText.setText(number);
    }
}

package net.selvovex.mind.skillz.singleplayer.fragments;

import android.graphics.Rect;
import android.view.View;

import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class ClickableCell {
    /**
     * Status codes: 0 is idle (grey), 1 is clickable (green), and any other value is disabled
     * (red).
     */
    private static final int colorIdle = AppUtils.ColorUtils.greyDark;
    private static final int colorClickable = AppUtils.ColorUtils.greenBg;
    private static final int colorDisabled = AppUtils.ColorUtils.redBg;

    private final View view;
    private final Rect bounds;
    private final StatusListener listener;
    private int status;

    /**
     * A clickable cell view
     * @param view the cell view
     * @param bounds the real coordinates and size of the cell
     * @param listener a listener for the status changes and taps
     */
    public ClickableCell(View view, Rect bounds, StatusListener listener) {
        this.view = view;
        this.bounds = bounds;
        this.listener = listener;
        // New cells start clickable.
        this.status = 1;
    }

    /**
     * Checks if point is contained in the bounds of the cell
     * @param x the x touch real coordinate
     * @param y the y touch real coordinate
     * @return true if point is contained, false otherwise
     */
    public boolean containsPoint(int x, int y) {
        // x and y must be in the same coordinate space as bounds. Rect.contains includes the left
        // and top edges but excludes the right and bottom.
        return bounds.contains(x, y);
    }

    /**
     * Gets the status of the cell
     * @return true if the status is clickable, false otherwise
     */
    public boolean isClickable() {
        return status == 1;
    }

    /* Status 2 notifies the listener, status 1 turns the cell idle */
    public void handleTap() {
        if (status == 2)
            listener.onCellTapped();
        else if (status == 1)
            setStatus(0);
    }

    /* Sets the status and notifies the listener */
    public void setStatus(int status) {
        applyStatus(status, true);
    }

    /**
     * animated only decides whether onStatusChanged fires. The color is set either way, and any
     * status besides 0 and 1 is shown as disabled.
     */
    public void applyStatus(int status, boolean animated) {
        this.status = status;
        if (status == 0)
            view.setBackgroundColor(colorIdle);
        else if (status == 1)
            view.setBackgroundColor(colorClickable);
        else {
            Logger.logTrace("setStatus: COLOR_NOT_CLICKABLE");
            view.setBackgroundColor(colorDisabled);
        }
        if (animated)
            listener.onStatusChanged();
    }

    /**
     * Receives the cell's status changes and taps
     */
    public interface StatusListener {
        /* on status changed listener */
        void onStatusChanged();
        /* on cell tapped listener */
        void onCellTapped();
    }

}

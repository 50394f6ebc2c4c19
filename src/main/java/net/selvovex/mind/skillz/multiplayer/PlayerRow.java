/*
 * Backs one player's line in a multiplayer standings list. It binds four TextViews from a row view
 * and keeps the player's status, time, nickname, win count and a PlayerScore, writing each change
 * straight into the matching view. Rows sort by status and then by time, and two rows are equal
 * when their playerId matches.
 */
package net.selvovex.mind.skillz.multiplayer;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.multiplayer.model.PlayerScore;
import net.selvovex.mind.skillz.utils.AppUtils;

public class PlayerRow implements Comparable<PlayerRow> {

    private String playerId;
    private boolean ascending;
    /**
     * Starts at 1, which setStatus would colour grey, though no colour is applied until setStatus
     * is called.
     */
    private int status = 1;
    private long time = 0;

    private String nickname;
    private int wonCount;
    private TextView wonCountText;
    private TextView nameText;
    private TextView statusText;
    private TextView brainzText;

    private PlayerScore stats;

    private boolean done;


    /**
     * The row view must contain all four ids. If one is missing, findViewById leaves that field
     * null and the setter that writes to it throws.
     */
    public PlayerRow(boolean ascending, String playerId, View row) {
        this.ascending = ascending;
        this.playerId = playerId;
        wonCountText = (TextView) row.findViewById(R.id.won_counts_text_view);
        nameText = (TextView) row.findViewById(R.id.name_text_view);
        statusText = (TextView) row.findViewById(R.id.status_text_view);
        brainzText = (TextView) row.findViewById(R.id.brainz_text_view);

        stats = new PlayerScore();
    }

    @Override
    public int compareTo(PlayerRow another) {
        if (status == another.status) {
            if (time > another.time) {
                return ascending ? -1 : 1;
            } else if (time == another.time) {
                return 0;
            } else {
                return ascending ? 1 : -1;
            }
        } else {
            // Status 2 sorts before the others; the rest sort by higher status first
            if (status != 2 &&
                    (another.status == 2 ||
                    status < another.status)) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getNickname() {
        return nickname;
    }

    public PlayerScore getStats() {
        return stats;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || PlayerRow.class != o.getClass())
            return false;
        PlayerRow other = (PlayerRow) o;
        // Identity rests on playerId alone, matching hashCode, so rows for the same player
        // collapse in sets and maps.
        return playerId.equals(other.playerId);
    }

    public long getTime() {
        return time;
    }

    public boolean isDone() {
        return done;
    }

    @Override
    public int hashCode() {
        return playerId.hashCode();
    }

    public void incrementWonCount() {
        this.wonCount++;
        // Appending to an empty string passes text; setText with a bare int would be read as a
        // resource id.
        wonCountText.setText(this.wonCount + "");
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
        nameText.setText(this.nickname);
        // Keeps the PlayerScore name in step with the nickname shown in the row.
        stats.setName(this.nickname);
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    /**
     * strokeSize applies only to the win-count view; the other three views take textSize, both in
     * sp.
     */
    public void setTextSizes(float strokeSize, float textSize) {
        wonCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, strokeSize);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        brainzText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    /**
     * Only the colour changes here; nothing is re-sorted, so callers must re-sort rows themselves.
     */
    public void setStatus(int status) {
        this.status = status;
        if (status == 0) {
            statusText.setTextColor(AppUtils.ColorUtils.colorAccent);
        } else if (status == 2) {
            statusText.setTextColor(AppUtils.ColorUtils.greenBg);
        } else {
            statusText.setTextColor(AppUtils.ColorUtils.greyDark);
        }
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * The first argument is stored through stats.setTime, and the label is read from stats after
     * all three updates.
     */
    public void updateStats(long bestScore, long score, long steps) {
        this.stats.setTime(bestScore);
        this.stats.updateBestScore(score);
        this.stats.setSteps(steps);
        this.brainzText.setText(stats.getDifficultyLabel());
    }


    /**
     * Sets only the text; its colour comes from the last setStatus call.
     */
    public void showStatus(String s) {
        statusText.setText(s);
    }
}

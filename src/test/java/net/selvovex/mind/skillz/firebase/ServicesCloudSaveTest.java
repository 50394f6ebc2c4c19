/*
 * Tests the star sync that FirebaseAuthHelper.initConnectionWithStars performs against the remote
 * record for the current account. If the remote record has more stars, a dialog offers it, and
 * accepting it restores its stars and brains locally. If the local save has more stars, the local
 * save is written over the remote record. setUp builds MainActivity, empties the database, sets an
 * account name and zeroes stars and brains. tearDown empties the database and clears the account
 * name again.
 */
package net.selvovex.mind.skillz.firebase;

import android.app.Dialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import net.selvovex.mind.skillz.MainActivity;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.multiplayer.googleplay.GoogleApiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ServicesCloudSaveTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        AppPreferences.init(RuntimeEnvironment.getApplication());
        // The activity is built before the database is cleared and the stars and brains are reset,
        // so those resets run last.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FirebaseDatabase.getInstance().getReference().setValue(null);
        GoogleApiManager.accountName = "player.one@example";
        StarsData.resetStars();
        BrainsWallet.resetBrains();
    }

    @After
    public void tearDown() {
        FirebaseDatabase.getInstance().getReference().setValue(null);
        GoogleApiManager.accountName = null;
    }

    @Test
    public void remoteSaveWithMoreStarsIsOfferedAndRestored() {
        // Level 1 with 2 stars locally, against a remote total of 12, makes the remote save the
        // larger one.
        StarsData.updateLevelStars(1, 2);
        // The record's 12 and 40 are the totals the assertions below expect back as stars and
        // brains.
        remote().setValue(new FirebaseData("uid", "player_one@example", "Player", "3,3,3,3,", 12, 40, 1L));

        FirebaseAuthHelper.initConnectionWithStars(activity, connected -> { });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicking the yes card accepts the remote save. The assertions follow the click directly,
        // with no idling.
        dialog.findViewById(R.id.yes_card_view).performClick();

        assertEquals(12, StarsData.getTotalStars());
        assertEquals(40, BrainsWallet.getBrains());
    }

    @Test
    public void localSaveWithMoreStarsIsPushed() {
        // Two levels at 3 stars give 6 locally, more than the remote total of 1.
        StarsData.updateLevelStars(1, 3);
        StarsData.updateLevelStars(2, 3);
        remote().setValue(new FirebaseData("uid", "player_one@example", "Player", "1,", 1, 0, 1L));

        FirebaseAuthHelper.initConnectionWithStars(activity, connected -> { });

        FirebaseData[] saved = new FirebaseData[1];
        // A one-time read captures what was written, and the one-slot array lets the anonymous
        // listener hand the value out. The assertions right after it rely on the callback having
        // run before this call returns.
        remote().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                saved[0] = snapshot.getValue(FirebaseData.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        assertEquals(6, saved[0].totalStars);
        // The pushed stars string must equal the local saved form exactly.
        assertEquals(StarsData.getSavedStars(), saved[0].stars);
    }

    private static DatabaseReference remote() {
        // The account name is player.one@example, but the record sits under player_one@example.
        // Firebase keys may not contain '.', and both tests expect the record at this form.
        return FirebaseDatabase.getInstance().getReference("data/player_one@example");
    }
}

/*
 * Keeps the player's stars and brains in step with a Realtime Database node keyed by the sanitized
 * account name. checkForStars reads that node once and, depending on which side holds more stars,
 * uploads local progress, offers a restore from the remote copy, or updates the remote record.
 * Every write replaces the whole node with setValue.
 */
package net.selvovex.mind.skillz.firebase;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.multiplayer.googleplay.GoogleApiManager;
import net.selvovex.mind.skillz.utils.Dialogs;
import net.selvovex.mind.skillz.utils.Logger;

public class StarsSyncManager {

	private static StarsSyncManager instance;
	private static final Object lock = new Object();
	private DatabaseReference databaseRef;
	private boolean restoreDialogShown;

	private StarsSyncManager() {
		databaseRef = FirebaseDatabase.getInstance().getReference();
	}

	/**
	 * Lazily creates the single instance; the second null check under the lock stops two threads
	 * that both saw null from each building one.
	 */
	public static StarsSyncManager getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new StarsSyncManager();
				}
			}
		}
		return instance;
	}

	public void checkForStars(final Activity activity) {
		databaseRef.child("data").child(getSanitizedUserKey()).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				try {
					// A missing remote record with local progress is uploaded here. When both are
					// empty, the snapshot maps to null and the field access below throws into the
					// logging catch.
					if (StarsData.getTotalStars() > 0 && dataSnapshot.getValue() == null) {
						pushCurrentStars();
						return;
					}
					// For example, remote 40 stars against local 25 offers a restore, remote 10
					// against 25 overwrites the remote record, and equal totals fall through to
					// the brains check.
					final FirebaseData firebaseData = dataSnapshot.getValue(FirebaseData.class);

					// Remote data holds more stars (or the server asks explicitly): offer to restore it
					if (firebaseData.totalStars > StarsData.getTotalStars() || firebaseData.forceAsk) {
						// No dialog appears when the player opted out, or while an earlier one is
						// still unanswered.
						if (AppPreferences.getBooleanOrDefault("DONT_SHOW_AGAIN_RESTORE_STARS", false)
								|| restoreDialogShown) {
							return;
						}
						restoreDialogShown = true;
						Dialogs.showYesNoDontShowAgainDialog(activity, activity.getString(R.string.restore_data_title), String.format(activity.getString(R.string.restore_data_content), firebaseData.totalStars, firebaseData.brains),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Logger.logTrace("onClick restore_data_content");
										restoreDialogShown = false;
										if (v == null) {
											return;
										}
										if (v.getTag() != null && v.getTag() instanceof Boolean) {
											AppPreferences.saveBooleanAsync("DONT_SHOW_AGAIN_RESTORE_STARS", (Boolean) v.getTag());
										}
										// A "no" answer stops here after saving the opt-out
										// choice, leaving local progress untouched.
										if (v.getId() == R.id.no_card_view) {
											return;
										}

										// Resetting before adding leaves the wallet at exactly the
										// remote count; the long is narrowed to int.
										BrainsWallet.resetBrains();
										BrainsWallet.addBrains((int) firebaseData.brains);

										StarsData.resetStars();
										StarsData.setSavedStars(firebaseData.stars);
										StarsData.loadStars();

										// Marks the tutorial steps done so a restored player skips
										// them.
										AppPreferences.markTutorialFirstLevelDone();
										AppPreferences.markTutorialSecondLevelDone();
										AppPreferences.markTutorialFailedRetryR1();
										AppPreferences.markTutorialUnlockItself();
										AppPreferences.markTutorialFailedUseYourBrains();
										AppPreferences.markTutorialTimer();
										AppPreferences.markTutorialStarsSuccess();
										AppPreferences.markTutorialStarsDone();

										// Clears the server's flag so the dialog is not forced
										// again after this restore.
										if (firebaseData.forceAsk) {
											updateWithRemoveForceAsk(firebaseData);
										}

										try {
											Tracker tracker = AppPreferences.getTracker();
											HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
											eventBuilder.setCategory("Restore Data");
											eventBuilder.setAction("Restore data clicked Yes " + getSanitizedUserKey());
											tracker.send(eventBuilder.build());

										} catch (final Throwable exceptionMessage) {
											Logger.logException(exceptionMessage, "Share clicked error LevelsDoneActivity " + exceptionMessage);
										}
									}
								});
					} else if (firebaseData.totalStars < StarsData.getTotalStars()) {
						editCurrentStars();
					} else {
						// Local brains 12 against remote 5 writes 12; local 8 leaves the record
						// alone.
						if (firebaseData.brains != BrainsWallet.getBrains() && BrainsWallet.getBrains() > 10) {
							firebaseData.brains = BrainsWallet.getBrains();
							editCurrentBrains(firebaseData);
						}
					}
				} catch (Throwable e) {
					Logger.logException(e, "checkForStars ");
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				Logger.logTrace("onCancelled data: " + databaseError.getMessage());
			}
		});
	}

	public void editCurrentStars() {
		try {
			// The sanitized key also fills accountName, and forceAsk is written as false.
			databaseRef.child("data").child(getSanitizedUserKey()).setValue(new FirebaseData(FirebaseAuthHelper.getCurrentUid(), getSanitizedUserKey(), GoogleApiManager.accountUsername, StarsData.getSavedStars(),
					StarsData.getTotalStars(), BrainsWallet.getBrains(), System.currentTimeMillis()));
		} catch (Throwable error) {
			Logger.logException(error, "editCurrentStars()");
		}
	}

	public void editCurrentBrains(FirebaseData firebaseData) {
		try {
			// Writes back the record as read, so its stars string and forceAsk survive.
			databaseRef.child("data").child(getSanitizedUserKey()).setValue(firebaseData);
		} catch (Throwable error) {
			Logger.logException(error, "editCurrentBrains()");
		}
	}

	// Replaces characters that are not allowed in database keys
	public String getSanitizedUserKey() {
		// For example, "a.b#c" becomes "a_b_c"; "a.b" and "a_b" would share one node.
		return GoogleApiManager.accountName.replace(".", "_").replace("#", "_").replace("$", "_").replace("[", "_").replace("]", "_");
	}

	public void pushCurrentStars() {
		try {
			Logger.logTrace("pushing current stars");
			// Writes the same record as editCurrentStars, here for a user with no remote node yet.
			databaseRef.child("data").child(getSanitizedUserKey()).setValue(new FirebaseData(FirebaseAuthHelper.getCurrentUid(), getSanitizedUserKey(), GoogleApiManager.accountUsername, StarsData.getSavedStars(),
					StarsData.getTotalStars(), BrainsWallet.getBrains(), System.currentTimeMillis()));
		} catch (Throwable error) {
			Logger.logException(error, "pushCurrentStars()");
		}
	}

	public void updateWithRemoveForceAsk(FirebaseData firebaseData) {
		try {
			firebaseData.forceAsk = false;
			databaseRef.child("data").child(getSanitizedUserKey()).setValue(firebaseData);
		} catch (Throwable error) {
			Logger.logException(error, "updateWithRemoveForceAsk()");
		}
	}

}

/*
 * Picks one promotion for another app from items read from the Firebase Realtime Database node
 * "crosspromo", and shows it in a dialog. The selection state is kept as Gson JSON in preferences.
 * The singleton loads that state when built, picks a current item, and starts a fetch that
 * replaces the item list and picks again. Callers test isEligibleLevelTwo or isEligibleLevelThree,
 * then call prefetchImage; once the image downloads, the dialog opens. The image, the yes button,
 * the no button and the dialog's dismissal each clear currentItem and pick again, with showCounts
 * and lastShownId steering the next choice.
 */
package net.selvovex.mind.skillz.crosspromo;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.data.AppData;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.firebase.FirebaseAuthHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.InterstitialHelper;
import net.selvovex.mind.skillz.utils.Logger;

public class CrossPromoManager {
	

	/**
	 * Persisted selection state, stored under key "crosspromo"; initCollections makes its lists
	 * and map non-null before they are used.
	 */
	private CrossPromoState state;
	/**
	 * Lazily built singleton; createInstance replaces it with a freshly loaded manager.
	 */
	private static CrossPromoManager instance;
	/**
	 * Item the next dialog shows, or null when no item qualifies; every dialog outcome resets it
	 * through refreshCurrentItem.
	 */
	private CrossPromoItem currentItem;
	
	public CrossPromoManager() {
		try {
			String rawState = AppPreferences.getString("crosspromo");
			// Blank or missing JSON skips parsing, and a parse error is logged; both leave state
			// null, so a fresh state is built below.
			if(!AppUtils.StringUtils.isBlank(rawState) ){				
				state = new Gson().fromJson(rawState, CrossPromoState.class);
			}
		} catch (Throwable ex){
			Logger.logException(ex, "loadLevelDataFromPrefs()");
		}
		
		if(state == null){
			state = new CrossPromoState();
			// Backdating by exactly 30 minutes makes the time gate in isEligibleLevelTwo/Three
			// pass at once. It also keeps lastShownTime nonzero, so their first-promo branch does
			// not apply.
			state.lastShownTime = System.currentTimeMillis() - 1000l * 60l * 30l;
			
			initCollections();
			saveState();
		}

		// Needed again for loaded JSON, which may lack some collections, before refreshCurrentItem
		// iterates them.
		initCollections();
		//get current item
		refreshCurrentItem();
		
		//fetch
		fetchCrossPromo();
	}

	private void fetchCrossPromo() {
		try {
			// 1000 * 60 * 60 * 12 = 43,200,000 ms (12 hours), which fits in an int. A zero
			// lastFetchTime means no fetch has ever completed.
			if(state.lastFetchTime == 0 || System.currentTimeMillis() - state.lastFetchTime > 1000 * 60 * 60 * 12){
				FirebaseAuthHelper.initConnection(new FirebaseAuthHelper.ConnectionListener() {
					@Override
					public void onConnectionResult(boolean isSessionConnected) {
						// The read starts only with both a connected session and an available
						// network; otherwise lastFetchTime stays unchanged and a later
						// construction tries again.
						if (isSessionConnected && AppUtils.NetworkUtils.isNetworkAvailable()) {
							FirebaseDatabase.getInstance()
									.getReference("crosspromo")
									.addListenerForSingleValueEvent(new ValueEventListener() {
										@Override
										public void onDataChange(DataSnapshot dataSnapshot) {
											try {
												// The fetch time is stamped first and the old list
												// is cleared and saved, so an empty node still
												// counts as a completed fetch and leaves no items.
												state.lastFetchTime = System.currentTimeMillis();

												state.items.clear();
												saveState();

												if(dataSnapshot == null || !dataSnapshot.exists()){
													currentItem = null;
													return;
												}

												for (DataSnapshot itemSnapshot : dataSnapshot.getChildren()) {
													CrossPromoItem item = itemSnapshot.getValue(CrossPromoItem.class);

													// Drops inactive items, items past maxTimestamp
													// (compared with epoch milliseconds) and ids the
													// user dismissed; refreshCurrentItem then applies
													// the maxShows limit.
													if(item != null && item.isActive && System.currentTimeMillis() < item.maxTimestamp
															&& !state.dismissedIds.contains(item.id)){

														state.items.add(item);
													}
												}
												saveState();
												refreshCurrentItem();
											} catch (Throwable ex) {
												Logger.logException(ex, "shouldRequest2 CrossPromo");
											}
										}
										// A cancelled read changes nothing, so lastFetchTime stays
										// old and the next construction fetches again.
										@Override
										public void onCancelled(DatabaseError databaseError) {
										}
									});

						}
					}
				});
			}
		} catch (Throwable ex){
			Logger.logException(ex, "shouldRequest CrossPromo");
		}
	}

	/**
	 * The first call builds the manager, which reads preferences and may start a network fetch.
	 */
	public static CrossPromoManager getInstance(){
		if(instance == null){
			createInstance();
		}
		return instance;
	}
	
	public static void createInstance(){
		instance = new CrossPromoManager();
	}
	
	private void initCollections(){
		if(state.dismissedIds == null)
			state.dismissedIds = new ArrayList<>();
		
		if(state.items == null){
			state.items = new ArrayList<>();
		}

		if(state.showCounts == null){
			state.showCounts = new HashMap<>();
		}
	}

	private void saveState(){
		try {
			AppPreferences.saveString("crosspromo", new Gson().toJson(state));
		} catch (Throwable ex){
			Logger.logException(ex, "save CrossPromoManager");
		}
	}

	/**
	 * Expects currentItem to be non-null; if it is null, the access of imageUrl throws, the catch
	 * logs it, and no dialog is shown.
	 */
	private void showPromoDialog(final Activity activity){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
			builder.setCancelable(true);
			LayoutInflater inflater = activity.getLayoutInflater();
			View dialogLayout = inflater.inflate(R.layout.dialog_cross_promotion,null);
			builder.setView(dialogLayout);

			final AlertDialog dialog = builder.create();
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			final CheckBox dontShowCheckBox = (CheckBox) dialogLayout.findViewById(R.id.dont_show_again_checkbox);
			AppCompatImageView img = (AppCompatImageView) dialogLayout.findViewById(R.id.content_imageView);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The dismissed id is not saved here; the saveState inside
						// refreshCurrentItem at the end of this handler persists it.
						if(dontShowCheckBox.isChecked()){
							state.dismissedIds.add(currentItem.id);
						}
						dialog.dismiss();
						AppUtils.navigateTo(activity, currentItem.url);
						// The id is copied before currentItem is cleared below, so the background
						// thread reports the clicked item.
						final String clickedId = currentItem.id;

						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Tracker tracker = AppPreferences.getTracker();
									HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
									builder.setCategory("Cross Promo");
									builder.setAction("Cross Promo Clicked Image " + clickedId);
									tracker.send(builder.build());
								} catch (Throwable e) {
									Logger.logException(e, "send Constants.TRACKER_CATEGORY_PROMO");
								}
							}
						}).start();

						// Clearing and then refreshing removes a just-dismissed id and moves the
						// choice to a less-shown or different item.
						currentItem = null;
						refreshCurrentItem();
					} catch (Throwable ex){
						Logger.logException(ex, "Yes clicked Cross Promo " + ex);
					}
				}
			});

			Picasso.with(activity).load(currentItem.imageUrl).into(img);

			TextView headerText = (TextView) dialogLayout.findViewById(R.id.header_text_view);
			AppUtils.TextViewUtils.applyAppTypeface(headerText);

			if (AppUtils.StringUtils.isBlank(currentItem.title)) {
				headerText.setVisibility(View.GONE);
			}
			else {
				headerText.setText(currentItem.title);
			}

			TextView noText = (TextView) dialogLayout.findViewById(R.id.no_text_view);
			AppUtils.TextViewUtils.applyAppTypeface(noText);

			TextView yesText = (TextView) dialogLayout.findViewById(R.id.yes_text_view);
			AppUtils.TextViewUtils.applyAppTypeface(yesText);
			if(!AppUtils.StringUtils.isBlank(currentItem.buttonText)){
				yesText.setText(currentItem.buttonText);
			}

			dialogLayout.findViewById(R.id.yes_card_view).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if(dontShowCheckBox.isChecked()){
							state.dismissedIds.add(currentItem.id);
						}
						dialog.dismiss();
						// Unlike the image click, which uses navigateTo, this button opens the url
						// through openMarket.
						AppUtils.openMarket(activity, currentItem.url);
						final String clickedId = currentItem.id;

						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Tracker tracker = AppPreferences.getTracker();
									HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
									builder.setCategory("Cross Promo");
									builder.setAction("Cross Promo Clicked Yes " + clickedId);
									tracker.send(builder.build());
								} catch (Throwable e) {
									Logger.logException(e, "cross promo: Constants.TRACKER_ACTION_CROSS_PROMO_CLICKED_YES");
								}
							}
						}).start();

						currentItem = null;
						refreshCurrentItem();
					} catch (Throwable ex){
						Logger.logException(ex, "Yes clicked Cross Promo " + ex);
					}
				}
			});			

			dialogLayout.findViewById(R.id.no_card_view).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dialog.dismiss();

						// "Don't show again" is saved at once, before the event is sent.
						if(dontShowCheckBox.isChecked()){
							state.dismissedIds.add(currentItem.id);
							saveState();

							Tracker tracker = AppPreferences.getTracker();
							HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
							builder.setCategory("Cross Promo");
							builder.setAction("Cross Promo Clicked Dont Show " + currentItem.id);
							tracker.send(builder.build());
						}
						else {
							Tracker tracker = AppPreferences.getTracker();
							HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
							builder.setCategory("Cross Promo");
							builder.setAction("Cross Promo Clicked No " + currentItem.id);
							tracker.send(builder.build());
						}
						currentItem = null;
						refreshCurrentItem();
					} catch (Throwable ex){
						Logger.logException(ex, "No clicked Cross Promo" + ex);
					}
				}
			});

			// The show is recorded while the dialog is built, before show(); a count of 2 for this
			// id becomes 3.
			state.lastShownTime = System.currentTimeMillis();
			state.lastShownId = currentItem.id;

			if(state.showCounts.containsKey(state.lastShownId)){
				state.showCounts.put(currentItem.id, state.showCounts.get(currentItem.id) + 1);
			}
			else
				state.showCounts.put(currentItem.id, 1);

			saveState();

			final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

			int maxDialogWidth = 0;
			// Dialog height is 1.88 times its width.
			float ratioHeight = 1.88f;

			// Larger screens use 60% of the screen width for the dialog, others 85%
			if (AppPreferences.isSw600() || AppPreferences.isSw720()) {
				maxDialogWidth = (int) (1d * displayMetrics.widthPixels * 0.6);
			}
			else {
				maxDialogWidth = (int) (1d * displayMetrics.widthPixels * 0.85);
			}
			// Example: a 1080-pixel-wide phone gives width 918 and height (int)(918 * 1.88) =
			// 1725.
			int ratioHeightI = (int) (maxDialogWidth * ratioHeight);
			Logger.logTrace("ratioHeight: " + ratioHeightI + " maxDialogWidth: " + maxDialogWidth + " " + displayMetrics.heightPixels + " " + displayMetrics.widthPixels);

			// Up to three 5% shrinks, each truncated to int by the compound assignment. With a
			// screen height of 1800 the limit is 1620: 1725 becomes 1638 and 918 becomes 872, then
			// 1556 and 828, and it stops. If the dialog is still too tall after three shrinks, it
			// keeps that size.
			if(ratioHeightI > (int)(1d * displayMetrics.heightPixels * 0.90)){
				ratioHeightI *= 0.95;
				maxDialogWidth *= 0.95;
				if(ratioHeightI > (int)(1d * displayMetrics.heightPixels * 0.90)){
					ratioHeightI *= 0.95;
					maxDialogWidth *= 0.95;
					if(ratioHeightI > (int)(1d * displayMetrics.heightPixels * 0.90)){
						ratioHeightI *= 0.95;
						maxDialogWidth *= 0.95;
					}
				}

			}

			dialog.getWindow().setLayout(maxDialogWidth, ratioHeightI );
			dialog.show();
			// The size is applied again after show() so it holds once the window is displayed.
			dialog.getWindow().setLayout(maxDialogWidth, ratioHeightI );

			// The dialog is cancelable, so this also runs for back-press and outside-touch
			// cancels, which pick a new item like the buttons do.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Logger.logTrace("onDismiss");
					currentItem = null;
					refreshCurrentItem();
				}
			});

		} catch (Throwable ex){
			Logger.logException(ex, "showInternalPromoDialog");
		}

	}

	/**
	 * May be null when no promotion qualifies.
	 */
	public CrossPromoItem getCurrentItem(){
		return currentItem;
	}


	/**
	 * This removes dismissed, inactive, expired and fully shown items, then picks an item with the
	 * fewest shows. If no items remain, currentItem is cleared.
	 */
	public void refreshCurrentItem() {
		try {
			if(state.items.isEmpty()) {
				currentItem = null;
				return;
			}

			// Sentinel value; if every item is removed, the empty-list return below runs before it
			// is used.
			int minShowCount = Integer.MAX_VALUE;
			List<CrossPromoItem> removeList = new ArrayList<>();
			for (CrossPromoItem item : state.items) {
				// Rechecks dismissal, activity and expiry, since time passes and dismissals happen
				// between fetches.
				if(state.dismissedIds.contains(item.id) || !item.isActive || item.maxTimestamp < System.currentTimeMillis()){
					removeList.add(item);
				}
				else if(!state.showCounts.containsKey(item.id)){
					// An item seen for the first time gets count 0, which is the lowest
					// possible minShowCount.
					state.showCounts.put(item.id,0);
					minShowCount = 0;
				}
				else if(state.showCounts.get(item.id) >= item.maxShows){
					removeList.add(item);
				}
				else if(state.showCounts.get(item.id) < minShowCount){
					minShowCount = state.showCounts.get(item.id);
				}
			}

			// Items are removed after the loop so the list is not changed while it is being
			// iterated.
			if(!removeList.isEmpty()){
				for (CrossPromoItem remove : removeList) {
					state.items.remove(remove);
				}
			}
			removeList.clear();
			saveState();

			if(state.items.isEmpty()) {
				currentItem = null;
				return;
			}

			//prefer an item with the fewest shows that was not shown last
			for (CrossPromoItem item: state.items){
				// Example: counts A=1, B=1, C=2 with lastShownId A give minShowCount 1, and B is
				// picked. If only A had count 1, the loop below would pick A.
				if(state.showCounts.get(item.id) == minShowCount
						&& !item.id.equals(state.lastShownId)){

					currentItem = item;
					return;
				}
			}

			//otherwise take the first item with the fewest shows
			for (CrossPromoItem item: state.items){
				if(state.showCounts.get(item.id) == minShowCount ){
					currentItem = item;
					break;
				}
			}


		} catch (Throwable ex){
			Logger.logException(ex, "refresh CrossPromoManager");
		}
	}

	public boolean isEligibleLevelTwo(){
		// The ad-count branch needs at least two interstitials, a current item and more than 30
		// minutes since the last show. The other branch checks neither the ad count nor
		// currentItem, so prefetchImage's null check still guards the dialog.
		return ((InterstitialHelper.adShownCount >= 2 && currentItem != null && (System.currentTimeMillis() - state.lastShownTime > 1000L * 60l * 30l))
				|| (state.lastShownTime == 0 && AppData.isFirstPromoAllowed()));
	}

	public boolean isEligibleLevelThree(){
		// Same rule as isEligibleLevelTwo, except it needs at least three interstitials.
		return ((InterstitialHelper.adShownCount >= 3 && currentItem != null && (System.currentTimeMillis() - state.lastShownTime > 1000L * 60l * 30l))
				|| (state.lastShownTime == 0 && AppData.isFirstPromoAllowed()));
	}

	public void prefetchImage(final Activity activity) {
		// Picasso downloads the image into its cache, and the dialog opens only on success; a
		// download error or a missing network means no dialog and no show recorded.
		if(currentItem != null && AppUtils.NetworkUtils.isNetworkAvailable())
			Picasso.with(activity)
					.load(currentItem.imageUrl)
					.fetch(new Callback() {
						@Override
						public void onSuccess() {
							try {
								showPromoDialog(activity);
							} catch (Throwable e){}
						}
						@Override
						public void onError() {}
					});
	}
}

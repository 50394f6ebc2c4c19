package net.selvovex.mind.skillz.crosspromo;

import java.util.List;
import java.util.Map;

/**
 * The cross-promo state CrossPromoManager keeps as JSON in the "crosspromo" preference.
 */
public class CrossPromoState {

	public List<CrossPromoItem> items;
	public List<String> dismissedIds;
	public Map<String, Integer> showCounts;
	public String lastShownId;
	public long lastShownTime;
	public long lastFetchTime;

}

package net.selvovex.mind.skillz.crosspromo;

/**
 * One promoted app, as read from the database node "crosspromo" and kept in CrossPromoState.
 */
public class CrossPromoItem {

	public String id;
	public String title;
	public String url;
	public String imageUrl;
	public String buttonText;
	public boolean isActive;
	public long maxTimestamp;
	public int maxShows;

}

/*
 * Plain record stored under each user's node in the Realtime Database. StarsSyncManager reads and
 * writes it through the database's field mapping.
 */
package net.selvovex.mind.skillz.firebase;

import androidx.annotation.Keep;

@Keep
public class FirebaseData {

    public String uid;
    public String accountName;
    public String accountUsername;
    public String stars;
    public long totalStars;
    public long brains;
    public long timestamp;
    public boolean forceAsk;

    /**
     * The database needs this no-argument constructor to build the object in
     * getValue(FirebaseData.class).
     */
    public FirebaseData() {

    }

    /**
     * Leaves forceAsk false, so a record written with this constructor clears any forceAsk set on
     * the server.
     */
    public FirebaseData(String uid, String accountName, String accountUsername, String stars, long totalStars, long brains, long timestamp) {
        this.uid = uid;
        this.accountName = accountName;
        this.accountUsername = accountUsername;
        this.stars = stars;
        this.totalStars = totalStars;
        this.brains = brains;
        this.timestamp = timestamp;
    }

    public FirebaseData(String uid, String accountName, String accountUsername, String stars, long totalStars, long brains, long timestamp, boolean forceAsk) {
        this.uid = uid;
        this.accountName = accountName;
        this.accountUsername = accountUsername;
        this.stars = stars;
        this.totalStars = totalStars;
        this.brains = brains;
        this.timestamp = timestamp;
        this.forceAsk = forceAsk;
    }

}

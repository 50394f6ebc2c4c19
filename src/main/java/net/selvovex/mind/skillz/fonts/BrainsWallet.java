/*
 * Holds the player's brain balance in a static int and saves it under the "brains" preference key
 * after each change. Spend and bonus methods update it inside one lock, so the check and the
 * change happen together. Spends return false and leave the balance unchanged when it is too low.
 * Until loadBrains runs, the balance starts at 0.
 */
package net.selvovex.mind.skillz.fonts;

import net.selvovex.mind.skillz.utils.Logger;

public class BrainsWallet {

    private static final Object lock = new Object();
    private static int brains;

    /**
     * Example: a balance of 2 spends down to 0 and returns true; a balance of 1 returns false and
     * nothing is saved.
     */
    public static boolean trySpendSmall() {
        synchronized (lock) {
            if (brains < 2) {
                return false;
            } else {
                brains -= 2;
                saveBrains();
                return true;
            }
        }
    }

    public static boolean trySpendMedium() {
        synchronized (lock) {
            if (brains < 90) {
                return false;
            } else {
                brains -= 90;
                saveBrains();
                return true;
            }
        }
    }

    /**
     * A balance exactly equal to amount is allowed and leaves 0.
     */
    public static boolean trySpendAmount(int amount) {
        synchronized (lock) {
            if (brains < amount) {
                return false;
            } else {
                brains -= amount;
                saveBrains();
                return true;
            }
        }
    }

    public static boolean trySpendLarge() {
        synchronized (lock) {
            if (brains < 250) {
                return false;
            } else {
                brains -= 250;
                saveBrains();
                return true;
            }
        }
    }

    public static void setBrains(int newBrains){
        synchronized (lock) {
            brains = newBrains;
            saveBrains();
        }
    }

    public static void addBrains(int amount) {
        synchronized (lock) {
            Logger.logTrace("Adding " + amount + " brains");
            brains += amount;
            saveBrains();
        }
    }

    public static boolean addTinyBonus() {
        synchronized (lock) {
            brains += 3;
            saveBrains();
            return true;
        }
    }

    public static boolean addSmallBonus() {
        synchronized (lock) {
            brains += 2;
            saveBrains();
            return true;
        }
    }

    public static boolean addMediumBonus() {
        synchronized (lock) {
            brains += 90;
            saveBrains();
            return true;
        }
    }

    public static boolean addLargeBonus() {
        synchronized (lock) {
            brains += 250;
            saveBrains();
            return true;
        }
    }
    /**
     * Clears the field, then setBrains stores 0 under the lock.
     */
    public static void resetBrains() {
        brains = 0;
        setBrains(0);
    }

    /**
     * Writes the current field value; the methods above call it while holding the lock.
     */
    public static void saveBrains() {
        AppPreferences.saveInt("brains", brains);
    }

    /**
     * A missing stored value gives 0.
     */
    public static void loadBrains() {
        brains = AppPreferences.getIntOrDefault("brains", 0);
    }

    /**
     * A negative balance is clamped to 0 and saved before it is returned.
     */
    public static int getBrains() {
        synchronized (lock) {
            if (brains < 0) {
                brains = 0;
                saveBrains();
            }
            return brains;
        }
    }
}

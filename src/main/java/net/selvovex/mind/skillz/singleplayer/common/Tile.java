/*
 * Mutable holder pairing a display label with an index and an integer value.
 */
package net.selvovex.mind.skillz.singleplayer.common;

public class Tile {

    public int index;

    public String label;

    public int value;

    public Tile(String label, int index, int value) {
        this.index = index;
        this.label = label;
        this.value = value;
    }

}

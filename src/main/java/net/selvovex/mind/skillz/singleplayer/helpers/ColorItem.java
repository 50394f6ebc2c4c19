/*
 * Plain mutable record of a row's label text, card color and level; the row adapters bind its text
 * and color.
 */
package net.selvovex.mind.skillz.singleplayer.helpers;

public class ColorItem {

    public String text;
    public int color;
    public int level;

    public ColorItem(String text, int color, int level) {
        this.color = color;
        this.text = text;
        this.level = level;
    }
}

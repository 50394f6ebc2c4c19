/*
 * Holds a random speed and a direction flag, and uses the flag to step through three box view ids
 * in a cycle. randomize draws a new signed speed and direction, then advances from the current
 * box; the getters turn the flag into multipliers.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.AppUtils;

public class BoxPicker {

    private float speed;
    private boolean forward;
    private int boxId;

    public int getBoxId() {
        return boxId;
    }

    public float getSpeedFactor(){
        return forward ? 1.0f : 2.0f;
    }

    public float getDirectionSign() {
        return forward ? 1.0f : -1.0f;
    }

    public float getBackwardSign(){
        return forward ? -2f : -1.0f;
    }

    public float getSpeed() {
        return speed;
    }

    public void randomize(){

        // The draw plus 75, divided by 100, is the speed, so a draw of 25 gives 1.0; a coin flip
        // may then negate it.
        speed = (AppUtils.RandomUtils.nextInt(100) + 75) / 100.0f;
        if (AppUtils.RandomUtils.nextBoolean()) {
            speed *= -1.0f;
        }

        forward = AppUtils.RandomUtils.nextBoolean();

        pickNextBox(boxId);
    }

    /**
     * Forward walks box1, box2, box3 and back to box1; backward walks the reverse. Any id other
     * than box1 or box2 takes the last branch, so forward lands on box1.
     */
    public void pickNextBox(final int lastBoxId){

        boxId = lastBoxId;

        if(lastBoxId == R.id.box1){
            if(forward){
                boxId = R.id.box2;
            } else {
                boxId = R.id.box3;
            }
        } else if(lastBoxId == R.id.box2){
            if(forward){
                boxId = R.id.box3;
            } else {
                boxId = R.id.box1;
            }
        } else {
            if(forward){
                boxId = R.id.box1;
            } else {
                boxId = R.id.box2;
            }
        }
    }
}

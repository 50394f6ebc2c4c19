/*
 * Holds one random motion state: a signed scale, a direction flag and a current box id. The box id
 * moves round a three-box cycle in the direction the flag picks, and the three factor getters
 * return constants that also depend on the flag.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.AppUtils;

public class BoxMotion {

    /**
     * Magnitude set by randomize and negated half the time, so callers get either sign.
     */
    private float scale;
    /**
     * Picks the cycle direction in moveToNextBox and which constant each factor getter returns.
     */
    private boolean reversed;
    private int boxId;

    public int getBoxId() {
        return boxId;
    }

    public float getLeftFactor(){
        if(reversed) {
            return 1.0f;
        }else{
            return 2.0f;
        }
    }

    public float getTopFactor(){
        if(reversed) {
            return 1.0f;
        }else{
            return -1.0f;
        }
    }

    public float getBottomFactor(){
        if(reversed) {
            return -2.0f;
        }else{
            return -1.0f;
        }
    }

    public float getScale() {
        return scale;
    }

    public void randomize(){
        // A draw of 25 gives (25 + 75) / 100 = 1.0, and a draw of 0 gives 0.75.
        scale = (AppUtils.RandomUtils.nextInt(100)+75)/100f;
        if(AppUtils.RandomUtils.nextBoolean()) {
            scale *=-1;
        }
        reversed = AppUtils.RandomUtils.nextBoolean();
        // Runs after the direction is drawn, so the box moves one step in the new direction.
        moveToNextBox(boxId);

    }

    /**
     * Unreversed order is box1 to box3 to box2 to box1, and reversed is box1 to box2 to box3. Any
     * id other than box1 or box2 takes the last branch, including the field's initial value.
     */
    public void moveToNextBox(int boxId){

        this.boxId = boxId;
        if(boxId== R.id.box1){
            if(reversed) {
                this.boxId = R.id.box2;
            }else{
                this.boxId = R.id.box3;
            }
        }else if(boxId== R.id.box2){
            if(reversed) {
                this.boxId = R.id.box3;
            }else{
                this.boxId = R.id.box1;
            }

        }else{
            if(reversed) {
                this.boxId = R.id.box1;
            }else{
                this.boxId = R.id.box2;
            }
        }

    }

}

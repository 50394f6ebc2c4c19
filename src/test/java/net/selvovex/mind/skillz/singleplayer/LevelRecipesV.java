package net.selvovex.mind.skillz.singleplayer;

import static net.selvovex.mind.skillz.singleplayer.LevelPlayer.field;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.BalloonArrowFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.BalloonLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.BalloonPickFragment;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesV {

    private LevelRecipesV() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Levels 36 and 246: the column of balloons rises past the arrow, which flies to it in 1250 ms;
        // level 305: the row slides left over the arrow, which flies up to it in 1000 ms.
        recipes.put(BalloonLevelFragment.class, player -> shootAtTheBalloon(player, "targetBalloonColor", false, 1250));
        recipes.put(BalloonArrowFragment.class, player -> shootAtTheBalloon(player, "targetBalloonResource", false, 1250));
        recipes.put(BalloonPickFragment.class, player -> shootAtTheBalloon(player, "targetBalloonColor", true, 1000));
    }

    /**
     * The arrow fired (a tap on the screen) once the balloon of the named colour, at the speed the
     * balloons are seen to move, is as far from the arrow as they go while the arrow flies.
     */
    private static void shootAtTheBalloon(LevelPlayer player, String targetField, boolean across, long flight) {
        View screen = player.current().getView();
        ViewGroup balloons = screen.findViewById(R.id.buttons_layout);
        View arrow = screen.findViewById(R.id.arrow_button);
        player.watch(25);
        View target = null;
        for (int i = 0; i < balloons.getChildCount(); i++) {
            if ((int) field(balloons.getChildAt(i), "backgroundResource") == (int) field(player.current(), targetField)) {
                target = balloons.getChildAt(i);
            }
        }
        float firstGap = 0;
        long firstTime = 0;
        for (int step = 0; step < 1000 && !player.roundEnded(); step++) {
            float gap = centre(target, across) - centre(arrow, across);
            long now = SystemClock.uptimeMillis();
            if (firstTime == 0) {
                if (balloons.getHeight() > 0) {
                    firstGap = gap;
                    firstTime = now;
                }
            } else if (now - firstTime >= 100 && gap <= (firstGap - gap) / (now - firstTime) * (flight + 60)) {
                // (the click comes with the finger's lifting, 60 ms after it is put down)
                player.tap(screen);
                player.watch(5000);
                return;
            }
            player.watch(25);
        }
    }

    private static float centre(View view, boolean across) {
        int[] place = new int[2];
        view.getLocationInWindow(place);
        return across ? place[0] + view.getWidth() / 2f : place[1] + view.getHeight() / 2f;
    }
}

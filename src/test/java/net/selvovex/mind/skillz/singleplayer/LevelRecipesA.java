package net.selvovex.mind.skillz.singleplayer;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelTimedCardFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SlidingNumberFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SlidingPuzzleFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SlidingPuzzleFragment2;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesA {

    private static final int[] TILES = {R.id.card1, R.id.card2, R.id.card3, R.id.card4, R.id.card5,
            R.id.card6, R.id.card7, R.id.card8, R.id.card9};

    private LevelRecipesA() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Sliding puzzles (levels 28, 52, 236, 364): the round ends when the tiles are in order.
        recipes.put(SlidingPuzzleFragment2.class, LevelRecipesA::slideInOrder);
        recipes.put(SlidingNumberFragment.class, LevelRecipesA::slideInOrder);
        recipes.put(SlidingPuzzleFragment.class, LevelRecipesA::slideInOrder);
        recipes.put(LevelTimedCardFragment.class, LevelRecipesA::slideInOrder);
    }

    /**
     * Reads the board (a tile's number is its text, shown or under its picture piece; the gap has
     * none) and taps the tiles that slide it into order 1..8, the gap last.
     */
    private static void slideInOrder(LevelPlayer player) {
        solve(player);
        LevelPlayer.idle(1500);
    }

    /** Slides the board into order and returns as the last tile arrives. */
    static void solve(LevelPlayer player) {
        View screen = player.current().getView();
        StringBuilder board = new StringBuilder();
        for (int id : TILES) {
            String text = ((TextView) screen.findViewById(id)).getText().toString();
            board.append(text.isEmpty() ? "9" : text);
        }
        for (int cell : slides(board.toString())) {
            TextView tile = screen.findViewById(TILES[cell]);
            player.tap(tile);
            // The tile slides for a quarter second; it is the gap once it has arrived.
            for (int wait = 0; wait < 30 && tile.getText().length() > 0; wait++) {
                LevelPlayer.idle(100);
            }
        }
    }

    /** The cells to tap in turn to bring the board to "123456789" (9 the gap), breadth first. */
    private static List<Integer> slides(String start) {
        Map<String, String> from = new HashMap<>();
        Deque<String> queue = new ArrayDeque<>();
        from.put(start, "");
        queue.add(start);
        while (!queue.isEmpty() && !from.containsKey("123456789")) {
            String board = queue.poll();
            int gap = board.indexOf('9');
            for (int cell : new int[]{gap - 3, gap + 3, gap % 3 > 0 ? gap - 1 : -1, gap % 3 < 2 ? gap + 1 : -1}) {
                if (cell >= 0 && cell < 9) {
                    char[] next = board.toCharArray();
                    next[gap] = next[cell];
                    next[cell] = '9';
                    if (from.putIfAbsent(new String(next), board) == null) {
                        queue.add(new String(next));
                    }
                }
            }
        }
        List<Integer> cells = new ArrayList<>();
        for (String board = "123456789"; !board.equals(start); board = from.get(board)) {
            cells.add(0, board.indexOf('9'));
        }
        return cells;
    }
}

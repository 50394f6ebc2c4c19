package net.selvovex.mind.skillz.singleplayer;

import static net.selvovex.mind.skillz.singleplayer.LevelPlayer.field;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.selvovex.mind.skillz.singleplayer.fragments.Level27Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level27Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level27Fragment3;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesU {

    private LevelRecipesU() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Green and red cells (levels 27, 238, 309): one finger put down and drawn, never lifted,
        // over every green cell and round every red one, until no green cell is left.
        LevelPlayer.Recipe overTheGreen = player -> {
            for (int i = 0; i < 100 && !(Boolean) field(player.current(), "timerRunning"); i++) {
                LevelPlayer.idle(50);
            }
            Object game = player.current();
            List<?> cells = (List<?>) field(game, game instanceof Level27Fragment2 ? "tiles" : "cells");
            drag(player, pathOverTheGreen(cells));
            player.watch(1000);
        };
        recipes.put(Level27Fragment.class, overTheGreen);
        recipes.put(Level27Fragment2.class, overTheGreen);
        recipes.put(Level27Fragment3.class, overTheGreen);
    }

    /**
     * A way from cell to cell that passes over the middle of every green (clickable) cell and
     * touches no red one: from where the finger is, on to the nearest green cell not yet passed,
     * by straight lines that keep off the red cells (the shortest such way, through cells passed).
     */
    static List<Point> pathOverTheGreen(List<?> cells) {
        List<Rect> red = new ArrayList<>();
        List<Point> green = new ArrayList<>();
        List<Rect> greenBounds = new ArrayList<>();
        for (Object cell : cells) {
            Rect bounds = (Rect) field(cell, "bounds");
            if ((Integer) field(cell, "status") == 1) {
                green.add(new Point(bounds.centerX(), bounds.centerY()));
                greenBounds.add(bounds);
            } else {
                red.add(bounds);
            }
        }
        int n = green.size();
        boolean[][] open = new boolean[n][n];
        for (int a = 0; a < n; a++) {
            for (int b = a + 1; b < n; b++) {
                open[a][b] = open[b][a] = clear(green.get(a), green.get(b), red);
            }
        }
        boolean[] passed = new boolean[n];
        List<Point> path = new ArrayList<>();
        int at = 0;
        path.add(green.get(0));
        for (int checked = 1; true; checked = path.size()) {
            // The cells under the finger's new moves are passed.
            for (int p = checked; p < path.size(); p++) {
                for (Point point : moves(path.get(p - 1), path.get(p), 3)) {
                    for (int c = 0; c < n; c++) {
                        passed[c] |= greenBounds.get(c).contains(point.x, point.y);
                    }
                }
            }
            passed[at] = true;
            // Shortest ways from here (Dijkstra over the open lines).
            double[] distance = new double[n];
            int[] before = new int[n];
            boolean[] done = new boolean[n];
            Arrays.fill(distance, Double.MAX_VALUE);
            distance[at] = 0;
            int next = -1;
            for (int round = 0; round < n; round++) {
                int u = -1;
                for (int c = 0; c < n; c++) {
                    if (!done[c] && distance[c] < Double.MAX_VALUE && (u < 0 || distance[c] < distance[u])) {
                        u = c;
                    }
                }
                if (u < 0) {
                    break;
                }
                done[u] = true;
                if (!passed[u]) {
                    next = u;
                    break;
                }
                for (int c = 0; c < n; c++) {
                    double length = Math.hypot(green.get(c).x - green.get(u).x, green.get(c).y - green.get(u).y);
                    if (open[u][c] && distance[u] + length < distance[c]) {
                        distance[c] = distance[u] + length;
                        before[c] = u;
                    }
                }
            }
            if (next < 0) {
                return path;
            }
            List<Point> way = new ArrayList<>();
            for (int c = next; c != at; c = before[c]) {
                way.add(0, green.get(c));
            }
            path.addAll(way);
            at = next;
        }
    }

    /** The straight line from a to b, pixel by pixel, touches none of the rectangles. */
    private static boolean clear(Point a, Point b, List<Rect> rects) {
        for (Point point : moves(a, b, 1)) {
            for (Rect rect : rects) {
                if (rect.contains(point.x, point.y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The points of the line from a (not included) to b, about every given number of pixels. */
    private static List<Point> moves(Point a, Point b, int pixels) {
        List<Point> points = new ArrayList<>();
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(b.x - a.x, b.y - a.y)));
        for (int i = Math.min(pixels, steps); ; i = Math.min(i + pixels, steps)) {
            points.add(new Point(a.x + (b.x - a.x) * i / steps, a.y + (b.y - a.y) * i / steps));
            if (i == steps) {
                return points;
            }
        }
    }

    /**
     * One finger put down on the path's first point and drawn along the path, a move every few
     * pixels, then lifted at its end: through the window as on a screen.
     */
    static void drag(LevelPlayer player, List<Point> path) {
        player.taps++;
        View window = player.activity.getWindow().getDecorView();
        long time = SystemClock.uptimeMillis();
        Point first = path.get(0);
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, first.x, first.y, 0));
        for (int p = 1; p < path.size() && !player.roundEnded(); p++) {
            for (Point point : moves(path.get(p - 1), path.get(p), 3)) {
                window.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                        point.x, point.y, 0));
            }
            LevelPlayer.idle(1);
        }
        LevelPlayer.idle(100);
        Point last = path.get(path.size() - 1);
        window.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, last.x, last.y, 0));
        LevelPlayer.idle(0);
    }
}

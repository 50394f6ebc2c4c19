/*
 * Decodes game messages from bytes. parse() splits the text into numbered key=value pairs, each
 * closed by '\7', and applyField() stores each value in the field its number selects. of() parses
 * a payload and then sets title and type from its arguments, and toString() returns the raw text.
 */
package net.selvovex.mind.skillz.multiplayer.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class GameMessage {

    public int type;

    public int count;

    public long startTime;

    public long endTime;

    public long duration;

    public String opponent;

    public String title;

    public String message;

    public String extra;

    public String raw;

    public String avatar;

    public List<Pair<String, Pair<Integer, String>>> entries;

    public static GameMessage parse(byte[] data) {


        GameMessage gm = new GameMessage();

        // Null or empty data leaves every field at its default, raw included.
        if (data != null && data.length >= 1) {


            gm.raw = new String(data);


            StringBuilder sbKey = new StringBuilder();
            StringBuilder sbVal = new StringBuilder();


            boolean processingKey = true;
            // A pair is applied only when its '\7' arrives, so a trailing unclosed pair is
            // ignored. An '=' only switches to value mode and is never stored.
            for (char c : gm.raw.toCharArray()) {
                if (c == '=') {
                    processingKey = false;
                } else if (c == '\7') {
                    applyField(gm, sbKey.toString(), sbVal.toString());
                    sbKey.setLength(0);
                    sbVal.setLength(0);
                    processingKey = true;
                } else {
                    if (processingKey) {
                        sbKey.append(c);
                    } else {
                        sbVal.append(c);
                    }
                }
            }
        }

        return gm;
    }

    public static GameMessage of(int type, String title, String payload) {
        // Title and type are set after parsing, so they override any fields 0 and 1 in the
        // payload.
        GameMessage g = parse(payload.getBytes());
        g.title = title;
        g.type = type;
        return g;
    }


    private static void applyField(GameMessage gm, String k, String v) {
        // Keys must be decimal numbers, or Integer.parseInt throws; numbers with no case are
        // ignored. Fields 2 and 10 both write opponent, and the later pair wins.
        switch (Integer.parseInt(k)) {
            case 0:
                gm.type = Integer.parseInt(v);
                break;
            case 1:
                gm.title = v;
                break;
            case 2:
                gm.opponent = v;
                break;

            case 3:
                gm.avatar = v;
                break;

            case 4:
                // The value must split into exactly three space-separated parts, such as "p1 12
                // x"; any other count is skipped. Repeated field 4 pairs append to entries in
                // order.
                String[] parts = v.split(" ");
                if (parts.length == 3) {
                    if (gm.entries == null) gm.entries = new ArrayList<>();
                    gm.entries.add(new Pair<>(parts[0], new Pair<>(Integer.parseInt(parts[1]), parts[2])));
                }
                break;

            case 5:
                gm.message = v;
                break;

            case 6:
                gm.count = Integer.parseInt(v);
                break;

            case 7:
                gm.startTime = Long.parseLong(v);
                break;

            case 8:
                gm.endTime = Long.parseLong(v);
                break;

            case 9:
                gm.duration = Long.parseLong(v);
                break;
            case 10:
                gm.opponent = v;
                break;
            case 11:
                gm.extra = v;
                break;
        }
    }

    @Override
    public String toString() {
        return raw;
    }
}

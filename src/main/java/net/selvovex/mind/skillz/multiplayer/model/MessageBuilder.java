/*
 * Builds a GameMessage by writing numbered key=value pairs, each ended by '\7', in the form that
 * GameMessage.parse reads.
 */
package net.selvovex.mind.skillz.multiplayer.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class MessageBuilder {

    private final int id;
    private final String name;

    private List<Pair<Integer, String>> fields = new ArrayList<>();

    public MessageBuilder(int messageId, String title) {
        id = messageId;
        name = title;

        fields.add(new Pair<>(0, "" + id)); //Message type
        fields.add(new Pair<>(1, name)); //Message title

    }

    public MessageBuilder addField(int fieldNo, String fieldValue) {
        fields.add(new Pair<>(fieldNo, fieldValue));
        return this;
    }

    public GameMessage build() {
        StringBuilder sb = new StringBuilder();

        // Output starts with 6=1, then fields 0 and 1 from the constructor, then added fields in
        // call order. For example, (3, "Hi") plus addField(5, "go") gives 6=1, 0=3, 1=Hi and 5=go,
        // each followed by '\7'. Values must not hold '=' or '\7'.
        sb.append(6); //Field 6 count
        sb.append('=');
        sb.append(1);
        sb.append('\7');


        for (Pair<Integer, String> f : fields) {
            sb.append(f.first);
            sb.append('=');
            sb.append(f.second);
            sb.append('\7');
        }
        return GameMessage.of(id, name, sb.toString());
    }
}

package net.selvovex.mind.skillz.multiplayer;

import net.selvovex.mind.skillz.multiplayer.model.GameMessage;
import net.selvovex.mind.skillz.multiplayer.model.MessageBuilder;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The players' protocol: what one player builds is what the other reads back from the bytes. */
public class MultiplayerMessageTest {

    @Test
    public void finalRankingTravelsWithItsEntries() {
        GameMessage sent = new MessageBuilder(4, "p_1")
                .addField(5, "p_2")
                .addField(4, "p_2 2 87")
                .addField(4, "p_1 0")
                .addField(4, "p_1 1 0")
                .build();

        GameMessage read = GameMessage.parse(sent.raw.getBytes());

        assertEquals(4, read.type);
        assertEquals("p_1", read.title);
        assertEquals(1, read.count);
        assertEquals("p_2", read.message);
        // An entry needs an id, a status and a time; "p_1 0" is dropped.
        assertEquals(2, read.entries.size());
        assertEquals("p_2", read.entries.get(0).first);
        assertEquals(2, (int) read.entries.get(0).second.first);
        assertEquals("87", read.entries.get(0).second.second);
        assertEquals("p_1", read.entries.get(1).first);
    }
}

package net.selvovex.mind.skillz.chat;

/**
 * One chat line: who wrote it and what.
 */
public class FriendlyMessage {

    private final String name;
    private final String text;

    public FriendlyMessage(String text, String name) {
        this.text = text;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}

package net.selvovex.mind.skillz.chat;

/**
 * A screen that shows the chat drawer's state: the chat button's icon and the level that pauses
 * while the chat is open. Each screen overrides the calls it reacts to.
 */
public interface IChatView {

    default void onNewMessageReceived() {
    }

    default void onNewMessageRead() {
    }

    default void onChatShown() {
    }

    default void showNewMessageIcon() {
    }

    default void showChatIcon() {
    }
}

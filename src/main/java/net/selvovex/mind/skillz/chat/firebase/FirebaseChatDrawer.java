/*
 * Attaches a chat drawer to a host DrawerLayout and relays its state to an IChatView. The owning
 * screen drives it. It calls onFirebaseConnected once the database can be read, then onResume and
 * onPause with its own lifecycle. It calls addMessage for each incoming room line and
 * onGameStarted when a match begins. Finally it calls destroy, which detaches the view and drops
 * every reference. Outgoing text goes either to the match screen or straight to the database,
 * depending on the activity type. Lobby history is always redrawn in full from a single read.
 */
package net.selvovex.mind.skillz.chat.firebase;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.chat.FriendlyMessage;
import net.selvovex.mind.skillz.chat.IChatView;
import net.selvovex.mind.skillz.multiplayer.activities.MultiPlayerLevelActivity;
import net.selvovex.mind.skillz.multiplayer.googleplay.GoogleApiManager;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * The chat drawer at the end side of a multiplayer screen. In a match, lines go to the other
 * players as room messages and come back through addMessage. In the lobby, lines are kept under
 * "chat" in the Firebase database and read again once connected and on every resume. A line that
 * arrives while the drawer is closed marks the chat button as new until the drawer is opened.
 */
public class FirebaseChatDrawer {

    /**
     * Every view and screen reference is nulled by destroy, so the drawer must not be used after
     * that call.
     */
    private Activity activity;
    private DrawerLayout drawerLayout;
    private IChatView chatView;
    private View drawerView;
    private LinearLayout messagesLayout;
    private EditText messageEditText;
    /**
     * Set only by onFirebaseConnected. Until then, resumes do not reload history and game-start
     * lines are not posted.
     */
    private boolean firebaseConnected;

    public FirebaseChatDrawer(Activity activity, DrawerLayout drawerLayout, IChatView chatView) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.chatView = chatView;

        drawerView = activity.getLayoutInflater().inflate(R.layout.chat_drawer, drawerLayout, false);
        // Takes its width from the inflated layout, fills the height, and uses END gravity so that
        // DrawerLayout treats the view as a drawer sliding from the end edge.
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(drawerView.getLayoutParams().width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
        drawerLayout.addView(drawerView, params);
        messagesLayout = (LinearLayout) drawerView.findViewById(R.id.chat_messages_layout);
        messageEditText = (EditText) drawerView.findViewById(R.id.chat_message_edit_text);
        drawerView.findViewById(R.id.chat_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first, so a line of only spaces counts as empty and is not
                // sent.
                sendMessage(messageEditText.getText().toString().trim());
            }
        });
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View view) {
                // Opening the drawer resets the button to the plain chat icon and tells the screen
                // the new message has been read.
                FirebaseChatDrawer.this.chatView.showChatIcon();
                FirebaseChatDrawer.this.chatView.onNewMessageRead();
                FirebaseChatDrawer.this.chatView.onChatShown();
            }
        });
    }

    private DatabaseReference chatReference() {
        return FirebaseDatabase.getInstance().getReference("chat");
    }

    private void sendMessage(String text) {
        if (text.isEmpty())
            return;
        // The field is cleared before routing, so it is empty on both paths.
        messageEditText.setText("");
        if (activity instanceof MultiPlayerLevelActivity) {
            ((MultiPlayerLevelActivity) activity).sendChatMessage(text);
        } else {
            // In the lobby the line is stored and also drawn at once, because history is only
            // re-read on connect and on resume.
            FriendlyMessage message = new FriendlyMessage(text, GoogleApiManager.accountUsername);
            // The key is the send time in milliseconds. Children are read back in key order, which
            // is send order for keys of equal length.
            chatReference().child(String.valueOf(System.currentTimeMillis())).setValue(message);
            showMessage(message);
        }
    }

    private void showMessage(FriendlyMessage message) {
        TextView textView = (TextView) activity.getLayoutInflater().inflate(R.layout.chat_message_item, messagesLayout, false);
        textView.setText(message.getName() + ": " + message.getText());
        messagesLayout.addView(textView);
    }

    private void loadMessages() {
        chatReference().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The read can complete after destroy has nulled the layout. In that case the
                // result is ignored.
                if (messagesLayout == null)
                    return;
                // Clearing first makes each reload replace the drawn list rather than append to
                // it, so history is not doubled on every resume.
                messagesLayout.removeAllViews();
                for (DataSnapshot child : snapshot.getChildren())
                    showMessage(new FriendlyMessage(child.child("text").getValue(String.class), child.child("name").getValue(String.class)));
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Logger.logInfo("Android", "chat not loaded: " + error.getMessage());
            }
        });
    }

    public void addMessage(FriendlyMessage message) {
        showMessage(message);
        // The new-message icon is shown only while the drawer is closed. Opening the drawer resets
        // it through the listener registered in the constructor.
        if (!isDrawerOpen()) {
            chatView.showNewMessageIcon();
            chatView.onNewMessageReceived();
        }
    }

    public void onGameStarted(String username, int level) {
        // The line uses the caller's username and level number, formatted through
        // chat_game_started_format.
        if (firebaseConnected)
            chatReference().child(String.valueOf(System.currentTimeMillis()))
                    .setValue(new FriendlyMessage(activity.getString(R.string.chat_game_started_format, level), username));
    }

    public void onFirebaseConnected() {
        firebaseConnected = true;
        loadMessages();
    }

    public void onResume() {
        if (firebaseConnected)
            loadMessages();
    }

    public void onPause() {
        // Pausing the screen always closes the drawer.
        closeDrawer();
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(drawerView);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(drawerView);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(drawerView);
    }

    public void destroy() {
        drawerLayout.removeView(drawerView);
        activity = null;
        drawerLayout = null;
        chatView = null;
        drawerView = null;
        messagesLayout = null;
        messageEditText = null;
    }
}

/*
 * Logs each incoming Firebase Cloud Messaging message: the sender always, and the notification
 * body only when the message carries a notification payload; nothing else is done with it.
 */
package net.selvovex.mind.skillz.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.selvovex.mind.skillz.utils.Logger;

public class RFirebaseMessageService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Logger.logTrace("From: " + remoteMessage.getFrom());

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Logger.logTrace("Notification Message Body: " + remoteMessage.getNotification().getBody());
		}
	}
}

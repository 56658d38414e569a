/*
 * Handles notification action taps. The action id is the last path segment of the intent's data
 * URI, or empty when there is none, and inline reply text comes from RemoteInput under REPLY. The
 * action is queued through NativeNotificationJobs; if queuing throws, an error is reported for
 * that action id instead.
 */
package eu.belravia.nativeapp;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class NotificationActionReceiver extends BroadcastReceiver {
	static final String REPLY = "notification_reply";

	@Override
	public void onReceive(Context context, Intent intent) {
		Api.initialize(context);
		String actionId = intent.getData() == null ? "" : intent.getData().getLastPathSegment();
		Bundle replyInput = RemoteInput.getResultsFromIntent(intent);
		CharSequence reply = replyInput == null ? null : replyInput.getCharSequence(REPLY);
		try {
			NativeNotificationJobs.enqueueAction(context, actionId, reply == null ? null : reply.toString());
		} catch (Exception ignored) {
			NativeNotifications.actionError(context, actionId,
					"\u041d\u0435 \u0432\u0434\u0430\u043b\u043e\u0441\u044f \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0438 \u0434\u0456\u044e. \u0412\u0456\u0434\u043a\u0440\u0438\u0439\u0442\u0435 \u0434\u0456\u0430\u043b\u043e\u0433.");
		}
	}
}

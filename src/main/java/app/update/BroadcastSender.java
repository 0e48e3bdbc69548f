package app.update;

import android.content.Context;
import android.content.Intent;

public class BroadcastSender {

    public static void sendEvent(String event, Context context) {
        sendEvent("BUSINESS_INTENT_FILTER", event, context);
    }

    public static void sendFailure(String event, String message, Context context) {
        sendFailure("BUSINESS_INTENT_FILTER", event, message, context);
    }

    // Challenge side: the same extras on "CHALLENGE_INTENT_FILTER", which the challenge, club and
    // register screens listen to
    public static void broadcastFinish(String event, Context context) {
        sendEvent("CHALLENGE_INTENT_FILTER", event, context);
    }

    public static void broadcastFailure(String event, String message, Context context) {
        sendFailure("CHALLENGE_INTENT_FILTER", event, message, context);
    }

    private static void sendEvent(String action, String event, Context context) {

        Intent intent = new Intent();
        intent.setAction(action);
        intent.setPackage(context.getPackageName());

        // Mark all booleans in intent as false to not trigger events
        intent.putExtra("KEY_NEW_TASK", false);
        intent.putExtra("KEY_CANCEL_TASK", false);
        intent.putExtra("KEY_CANCEL", false);
        intent.putExtra("KEY_FAILED", false);
        intent.putExtra("KEY_SMS", false);
        intent.putExtra(event, true);  // Send event

        // Send the message
        context.sendBroadcast(intent);

    }

    private static void sendFailure(String action, String event, String message, Context context) {

        Intent intent = new Intent();
        intent.setAction(action);
        intent.setPackage(context.getPackageName());

        // Mark all booleans in intent as false to not trigger events
        intent.putExtra("KEY_NEW_TASK", false);
        intent.putExtra("KEY_CANCEL_TASK", false);
        intent.putExtra("KEY_CANCEL", false);
        intent.putExtra("KEY_SMS", false);
        intent.putExtra("KEY_FAILED", true);  // Send event

        // Include failure message
        intent.putExtra("KEY_ERROR_MESSAGE", message);

        // And our particular event
        intent.putExtra(event, true);

        // Send the message
        context.sendBroadcast(intent);

    }

}

/*
 * Stand-in for the JPush SDK's NotificationMessage (JPush's Android SDK is served by no registry
 * reached here): the notification that the push service delivered.
 */
package cn.jpush.android.api;

public class NotificationMessage {
    public int notificationId;
    /** The notification's custom fields as a JSON object string. */
    public String notificationExtras;
}

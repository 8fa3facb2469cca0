/*
 * Flags set through setFlag are collected on a scratch Notification, which also supplies the small
 * icon. After Notification.Builder has built the real one, those flags are ORed onto it. The
 * channel id is only handed to the builder from API 26.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Collects the parts of a notification in fields and builds the notification on its channel.
 */
public class NotificationBuilder {
    /** Longest text a notification keeps, as the platform caps it. */
    public static final int MAX_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    /** Carries the small icon and the flags. */
    public final Notification notification = new Notification();
    public int priority;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /**
     * Null and short text come back unchanged; 6000 characters are cut to the first 5120.
     */
    public static CharSequence limitLength(CharSequence text) {
        if (text != null && text.length() > MAX_LENGTH) {
            return text.subSequence(0, MAX_LENGTH);
        }
        return text;
    }

    public void setFlag(int flag, boolean on) {
        if (on) {
            notification.flags |= flag;
        } else {
            // The complement mask drops only the given bits and leaves the other flags as they
            // were.
            notification.flags &= ~flag;
        }
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        // Releases before O take no channel, so channelId goes unused there.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        Notification built = builder.setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setPriority(priority)
                .build();
        // OR rather than assignment, so flags the builder set itself are kept.
        built.flags |= notification.flags;
        return built;
    }
}

package com.zensadex.velbevo.interfaces;

import android.app.Notification;

/**
 * Hook for styling local notifications; implementations change the builder they are given rather
 * than build their own.
 */
public interface VelbevoNotification {
    /**
     * <p>Implement this to configure your own local push notifications.</p>
     * <p>For example:</p>
     * <pre>
     * <code>
     * public class LocalNotifications implements VelbevoNotification {
     *
     *   public void notificationTrigger(Notification.Builder builder) {
     *
     *      builder.setSmallIcon(R.drawable.ic_stat_notify_example);
     *      builder.setContentTitle(&quot;My Custom Notification Example&quot;);
     *
     *   }
     *
     * }
     * </code>
     * </pre>
     * @param builder {@see Notification.Builder}
     */
    void notificationTrigger(Notification.Builder builder);
}

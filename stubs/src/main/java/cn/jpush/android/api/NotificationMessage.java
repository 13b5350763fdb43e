// Stand-in for JPush's NotificationMessage (cn.jpush.android.api).
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationTitle;
    public String notificationContent;
    public String notificationExtras;
}

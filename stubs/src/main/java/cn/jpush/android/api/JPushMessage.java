// Stand-in for JPush's JPushMessage (cn.jpush.android.api): the result of a tag, alias or mobile-number operation
// (none are made here).
package cn.jpush.android.api;

public class JPushMessage {
    private String action;

    public String getAction() {
        return action;
    }
}

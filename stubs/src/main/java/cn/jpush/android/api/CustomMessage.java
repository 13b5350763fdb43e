// Stand-in for JPush's CustomMessage (cn.jpush.android.api): a pass-through message (none arrive here).
package cn.jpush.android.api;

public class CustomMessage {
}

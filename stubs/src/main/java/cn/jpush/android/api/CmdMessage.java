// Stand-in for JPush's CmdMessage (cn.jpush.android.api): a command result (none arrive here).
package cn.jpush.android.api;

public class CmdMessage {
}

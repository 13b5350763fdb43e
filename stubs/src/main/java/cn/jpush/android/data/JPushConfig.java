// Stand-in for JPush's JPushConfig (cn.jpush.android.data): the app key and the vendor-channel keys.
package cn.jpush.android.data;

public class JPushConfig {
    private String jAppKey;

    public void setjAppKey(String jAppKey) {
        this.jAppKey = jAppKey;
    }

    public String getjAppKey() {
        return jAppKey;
    }

    /** The Xiaomi and OPPO channels are not reached from here; their keys are taken and not used. */
    public void setXmAppId(String xmAppId) {
    }

    public void setXmAppKey(String xmAppKey) {
    }

    public void setOppoAppId(String oppoAppId) {
    }

    public void setOppoAppKey(String oppoAppKey) {
    }

    public void setOppoAppSecret(String oppoAppSecret) {
    }
}

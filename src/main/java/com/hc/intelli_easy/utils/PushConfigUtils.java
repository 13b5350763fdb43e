/*
 * Builds a JPushConfig from vendor push IDs and keys looked up through a KvUtils by fixed key
 * names. The two-argument constructor sets that KvUtils' prefix, suffix and sorts before calling
 * the empty init.
 */
package com.hc.intelli_easy.utils;

import cn.jpush.android.data.JPushConfig;

import java.util.Arrays;

public class PushConfigUtils {
    public final KvUtils kv;
    public PushConfigUtils(KvUtils kv) {
        this.kv = kv;
    }
    public void init() {
    }
    /**
     * Each call creates a new config and repeats all six lookups.
     */
    public JPushConfig build() {
        JPushConfig config = new JPushConfig();
        config.setXmAppId(kv.mayGet("XMID"));
        config.setXmAppKey(kv.mayGet("XMKEY"));
        config.setOppoAppId(kv.mayGet("OID"));
        config.setOppoAppKey(kv.mayGet("OKEY"));
        config.setOppoAppSecret(kv.mayGet("OSECRET"));
        config.setjAppKey(kv.mayGet("JKEY"));
        return config;
    }

    public PushConfigUtils(String p, String s) {
        this(new KvUtils());
        kv.prefix = p;
        kv.suffix = s;
        kv.sorts = Arrays.asList(new Integer[]{3, 6, 0, 1, 2, 5});
        init();
    }
}

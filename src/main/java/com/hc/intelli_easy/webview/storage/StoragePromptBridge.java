package com.hc.intelli_easy.webview.storage;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.hc.intelli_easy.webview.bean.H5StorageKeyValue;

import java.util.Locale;

/**
 * 在 Java 层「拦截」{@code prompt('storage://...')} 出来的 URL，不发给网络。
 *
 * <p>在 {@link android.webkit.WebChromeClient#onJsPrompt} 里拦截，返回值通过
 * {@link android.webkit.JsPromptResult#confirm(String)} 交给 JS。
 */
public final class StoragePromptBridge {

    /**
     * One shared Gson instance parses every JSON body.
     */
    private static final Gson GSON = new Gson();

    /**
     * Only the static methods are used, so instances are never created.
     */
    private StoragePromptBridge() {
    }

    @Nullable
    private static String coalesceNonempty(@Nullable String a, @Nullable String b) {
        // Returns the first argument that is neither null nor empty, or null if both are; for
        // example, ("", "k") gives "k".
        if (!TextUtils.isEmpty(a)) {
            return a;
        }
        if (!TextUtils.isEmpty(b)) {
            return b;
        }
        return null;
    }

    /**
     * 是否为 {@code storage://} 协议（大小写不敏感）。
     */
    public static boolean isStoragePrompt(@Nullable String messageOrUrl) {
        if (TextUtils.isEmpty(messageOrUrl)) {
            return false;
        }
        String t = messageOrUrl.trim().toLowerCase(Locale.US);
        return t.startsWith("storage://");
    }

    /**
     * 处理不带 JSON 参数的 storage:// 消息，key/value 只从 URL 查询参数中读取。
     */
    @Nullable
    public static String handlePromptMessage(Context context, @Nullable String message) {
        // A null body makes key and value come only from the query string.
        return handlePromptMessage(context, message, null);
    }

    /**
     * 处理 onJsPrompt 传入的整段消息（以 storage:// 开头）。
     * 约定：{@code message} 为 URL，{@code defaultValueJson} 为 JSON 字符串 {@code {"key":"","value":""}}。
     *
     * @return 写入 {@link android.webkit.JsPromptResult#confirm} 的字符串；非法 URL 或未知操作返回 null
     */
    @Nullable
    public static String handlePromptMessage(Context context, @Nullable String message,
                                               @Nullable String defaultValueJson) {
        if (TextUtils.isEmpty(message)) {
            return null;
        }
        // Uri.parse does not throw on malformed text; a bad message shows up as a non-storage
        // scheme or an empty host and returns null below.
        Uri uri = Uri.parse(message.trim());
        if (!"storage".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        H5StorageKeyValue kv = parseJsonBody(defaultValueJson);
        String keyFromBody = kv != null ? kv.getKey() : null;
        String valueFromBody = kv != null ? kv.getValue() : null;
        // A non-empty key from the body wins; an empty or absent body key falls back to the query
        // key.
        String key = coalesceNonempty(keyFromBody, uri.getQueryParameter("key"));
        String valueQuery = uri.getQueryParameter("value");
        // The value rule differs from the key rule: any non-null body value wins, even an empty
        // one, so a body value of "" overrides ?value=x.
        String value = valueFromBody != null ? valueFromBody : valueQuery;
        Context app = context.getApplicationContext();
        String h = host.toLowerCase(Locale.US);
        // The three write operations return "" to signal completion, and an unknown operation
        // returns null, which goes to confirm unchanged.
        switch (h) {
            case "setitem":
                runSetItem(app, key, value);
                return "";
            case "getitem":
                return runGetItem(app, key);
            case "removeitem":
                runRemoveItem(app, key);
                return "";
            case "clear":
                runClear(app);
                return "";
            default:
                return null;
        }
    }

    @Nullable
    private static H5StorageKeyValue parseJsonBody(@Nullable String defaultValueJson) {
        if (TextUtils.isEmpty(defaultValueJson)) {
            return null;
        }
        // Malformed JSON is caught and treated as no body, so key and value then come from the
        // query string alone.
        try {
            return GSON.fromJson(defaultValueJson.trim(), H5StorageKeyValue.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static void runSetItem(Context context, @Nullable String key, @Nullable String value) {
        // An empty key makes the write a no-op; a null value is passed through to H5LocalStorage.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        H5LocalStorage.setItem(context.getApplicationContext(), key, value);
    }

    public static String runGetItem(Context context, @Nullable String key) {
        // A missing key and a missing stored item both read back as "".
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        String v = H5LocalStorage.getItem(context.getApplicationContext(), key);
        return v != null ? v : "";
    }

    public static void runRemoveItem(Context context, @Nullable String key) {
        // An empty key makes the removal a no-op.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        H5LocalStorage.removeItem(context.getApplicationContext(), key);
    }

    public static void runClear(Context context) {
        // Clearing needs no key and runs for every clear request.
        H5LocalStorage.clear(context.getApplicationContext());
    }
}

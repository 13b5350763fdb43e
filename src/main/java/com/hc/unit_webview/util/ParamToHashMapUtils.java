/*
 * Turns request parameters into a HashMap. Maps are copied, and strings wrapped in braces are
 * parsed as JSON with Gson. Other strings, and JSON that fails to parse, are read as URL-encoded
 * key=value pairs decoded as UTF-8. Null and any other type yield an empty map.
 */
package com.hc.unit_webview.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 将JSON或者urlencode的参数转为 HashMap
 */
public class ParamToHashMapUtils {

    public static final Gson gson = new Gson();

    // URL 解码
    public static String urlDecode(String str, String charset) {
        try {
            // URLDecoder also turns '+' into a space; a bad escape such as '%zz' throws
            // IllegalArgumentException, and the input comes back unchanged.
            return URLDecoder.decode(str, charset);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // 解码失败时返回原字符串
        }
        return str;
    }

    // object 的类型目前只处理了 Map 和 String 类型
    public static HashMap toHashMap(Object params) {
        // 处理 null 情况
        if (params == null) {
            return new HashMap();
        }

        if (params instanceof Map) {
            // Shallow copy, so adding or removing keys in the result leaves the caller's map
            // alone.
            return new HashMap((Map) params);
        }

        if (params instanceof String) {
            String paramString = "";
            // paramString is set before parsing so the catch below can fall back to query parsing
            // with the same text.
            try {
                // 形如 {"key1":"value1","key2":"value2"} 的JSON
                paramString = (String) params;
                if (paramString.startsWith("{") && paramString.endsWith("}")) {
                    // 使用 Gson 解析 JSON
                    Type type = new TypeToken<HashMap<String, Object>>() {
                    }.getType();
                    // Gson reads JSON numbers held as Object into Double, so {"n":1} yields 1.0.
                    return gson.fromJson(paramString, type);
                } else {
                    // 处理urlencode参数,比如key1=value1&key2=value2
                    return parseUtf8Query(paramString);
                }
            } catch (JsonSyntaxException e) {
                // 处理urlencode参数,比如key1=value1&key2=value2
                return parseUtf8Query(paramString);
            }
        }
        return new HashMap<>();
    }

    /**
     * 按 UTF-8 解析URL查询字符串并返回键值对的映射
     *
     * @param query URL查询字符串
     * @return 键值对的映射
     */
    public static HashMap parseUtf8Query(String query) {
        return parseQuery(query, StandardCharsets.UTF_8.name());
    }

    /**
     * 解析URL查询字符串并返回键值对的映射
     *
     * @param query       URL查询字符串
     * @param charsetName 字符集名称
     * @return 键值对的映射
     */
    public static HashMap parseQuery(String query, String charsetName) {
        HashMap parameters = new HashMap();
        // 如果查询字符串为 null 或为空字符串，则返回空的映射
        if (query == null || query.isEmpty()) {
            return parameters;
        }

        // 分割查询字符串为键值对
        String[] pairs = query.split("&");
        // Example: "a=1&&b=x%20y&c&a=2" skips the empty segment and gives {a=2, b="x y", c=""}; a
        // later duplicate key overwrites the earlier one.
        for (String pair : pairs) {
            if (!pair.isEmpty()) {
                // 分割每个键值对为键和值
                String[] keyValue = pair.split("=", 2);
                // Splitting with limit 2 keeps any further '=' in the value, so "k=a=b" maps k to
                // "a=b".
                String key = urlDecode(keyValue[0], charsetName);
                String value = keyValue.length > 1 ? urlDecode(keyValue[1], charsetName) : "";
                parameters.put(key, value);
            }
        }
        return parameters;
    }
}

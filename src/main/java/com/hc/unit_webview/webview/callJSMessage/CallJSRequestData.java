/*
 * Builds the message object sent to page JavaScript. A Builder collects an action and parameters;
 * build checks the action and wraps both in Data. Gson serializes by field names, giving
 * {"data":{"action":...,"parameters":{...}}}.
 */
package com.hc.unit_webview.webview.callJSMessage;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class CallJSRequestData {

    private final Data data;

    /**
     * Sample entry point that builds a refreshCookie request with one cookie parameter and prints
     * its JSON.
     */
    public static void main(String[] args) {
        CallJSRequestData data = new CallJSRequestData.Builder()
                .setAction("refreshCookie")
                .addParameter("cookie", "xxxxxxxxxxxxx")
                .build();

        Gson gson = new Gson();
        String json = gson.toJson(data);

        System.out.println(json); // 输出 JSON 表示形式
    }

    private CallJSRequestData(Data data) {
        this.data = data;
    }

    public static class Builder {
        private String action;
        private final Map<String, Object> parameters = new HashMap<>();

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder addParameter(String key, Object value) {
            this.parameters.put(key, value);
            return this;
        }

        public CallJSRequestData build() {
            // A missing action fails here; parameters may stay empty and serialize as {}.
            if (action == null) {
                throw new IllegalArgumentException("Action must be specified");
            }

            // The Builder's map is passed on without copying, so parameters added to this Builder
            // after build also appear in the built Data.
            Data data = new Data(action, parameters);
            return new CallJSRequestData(data);
        }
    }

    public static class Data {
        private final String action;
        private final Map<String, Object> parameters;

        public Data(String action, Map<String, Object> parameters) {
            this.action = action;
            // A null map becomes an empty one, so parameters always serializes as an object.
            this.parameters = parameters == null ? new HashMap<>() : parameters;
        }
    }
}

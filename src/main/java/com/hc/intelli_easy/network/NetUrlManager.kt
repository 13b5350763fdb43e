/*
 * Picks one set of service and page URLs from a build flavor string and passes them all to
 * NetworkConfig in a single init call. The flavor "test" selects fixed test hosts and turns on
 * WebView remote debugging and the config's debug flag; any other value selects the production
 * URLs. Each production URL goes through onServer, which can move the scheme, host and port to a
 * server named by a system property while keeping the path, query and fragment.
 */
package com.hc.intelli_easy.network

import android.util.Log
import android.webkit.WebView
import com.hc.intelli_easy.init.GlobalContext

object NetUrlManager {
    /** With -Dintelli_easy.server=http://host:port set, a URL's scheme, host and port become that server's. */
    private fun onServer(url: String): String =
        System.getProperty("intelli_easy.server")?.let { url.replaceFirst(Regex("^[a-z]+://[^/?#]+"), it.trimEnd('/')) } ?: url

    fun initNetworkConfig() {
        val flavor = ""
        Log.e("AAAAAAAAAAAAAA", "updateNetworkConfig: 调用了配置URL的代码：$flavor")

        // The flavor is stored globally before any URL is chosen, so other code that reads the app
        // environment sees the same value used here.
        GlobalContext.setAppEnv(flavor)

        WebView.setWebContentsDebuggingEnabled(flavor == "test")
        // 非 test 环境一律使用生产地址
        val hcTenantHost = if (flavor == "test") {
            "http://api-test.internal.example/"
        } else {
            onServer("https://agent.appsite.example/user-service/")
        }
        val envUrl = if (flavor == "test") {
            "http://h5test-ai.testsite.example/zhiyi/h5/home?wait_load=1"
        } else {
            onServer("https://agent.appsite.example/h5/home?wait_load=1")
        }
        val voiceAPIURL = if (flavor == "test") {
            "http://10.150.23.86:9090/files/upload"
        } else {
            onServer("https://agent.appsite.example/ai-service/files/upload")
        }
        val h5Url = if (flavor == "test") {
            "http://h5test-ai.testsite.example/zhiyi"
        } else {
            onServer("https://agent.appsite.example")
        }
        val cosUrl = if (flavor == "test") {
            "http://h5test-ai.testsite.example/ai-service/"
        } else {
            onServer("https://agent.appsite.example/ai-service/")
        }

        // AINote笔记模块URL配置
        val ainoteUrl = if (flavor == "test") {
            "http://10.7.52.36:7001/#/entry"  // 测试环境
        } else {
            // The host match stops at "#", so the "#/entry" route survives the server override.
            onServer("https://ainote.appsite.example/#/entry")  // 生产环境
        }

        // 用户精选页面URL配置
        val featureListUrl = if (flavor == "test") {
            "http://h5test-ai.testsite.example/zhiyi/h5/feature-list?wait_load=1"
        } else {
            onServer("https://agent.appsite.example/h5/feature-list?wait_load=1")
        }

        // 神策埋点URL配置
        val sensorsDataUrl = if (flavor == "test") {
            "https://analytics.datasite.example/sa?project=test"
        } else {
            onServer("https://analytics.datasite.example/sa?project=production1")
        }

        // 初始化网络配置
        NetworkConfig.init(
            baseUrl = hcTenantHost,
            baseH5Url = envUrl,
            baseUpdatePic = voiceAPIURL,
            basePrivacy = h5Url,
            baseH5Api = cosUrl,
            baseRecordH5Url = ainoteUrl,
            agentH5Url = featureListUrl,
            sensorsUrl = sensorsDataUrl,
            isDebug = flavor == "test"
        )
    }
}

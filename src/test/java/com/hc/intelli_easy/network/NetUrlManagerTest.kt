/*
 * Checks that NetUrlManager.initNetworkConfig fills NetworkConfig with the production addresses by
 * default. When the intelli_easy.server system property is set, it rebases the user-service, H5
 * home, H5 API and recording URLs onto that server and keeps their paths and queries.
 * GlobalContext is set before each init, and the property is cleared in finally so that it cannot
 * leak into other tests.
 */
package com.hc.intelli_easy.network

import android.app.Application
import com.hc.intelli_easy.init.GlobalContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetUrlManagerTest {

    @Test
    fun initNetworkConfigAppliesTheProductionUrls() {
        GlobalContext.setContext(RuntimeEnvironment.getApplication())
        NetUrlManager.initNetworkConfig()

        // The exact strings are pinned, so any change to a base host, path or query must update
        // this test.
        assertEquals("https://agent.appsite.example/user-service/", NetworkConfig.getBaseApi())
        assertEquals("https://agent.appsite.example/h5/home?wait_load=1", NetworkConfig.getBaseH5Url())
        assertEquals("https://agent.appsite.example/ai-service/files/upload", NetworkConfig.baseUpdatePic)
        assertEquals("https://agent.appsite.example", NetworkConfig.basePrivacy)
        assertEquals("https://agent.appsite.example/ai-service/", NetworkConfig.getBaseH5API())
        assertEquals("https://ainote.appsite.example/#/entry", NetworkConfig.baseRecordH5Url)
        assertEquals("https://agent.appsite.example/h5/feature-list?wait_load=1", NetworkConfig.getAgentH5Url())
        assertEquals("https://analytics.datasite.example/sa?project=production1", NetworkConfig.getSensorsUrl())
    }

    @Test
    fun theServerSettingPointsEveryUrlAtThatServer() {
        GlobalContext.setContext(RuntimeEnvironment.getApplication())
        System.setProperty("intelli_easy.server", "http://127.0.0.1:8099")
        try {
            NetUrlManager.initNetworkConfig()
        } finally {
            System.clearProperty("intelli_easy.server")
        }

        // The server value has no trailing slash; the paths are appended after it.
        assertEquals("http://127.0.0.1:8099/user-service/", NetworkConfig.getBaseApi())
        assertEquals("http://127.0.0.1:8099/h5/home?wait_load=1", NetworkConfig.getBaseH5Url())
        assertEquals("http://127.0.0.1:8099/ai-service/", NetworkConfig.getBaseH5API())
        // Under the server setting, the recording page keeps only its fragment route on that
        // server, although it has its own host in production.
        assertEquals("http://127.0.0.1:8099/#/entry", NetworkConfig.baseRecordH5Url)
    }
}

/*
 * Runs BasePresenter.request against an in-process HTTP server on a free loopback port, with every
 * NetworkConfig base URL aimed at it. The server's single handler answers with the shared status
 * and body fields, so each test sets them before it calls request. setUp must set GlobalContext
 * and call NetworkConfig.init before any repository is built. request returns a Job, and await
 * idles the Robolectric main looper until that job completes so that callbacks posted to the main
 * thread run. The tests cover success, HTTP errors, a refused connection and a detached view,
 * using the several parameter forms request accepts.
 */
package com.hc.intelli_easy.base

import android.app.Application
import android.os.Looper
import com.hc.commonlibrary.base.IView
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.network.ApiResponse
import com.hc.intelli_easy.network.AppNetworkRepository
import com.hc.intelli_easy.network.NetworkConfig
import com.hc.intelli_easy.network.VersionCheckResponse
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** BasePresenter.request against a local server standing in for the user-service API. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BasePresenterTest {
    /**
     * A bare subclass gives the test a concrete BasePresenter to call request on.
     */
    private class Presenter : BasePresenter<IView>()

    private lateinit var server: HttpServer
    /**
     * The handler reads status and body on every exchange, so a change made before request applies
     * to that call.
     */
    private var status = 200
    private var body = ""
    private val presenter = Presenter()

    @Before
    fun setUp() {
        GlobalContext.setContext(RuntimeEnvironment.getApplication())
        // Port 0 lets the system pick a free port; the real port is read back from server.address
        // below.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}/"
        // All eight URL arguments get the same base, so whichever one checkVersion uses reaches
        // this server.
        NetworkConfig.init(base, base, base, base, base, base, base, base, false)
        // request returns null once the view is detached, as the last test shows, so a view must
        // be attached first.
        presenter.attachView(object : IView {})
    }

    @After
    fun tearDown() {
        presenter.detachView()
        server.stop(0)
    }

    /**
     * Robolectric's paused main looper does not run posted work by itself, so this idles it every
     * 5 ms until the job finishes. It then idles once more for callbacks posted at the very end. A
     * null job gets one idle and returns.
     */
    private fun await(job: Job?) {
        while (job != null && !job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun successHandsTheParsedResponseToOnSuccess() {
        body = """{"code":200,"message":"ok","data":{"updateType":3}}"""
        var result: ApiResponse<VersionCheckResponse>? = null
        var error: String? = null
        await(presenter.request(
            call = { AppNetworkRepository().checkVersion() },
            onSuccess = { result = it },
            onError = { error = it }
        ))
        // Safe calls keep a missing result as a plain assertion failure instead of an exception.
        assertEquals(200, result?.code)
        assertEquals(3, result?.data?.updateType)
        assertNull(error)
    }

    @Test
    fun httpErrorsReachOnErrorWithTheirCode() {
        // 401 and 602 are the codes the presenters treat as an expired token.
        for (code in listOf(401, 602)) {
            // 401, then 602, is sent with the empty default body. The HTTP server passes the
            // nonstandard 602 through as the status line.
            status = code
            var result: Any? = null
            var error: String? = null
            await(presenter.request(
                isShowCommonLoading = false,
                request = { AppNetworkRepository().checkVersion() },
                onResult = { result = it },
                onFailure = { error = it }
            ))
            assertNull(result)
            // The message must contain the numeric code; passing error as the assertion message
            // shows the actual text on failure.
            assertTrue(error, error!!.contains(code.toString()))
        }
    }

    @Test
    fun aNetworkErrorReachesOnError() {
        // Binding a free port and closing it at once yields a URL on which nothing listens, so the
        // connection is refused.
        val closed = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        NetworkConfig.init(closed, closed, closed, closed, closed, closed, closed, closed, false)
        var error: String? = null
        // Positional form: show loading, the call, the result callback, then the failure callback.
        await(presenter.request(true, { AppNetworkRepository().checkVersion() }, { }, { error = it }))
        // The failure text is a fixed prefix followed by the exception message, which names the
        // unreachable host.
        assertTrue(error, error!!.startsWith("网络请求失败: ") && error!!.contains("127.0.0.1"))
    }

    @Test
    fun nothingRunsOnceTheViewIsDetached() {
        presenter.detachView()
        // After detachView, request starts no job and returns null, so neither block nor onSuccess
        // runs.
        assertNull(presenter.request(block = { 1 }, onSuccess = { }))
    }
}

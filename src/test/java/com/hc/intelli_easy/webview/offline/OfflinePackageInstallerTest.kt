/*
 * Tests the offline package install path. zip() writes a one-page archive into the cache, its sign
 * is computed with OfflineZipSignature, and installFromDownloadedZip either stages the package as
 * the next version or promotes it to active. Results are read back through OfflinePackageStore and
 * OfflineZipLayout, and the downloaded zip must be gone whether the install passed or failed. Each
 * install starts a background prune, so pruned() joins it before the next install or check.
 */
package com.hc.intelli_easy.webview.offline

import android.app.Application
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.webview.offline.installer.OfflinePackageInstaller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A downloaded package is verified, extracted and recorded as next (or active), and a bad one is refused. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflinePackageInstallerTest {
    /**
     * Created once per test instance, with GlobalContext pointed at it before any store call.
     */
    private val app = RuntimeEnvironment.getApplication().also { GlobalContext.setContext(it) }

    /**
     * Always writes the same pkg.zip in the cache directory, so each call replaces the previous
     * one. It holds a single entry, dist/index.html.
     */
    private fun zip(): File = File(app.cacheDir, "pkg.zip").apply {
        ZipOutputStream(outputStream()).use { z ->
            z.putNextEntry(ZipEntry("dist/index.html"))
            z.write("<html>home</html>".toByteArray())
            z.closeEntry()
        }
    }

    /** Waits for the prune that an install starts in the background, as a device's next install comes long after it. */
    private fun pruned() = runBlocking {
        // Reads the private static pruneScope by reflection. The scope must carry a Job, or the !!
        // fails.
        val scope = OfflinePackageStore::class.java.getDeclaredField("pruneScope").apply { isAccessible = true }.get(null) as CoroutineScope
        // Joins every child job of that scope, meaning each prune still running.
        scope.coroutineContext[Job]!!.children.forEach { it.join() }
    }

    @Test
    fun aSignedPackageIsStagedAsNextOrPromotedAtOnce() {
        val staged = zip()
        // The sign is computed from the very file handed to the installer.
        val data = OfflineConfigData(switch = "1", sign = OfflineZipSignature.computeSignForFile(staged), version = "2.0")
        assertTrue(OfflinePackageInstaller.installFromDownloadedZip(app, staged, data, "2.0", promoteImmediately = false))
        assertEquals("2.0", OfflinePackageStore.getNextVersion(app))
        assertTrue(OfflineZipLayout.hasUsablePackage(app, "2.0"))
        assertEquals("2.0", OfflinePackageStore.readConfigInVersionDir(app, "2.0")?.version)
        // A successful install removes the downloaded zip.
        assertFalse(staged.exists())
        // Waits for the first install's prune before installing again.
        pruned()

        // zip() writes the same path again; the previous install deleted that file.
        val promoted = zip()
        val data3 = data.copy(sign = OfflineZipSignature.computeSignForFile(promoted), version = "3.0")
        assertTrue(OfflinePackageInstaller.installFromDownloadedZip(app, promoted, data3, "3.0", promoteImmediately = true))
        assertEquals("3.0", OfflinePackageStore.getActiveVersion(app))
        // Promoting at once leaves no next version, so 2.0 is no longer recorded as next.
        assertNull(OfflinePackageStore.getNextVersion(app))
    }

    @Test
    fun aPackageWithAWrongSignIsRefusedAndNothingIsRecorded() {
        val bad = zip()
        val data = OfflineConfigData(switch = "1", sign = "0".repeat(32), version = "4.0")
        // The install returns false and, as the checks below show, leaves no usable package, no
        // active version and no zip behind.
        assertFalse(OfflinePackageInstaller.installFromDownloadedZip(app, bad, data, "4.0", promoteImmediately = true))
        assertFalse(OfflineZipLayout.hasUsablePackage(app, "4.0"))
        assertNull(OfflinePackageStore.getActiveVersion(app))
        assertFalse(bad.exists())
    }

    @Test
    fun theActivePackageOfAVersionWithAPlusSurvivesThePrune() {
        val pkg = zip()
        // A version that contains a plus sign; the check after the prune shows its active package
        // is kept.
        val data = OfflineConfigData(switch = "1", sign = OfflineZipSignature.computeSignForFile(pkg), version = "5.0+1")
        assertTrue(OfflinePackageInstaller.installFromDownloadedZip(app, pkg, data, "5.0+1", promoteImmediately = true))
        pruned()
        assertTrue(OfflineZipLayout.hasUsablePackage(app, "5.0+1"))
    }
}

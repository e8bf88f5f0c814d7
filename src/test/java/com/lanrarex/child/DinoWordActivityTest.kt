/*
 * Exercises the word game screen against the test server. It covers the first download and install
 * of the game into app storage, the optimizer's rewrite of the page, and later opens from the
 * installed copy. It also covers error and retry, refresh and confirmed updates, and the back
 * buttons and JavaScript bridge. Finally it checks the WebView client that serves installed files
 * under the asset host. Views are found by walking the window's view tree and matching visible
 * text, and asynchronous steps are awaited with `waitFor`.
 */
package com.lanrarex.child

import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

class DinoWordActivityTest : ServerTest() {

    private lateinit var a: DinoWordActivity
    /**
     * The game is installed into this folder under the app's files directory.
     */
    private val game get() = File(context().filesDir, "dino-word")

    private fun launch() {
        a = Robolectric.buildActivity(DinoWordActivity::class.java).setup().get()
    }

    /**
     * Lists a view and all its descendants, depth first.
     */
    private fun views(v: View = a.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * A view counts as shown only if it and every ancestor up to the root are visible.
     */
    private fun shown(v: View): Boolean = v.visibility == View.VISIBLE && (v.parent as? View)?.let { shown(it) } ?: true
    /**
     * Returns the first TextView whose text starts with the prefix; it throws if none exists.
     */
    private fun find(text: String) = views().filterIsInstance<TextView>().first { it.text.toString().startsWith(text) }
    private fun showing(text: String) = views().filterIsInstance<TextView>().any { shown(it) && it.text.toString().startsWith(text) }
    /**
     * Expects exactly one WebView in the window.
     */
    private fun web() = shadowOf(views().filterIsInstance<WebView>().single())

    /** Waits for the notes that follow an install, then taps them as the child does. */
    private fun installAndOpen() {
        waitFor { showing("单词游戏已更新到第2版") }
        find("单词游戏已更新到第2版").performClick()
        assertEquals(DinoWordActivity.GAME_URL, web().lastLoadedUrl)
    }

    /**
     * Calls the client's request interception directly, with a minimal GET request for the given
     * host and path.
     */
    private fun serve(path: String, host: String = "appassets.local") =
        web().webViewClient.shouldInterceptRequest(views().filterIsInstance<WebView>().single(), object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://$host$path")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    @Test
    fun firstOpenDownloadsInstallsAndOpensTheGameThenLaterOpensUseTheInstalledCopy() {
        launch()
        installAndOpen()
        // The download progress line ends at 100%.
        assertTrue(find("已下载").text.contains("（100%）"))
        // The optimizer rewrote the page and took the inline image out into assets.
        val page = File(game, "index.html").readText()
        assertTrue(page.contains("data-gb-opt=\"4\"") && !page.contains("base64,"))
        // The page's single inline image became the only extracted asset.
        assertEquals(listOf("a_1.webp"), File(game, "assets").list()!!.toList())
        assertFalse(DinoHtmlOptimizer.needsOptimization(File(game, "index.html")))

        // A later open plays at once from the installed copy, with no download and no notes.
        launch()
        // The game URL is loaded straight away on this second launch.
        assertEquals(DinoWordActivity.GAME_URL, web().lastLoadedUrl)
        assertFalse(showing("正在下载") || showing("单词游戏已更新"))
    }

    @Test
    fun aDownloadErrorShowsAndRetryInstalls() {
        // Points the app at a path the test server answers with 404, so the download fails.
        ServerPrefs.setServerUrl(context(), server.baseUrl() + "/offline")
        launch()
        waitFor { showing("单词游戏下载失败：服务器返回 HTTP 404") }
        assertTrue(showing("重试") && !showing("正在下载"))
        // Restores the real server address before retrying.
        ServerPrefs.setServerUrl(context(), server.baseUrl())
        find("重试").performClick()
        installAndOpen()
        assertFalse(showing("单词游戏下载失败"))
    }

    @Test
    fun refreshAndConfirmedManualUpdateFetchTheNewerVersion() {
        launch()
        installAndOpen()
        // An older install: refreshing fetches the server's newer version.
        File(game, "version").writeText("1")
        find("刷新资源").performClick()
        installAndOpen()
        // The version file records the newly installed version.
        assertEquals("2", File(game, "version").readText())

        // The manual update downloads only after the child confirms.
        File(game, "version").writeText("1")
        find("更新游戏").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Cancelling the dialog leaves the old version in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("1", File(game, "version").readText())
        find("更新游戏").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        installAndOpen()
        assertEquals("2", File(game, "version").readText())
    }

    @Test
    fun floatingBackAndNavBridgeReturnToTheDiscoverPage() {
        launch()
        installAndOpen()
        find("‹ 返回").performClick()
        assertTrue(a.isFinishing)

        launch()
        (web().getJavascriptInterface("DinoNav") as DinoWordActivity.DinoNavBridge).backToDiscover()
        ShadowLooper.idleMainLooper()
        assertTrue(a.isFinishing)
    }

    @Test
    fun backInsideTheGameAndRouteVisibilityStayOnThePage() {
        launch()
        installAndOpen()
        // With two history entries, back goes back inside the WebView once and the screen stays
        // open.
        web().pushEntryToHistory(DinoWordActivity.GAME_URL)
        web().pushEntryToHistory(DinoWordActivity.GAME_URL + "#round")
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web().goBackInvocations)
        assertFalse(a.isFinishing)

        val bridge = web().getJavascriptInterface("DinoNav") as DinoWordActivity.DinoNavBridge
        // The page can hide the native back and refresh controls and show them again.
        bridge.setNativeNavVisible(false)
        ShadowLooper.idleMainLooper()
        assertFalse(showing("‹ 返回") || showing("刷新资源"))
        bridge.setNativeNavVisible(true)
        ShadowLooper.idleMainLooper()
        assertTrue(showing("‹ 返回"))
    }

    @Test
    fun servesTheInstalledGameUnderTheAssetHostOnly() {
        launch()
        installAndOpen()
        val page = serve("/dino-word/index.html")!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.readBytes().toString(Charsets.UTF_8).contains("https://appassets.local/dino-word/assets/a_1.webp"))
        val image = serve("/dino-word/assets/a_1.webp")!!
        assertEquals("image/webp", image.mimeType)
        assertEquals(File(game, "assets/a_1.webp").length().toInt(), image.data.readBytes().size)
        // A missing file under the game path gets a 404 response rather than no response.
        assertEquals(404, serve("/dino-word/assets/none.webp")!!.statusCode)
        // Requests to other hosts return null.
        assertNull(serve("/dino-word/index.html", host = "example.com"))
    }

    @Test
    fun anUpToDateRefreshOrAStaleOptimizedPageReinstallsWithoutDownloading() {
        launch()
        installAndOpen()
        // Deleting the assets and refreshing an up-to-date install restores them without a
        // download or update notes.
        File(game, "assets").deleteRecursively()
        find("刷新资源").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "游戏资源已刷新" }
        assertTrue(File(game, "assets/a_1.webp").exists())
        assertFalse(showing("单词游戏已更新"))

        // A page without the optimizer's marker is optimized again when the game opens.
        File(game, "package/index.html").copyTo(File(game, "index.html"), overwrite = true)
        ShadowToast.reset()
        launch()
        // Opening the game with an unmarked page triggers the same reinstall toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "游戏资源已刷新" }
        assertFalse(DinoHtmlOptimizer.needsOptimization(File(game, "index.html")))
        assertEquals(DinoWordActivity.GAME_URL, web().lastLoadedUrl)
    }

    @Test
    fun mainActivityOpensTheGameFromTheDiscoverModule() {
        loginChild("xiaoming", "xm1234")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the main screen has loaded its state before switching tabs.
        waitFor { main.state != null }
        main.binding.tabDiscover.performClick()
        val card = views(main.binding.discoverCardsContainer).filterIsInstance<TextView>().first { it.text == "恐龙单词" }
        (card.parent as View).performClick()
        // The tap starts the game screen, and that intent is used to launch it here.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(DinoWordActivity::class.java.name, intent.component!!.className)
        a = Robolectric.buildActivity(DinoWordActivity::class.java, intent).setup().get()
        installAndOpen()
    }
}

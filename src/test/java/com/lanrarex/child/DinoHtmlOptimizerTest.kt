/*
 * Checks a streaming HTML rewriter that writes its result to a second file. It moves embedded
 * base64 media into numbered files under an assets folder and marks the page with a head script.
 * It also appends a style before `</body>`. The tests cover which embedded strings are extracted
 * or left intact, and unwrapping a page nested in a landscape iframe. They also check that already
 * optimized, small and missing files are left alone.
 */
package com.lanrarex.child

import java.io.File
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DinoHtmlOptimizerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Builds bytes that begin with a readable prefix followed by n bytes of a fixed pattern, so
     * the extracted files can be compared byte for byte.
     */
    private fun bytes(prefix: String, n: Int) = prefix.toByteArray() + ByteArray(n) { (it * 7 + 3).toByte() }
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    /**
     * Each call uses fresh temp files for input and output; assets go to a shared folder unless
     * another is given.
     */
    private fun optimize(html: String, assets: File = File(tmp.root, "assets")): String {
        val raw = tmp.newFile().apply { writeText(html) }
        val out = tmp.newFile()
        DinoHtmlOptimizer.optimizeFileStreaming(raw, out, assets)
        return out.readText()
    }

    /** The output less the injected head script and body style. */
    private fun withoutInjections(out: String) = out
        .replace(Regex("(?s)<meta name=\"gb-opt\" data-gb-opt=\"4\">\n<script>.*?</script>\n"), "")
        .replace(Regex("(?s)\n<style id=\"gb-android-opt\">.*?</style>\n"), "")

    @Test
    fun optimizesAPageAndExtractsItsEmbeddedAssets() {
        val webp = bytes("RIFF", 24)
        val mp3 = bytes("ID3", 30)
        val bare = bytes("RIFF", 400)
        val html = "<!DOCTYPE html><!-- 恐龙单词 --><html><head><title>恐龙</title></head><body>" +
            "<img src=\"data:image/webp;base64,${b64(webp)}\">" +
            "<audio src='data:audio/mpeg;base64,${b64(mp3)}'></audio>" +
            "<script>var tiny=\"UklGRg==\";var big=\"${b64(bare)}\";</script>" +
            "<p>单词</p></body></html>"
        val raw = tmp.newFile("raw.html").apply { writeText(html) }
        val out = File(tmp.root, "out.html")
        val assets = File(tmp.root, "assets")
        // The raw page needs optimizing before the rewrite.
        assertTrue(DinoHtmlOptimizer.needsOptimization(raw))

        DinoHtmlOptimizer.optimizeFileStreaming(raw, out, assets)
        val text = out.readText()

        assertTrue(text.startsWith("<!DOCTYPE html><!-- 恐龙单词 --><html><head><meta name=\"gb-opt\" data-gb-opt=\"4\">\n<script>"))
        assertTrue(text.endsWith("</style>\n</body></html>"))
        // Data URIs in attributes become absolute asset URLs named a_N, while bare base64 strings
        // in scripts become root-relative paths named w_N. Both kinds draw from one counter.
        assertEquals(
            "<!DOCTYPE html><!-- 恐龙单词 --><html><head><title>恐龙</title></head><body>" +
                "<img src=\"https://appassets.local/dino-word/assets/a_1.webp\">" +
                "<audio src='https://appassets.local/dino-word/assets/a_2.mp3'></audio>" +
                "<script>var tiny=\"UklGRg==\";var big=\"/dino-word/assets/w_4.webp\";</script>" +
                "<p>单词</p></body></html>",
            withoutInjections(text),
        )
        // The rejected short string used up number 3 and left no file.
        assertEquals(setOf("a_1.webp", "a_2.mp3", "w_4.webp"), assets.list()!!.toSet())
        assertArrayEquals(webp, File(assets, "a_1.webp").readBytes())
        assertArrayEquals(mp3, File(assets, "a_2.mp3").readBytes())
        assertArrayEquals(bare, File(assets, "w_4.webp").readBytes())

        // The optimized page is recognised and a second pass changes nothing.
        assertFalse(DinoHtmlOptimizer.needsOptimization(out))
        // Rewriting the output again reproduces it exactly and extracts nothing into the fresh
        // folder.
        assertEquals(text, optimize(text, File(tmp.root, "assets2")))
        assertEquals(0, File(tmp.root, "assets2").list()!!.size)
    }

    @Test
    fun aLongRejectedStringIsCopiedWhole() {
        // A long candidate broken by a space and trailing text is not extracted and survives
        // unchanged.
        val html = "<html><body><script>var x=\"UklGR${"A".repeat(1100)} tail\";</script></body></html>"
        assertEquals(html, withoutInjections(optimize(html)))
        // So is a data URI too short to be an asset.
        val short = "<html><body><img src=\"data:image/webp;base64,UklGRg==\"></body></html>"
        assertEquals(short, withoutInjections(optimize(short)))
    }

    @Test
    fun keepsOnlyTheDocumentInsideTheLandscapeFrame() {
        val html = "<html><head><title>外层</title></head><body><iframe id=\"landscape\" title=\"横屏\">" +
            "<!DOCTYPE html><html><head></head><body><p>恐龙</p></body></html></iframe><p>外层</p></body></html>"
        val out = optimize(html)
        // Only the document inside the landscape iframe survives; the outer title and paragraph
        // are dropped.
        assertEquals("<!DOCTYPE html><html><head></head><body><p>恐龙</p></body></html>", withoutInjections(out))
        assertTrue(out.startsWith("<!DOCTYPE html><html><head><meta name=\"gb-opt\""))
        assertTrue(out.endsWith("</style>\n</body></html>"))

        // In a page over 16 KiB the last 16 KiB start in the middle of a 3-byte character.
        val doc = "<!DOCTYPE html><html><head></head><body><p>${"恐龙".repeat(3000)}x${"a".repeat(16_001)}</p></body></html>"
        val big = optimize("<html><body><iframe id=\"landscape\">$doc</iframe></body></html>")
        // The large inner document still comes out intact, multi-byte text included.
        assertEquals(doc, withoutInjections(big))
        assertTrue(big.endsWith("</style>\n</body></html>"))
    }

    @Test
    fun smallMissingAndPreviouslyStyledFiles() {
        // A missing file and a tiny page both report no need for optimizing.
        assertFalse(DinoHtmlOptimizer.needsOptimization(File(tmp.root, "missing.html")))
        assertFalse(DinoHtmlOptimizer.needsOptimization(tmp.newFile().apply { writeText("<html><head></head></html>") }))
        // A page whose style was appended earlier gets the head script but not a second style.
        val old = "<html><head></head><body><p>hello dino world</p>\n<style id=\"gb-android-opt\"></style>\n</body></html>"
        val out = optimize(old)
        // The earlier style is kept and no second one is added.
        assertEquals(1, Regex("gb-android-opt").findAll(out).count())
        assertTrue(out.startsWith("<html><head><meta name=\"gb-opt\""))
    }
}

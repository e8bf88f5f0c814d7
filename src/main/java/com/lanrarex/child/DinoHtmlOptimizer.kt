/*
 * Rewrites a large HTML file into an optimized copy by streaming it once through ByteWindowReader,
 * never holding the whole file as a String. optimizeFileStreaming first reads only the first and
 * last 16 KiB to find byte offsets: the copy range (the document nested in a landscape iframe when
 * present), where to insert HEAD_INJECT after <head>, and where to insert BODY_TAIL_CSS before the
 * closing body tag. The main loop then copies bytes up to those offsets. Along the way it decodes
 * base64 data URIs and quoted bare WebP strings into files in assetsDir and writes asset paths in
 * their place. needsOptimization checks for the v4 marker, so an already optimized file is not
 * processed again.
 */
package com.lanrarex.child

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile

/**
 * Streaming optimizer: never buffers the entire HTML file.
 * Extracts base64 assets, injects a head script, and appends body CSS when missing.
 */
object DinoHtmlOptimizer {

    /** Marker written by the v4 head injection. */
    private const val OPT_V4_MARKER = """data-gb-opt="4""""
    /**
     * Found in the last 16 KiB of the input, this id shows BODY_TAIL_CSS was already appended, so
     * the style is not added a second time.
     */
    private const val OLD_OPT_CSS_MARKER = """id="gb-android-opt""""
    /**
     * Matches the 4 used in the marker attribute and in the script's window.__gbDinoOpt4 run-once
     * guard.
     */
    const val OPT_VERSION = 4

    /**
     * Inserted right after <head>; the script runs once per window, caps devicePixelRatio at 1.0
     * on screens whose longer side is at least 900 px and 1.25 otherwise, and wraps image and
     * media src setters, the Audio constructor and fetch so strings containing /dino-word/assets/
     * are prefixed with the local asset host, which is how the relative paths written by
     * tryExtractQuotedWebP resolve.
     */
    private const val HEAD_INJECT =
        """<meta name="gb-opt" data-gb-opt="4">
<script>(function(){if(window.__gbDinoOpt4)return;window.__gbDinoOpt4=1;try{var sw=window.screen?Math.max(screen.width||0,screen.height||0):0;var cap=(sw>=900)?1.0:1.25;var d=window.devicePixelRatio||1;if(d>cap){Object.defineProperty(window,"devicePixelRatio",{configurable:true,get:function(){return cap;}});}}catch(e){}function rw(v){if(typeof v==="string"){var i=v.indexOf("/dino-word/assets/");if(i===0||(i>0&&v.indexOf("data:")===0)){return "https://appassets.local"+v.slice(i);}}return v;}try{var idesc=Object.getOwnPropertyDescriptor(HTMLImageElement.prototype,"src");if(idesc&&idesc.set){Object.defineProperty(HTMLImageElement.prototype,"src",{configurable:true,get:function(){return idesc.get.call(this);},set:function(v){return idesc.set.call(this,rw(v));}});}var mdesc=typeof HTMLMediaElement!=="undefined"&&Object.getOwnPropertyDescriptor(HTMLMediaElement.prototype,"src");if(mdesc&&mdesc.set){Object.defineProperty(HTMLMediaElement.prototype,"src",{configurable:true,get:function(){return mdesc.get.call(this);},set:function(v){return mdesc.set.call(this,rw(v));}});}if(typeof window.Audio==="function"){var OrigAudio=window.Audio;window.Audio=function(s){return arguments.length?new OrigAudio(rw(s)):new OrigAudio();};window.Audio.prototype=OrigAudio.prototype;}if(typeof window.fetch==="function"){var origF=window.fetch;window.fetch=function(u,o){return origF.call(this,rw(u),o);};}}catch(e){}})();</script>
"""

    /**
     * Forces full-viewport layout for html, body and the listed containers, and turns off
     * animation and filters on the listed decorative elements; the !important flags let it
     * override the page's own rules even though it is appended at the end of the body.
     */
    private const val BODY_TAIL_CSS = """
<style id="gb-android-opt">
html,body{margin:0!important;padding:0!important;width:100vw!important;min-height:100vh!important;min-height:100dvh!important}
body.vf-mode{height:100vh!important;height:100dvh!important;overflow:hidden!important}
body:not(.vf-mode){overflow-x:hidden!important;overflow-y:auto!important}
body .wrap,body.vf-mode .wrap{max-width:none!important;width:100%!important;margin:0!important;padding:0!important}
body.vf-mode .wrap{height:100%!important}
body.vf-mode .app{min-height:100dvh!important;height:100dvh!important;width:100vw!important}
#valleyApp,#valleyApp .vf-pane,#valleyApp .vf-board,#valleyApp .vf-lesson,#valleyApp .vr-page,#valleyApp .tw-world{
  width:100vw!important;max-width:none!important;height:100vh!important;height:100dvh!important;max-height:none!important;min-height:0!important;margin:0!important;border:0!important;border-radius:0!important;box-shadow:none!important
}
#valleyApp .vf-stage,#valleyApp .vf-lesson :is(.ff-stage,.lesson-intro,.wa-stage,.wa-reading,.wa-writing,.vf-stage,.vf-write-board,.wa-find,.wa-activity,.wa-theatre){
  height:100vh!important;height:100dvh!important;max-height:none!important
}
#valleyApp .object-edge,#valleyApp .ff-seal,.limb-rim,.peak-guide path,.tw-coast-light,#valleyApp .vf-water-glints,#valleyApp .vf-stone.vf-current .vf-stone-face,.mu-bridge[data-bridge=material] :is(.bridge-plank,.bridge-material) img,.mu-bridge .bridge-cards button:enabled{
  animation:none!important;filter:none!important
}
</style>
"""

    /**
     * The webp and mp3 prefixes are both 23 bytes long and the woff prefix is 22, which is why the
     * caller can reuse DATA_WEBP.size for mp3.
     */
    private val DATA_WEBP = "data:image/webp;base64,".toByteArray(Charsets.UTF_8)
    private val DATA_MP3 = "data:audio/mpeg;base64,".toByteArray(Charsets.UTF_8)
    private val DATA_WOFF = "data:font/woff;base64,".toByteArray(Charsets.UTF_8)
    /**
     * A quoted base64 string that begins with these five characters is extracted as WebP even
     * without a data: prefix.
     */
    private val BARE_WEBP_PREFIX = "UklGR".toByteArray(Charsets.UTF_8)

    /**
     * Maps each byte to its base64 value 0..63, to -1 for bytes outside the alphabet and to -2 for
     * '=' padding; for example 'a' maps to 26 and '/' to 63.
     */
    private val B64_TABLE = IntArray(256) { -1 }.apply {
        for (i in 'A'.code..'Z'.code) this[i] = i - 'A'.code
        for (i in 'a'.code..'z'.code) this[i] = i - 'a'.code + 26
        for (i in '0'.code..'9'.code) this[i] = i - '0'.code + 52
        this['+'.code] = 62
        this['/'.code] = 63
        this['='.code] = -2
    }

    /**
     * Sliding window over the input stream that gives lookahead (peek, matchesAt) and consumption
     * (readByte, skipTo, plain chunks) while never reading past maxByte, so bytes after the copy
     * range are never seen.
     */
    class ByteWindowReader(
        private val input: InputStream,
        private val maxByte: Long,
    ) {
        /**
         * Valid unread bytes sit in buf from head up to tail; peeks and matches cannot reach
         * further than the buffer's 256 KiB.
         */
        private val buf = ByteArray(256 * 1024)
        private var head = 0
        private var tail = 0
        private var streamEof = false
        /**
         * Count of bytes consumed since the start of the stream, which is the file offset of
         * buf[head] because the stream is opened at offset 0.
         */
        var pos: Long = 0
            private set

        /**
         * Tops up the window until at least needed unread bytes exist, or marks EOF when the
         * stream ends or maxByte is reached; once EOF is set, later calls do nothing.
         */
        private fun fill(needed: Int) {
            if (streamEof) return
            while (tail - head < needed) {
                // Unread bytes are moved to the front before reading so that free space is at the
                // end; this also moves earlier bytes, so a PlainSlice taken before a fill no
                // longer points at its data.
                if (head > 0) {
                    val n = tail - head
                    if (n > 0) System.arraycopy(buf, head, buf, 0, n)
                    tail = n
                    head = 0
                }
                val space = buf.size - tail
                // Bytes still allowed equals maxByte minus everything already consumed or
                // buffered; e.g. with maxByte 1000, pos 900 and 50 buffered, at most 50 more are
                // read.
                val allowed = (maxByte - (pos + (tail - head))).toInt().coerceAtLeast(0)
                val read = minOf(space, allowed)
                if (read <= 0) {
                    streamEof = true
                    break
                }
                val got = input.read(buf, tail, read)
                if (got <= 0) {
                    streamEof = true
                    break
                }
                tail += got
            }
        }

        /** Zero-copy slice into internal buffer until a quote, a `d` byte, or the byte limit. */
        fun readPlainChunkUntilInteresting(limit: Long): PlainSlice {
            fill(1)
            if (tail - head <= 0) return PlainSlice(buf, 0, 0)
            // The scan stops at the caller's limit so the slice never crosses an injection offset.
            var scanMax = minOf((tail - head).toLong(), limit - pos).toInt()
            if (scanMax < 0) scanMax = 0
            var n = 0
            while (n < scanMax) {
                val b = buf[head + n].toInt() and 0xff
                if (b == '"'.code || b == '\''.code || b == 'd'.code) break
                n++
            }
            // A length of 0 means the first byte is a quote, an apostrophe or 'd', or the limit
            // has been reached; the caller then tries the asset checks or reads a single byte.
            val off = head
            head += n
            pos += n
            return PlainSlice(buf, off, n)
        }

        /**
         * Compares without consuming; returns false when fewer than offset plus pattern.size bytes
         * remain before EOF or maxByte.
         */
        fun matchesAt(pattern: ByteArray, offset: Int = 0): Boolean {
            fill(offset + pattern.size)
            if (head + offset + pattern.size > tail) return false
            for (i in pattern.indices) {
                if (buf[head + offset + i] != pattern[i]) return false
            }
            return true
        }

        /**
         * Returns -1 instead of throwing when the offset lies past the available data.
         */
        fun peek(offset: Int): Int {
            fill(offset + 1)
            if (head + offset >= tail) return -1
            return buf[head + offset].toInt() and 0xff
        }

        fun readByte(): Int {
            fill(1)
            if (head >= tail) return -1
            pos++
            return buf[head++].toInt() and 0xff
        }

        fun skipBytes(n: Int) {
            skipTo(pos + n)
        }

        /**
         * Advances in buffer-sized steps and stops early at EOF, so pos can end below target.
         */
        fun skipTo(target: Long) {
            while (pos < target) {
                fill(1)
                val avail = tail - head
                if (avail <= 0) break
                val step = minOf(avail.toLong(), target - pos).toInt()
                head += step
                pos += step
            }
        }
    }

    class PlainSlice(val buf: ByteArray, val off: Int, val len: Int)

    /**
     * Incremental base64 decoder: every 6-bit value is shifted into acc, and a byte is written
     * whenever 8 or more bits are pending.
     */
    class B64Decoder {
        private var acc = 0
        private var bits = 0

        /**
         * On '=' the pending bits are dropped, so leftover partial bits are never written as a
         * byte.
         */
        fun feedPad() {
            bits = 0
            acc = 0
        }

        /**
         * The bytes written come from acc's low bits, so bits lost off the top of the Int do not
         * matter; e.g. "TWFu" gives values 19, 22, 5, 46, and the output is 77 after the second
         * value, 97 after the third and 110 after the fourth.
         */
        fun feedValue(value: Int, out: java.io.OutputStream) {
            acc = (acc shl 6) or value
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out.write((acc ushr bits) and 0xff)
            }
        }
    }

    /**
     * Extracts WebP embedded as a quoted base64 string (`"UklGR…"`) without the
     * `data:image/webp;base64,` prefix.
     */
    private fun tryExtractQuotedWebP(
        reader: ByteWindowReader,
        quote: Int,
        limit: Long,
        outFile: File,
        out: OutputStream,
    ): Boolean {
        // The caller has already checked that the quote is followed by the bare WebP prefix, so
        // the opening quote can be consumed without checking it.
        reader.readByte() // opening quote
        // Decoding goes into a temporary file first so that a rejected string never leaves a
        // partial asset under the final name.
        val tmp = File(outFile.parentFile, outFile.name + ".tmp")
        val decoder = B64Decoder()
        val preview = ByteArrayOutputStream(1024)
        var totalB64 = 0
        var closed = false
        var failed = false
        BufferedOutputStream(FileOutputStream(tmp), 32 * 1024).use { fileOut ->
            while (reader.pos < limit) {
                val c = reader.peek(0)
                if (c < 0) break
                if (c == quote) {
                    reader.readByte()
                    closed = true
                    break
                }
                // A byte outside the alphabet means this is not a clean base64 string; it is left
                // unread so the main loop copies it.
                val v = B64_TABLE[c and 0xff]
                if (v == -1) {
                    failed = true
                    break
                }
                reader.readByte()
                // Keeps the consumed characters so they can be written back if the string is
                // rejected.
                preview.write(c)
                totalB64++
                when {
                    v >= 0 -> decoder.feedValue(v, fileOut)
                    v == -2 -> decoder.feedPad()
                }
            }
        }
        // The string is rejected when it was not closed before the limit, held a non-base64 byte,
        // or had fewer than 512 characters; in that case the consumed text is echoed from the
        // preview, and true is still returned because input was consumed.
        if (!closed || failed || totalB64 < 512) {
            tmp.delete()
            out.write(quote)
            out.write(preview.toByteArray())
            if (closed) out.write(quote)
            return true
        }
        // If renameTo fails, for example across filesystems, the code falls back to copying the
        // file and then deleting the temporary one.
        if (outFile.exists()) outFile.delete()
        if (!tmp.renameTo(outFile)) {
            tmp.copyTo(outFile, overwrite = true)
            tmp.delete()
        }
        out.write(quote)
        // Writes a relative path rather than a full URL; the injected script adds the host when
        // the page assigns this path to src or passes it to fetch.
        out.write("/dino-word/assets/${outFile.name}".toByteArray(Charsets.UTF_8))
        out.write(quote)
        return true
    }

    /**
     * Only the first 8 KiB is searched for the marker, matching where the head injection lands;
     * files under 64 bytes are reported as not needing work.
     */
    fun needsOptimization(file: File): Boolean {
        if (!file.exists() || file.length() < 64) return false
        val head = ByteArray(minOf(8192L, file.length()).toInt())
        RandomAccessFile(file, "r").use { it.readFully(head) }
        val s = String(head, Charsets.UTF_8)
        return !s.contains(OPT_V4_MARKER)
    }

    /**
     * Any earlier output or asset file with the same name is overwritten; asset numbering starts
     * at 1 on each call, so names repeat between runs.
     */
    fun optimizeFileStreaming(rawFile: File, outFile: File, assetsDir: File) {
        val size = rawFile.length()
        require(size > 0) { "empty html file" }
        if (!assetsDir.exists()) assetsDir.mkdirs()

        // Read html region: iframe offset + last </body> without full-file String alloc.
        val headBuf = ByteArray(minOf(16 * 1024L, size).toInt())
        val tailBuf = ByteArray(minOf(16 * 1024L, size).toInt())
        // For a 100000-byte file, tailBuf covers offsets 83616 to 99999; for files under 16 KiB
        // both buffers hold the whole file.
        val tailStart = size - tailBuf.size

        RandomAccessFile(rawFile, "r").use { raf ->
            raf.seek(0)
            raf.readFully(headBuf)
            raf.seek(tailStart)
            raf.readFully(tailBuf)
        }

        val headStr = String(headBuf, Charsets.UTF_8)
        // The tail window may start inside a multi-byte character, so it is read one char per byte
        // and its indexes are byte offsets.
        val tailStr = String(tailBuf, Charsets.ISO_8859_1)

        // When the page wraps its real document in this iframe, only that inner document is
        // copied, from its <!DOCTYPE or <html up to the last </iframe>.
        val iframeIdx = headStr.indexOf("<iframe id=\"landscape\"")
        var copyStartByte = 0L
        var copyEndByte = size
        if (iframeIdx >= 0) {
            var docStart = headStr.indexOf("<!DOCTYPE", iframeIdx, ignoreCase = true)
            if (docStart < 0) docStart = headStr.indexOf("<html", iframeIdx, ignoreCase = true)
            val iframeCloseIdx = tailStr.lastIndexOf("</iframe>")
            if (docStart >= 0 && iframeCloseIdx >= 0) {
                // The head's character index is turned into a byte offset by re-encoding the decoded
                // prefix as UTF-8, because the reader works in bytes.
                copyStartByte = headStr.substring(0, docStart).toByteArray(Charsets.UTF_8).size.toLong()
                copyEndByte = tailStart + iframeCloseIdx
                // If the range comes out empty or reversed, the copy runs to the end of the file
                // instead.
                if (copyEndByte <= copyStartByte) copyEndByte = size
            }
        }

        val alreadyOnce = headStr.contains(OPT_V4_MARKER)
        // The style is skipped when the file already has the v4 marker or the old style id appears
        // in its last 16 KiB.
        val needStyle = !alreadyOnce && !tailStr.contains(OLD_OPT_CSS_MARKER)
        // Character index in headStr that corresponds to the copy start byte offset.
        val headStrBytes = headStr.toByteArray(Charsets.UTF_8)
        // The start byte offset is turned back into a character index, so the <head> search begins
        // inside the copied document and not in the outer wrapper.
        val copyStartChar = String(headStrBytes, 0, minOf(copyStartByte.toInt(), headStrBytes.size), Charsets.UTF_8).length
        var headInjectByte = -1L
        if (!alreadyOnce) {
            val headIdx = headStr.indexOf("<head>", copyStartChar, ignoreCase = true)
            if (headIdx >= 0) {
                headInjectByte = headStr.substring(0, headIdx + "<head>".length).toByteArray(Charsets.UTF_8).size.toLong()
                // An injection point outside the copy range would never match reader.pos, so it is
                // dropped.
                if (headInjectByte < copyStartByte || headInjectByte >= copyEndByte) {
                    headInjectByte = -1L
                }
            }
        }
        var styleInjectByte = -1L
        if (needStyle) {
            // Only the part of the tail before copyEndByte is searched, so a </body> belonging to
            // the outer wrapper after </iframe> is ignored.
            val tailRegionLen = (copyEndByte - tailStart).toInt().coerceIn(0, tailBuf.size)
            val tailRegion = String(tailBuf, 0, tailRegionLen, Charsets.ISO_8859_1)
            val bodyIdx = tailRegion.lastIndexOf("</body>", ignoreCase = true)
            val closeIdx = if (bodyIdx >= 0) bodyIdx else tailRegion.lastIndexOf("</html>", ignoreCase = true)
            if (closeIdx >= 0) {
                styleInjectByte = tailStart + closeIdx
                // When no closing tag is found, or it falls outside the range, the style goes at
                // the end of the copy range.
                if (styleInjectByte < copyStartByte || styleInjectByte > copyEndByte) {
                    styleInjectByte = copyEndByte
                }
            } else {
                styleInjectByte = copyEndByte
            }
        }

        val headInjectBytes = HEAD_INJECT.toByteArray(Charsets.UTF_8)
        val styleBytes = BODY_TAIL_CSS.toByteArray(Charsets.UTF_8)

        BufferedOutputStream(FileOutputStream(outFile), 128 * 1024).use { out ->
            BufferedInputStream(FileInputStream(rawFile), 128 * 1024).use { input ->
                val reader = ByteWindowReader(input, copyEndByte)
                reader.skipTo(copyStartByte)
                var assetIdx = 0
                var headInjected = false
                var styleInjected = false
                while (reader.pos < copyEndByte) {
                    // Each injection is written once, when pos equals its offset exactly; the loop
                    // then continues so that both can apply at the same position.
                    if (!headInjected && headInjectByte >= 0 && reader.pos == headInjectByte) {
                        out.write(headInjectBytes)
                        headInjected = true
                        continue
                    }
                    if (!styleInjected && styleInjectByte >= 0 && reader.pos == styleInjectByte) {
                        out.write(styleBytes)
                        styleInjected = true
                        continue
                    }
                    // Plain chunks and asset extraction stop at the next pending injection offset,
                    // so pos lands on it exactly instead of skipping past it.
                    var chunkLimit = copyEndByte
                    if (!headInjected && headInjectByte > reader.pos) chunkLimit = minOf(chunkLimit, headInjectByte)
                    if (!styleInjected && styleInjectByte > reader.pos) chunkLimit = minOf(chunkLimit, styleInjectByte)
                    val b = reader.peek(0)
                    if (b < 0) break
                    // Needs room for the 23-byte prefix plus at least one base64 character before
                    // the limit.
                    if (b == 'd'.code && chunkLimit - reader.pos >= 24L) {
                        val kind = when {
                            reader.matchesAt(DATA_WEBP) -> "webp"
                            reader.matchesAt(DATA_MP3) -> "mp3"
                            reader.matchesAt(DATA_WOFF) -> "woff"
                            else -> null
                        }
                        if (kind != null) {
                            // mp3 reuses the webp length because both prefixes are 23 bytes.
                            val prefixLen = if (kind == "woff") DATA_WOFF.size else DATA_WEBP.size
                            assetIdx++
                            // assetIdx is shared with the quoted-WebP branch, so the a_ and w_
                            // files share one running count.
                            val fileName = "a_$assetIdx.$kind"
                            val assetFile = File(assetsDir, fileName)
                            val ok = extractBase64UntilNonB64(reader, prefixLen, chunkLimit, assetFile, out)
                            if (ok) {
                                // The whole data URI, prefix included, is replaced by an absolute
                                // asset URL.
                                out.write(
                                    ("https://appassets.local/dino-word/assets/$fileName").toByteArray(Charsets.UTF_8),
                                )
                                continue
                            }
                        }
                    }
                    // 520 bytes of room covers the opening quote plus the 512 base64 characters
                    // that tryExtractQuotedWebP requires.
                    if ((b == '"'.code || b == '\''.code) && chunkLimit - reader.pos >= 520L && reader.matchesAt(BARE_WEBP_PREFIX, 1)) {
                        assetIdx++
                        val assetFile = File(assetsDir, "w_$assetIdx.webp")
                        // tryExtractQuotedWebP returns true on both of its paths, so this branch
                        // always continues.
                        if (tryExtractQuotedWebP(reader, b, chunkLimit, assetFile, out)) continue
                    }
                    // Runs of ordinary bytes are copied straight from the reader's buffer before
                    // any later call can compact it.
                    val chunk = reader.readPlainChunkUntilInteresting(chunkLimit)
                    if (chunk.len > 0) {
                        out.write(chunk.buf, chunk.off, chunk.len)
                        continue
                    }
                    // Reached when the next byte is interesting but no asset matched; copying it
                    // alone lets the scan move past it.
                    val ch = reader.readByte()
                    if (ch < 0) break
                    out.write(ch)
                }
                // Covers a style point the loop never reached, for example when the reader hit EOF
                // before styleInjectByte.
                if (!styleInjected && styleInjectByte >= 0) {
                    out.write(styleBytes)
                }
            }
        }
    }

    /**
     * Skips the `data:…;base64,` prefix of [prefixLen] bytes, then decodes base64 from
     * [reader] directly to [file] — no full-file String allocation. A rejected URI is written
     * back to [out] as it was read.
     */
    private fun extractBase64UntilNonB64(
        reader: ByteWindowReader,
        prefixLen: Int,
        limit: Long,
        file: File,
        out: OutputStream,
    ): Boolean {
        val decoder = B64Decoder()
        val b64Preview = ByteArrayOutputStream(1024)
        // The prefix is skipped without checking because the caller matched it already; it is
        // kept for a rejected URI.
        val prefix = ByteArray(prefixLen) { reader.peek(it).toByte() }
        reader.skipBytes(prefixLen)
        BufferedOutputStream(FileOutputStream(file), 32 * 1024).use { fileOut ->
            while (reader.pos < limit) {
                val c = reader.peek(0)
                if (c < 0) break
                val v = B64_TABLE[c and 0xff]
                // Decoding stops at the first byte outside the alphabet, typically the closing
                // quote, and leaves it for the main loop to copy.
                if (v == -1) break
                reader.readByte()
                b64Preview.write(c)
                when {
                    v >= 0 -> decoder.feedValue(v, fileOut)
                    v == -2 -> decoder.feedPad()
                }
            }
        }
        // Under 16 base64 characters is treated as no asset: the file is deleted, the consumed
        // prefix and characters are written back, and false is returned.
        if (b64Preview.size() < 16) {
            file.delete()
            out.write(prefix)
            b64Preview.writeTo(out)
            return false
        }
        return true
    }

}

/*
 * Checks TtsTextHelper's pure text steps: cleaning text for speech, splitting it into chunks, and
 * ranking installed engines.
 */
package com.lanrarex.child

import org.junit.Assert.assertEquals
import org.junit.Test

class TtsTextHelperTest {

    @Test
    fun sanitizeKeepsSpeakableTextAndTurnsBreaksIntoPauses() {
        // ℃ is spoken as 摄氏度, the line-break run becomes one 。, brackets and punctuation turn into
        // pauses, ?? shrinks to ?, and stars, backticks and emoji go.
        assertEquals(
            "小明，今天36摄氏度！。记得喝水。，多喝点，好， ok? Visit www",
            TtsTextHelper.sanitizeForTts("**小明**，今天36℃！\r\n\n记得喝水；(多喝点)【好】😀 ok?? Visit `www`"),
        )
        // Leading pauses are dropped; whitespace runs shrink to one space; other symbols go.
        assertEquals("注意， 你好 a-b 50% 1/2 ~", TtsTextHelper.sanitizeForTts("\n[注意]   你好 \t#a-b 50% 1/2 ~ ★"))
        assertEquals("", TtsTextHelper.sanitizeForTts("😀🎉"))
        assertEquals("", TtsTextHelper.sanitizeForTts("  \n "))
    }

    @Test
    fun splitsAtSentenceEndsThenSoftPunctuationThenHard() {
        // 今天天气很好。 ends a sentence at 7 characters; the remaining 15 exceed 12, so they split at
        // the comma.
        assertEquals(
            listOf("今天天气很好。", "我们一起去公园玩，", "然后回家吃饭"),
            TtsTextHelper.splitIntoChunks("今天天气很好。我们一起去公园玩，然后回家吃饭", maxChunkLength = 12),
        )
        assertEquals(listOf("abcde", "fghij", "kl"), TtsTextHelper.splitIntoChunks("abcdefghijkl", maxChunkLength = 5))
        assertEquals(listOf("你好。"), TtsTextHelper.splitIntoChunks("  你好。 "))
        // Punctuation alone leaves nothing to speak.
        assertEquals(emptyList<String>(), TtsTextHelper.splitIntoChunks("。！？…"))
    }

    @Test
    fun ranksEnginesByPreferredKeyword() {
        val installed = listOf(
            "com.example.tts", "com.google.android.tts", "com.iflytek.speechcloud", "com.samsung.SMT",
            "com.google.android.tts", "", "com.baidu.duersdk", "com.Xiaomi.mibrain.speech",
        )
        // Keyword order ranks iflytek, Xiaomi in any case, baidu, then google; the excluded
        // Samsung engine, the blank name and the repeated google are dropped.
        assertEquals(
            listOf("com.iflytek.speechcloud", "com.Xiaomi.mibrain.speech", "com.baidu.duersdk", "com.google.android.tts", "com.example.tts"),
            TtsTextHelper.rankFallbackEngines(installed, setOf("com.samsung.SMT")),
        )
    }
}

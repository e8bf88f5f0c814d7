/*
 * Decides whether pet chat is in its nightly curfew and builds the bedtime message. Each function
 * first parses the sleep-start setting, where "off" or "none" disables curfew. Curfew then runs
 * from that start time until 06:30. The Calendar used can be passed in, so the check can run
 * against any chosen time.
 */
package com.lanrarex.child

import java.util.Calendar
import java.util.Locale

/**
 * 宠物聊天的夜间宵禁边界：纯函数，解析睡觉起点、判断是否处于宵禁时段并生成睡前提醒文案。
 */
object PetChatBoundary {

    const val DEFAULT_NUDGE_AFTER: Int = 4

    /** 默认宵禁起点. */
    const val DEFAULT_SLEEP_START: String = "21:00"

    /**
     * 把 "HH:mm" 解析为当日分钟数；"off"/"none" 表示关闭宵禁，返回 null；
     * 小时不在 18~23 或分钟不在 0~59 等非法输入回落到 21:00（1260）。
     */
    fun parseSleepStartMinutes(sleepStart: String): Int? {
        // Trimming and lowercasing let " OFF " or "None" disable curfew. Example: "22:30" gives
        // 1350 and "21:5" gives 1265.
        val s = sleepStart.trim().lowercase(Locale.ROOT)
        if (s == "off" || s == "none") return null
        val parts = s.split(":")
        if (parts.size == 2) {
            val h = parts[0].toIntOrNull()
            val m = parts[1].toIntOrNull()
            if (h != null && m != null && h in 18..23 && m in 0..59) {
                return h * 60 + m
            }
        }
        return 1260
    }

    fun isNightCurfewHourMinute(hour: Int, minute: Int, sleepStart: String = DEFAULT_SLEEP_START): Boolean {
        // When curfew is off, it is never night-curfew time.
        val start = parseSleepStartMinutes(sleepStart) ?: return false
        // Example with start 22:30 (1350): 23:00 gives 1380, which is in curfew; 06:00 gives 360,
        // also in curfew; 12:00 is not.
        val now = hour * 60 + minute
        // 从睡觉起点到次日 06:30（390 分钟）之前都算宵禁
        return now >= start || now < 390
    }

    fun isNightCurfewNow(sleepStart: String = DEFAULT_SLEEP_START, cal: Calendar = Calendar.getInstance()): Boolean {
        return isNightCurfewHourMinute(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), sleepStart)
    }

    fun sleepReminderMessage(petName: String, sleepStart: String = DEFAULT_SLEEP_START): String {
        // The message names the time that curfew uses: 21:00 when curfew is off or the setting is
        // invalid, otherwise the parsed start.
        val start = parseSleepStartMinutes(sleepStart) ?: 1260
        val shown = String.format(Locale.ROOT, "%02d:%02d", start / 60, start % 60)
        // Joins fixed text with the shown time and the pet name.
        return "\ud83c\udf19 \u5df2\u7ecf\u5230\u665a\u4e0a " + shown + " \u5566\uff0c" + petName +
            "\u94bb\u8fdb\u88ab\u7a9d\u8981\u4f11\u606f\u7761\u89c9\u54af~ \u5c0f\u670b\u53cb\u4e5f\u5feb\u53bb\u6d17\u6f31\u7761\u89c9\u957f\u9ad8\u9ad8\uff0c\u660e\u5929\u9192\u6765\u6211\u4eec\u518d\u4e00\u8d77\u5143\u6c14\u6253\u5361\u5427\uff0c\u665a\u5b89\uff01"
    }
}

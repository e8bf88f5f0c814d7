/*
 * Checks `GrowthMeta.parseChildState`, which turns a server JSON snapshot into the child's state,
 * and `levelForXp`. One shared snapshot covers the full shape. Smaller tests build minimal JSON to
 * isolate single rules: task defaults, today's counts, which pet is active, level thresholds,
 * clamped child settings, and which missing keys throw JSONException. Each assertion pins the
 * parser's handling of one odd or absent value.
 */
package com.lanrarex.child

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GrowthMetaTest {

    /**
     * The values are skewed on purpose: module names that are padded, mixed case, blank or
     * duplicated; a blank badge emoji and a padded tier; a catalog entry and a task with almost no
     * fields; max_photos of 50 and 0; a pet with no level and blank health; a photo-type log row;
     * and a negative challenge count. Each one maps to a default or normalization asserted below.
     */
    private val snapshot = """
        {
          "today": "2025-05-10",
          "family": {"id": "f1", "name": "小明家", "family_code": "FAM-7K2M"},
          "child_count": 2,
          "child": {"id": "c1", "name": "小明", "xp": 236, "coupons": 1, "age": 8,
                    "active_pet_id": "pet1", "pet_name": "", "active_companion": null,
                    "discover_modules": [" Focus ", "focus", "", "DEX"],
                    "equipped_badge": {"id": "cc2", "challenge_id": "ch3", "badge_name": "跳跳王",
                                       "badge_emoji": " ", "badge_tier": " Silver ", "target_days": 5}},
          "tasks": [
            {"id": "t1", "emoji": "🪥", "label": "认真刷牙", "pts": 2, "scope": "all", "task_type": "normal"},
            {"id": "t5", "emoji": "🎨", "label": "画画作品", "pts": 3, "require_photo": true, "max_photos": 3},
            {"id": "t9", "min_difficulty": " HARD ", "max_photos": 50},
            {"id": "t10", "min_difficulty": "expert", "max_photos": 0}
          ],
          "today_done_ids": ["t1"],
          "today_task_counts": {"t1": 1, "t5": 1},
          "today_photo_counts": {"t5": 1},
          "logs": [
            {"id": "l1", "task_id": "t1", "task_label": "认真刷牙", "pts": 2, "checkin_date": "2025-05-10",
             "created_at": 1000, "log_type": "checkin", "has_photo": false, "actual_count": null},
            {"id": "l2", "task_id": "t5", "task_label": "画画作品", "pts": 3, "checkin_date": "2025-05-10",
             "log_type": "checkin", "has_photo": true, "ai_review": {"comment": "画得真可爱！"}, "actual_duration": 95},
            {"id": "l3", "task_id": "t5", "checkin_date": "2025-05-10", "log_type": "photo", "has_photo": true},
            {"id": "l4", "task_id": "t1", "checkin_date": "2025-05-09", "log_type": "checkin"}
          ],
          "catalog": [{"id": "b0", "name": "小团子"}, {"id": "b1"}],
          "owned": {"b0": "领养于 2025-04-01"},
          "pets": [
            {"id": "pet1", "child_id": "c1", "species_id": "b0", "pet_name": "豆豆", "is_active": true,
             "xp": 180, "level": 4, "pet_health": "normal", "adopted_date": "2025-04-01"},
            {"id": "pet2", "child_id": "c1", "species_id": "b1", "pet_name": "小明的棉花兔", "is_active": false,
             "xp": 35, "pet_health": "", "heal_progress": 1, "heal_target": 3}
          ],
          "polaroids": [{"id": "pol1", "pet_name": "豆豆", "pet_lv": 4, "photo_date": "2025-05-07", "note": "今天超开心！"}],
          "active_challenges": [{"id": "cc1", "challenge_id": "ch1", "title": "刷牙小达人", "target_days": 7}],
          "available_challenge_count": -1
        }
    """.trimIndent()

    @Test
    fun parsesServerSnapshotIntoChildState() {
        val s = GrowthMeta.parseChildState(JSONObject(snapshot))

        assertEquals("2025-05-10", s.today)
        assertEquals(FamilyInfo("f1", "小明家", "FAM-7K2M"), s.family)
        assertEquals(2, s.childCount)
        // Tasks keep their order from the array.
        assertEquals(listOf("t1", "t5", "t9", "t10"), s.tasks.map { it.id })
        assertEquals("画画作品", s.tasks[1].label)

        // Today: t1 (listed done), t5 has one check-in (the photo row does not count) of its 3.
        assertEquals(setOf("t1"), s.todayDoneIds)
        // Today's logs give one check-in each for t1 and t5, the same as the server counts, so the
        // maps agree.
        assertEquals(mapOf("t1" to 1, "t5" to 1), s.todayTaskCounts)
        // The server says 1 for t5, but the expected count is 2. Today's t5 rows l2 and l3 both
        // carry has_photo, so the larger, log-derived figure is kept.
        assertEquals(mapOf("t5" to 2), s.todayPhotoCounts)

        assertEquals(listOf("l1", "l2", "l3", "l4"), s.logs.map { it.id })
        // A JSON null actual_count stays null rather than becoming 0.
        assertNull(s.logs[0].actualCount)
        assertEquals(95, s.logs[1].actualDuration)
        // The nested ai_review comment is flattened onto the log.
        assertEquals("画得真可爱！", s.logs[1].aiReviewComment)

        // The catalog entry with no name gets "伙伴".
        assertEquals(listOf("小团子", "伙伴"), s.catalog.map { it.name })
        assertEquals(mapOf("b0" to "领养于 2025-04-01"), s.owned)

        // Pets: level derived from xp when absent (35 -> 2), blank health -> "normal".
        assertEquals(listOf(4, 2), s.pets.map { it.level })
        assertEquals("normal", s.pets[1].petHealth)

        // The child takes the active pet's name, xp, level and species.
        val c = s.child
        // The child's own pet_name is empty and active_companion is null, so pet1 (flagged active)
        // supplies the name 豆豆 and its species b0.
        assertEquals(listOf("小明", "豆豆", "b0", "pet1"), listOf(c.name, c.petName, c.activeCompanion, c.activePetId))
        // 236 is the child's own xp; 180 and level 4 come from the active pet, not from the child.
        assertEquals(listOf(236, 180, 4), listOf(c.xp, c.activePetXp, c.level))
        assertEquals(false, c.needsStarterPet)
        // Names are trimmed, lowercased and de-duplicated in first-seen order, and blanks are
        // dropped: " Focus ", "focus", "", "DEX" become focus, dex.
        assertEquals(listOf("focus", "dex"), c.discoverModules)
        // The blank emoji falls back to "🏅" and " Silver " becomes "silver"; the two absent
        // trailing fields read as empty text.
        assertEquals(EquippedBadge("cc2", "ch3", "跳跳王", "🏅", "silver", 5, "", ""), c.equippedBadge)

        // Polaroid without pet_ref is the main pet.
        assertEquals(PolaroidItem("pol1", 0, "", "main", "豆豆", 4, "2025-05-07", "今天超开心！", ""), s.polaroids.single())

        assertEquals(listOf("ch1"), s.activeChallenges.map { it.challengeId })
        // The negative count -1 is raised to 0.
        assertEquals(0, s.availableChallengeCount)
    }

    @Test
    fun taskFieldsDefaultAndAreNormalized() {
        val tasks = GrowthMeta.parseChildState(JSONObject(snapshot)).tasks
        val t9 = tasks[2]
        // t9 gives only an id, a difficulty and max_photos, so every other field here is a
        // default.
        assertEquals(listOf("✨", "习惯任务", "all", "normal", "none"), listOf(t9.emoji, t9.label, t9.scope, t9.taskType, t9.timerMode))
        assertEquals(listOf(3, 60, 60), listOf(t9.pts, t9.durationSec, t9.targetCount))
        // " HARD " is trimmed and lowercased.
        assertEquals("hard", t9.minDifficulty)
        // max_photos 50 is capped at 20.
        assertEquals(20, t9.maxPhotos)
        // t10's "expert" is not a known level and reads as "any", while its max_photos of 0 is
        // raised to 1.
        assertEquals("any", tasks[3].minDifficulty)
        assertEquals(1, tasks[3].maxPhotos)
    }

    @Test
    fun todaysCountsTakeTheLargerSourceAndMarkTasksDoneAtTheirLimit() {
        // Task "p" needs photos with a limit of 3, while "a" and "q" keep the defaults; "q" is
        // listed done twice.
        fun parse(today: String, counts: String, logs: String) = GrowthMeta.parseChildState(JSONObject("""
            {"today": "$today", "family": {}, "child": {"id": "c1"},
             "tasks": [{"id": "a"}, {"id": "p", "require_photo": true, "max_photos": 3}, {"id": "q"}],
             "today_done_ids": ["q", "q"], "today_task_counts": $counts, "logs": $logs}
        """))

        val day = "2025-05-10"
        fun log(tid: String, date: String = day, type: String = "checkin") =
            """{"task_id": "$tid", "checkin_date": "$date", "log_type": "$type"}"""

        // Logs above the server count win; the server count above the logs wins; negatives read as 0.
        val s = parse(day, """{"a": 0, "p": 5, "x": -2}""", "[${log("a")}, ${log("a", type = "")}, ${log("p")}]")
        // "a" has a server count of 0 and two logs today, one with an empty log_type, which still
        // counts as a check-in, so the logs give 2. For "p", the server's 5 beats one log. "x" is
        // not a task, yet it stays in the map, with -2 read as 0.
        assertEquals(mapOf("a" to 2, "p" to 5, "x" to 0), s.todayTaskCounts)
        // a (limit 1) and p (limit 3) are done by count; q stays done because the server listed it.
        assertEquals(setOf("q", "a", "p"), s.todayDoneIds)

        // Two check-ins of a photo task with limit 3 are not enough; photo rows and other days don't count.
        val partial = parse(day, "{}", "[${log("p")}, ${log("p")}, ${log("p", type = "photo")}, ${log("p", "2025-05-09")}]")
        // Only the two check-ins of today count; the photo row and the row from another day are
        // left out.
        assertEquals(mapOf("p" to 2), partial.todayTaskCounts)
        assertEquals(setOf("q"), partial.todayDoneIds)

        // Without a "today", no log counts at all.
        val noDay = parse("", "{}", "[${log("a", "")}]")
        assertEquals(emptyMap<String, Int>(), noDay.todayTaskCounts)
        assertEquals(setOf("q"), noDay.todayDoneIds)
    }

    @Test
    fun activePetIsTheFlaggedOneThenTheIdMatchThenTheFirst() {
        // The child's own xp 50, level 1, "weak" health and empty companion are the fallbacks when
        // no pet supplies these values.
        fun child(activeId: String, pets: String) = GrowthMeta.parseChildState(JSONObject("""
            {"family": {}, "child": {"id": "c1", "active_pet_id": "$activeId", "xp": 50, "level": 1,
                                     "pet_health": "weak", "active_companion": ""},
             "pets": $pets}
        """)).child

        val a = """{"id": "a", "species_id": "b1", "pet_name": "A", "xp": 10}"""
        // `%s` is filled by `format` to set B's active flag; B's xp of 130 falls in the 120–199
        // band, which is level 4.
        val b = """{"id": "b", "species_id": "b2", "pet_name": "B", "xp": 130, "is_active": %s}"""

        // The active flag beats the id match.
        val flagged = child("a", "[$a, ${b.format("true")}]")
        // The flag picks B for name, xp, level and species, but activePetId keeps the child's own
        // "a"; the flag does not rewrite it.
        assertEquals(listOf("B", "130", "4", "b2", "a"),
            listOf(flagged.petName, "${flagged.activePetXp}", "${flagged.level}", flagged.activeCompanion, flagged.activePetId))

        // No flag: the pet whose id matches, else the first one (whose id becomes the active id).
        assertEquals("B", child("b", "[$a, ${b.format("false")}]").petName)
        val first = child("", "[$a, ${b.format("false")}]")
        // With no flag and no id, the first pet A wins, its id "a" becomes the active id, and its
        // xp of 10 gives level 1.
        assertEquals(listOf("A", "a", "1"), listOf(first.petName, first.activePetId, "${first.level}"))

        // No pets: the child's own fields, and a starter pet is needed.
        val none = child("", "[]")
        // With no pets, the child's own level and health stand, and needsStarterPet turns true.
        assertEquals(listOf("", "1", "weak", "true"), listOf(none.petName, "${none.level}", none.petHealth, "${none.needsStarterPet}"))
        // An empty active_companion reads as null.
        assertNull(none.activeCompanion)
    }

    @Test
    fun levelThresholds() {
        val xps = listOf(-5, 0, 9, 10, 29, 30, 59, 60, 119, 120, 199, 200, 10_000)
        // The bands are: below 10 is 0, 10–29 is 1, 30–59 is 2, 60–119 is 3, 120–199 is 4, and 200
        // or more is 5. Negative xp gives 0, and no xp goes past level 5.
        assertEquals(listOf(0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5), xps.map { GrowthMeta.levelForXp(it) })
    }

    @Test
    fun childSettingsAreClampedAndDefaulted() {
        // `fields` starts with a comma, so it is spliced in after the id.
        fun child(fields: String) = GrowthMeta.parseChildState(JSONObject("""{"family": {}, "child": {"id": "c1" $fields}}""")).child

        val clamped = child(""", "age": 2, "max_owned_groups": 25, "pet_chat_nudge_after": 1, "pet_chat_streak": -3,
            "pet_chat_sleep_start": " ", "quiz_difficulty": "", "discover_modules": "focus",
            "adventure_wins_by_diff": {"easy": -1, "hard": 2}, "equipped_badge": {"id": "x", "badge_name": "  "}""")
        // Age 2 is raised to 3 and max_owned_groups 25 is cut to 20; pet_chat_nudge_after 1 is
        // raised to 2 and a streak of -3 to 0.
        assertEquals(listOf(3, 20, 2, 0), listOf(clamped.age, clamped.maxOwnedGroups, clamped.petChatNudgeAfter, clamped.petChatStreak))
        // A blank sleep start falls back to 21:00.
        assertEquals("21:00", clamped.petChatSleepStart)
        assertEquals("normal", clamped.quizDifficulty)
        // A string instead of an array yields an empty list, not the default list.
        assertEquals(emptyList<String>(), clamped.discoverModules)
        // The map is filled out with all three levels, and the negative easy wins read as 0.
        assertEquals(mapOf("easy" to 0, "normal" to 0, "hard" to 2), clamped.adventureWinsByDiff)
        // A badge whose name is only spaces is dropped entirely.
        assertNull(clamped.equippedBadge)

        val defaults = child(""", "age": 40, "discover_modules": null""")
        // Age 40 is capped at 14.
        assertEquals(14, defaults.age)
        assertEquals("小朋友", defaults.name)
        // A null value brings the default modules, unlike the string in the case above.
        assertEquals(GrowthMeta.DEFAULT_DISCOVER_MODULES, defaults.discoverModules)
        assertEquals(listOf("height", "weight", "temperature", "vision"), defaults.healthMetrics)
        // An absent map stays empty; only a present one is filled out to three keys.
        assertEquals(emptyMap<String, Int>(), defaults.adventureWinsByDiff)
    }

    @Test
    fun requiredKeysThrow() {
        // A child with no id throws.
        assertThrows(JSONException::class.java) { GrowthMeta.parseChildState(JSONObject("""{"family": {}, "child": {}}""")) }
        // A snapshot with no family throws.
        assertThrows(JSONException::class.java) { GrowthMeta.parseChildState(JSONObject("""{"child": {"id": "c1"}}""")) }
        // A task with no id throws.
        assertThrows(JSONException::class.java) {
            GrowthMeta.parseChildState(JSONObject("""{"family": {}, "child": {"id": "c1"}, "tasks": [{"label": "x"}]}"""))
        }
    }
}

/*
 * GrowthMeta turns one JSON snapshot of a child's state into a `ChildState`. It also holds the
 * fixed tables (level thresholds, avatar palettes, pat lines, default discover modules) and small
 * helpers for levels, difficulty ranks and pet names. `parseChildState` reads tasks, logs,
 * catalog, collectibles and pets. It then merges today's per-task counts from the server maps with
 * counts rebuilt from today's logs, and marks a task done once its count reaches the task's
 * `effectiveMaxCheckins()`. The pet chosen by `findActivePet` supplies the child's pet xp, level
 * and health, with the child object's own fields used only when there are no pets.
 * `resolvePetDisplayName` and `defaultPetDisplayName` build the shown pet name through layered
 * fallbacks.
 */
package com.lanrarex.child

import org.json.JSONArray
import org.json.JSONObject

/**
 * All members are read-only lists or stateless functions, so callers may use them from anywhere
 * without setup or call order.
 */
object GrowthMeta {

        /**
         * Used only when the child object has no `discover_modules` key or it is JSON null. A
         * present but empty array gives an empty list, not this default.
         */
        val DEFAULT_DISCOVER_MODULES = listOf(
                "focus",
                "adventure",
                "dex",
                "rope_jump",
                "timetable",
                "challenges",
                "health",
                "dino_word",
        )

        /**
         * A level number is the index of its entry, and the first argument is the xp needed to
         * reach it. `levelForXp` keeps the last index whose threshold is met, so thresholds must
         * stay in ascending order or later entries would override earlier ones wrongly.
         */
        val LEVELS = listOf(
                LevelSpec(
                        0,
                        "一颗蛋",
                        "抱抱我，完成一件小事我就会慢慢破壳哦。",
                ),
                LevelSpec(
                        10,
                        "破壳啦",
                        "哇，外面的世界好暖和！快带我去看看吧。",
                ),
                LevelSpec(
                        30,
                        "幼年体",
                        "我已经长出小耳朵啦！今天你完成了什么呀？",
                ),
                LevelSpec(
                        60,
                        "少年体",
                        "听说图鉴里有好多好朋友，带一位出来陪我玩吧！",
                ),
                LevelSpec(
                        120,
                        "成年体",
                        "你好呀老朋友！神秘蛋也解锁啦，一起去看看惊喜吧。",
                ),
                LevelSpec(
                        200,
                        "守护兽",
                        "守护兽达成！我们一起记录每一天的成长闪光吧！",
                ),
        )

        val AVATARS = listOf(
                AvatarPalette(-10777105, -11914713, -865888, "short"),
                AvatarPalette(-1545622, -13751770, -998502, "bun"),
                AvatarPalette(-10964120, -8760784, -733786, "short"),
                AvatarPalette(-6656054, -14406835, -865888, "bob"),
                AvatarPalette(-1535686, -10864098, -535635, "short"),
                AvatarPalette(-11886689, -3562684, -865888, "bob"),
                AvatarPalette(-2529649, -12899808, -733786, "long"),
                AvatarPalette(-12620120, -13949920, -1129830, "glasses"),
                AvatarPalette(-9662642, -14738664, -1459825, "beard"),
                AvatarPalette(-3830979, -6646644, -865888, "bun"),
                AvatarPalette(-10836778, -12965348, -865888, "cap"),
                AvatarPalette(-4882724, -2056134, -535635, "pigtails"),
        )

        val PAT_LINES = listOf(
                "嘿嘿，摸头好舒服呀！",
                "今天也要元气满满哦~",
                "你真棒，我会一直陪着你的！",
                "完成任务就能喂我吃零食啦！",
                "一起加油向下一阶进化吧！",
        )

        /**
         * The species name comes from the item's trimmed name. A null item or blank name falls
         * back to `fallbackSpeciesName`, and if that is blank too, to the built-in name. A
         * non-blank child name is prefixed with "的". Example: childName " 小明 ", item name "  ",
         * fallback "" gives "小明的小团子"; a blank childName gives just "小团子".
         */
        fun defaultPetDisplayName(
                childName: String,
                item: SpeciesItem?,
                fallbackSpeciesName: String = "小团子",
        ): String {
                val speciesName = item?.name
        ?.trim()
        ?.ifEmpty { null }
?: fallbackSpeciesName.trim().ifEmpty { "小团子" }
                val cn = childName.trim()
                return if (cn.isNotEmpty()) "${cn}的$speciesName" else speciesName
        }

        /**
         * `family`, `child`, `child.id`, every task `id` and every catalog `id` are read with
         * `get*` and throw `JSONException` when missing. Every other key is optional and replaced
         * by the default written beside it.
         */
        fun parseChildState(obj: JSONObject): ChildState {
                val family = obj.getJSONObject("family")
                val child = obj.getJSONObject("child")

                // 任务列表
                val tasks = mutableListOf<TaskItem>()
                // A missing or non-array `tasks` value yields an empty array, so the loop simply
                // does nothing. The other list sections below follow the same pattern.
                val taskArr = obj.optJSONArray("tasks") ?: JSONArray()
                for (i in 0 until taskArr.length()) {
                        val t = taskArr.getJSONObject(i)
                        val taskType = t.optString("task_type", "normal")
                        // Defaults are 3 points, 60 seconds and a target of 60. The minimum
                        // difficulty is normalized, so unknown values become "any". `maxPhotos` is
                        // clamped, so 0 becomes 1 and 50 becomes 20.
                        tasks += TaskItem(
                                id = t.getString("id"),
                                emoji = t.optString("emoji", "✨"),
            iconUrl = t.optString("icon_url", ""),
                                label = t.optString("label", "习惯任务"),
                                pts = t.optInt("pts", 3),
                                scope = t.optString("scope", "all"),
                                taskType = taskType,
                                durationSec = t.optInt("duration_sec", 60),
                                targetCount = t.optInt("target_count", 60),
                                minDifficulty = normalizeMinDifficulty(t.optString("min_difficulty", "any")),
                                timerMode = t.optString("timer_mode", "none"),
                                requirePhoto = t.optBoolean("require_photo", false),
                                maxPhotos = t.optInt("max_photos", 1).coerceIn(1, 20),
                        )
                }

                // When `today` is empty, no log is counted toward today below, and only the
                // server-sent count maps are used.
                val today = obj.optString("today", "")

                // 今日已完成 task ID 集合
                val todayDoneIds = mutableSetOf<String>()
                val doneArr = obj.optJSONArray("today_done_ids") ?: JSONArray()
                // Ids sent by the server are kept as-is; the set drops duplicates. The count rule
                // further down can only add ids, never remove them.
                for (i in 0 until doneArr.length()) todayDoneIds += doneArr.getString(i)

                // 今日各任务累计打卡次数（按 task_id，负数按 0 计）
                val todayTaskCounts = mutableMapOf<String, Int>()
                val taskCountsObj = obj.optJSONObject("today_task_counts")
                if (taskCountsObj != null) {
                        val keys = taskCountsObj.keys()
                        while (keys.hasNext()) {
                                val key = keys.next()
                                // Non-numeric values read as 0 and negative values are clamped, so
                                // -2 becomes 0.
                                todayTaskCounts[key] = taskCountsObj.optInt(key, 0).coerceAtLeast(0)
                        }
                }

                // 今日各任务附带 photo 的打卡条数（按 task_id 计）
                val todayPhotoCounts = mutableMapOf<String, Int>()
                val photoCountsObj = obj.optJSONObject("today_photo_counts")
                if (photoCountsObj != null) {
                        val photoKeys = photoCountsObj.keys()
                        while (photoKeys.hasNext()) {
                                val key = photoKeys.next()
                                // Same clamping as the check-in counts, so a bad photo count never
                                // goes below zero.
                                todayPhotoCounts[key] = photoCountsObj.optInt(key, 0).coerceAtLeast(0)
                        }
                }

                // 由今日（checkin_date == today）的日志统计各任务打卡次数与带图条数
                val checkinCountByTaskToday = mutableMapOf<String, Int>()
                // Both maps only see logs dated `today` with a non-empty task id. Logs from other
                // days still go into `logs` but add nothing here.
                val photoCountByTaskToday = mutableMapOf<String, Int>()

                // 打卡日志
                val logs = mutableListOf<CheckinLog>()
                val logArr = obj.optJSONArray("logs") ?: JSONArray()
                for (i in 0 until logArr.length()) {
                        val l = logArr.getJSONObject(i)
                        val tid = l.optString("task_id", "")
                        val checkinDate = l.optString("checkin_date", "")
                        // A blank `log_type` is treated as "checkin", so only rows explicitly
                        // marked "photo" are excluded from check-in counts.
                        val logType = l.optString("log_type", "checkin").takeIf { it.isNotBlank() } ?: "checkin"
                        val hasPhotoRow = l.optBoolean("has_photo", false)
                        if (today.isNotEmpty() && checkinDate == today && tid.isNotEmpty()) {
                                // Photo rows add to the photo count but not the check-in count.
                                // Example: three rows today for t1 (checkin with photo, photo with
                                // photo, checkin without photo) give 2 check-ins and 2 photos.
                                if (logType != "photo") {
                                        checkinCountByTaskToday[tid] = (checkinCountByTaskToday[tid] ?: 0) + 1
                                }
                                if (hasPhotoRow) {
                                        photoCountByTaskToday[tid] = (photoCountByTaskToday[tid] ?: 0) + 1
                                }
                        }
                        // `actualCount` and `actualDuration` are null both when the key is absent
                        // and when it holds JSON null. `aiComment` is empty unless a nested
                        // `ai_review` object exists.
                        logs += CheckinLog(
                                id = l.optString("id", ""),
                                taskId = l.optString("task_id", ""),
                                taskLabel = l.optString("task_label", ""),
                                pts = l.optInt("pts", 0),
                                actualCount = if (l.isNull("actual_count")) null else l.optInt("actual_count"),
                                actualDuration = if (l.isNull("actual_duration")) null
                                else l.optInt("actual_duration"),
                                hasPhoto = l.optBoolean("has_photo", false),
                                photoUrl = l.optString("photo_url", ""),
                                checkinDate = checkinDate,
                                aiReviewComment = l.optJSONObject("ai_review")?.optString("comment", "") ?: "",
                                createdAt = l.optLong("created_at", 0L),
                                logType = logType,
                        )
                }
                // 与 today_task_counts / today_photo_counts 合并，取较大值
                for ((tid, n) in checkinCountByTaskToday) {
                        // Taking the larger value means neither source can lower the other. Server
                        // 1 with logs 3 gives 3, and server 5 with logs 2 gives 5.
                        todayTaskCounts[tid] = maxOf(todayTaskCounts[tid] ?: 0, n)
                }
                for ((tid, p) in photoCountByTaskToday) {
                        todayPhotoCounts[tid] = maxOf(todayPhotoCounts[tid] ?: 0, p)
                }
                // 打卡次数达到上限的任务记为今日已完成
                for (t in tasks) {
                        val n = todayTaskCounts[t.id] ?: 0
                        // A task whose merged count reaches its `effectiveMaxCheckins()` joins the
                        // done set, in addition to any ids the server already listed.
                        if (n >= t.effectiveMaxCheckins()) todayDoneIds += t.id
                }

                // 图鉴目录
                val catalog = mutableListOf<SpeciesItem>()
                // Unlike most fields, a catalog entry without an `id` throws instead of being
                // skipped.
                val catArr = obj.optJSONArray("catalog") ?: JSONArray()
                for (i in 0 until catArr.length()) {
                        val c = catArr.getJSONObject(i)
                        catalog += SpeciesItem(
                                id = c.getString("id"),
                                name = c.optString("name", "伙伴"),
                                color = c.optString("color", "#ec9844"),
                                ear = c.optString("ear", "round"),
                                acc = c.optString("acc", "none"),
                                tail = c.optString("tail", "puff"),
                                mouth = c.optString("mouth", "smile"),
                                base = c.optString("base", "grass"),
                                hint = c.optString("hint", ""),
                                ahoge = c.optInt("ahoge", 0),
                        )
                }

                // 收集品
                val owned = mutableMapOf<String, String>()
                val ownedObj = obj.optJSONObject("owned")
                if (ownedObj != null) {
                        // Each key maps to its value read by `optString`, so a missing value
                        // becomes the empty string.
                        ownedObj.keys().forEach { k -> owned[k] = ownedObj.optString(k, "") }
                }

                val polaroids = mutableListOf<PolaroidItem>()
                // All polaroid fields are optional; a missing `pet_ref` becomes "main".
                val polArr = obj.optJSONArray("polaroids") ?: JSONArray()
                for (i in 0 until polArr.length()) {
                        val p = polArr.getJSONObject(i)
                        polaroids += PolaroidItem(
                                id = p.optString("id", ""),
                                avatarIdx = p.optInt("avatar_idx", 0),
        avatarUrl = p.optString("avatar_url", ""),
                                petRef = p.optString("pet_ref", "main"),
                                petName = p.optString("pet_name", ""),
                                petLv = p.optInt("pet_lv", 0),
                                photoDate = p.optString("photo_date", ""),
                                note = p.optString("note", ""),
                                aiCaption = p.optString("ai_caption", ""),
                        )
                }

                // ChildPets
                val childPets = mutableListOf<ChildPet>()
                val petArr = obj.optJSONArray("pets") ?: JSONArray()
                for (i in 0 until petArr.length()) {
                        val p = petArr.getJSONObject(i)
                        // When `level` is absent it is derived from xp, so xp 35 gives level 2. A
                        // blank health value falls back to "normal".
                        childPets += ChildPet(
                                id = p.optString("id", ""),
                                childId = p.optString("child_id", ""),
                                speciesId = p.optString("species_id", "b0"),
                                petName = p.optString("pet_name", ""),
                                isCustomName = p.optBoolean("is_custom_name", false),
                                isActive = p.optBoolean("is_active", false),
                                petHealth = p.optString("pet_health", "normal").ifBlank { "normal" },
                                healProgress = p.optInt("heal_progress", 0),
                                healTarget = p.optInt("heal_target", 0),
                                xp = p.optInt("xp", 0),
                                level = p.optInt("level", levelForXp(p.optInt("xp", 0))),
                                adoptedDate = p.optString("adopted_date", ""),
                                createdAt = p.optLong("created_at", 0L),
                        )
                }

                val activePetId = child.optString("active_pet_id", "")
                // The active pet is chosen from the parsed pets even when `active_pet_id` is
                // empty, and is null only when there are no pets.
                val activePet = findActivePet(childPets, activePetId)

                // A non-empty `active_companion` string wins. Otherwise, including when the field
                // is null or empty, the active pet's species id is used, and the result is null if
                // there is no pet.
                val activeCompanion =
                        if (!child.isNull("active_companion")) {
                                child.optString("active_companion", "").takeIf { it.isNotEmpty() }
                                        ?: activePet?.speciesId
                        } else activePet?.speciesId

                // The active pet's xp, level and health values override the child object's fields,
                // while a non-empty child `pet_name` overrides the pet's name. `needsStarterPet`
                // defaults to whether the pets list is empty. Age is clamped to 3..14, so 2
                // becomes 3. Owned groups are clamped to 0..20 and the chat nudge to 2..20.
                return ChildState(
                        today = obj.optString("today", ""),
                        family = FamilyInfo(
                                id = family.optString("id", ""),
                                name = family.optString("name", "我的家"),
                                familyCode = family.optString("family_code", ""),
                        ),
                        child = ChildInfo(
                                id = child.getString("id"),
                                name = child.optString("name", "小朋友"),
                                avatarIdx = child.optInt("avatar_idx", 0),
                                avatarUrl = child.optString("avatar_url", ""),
                                petName = child.optString("pet_name", "").takeIf { it.isNotEmpty() }
                                        ?: activePet?.petName.orEmpty(),
                                xp = child.optInt("xp", 0),
                                activePetXp = activePet?.xp ?: child.optInt("active_pet_xp", 0),
                                level = activePet?.level
                                        ?: child.optInt("level", levelForXp(child.optInt("active_pet_xp", 0))),
                                coupons = child.optInt("coupons", 0),
                                activeCompanion = activeCompanion,
                                activePetId = activePetId.ifEmpty { activePet?.id.orEmpty() },
                                needsStarterPet = child.optBoolean("needs_starter_pet", childPets.isEmpty()),
                                muted = child.optBoolean("muted", false),
                                petHealth = activePet?.petHealth ?: child.optString("pet_health", "normal"),
                                healProgress = activePet?.healProgress ?: child.optInt("heal_progress", 0),
                                healTarget = activePet?.healTarget ?: child.optInt("heal_target", 0),
                                age = child.optInt("age", 7).coerceIn(3, 14),
                                quizDifficulty = child.optString("quiz_difficulty", "normal").ifBlank { "normal" },
                discoverModules = if (child.has("discover_modules") && !child.isNull("discover_modules")) {
                    // If `discover_modules` is present but not an array, `arr` is null and the
                    // result is an empty list rather than the default.
                    val arr = child.optJSONArray("discover_modules")
                    mutableListOf<String>().also { out ->
                        if (arr != null) {
                            for (j in 0 until arr.length()) {
                                // Entries are trimmed and lowercased, with blanks and repeats
                                // dropped and first-seen order kept. Example: [" Focus ", "focus",
                                // "", "DEX"] gives ["focus", "dex"].
                                val mid = arr.optString(j, "").trim().lowercase()
                                if (mid.isNotEmpty() && mid !in out) out += mid
                            }
                        }
                    }
                } else DEFAULT_DISCOVER_MODULES,
                healthMetrics = if (child.has("health_metrics") && !child.isNull("health_metrics")) {
                    // A present, non-null value is handed to `HealthMeta.parseMetricsArray`. An
                    // absent or null one uses the shared defaults.
                    HealthMeta.INSTANCE.parseMetricsArray(child.optJSONArray("health_metrics"))
                } else {
                    HealthMeta.INSTANCE.getDEFAULT_CHILD_METRICS()
                },
                                maxOwnedGroups = child.optInt("max_owned_groups", 3).coerceIn(0, 20),
                                unreadLetters = child.optInt("unread_letters", 0),
                                unreadChat = child.optInt("unread_chat", 0),
                                pendingFriendRequests = child.optInt("pending_friend_requests", 0),
                                adventureXpToday = child.optInt("adventure_xp_today", 0),
                                adventureXpLimit = child.optInt("adventure_xp_limit", 10),
                                // 各难度通关次数；字段缺失时为空
                                adventureWinsByDiff = mutableMapOf<String, Int>().also { m ->
                                        child.optJSONObject("adventure_wins_by_diff")?.let { o ->
                                                for (k in listOf("easy", "normal", "hard")) {
                                                        // Only these three keys are read, each clamped at
                                                        // zero. A missing object leaves the map empty, while
                                                        // a present object always fills all three keys.
                                                        m[k] = o.optInt(k, 0).coerceAtLeast(0)
                                                }
                                        }
                                },
                                equippedBadge = run {
                                        // No badge is equipped when the object is missing, or when
                                        // its id or name is blank after trimming.
                                        val eb = child.optJSONObject("equipped_badge") ?: return@run null
                                        val bid = eb.optString("id", "").trim()
                                        val bname = eb.optString("badge_name", "").trim()
                                        if (bid.isEmpty() || bname.isEmpty()) return@run null
                                        // A blank emoji falls back to the medal, and the tier
                                        // string is passed through
                                        // `ChallengeMeta.normalizeBadgeTier`.
                                        EquippedBadge(
                                                id = bid,
                                                challengeId = eb.optString("challenge_id", ""),
                                                badgeName = bname,
                                                badgeEmoji = eb.optString("badge_emoji", "🏅").ifBlank { "🏅" },
                                                badgeTier = ChallengeMeta.INSTANCE.normalizeBadgeTier(eb.optString("badge_tier", "gold")),
                                                targetDays = eb.optInt("target_days", 1),
                                                taskLabel = eb.optString("task_label", ""),
                                                completedDate = eb.optString("completed_date", ""),
                                        )
                                },
                                badgeCount = child.optInt("badge_count", 0),
                                petChatEnabled = child.optBoolean("pet_chat_enabled", true),
                                petChatNudgeAfter = child.optInt("pet_chat_nudge_after", PetChatBoundary.DEFAULT_NUDGE_AFTER).coerceIn(2, 20),
                                petChatSleepStart = child.optString("pet_chat_sleep_start", PetChatBoundary.DEFAULT_SLEEP_START).ifBlank { PetChatBoundary.DEFAULT_SLEEP_START },
                                petChatStreak = child.optInt("pet_chat_streak", 0).coerceAtLeast(0),
                        ),
                        childCount = obj.optInt("child_count", 1),
                        tasks = tasks,
                        todayDoneIds = todayDoneIds,
                        todayTaskCounts = todayTaskCounts,
                        todayPhotoCounts = todayPhotoCounts,
                        logs = logs,
                        catalog = catalog,
                        owned = owned,
                        polaroids = polaroids,
                        pets = childPets,
                        activeChallenges = ChallengeMeta.INSTANCE.parseChallengeArray(obj.optJSONArray("active_challenges")),
                        availableChallengeCount = obj.optInt("available_challenge_count", 0).coerceAtLeast(0),
                )
        }

        /**
         * 选取当前宠物：优先 isActive 的宠物，其次 id 与 [activePetId] 相同的宠物，否则取第一个。
         */
        fun findActivePet(pets: List<ChildPet>, activePetId: String = ""): ChildPet? {
                // An active flag beats a matching id. With pets A (id "a", inactive) and B (id
                // "b", active) and `activePetId` "a", B is picked. A blank id skips the id match,
                // and an empty list gives null.
                return pets.find { it.isActive }
                                ?: pets.find { activePetId.isNotBlank() && it.id == activePetId }
                                ?: pets.firstOrNull()
        }

        /** 探险难度档次：easy 1、normal 2、hard 3，其余为 0。 */
        fun adventureDiffRank(raw: String?): Int = when (normalizeMinDifficulty(raw)) {
        "easy" -> 1
        "normal" -> 2
        "hard" -> 3
        else -> 0
        }

/** 规范化任务「最低探险难度门槛」：any / easy / normal / hard（other → any） */
fun normalizeMinDifficulty(raw: String?): String = when (raw?.trim()?.lowercase()) {
 "easy", "normal", "hard" -> raw!!.trim().lowercase()
 else -> "any"
}

        /**
         * The fold keeps the index of the last level whose threshold is at or below xp. Example:
         * xp 119 gives 3, xp 120 gives 4, negative xp gives 0 and anything from 200 up gives 5.
         */
        fun levelForXp(xp: Int): Int = LEVELS.withIndex().fold(0) { current, item ->
                if (xp >= item.value.xp) item.index else current
        }

        /** 展示用宠物昵称：优先当前宠物实例昵称，其次 child.petName，再回退图鉴物种名 */
        fun resolvePetDisplayName(
                child: ChildInfo,
                catalog: List<SpeciesItem> = emptyList(),
                pet: ChildPet? = null,
        ): String {
                // The egg placeholder appears only when a starter pet is still needed and no pet
                // was passed in. A passed pet skips this check.
                if (child.needsStarterPet && pet == null) return "🥚 待领养初始宠物蛋"
                val fromActive = pet?.petName?.trim().orEmpty()
                if (fromActive.isNotEmpty()) return fromActive
                val fromChild = child.petName.trim()
                if (fromChild.isNotEmpty()) return fromChild
                // The species id comes from the pet when given, otherwise from the child's active
                // companion. If it is null or matches no catalog entry, `sp` is null and the
                // default name path is used.
                val sid = pet?.speciesId ?: child.activeCompanion
                val sp = catalog.firstOrNull { it.id == sid }
                // The first catalog entry's non-blank name serves as the species fallback, so an
                // unmatched pet gets that name rather than the built-in one.
                val fallbackSpeciesName = catalog.firstOrNull()
        ?.name
        ?.takeIf { it.isNotBlank() }
?: "小团子"
                // Example: child "小明" with no pet name, species not found and first catalog name
                // "小狐" gives "小明的小狐".
                return defaultPetDisplayName(child.name, sp, fallbackSpeciesName)
        }
}

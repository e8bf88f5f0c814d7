/*
 * Turns server JSON into the app's social model objects and draws a string into a QR bitmap.
 * parseOverview is the main entry point: it builds the self info, friend list, chat groups and
 * friend requests, using parseRequests and parseGroupItem for the nested arrays. parseGroupItem,
 * parseLookup and parseMessages are public and can also be called alone on single objects or
 * arrays. Every missing key falls back to a fixed default, but an array element that is not a JSON
 * object makes getJSONObject throw a JSONException, which reaches the caller.
 */
package com.lanrarex.child

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.EncodeHintType
import org.json.JSONArray
import org.json.JSONObject

object SocialParser {
    /**
     * Returns a size-by-size bitmap, or null when the content is blank or anything in the drawing
     * block throws.
     */
    fun generateQrBitmap(content: String, size: Int = 520): Bitmap? {
        // A blank or whitespace-only string never reaches the encoder.
        if (content.isBlank()) return null
        return try {
            // The UTF-8 charset hint lets non-ASCII text such as the default Chinese labels be
            // encoded, and MARGIN asks ZXing for a two-module quiet zone.
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 2
            )
            // The same size is passed as both dimensions, so the square pixel array below matches
            // the matrix's bounds.
            val matrix = com.google.zxing.qrcode.QRCodeWriter().encode(content, com.google.zxing.BarcodeFormat.QR_CODE, size, size, hints)
            // Row-major ARGB buffer, one Int per pixel, as the createBitmap overload below expects
            // with the width as its stride.
            val pixels = IntArray(size * size)
            val fg = Color.parseColor("#233128")
            val bg = Color.WHITE
            for (y in 0 until size) {
                // Start of row y in the flat array, e.g. size 520 and y = 2 gives 1040, so x = 3
                // lands at 1043.
                val offset = y * size
                for (x in 0 until size) {
                    // The matrix is read as [x, y]: true cells take the dark foreground colour and
                    // false cells take white.
                    pixels[offset + x] = if (matrix[x, y]) fg else bg
                }
            }
            // ARGB_8888 keeps the exact colours written into the array.
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Builds the full social overview from one response object, parsing sections in order and then
     * deriving the group quota fields.
     */
    fun parseOverview(obj: JSONObject): SocialOverview {
        // A missing "self" object becomes an empty one, so every self field takes its default
        // instead of throwing.
        val selfObj = obj.optJSONObject("self") ?: JSONObject()
        val self = SocialSelfInfo(
            id = selfObj.optString("id", ""),
            name = selfObj.optString("name", "小朋友"),
            username = selfObj.optString("username", ""),
            friendCode = selfObj.optString("friend_code", ""),
            qrPayload = selfObj.optString("qr_payload", ""),
            avatarIdx = selfObj.optInt("avatar_idx", 0),
            avatarUrl = selfObj.optString("avatar_url", "")
        )
        val groups = mutableListOf<String>()
        val groupArr = obj.optJSONArray("groups") ?: JSONArray()
        // Each element is read with getString, so group labels keep the server's order, duplicates
        // included.
        for (i in 0 until groupArr.length()) groups.add(groupArr.getString(i))
        // Only an absent or empty "groups" array gets the two built-in labels, so the list is
        // never empty.
        if (groups.isEmpty()) {
            groups.add("家庭")
            groups.add("朋友")
        }
        val friends = mutableListOf<FriendItem>()
        // Friends are built in array order and keep the server's sort.
        val friendArr = obj.optJSONArray("friends") ?: JSONArray()
        for (i in 0 until friendArr.length()) {
            val f = friendArr.getJSONObject(i)
            friends.add(
                FriendItem(
                    peerType = f.optString("peer_type", "child"),
                    peerId = f.optString("peer_id", ""),
                    name = f.optString("name", "好友"),
                    roleLabel = f.optString("role_label", ""),
                    groupName = f.optString("group_name", "朋友"),
                    isFamily = f.optBoolean("is_family", false),
                    avatarIdx = f.optInt("avatar_idx", 0),
                    avatarUrl = f.optString("avatar_url", ""),
                    petName = f.optString("pet_name", ""),
                    activeCompanion = f.optString("active_companion", ""),
                    petLevel = f.optInt("pet_level", 0),
                    unreadCount = f.optInt("unread_count", 0),
                    lastMessage = f.optString("last_message", ""),
                    lastMessageAt = f.optLong("last_message_at", 0L),
                    isOnline = f.optBoolean("is_online", false),
                    lastActiveAt = f.optLong("last_active_at", 0L)
                )
            )
        }
        val chatGroups = mutableListOf<ChatGroupItem>()
        val chatGroupArr = obj.optJSONArray("chat_groups") ?: JSONArray()
        for (i in 0 until chatGroupArr.length()) {
            chatGroups.add(parseGroupItem(chatGroupArr.getJSONObject(i)))
        }
        val incoming = parseRequests(obj.optJSONArray("incoming_requests") ?: JSONArray())
        val outgoing = parseRequests(obj.optJSONArray("outgoing_requests") ?: JSONArray())
        // Used only when the server omits owned_group_count: it counts groups that are deletable
        // and not the family default, e.g. four groups with one family default and one undeletable
        // gives 2.
        val ownedCountFallback = chatGroups.count { !it.isFamilyDefault && it.canDelete }
        // Missing means 3, and values are clamped to 0..20, so 25 becomes 20 and -1 becomes 0.
        val maxOwnedGroups = obj.optInt("max_owned_groups", 3).coerceIn(0, 20)
        // A negative count from the server is raised to 0, and no upper clamp against
        // maxOwnedGroups is applied here.
        val ownedGroupCount = obj.optInt("owned_group_count", ownedCountFallback).coerceAtLeast(0)
        return SocialOverview(
            self = self,
            groups = groups,
            friends = friends,
            chatGroups = chatGroups,
            incomingRequests = incoming,
            outgoingRequests = outgoing,
            maxOwnedGroups = maxOwnedGroups,
            ownedGroupCount = ownedGroupCount
        )
    }

    /**
     * Shared by incoming and outgoing requests, since both arrays use the same per-item keys. An
     * empty array gives an empty list.
     */
    private fun parseRequests(arr: JSONArray): List<FriendRequestItem> {
        val out = mutableListOf<FriendRequestItem>()
        for (i in 0 until arr.length()) {
            val r = arr.getJSONObject(i)
            out.add(
                FriendRequestItem(
                    id = r.optString("id", ""),
                    fromChildId = r.optString("from_child_id", ""),
                    toChildId = r.optString("to_child_id", ""),
                    name = r.optString("name", "小伙伴"),
                    username = r.optString("username", ""),
                    avatarIdx = r.optInt("avatar_idx", 0),
                    avatarUrl = r.optString("avatar_url", ""),
                    petName = r.optString("pet_name", ""),
                    activeCompanion = r.optString("active_companion", ""),
                    petLevel = r.optInt("pet_level", 0),
                    message = r.optString("message", ""),
                    status = r.optString("status", "pending"),
                    createdAt = r.optLong("created_at", 0L)
                )
            )
        }
        return out
    }

    /**
     * Parses one chat group with its member list. It is public so a single group object can be
     * parsed outside the overview.
     */
    fun parseGroupItem(g: JSONObject): ChatGroupItem {
        val members = mutableListOf<ChatGroupMemberItem>()
        val memberArr = g.optJSONArray("members") ?: JSONArray()
        for (j in 0 until memberArr.length()) {
            val m = memberArr.getJSONObject(j)
            members.add(
                ChatGroupMemberItem(
                    memberType = m.optString("member_type", "child"),
                    memberId = m.optString("member_id", ""),
                    name = m.optString("name", "成员"),
                    roleLabel = m.optString("role_label", ""),
                    avatarIdx = m.optInt("avatar_idx", 0),
                    avatarUrl = m.optString("avatar_url", ""),
                    role = m.optString("role", "member"),
                    isOnline = m.optBoolean("is_online", false),
                    lastActiveAt = m.optLong("last_active_at", 0L)
                )
            )
        }
        // member_count falls back to the number of parsed members, so a group with three member
        // objects and no count reports 3.
        return ChatGroupItem(
            id = g.optString("id", ""),
            name = g.optString("name", "群聊"),
            isFamilyDefault = g.optBoolean("is_family_default", false),
            canDelete = g.optBoolean("can_delete", false),
            memberCount = g.optInt("member_count", members.size),
            membersPreview = g.optString("members_preview", ""),
            unreadCount = g.optInt("unread_count", 0),
            lastMessage = g.optString("last_message", ""),
            lastMessageAt = g.optLong("last_message_at", 0L),
            members = members
        )
    }

    /**
     * Maps one lookup result, and relation_status defaults to "none" when the key is absent.
     */
    fun parseLookup(obj: JSONObject): FriendLookupCandidate {
        return FriendLookupCandidate(
            childId = obj.optString("child_id", ""),
            name = obj.optString("name", ""),
            username = obj.optString("username", ""),
            avatarIdx = obj.optInt("avatar_idx", 0),
            avatarUrl = obj.optString("avatar_url", ""),
            petName = obj.optString("pet_name", ""),
            activeCompanion = obj.optString("active_companion", ""),
            petLevel = obj.optInt("pet_level", 0),
            relationStatus = obj.optString("relation_status", "none")
        )
    }

    /**
     * Converts a message array in order. msg_type defaults to "text" and sender and receiver types
     * default to "child" when missing.
     */
    fun parseMessages(arr: JSONArray): List<ChatMessageItem> {
        val out = mutableListOf<ChatMessageItem>()
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            out.add(
                ChatMessageItem(
                    id = m.optString("id", ""),
                    senderType = m.optString("sender_type", "child"),
                    senderId = m.optString("sender_id", ""),
                    senderName = m.optString("sender_name", ""),
                    senderAvatarIdx = m.optInt("sender_avatar_idx", 0),
                    senderAvatarUrl = m.optString("sender_avatar_url", ""),
                    receiverType = m.optString("receiver_type", "child"),
                    receiverId = m.optString("receiver_id", ""),
                    isSelf = m.optBoolean("is_self", false),
                    msgType = m.optString("msg_type", "text"),
                    text = m.optString("text", ""),
                    mediaUrl = m.optString("media_url", ""),
                    durationSec = m.optInt("duration_sec", 0),
                    isRead = m.optBoolean("is_read", false),
                    createdAt = m.optLong("created_at", 0L)
                )
            )
        }
        return out
    }
}

/*
 * Checks that SocialParser turns server JSON into the app's social models. parseOverview fills in
 * defaults for missing fields, clamps counts, and derives counts the server leaves out.
 * parseMessages keeps the array order and defaults the types. generateQrBitmap is tested by
 * decoding its pixels back with ZXing's QR reader. Robolectric supplies Bitmap and Color.
 */
package com.lanrarex.child

import android.graphics.Color
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocialParserTest {

    @Test
    fun parsesOverview() {
        val o = SocialParser.parseOverview(JSONObject("""
            {"self": {"id": "c1", "name": "小明", "username": "xiaoming", "friend_code": "K7M9P2XQ",
                      "qr_payload": "lanrarex://friend/K7M9P2XQ", "avatar_idx": 0},
             "groups": ["家庭", "朋友"],
             "friends": [
               {"peer_type": "parent", "peer_id": "p1", "name": "王芳", "role_label": "妈妈", "group_name": "家庭",
                "is_family": true, "unread_count": 1, "last_message": "放学记得多喝水哦", "last_message_at": 1700000000000},
               {"peer_id": "c3", "name": "朵朵", "pet_level": 3, "is_online": true}
             ],
             "chat_groups": [
               {"id": "g-f1", "name": "小明家", "is_family_default": true, "member_count": 4},
               {"id": "g1", "name": "周末踢球队", "can_delete": true, "unread_count": 2,
                "members": [{"member_id": "c1", "name": "小明", "role": "owner"}, {"member_id": "c3"}]}
             ],
             "incoming_requests": [{"id": "fr1", "from_child_id": "c2", "to_child_id": "c1", "name": "小红", "message": "加个好友吧"}],
             "max_owned_groups": 5}
        """))

        // The last field is absent from the JSON and comes out as an empty string.
        assertEquals(SocialSelfInfo("c1", "小明", "xiaoming", "K7M9P2XQ", "lanrarex://friend/K7M9P2XQ", 0, ""), o.self)
        assertEquals(listOf("家庭", "朋友"), o.groups)
        // Each friend sits under one of the listed groups; a friend without group_name goes under 朋友.
        assertEquals(listOf("家庭", "朋友"), o.friends.map { it.groupName })
        // Fields missing from the first friend parse as 0, an empty string or false.
        assertEquals(FriendItem("parent", "p1", "王芳", "妈妈", "家庭", true, 0, "", "", "", 0, 1, "放学记得多喝水哦",
            1700000000000L, false, 0L), o.friends[0])
        // A friend without peer_type is treated as "child".
        assertEquals(listOf("child", "c3", "朵朵"), o.friends[1].let { listOf(it.peerType, it.peerId, it.name) })

        assertEquals(listOf("g-f1", "g1"), o.chatGroups.map { it.id })
        // member_count falls back to the parsed members.
        assertEquals(listOf(4, 2), o.chatGroups.map { it.memberCount })
        val members = o.chatGroups[1].members
        assertEquals(listOf("owner", "member"), members.map { it.role })
        // A member without role becomes "member", and one without a name becomes "成员".
        assertEquals(listOf("小明", "成员"), members.map { it.name })

        val req = o.incomingRequests.single()
        // A request without status is "pending".
        assertEquals(listOf("fr1", "c2", "小红", "加个好友吧", "pending"), listOf(req.id, req.fromChildId, req.name, req.message, req.status))
        assertEquals(emptyList<FriendRequestItem>(), o.outgoingRequests)

        assertEquals(5, o.maxOwnedGroups)
        // Without owned_group_count: the deletable, non-family groups.
        assertEquals(1, o.ownedGroupCount)
    }

    @Test
    fun overviewDefaultsClampsAndErrors() {
        // An empty object still gives the default groups, the default name, a group limit of 3 and
        // an owned count of 0.
        val empty = SocialParser.parseOverview(JSONObject("{}"))
        assertEquals(listOf("家庭", "朋友"), empty.groups)
        assertEquals("小朋友", empty.self.name)
        assertEquals(listOf(3, 0), listOf(empty.maxOwnedGroups, empty.ownedGroupCount))

        // An empty groups list is replaced by the defaults, 25 is clamped to 20 and −1 to 0.
        val clamped = SocialParser.parseOverview(JSONObject("""{"groups": [], "max_owned_groups": 25, "owned_group_count": -1,
            "friends": [{}], "outgoing_requests": [{"to_child_id": "c3"}]}"""))
        assertEquals(listOf("家庭", "朋友"), clamped.groups)
        assertEquals(listOf(20, 0), listOf(clamped.maxOwnedGroups, clamped.ownedGroupCount))
        // An empty friend object gets the name 好友 and the group 朋友; an outgoing request without a
        // name gets 小伙伴.
        assertEquals(listOf("好友", "朋友"), listOf(clamped.friends[0].name, clamped.friends[0].groupName))
        assertEquals(listOf("小伙伴", "pending"), listOf(clamped.outgoingRequests[0].name, clamped.outgoingRequests[0].status))

        // A friend entry that is not an object is an error, not a skip.
        assertThrows(JSONException::class.java) { SocialParser.parseOverview(JSONObject("""{"friends": ["c3"]}""")) }
    }

    @Test
    fun parsesMessagesInOrder() {
        val msgs = SocialParser.parseMessages(JSONArray("""[
            {"id": "m1", "sender_type": "parent", "sender_id": "p1", "sender_name": "妈妈", "receiver_id": "c1",
             "text": "放学记得多喝水哦", "is_read": true, "created_at": 100},
            {"id": "m2", "sender_id": "c1", "receiver_type": "group", "receiver_id": "g1", "is_self": true,
             "msg_type": "voice", "media_url": "/media/v1.wav", "duration_sec": 4, "created_at": 200}
        ]"""))
        assertEquals(listOf("m1", "m2"), msgs.map { it.id })
        val m1 = msgs[0]
        // m1 has no receiver_type or msg_type, so they default to "child" and "text".
        assertEquals(listOf("parent", "child", "text", "放学记得多喝水哦"), listOf(m1.senderType, m1.receiverType, m1.msgType, m1.text))
        assertEquals(true, m1.isRead)
        val m2 = msgs[1]
        // m2 has no sender_type and is read as "child".
        assertEquals(listOf("child", "group", "voice", "/media/v1.wav"), listOf(m2.senderType, m2.receiverType, m2.msgType, m2.mediaUrl))
        assertEquals(listOf(4L, 200L), listOf(m2.durationSec.toLong(), m2.createdAt))
        assertEquals(true, m2.isSelf)
    }

    @Test
    fun qrBitmapDecodesBackToItsContent() {
        val content = "lanrarex://friend/K7M9P2XQ?name=小明"
        // A size of 240 gives a 240×240 bitmap of exactly two colours, white and the dark module
        // colour.
        val bmp = SocialParser.generateQrBitmap(content, 240)!!
        assertEquals(listOf(240, 240), listOf(bmp.width, bmp.height))
        val pixels = IntArray(240 * 240)
        bmp.getPixels(pixels, 0, 240, 0, 0, 240, 240)
        assertEquals(setOf(Color.WHITE, Color.parseColor("#233128")), pixels.toSet())

        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(240, 240, pixels)))
        // The UTF-8 hint lets the Chinese name in the query decode back unchanged.
        val decoded = QRCodeReader().decode(image, mapOf(DecodeHintType.CHARACTER_SET to "UTF-8"))
        assertEquals(content, decoded.text)

        // Blank content gives null rather than a bitmap, here with the default size.
        assertNull(SocialParser.generateQrBitmap("  "))
    }
}

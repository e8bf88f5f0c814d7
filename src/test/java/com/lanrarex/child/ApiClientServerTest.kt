/*
 * Sends requests through the app's ApiClient straight to the test server, with no screen involved.
 * The tests cover loading the child's state, a request with no token, and a pet rename that must
 * show in both the reply and the next load. `call` makes a fresh client for each request, waits on
 * the main looper until the callback fires, then shuts the client down.
 */
package com.lanrarex.child

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientServerTest : ServerTest() {

    /**
     * Formatted with Locale.US so the date always has ASCII digits; the state's `today` must match
     * it exactly.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** One call through the app's ApiClient, waiting on the main looper for its callback. */
    private fun call(method: String, path: String, body: JSONObject? = null): ApiClient.ApiResult {
        val api = ApiClient(context())
        var result: ApiClient.ApiResult? = null
        // The callback runs on the main looper, so `waitFor` has to keep driving the looper until
        // `result` is set. The client is shut down only after that.
        api.request(method, path, body) { result = it }
        waitFor { result != null }
        api.shutdown()
        return result!!
    }

    private fun loadState() = call("GET", "/api/child/state?date=$today")

    @Test
    fun loadsTheChildStateAsTheDexScreenDoes() {
        loginChild("xiaoming", "xm1234")
        val res = loadState()
        // The server's error is passed as the assertion message, so a failed load shows why.
        assertTrue(res.error, res.ok)
        assertEquals(200, res.status)

        val state = GrowthMeta.parseChildState(res.json!!)
        assertEquals(today, state.today)
        assertEquals("c1", state.child.id)
        assertEquals("小明", state.child.name)
        assertEquals("小明家", state.family.name)
        // Family tasks for everyone plus xiaoming's own; not xiaohong's t8 or the other family's.
        assertEquals(listOf("t1", "t2", "t3", "t4", "t5", "t6", "t7"), state.tasks.map { it.id })
        assertEquals("认真刷牙", state.tasks[0].label)
        assertTrue(state.todayDoneIds.contains("t1"))
        // The active pet 豆豆 (xp 180) gives the level.
        assertEquals("pet1", state.child.activePetId)
        assertEquals(4, state.child.level)
    }

    @Test
    fun aCallWithoutTokenIsRefused() {
        ServerPrefs.clearChildToken(context())
        val res = loadState()
        assertEquals(false, res.ok)
        assertEquals(401, res.status)
        // A 401 reaches the caller as a user-facing expired-login message, not as a raw status
        // text.
        assertEquals("登录已过期，请重新登录", res.error)
    }

    @Test
    fun renamingAPetIsSeenInTheNextState() {
        loginChild("xiaoming", "xm1234")
        val res = call("PATCH", "/api/child/pet-name", JSONObject().put("petId", "pet2").put("petName", "云朵"))
        assertTrue(res.error, res.ok)
        // The reply carries the new state, as DexActivity redraws from it.
        val fromReply = GrowthMeta.parseChildState(res.json!!.getJSONObject("state"))
        assertEquals("云朵", fromReply.pets.single { it.id == "pet2" }.petName)

        // A separate GET proves the rename was stored and not just echoed; pet1 keeping its name
        // shows that only pet2 changed.
        val next = GrowthMeta.parseChildState(loadState().json!!)
        val pet2 = next.pets.single { it.id == "pet2" }
        assertEquals("云朵", pet2.petName)
        assertEquals(true, pet2.isCustomName)
        assertEquals("豆豆", next.pets.single { it.id == "pet1" }.petName)
    }
}

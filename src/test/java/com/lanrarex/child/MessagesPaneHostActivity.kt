package com.lanrarex.child

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lanrarex.child.databinding.ActivityFriendsBinding

/**
 * Test host for the messages tab, built like FriendsActivity does it, which cannot be built yet
 * (it names QrScanActivity, still left out of the build). Picker and permission callbacks are no-ops.
 */
class MessagesPaneHostActivity : AppCompatActivity() {
    lateinit var controller: ChildMessagesTabController

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_LanraRexChild)
        super.onCreate(savedInstanceState)
        val binding = ActivityFriendsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        controller = ChildMessagesTabController(this, binding.messagesPane, ApiClient(this), NativeSoundEngine(this),
            {}, {}, {}, {}, {})
        controller.openInitialMode("chat")
    }

    override fun onResume() {
        super.onResume()
        controller.setTabActive(true)
    }

    override fun onPause() {
        controller.setTabActive(false)
        super.onPause()
    }

    override fun onDestroy() {
        controller.onDestroy()
        super.onDestroy()
    }
}

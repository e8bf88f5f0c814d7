package com.lanrarex.child

import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lanrarex.child.databinding.ActivityMailboxBinding

/**
 * Hosts the mailbox screen, hands letter loading and composing to ChildMailboxPaneController, and
 * returns RESULT_OK to the caller once any mail state changes.
 */
class MailboxActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMailboxBinding
    private lateinit var api: ApiClient
    private lateinit var sound: NativeSoundEngine
    private lateinit var controller: ChildMailboxPaneController
    /**
     * Set only by the controller's state-change callback and read when the back button finishes
     * the activity.
     */
    private var hasChangedState = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMailboxBinding.inflate(layoutInflater)
        setContentView(binding.root)
        api = ApiClient(this)
        sound = NativeSoundEngine(this)

        // The callback sets RESULT_OK right away, so the result stands even if the activity
        // finishes without the back button.
        controller = ChildMailboxPaneController(this, binding.mailboxPane, api, sound, onStateDirty = {
            hasChangedState = true
            setResult(android.app.Activity.RESULT_OK)
        })

        binding.btnMailBack.setOnClickListener(MailboxClickListener(this, 0))

        binding.btnWriteLetter.setOnClickListener(MailboxClickListener(this, 1))

        applyResponsiveLayout()
        // Letters load only after the controller, the listeners and the layout are in place.
        controller.loadLetters()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyResponsiveLayout()
        // On a handled configuration change the activity is not recreated, so the pane is redrawn
        // with rerenderCached rather than loadLetters.
        controller.rerenderCached()
    }

    // Centers the top bar and mailbox pane with a max width chosen per screen class.
    private fun applyResponsiveLayout() {
        val metrics = ResponsiveUi.metrics(this)
        val maxContentWidth = when {
            metrics.isDesktopSplit -> 1040
            metrics.isTablet -> 740
            else -> 1200
        }
        ResponsiveUi.applyCenteredMaxWidth(this, binding.mailTopBar, maxContentWidth, 28)
        ResponsiveUi.applyCenteredMaxWidth(this, binding.mailboxPane.root, maxContentWidth, 28)
    }

    companion object {
        @JvmStatic
        fun onBackClick(host: MailboxActivity, view: android.view.View?) {
            if (host.hasChangedState) {
                host.setResult(android.app.Activity.RESULT_OK)
            }
            host.finish()
        }

        @JvmStatic
        fun onWriteLetterClick(host: MailboxActivity, view: android.view.View?) {
            host.sound.playPat()
            host.controller.showComposeDialog()
        }
    }

    override fun onDestroy() {
        // Releases the sound engine and API client built in onCreate before the superclass tears
        // down.
        sound.release()
        api.shutdown()
        super.onDestroy()
    }
}

/*
 * Forwards whatever intent started the app to FlutterActivity, then closes itself. onCreate logs
 * the incoming intent through handleIntent, which calls launchApplication. That method builds the
 * forwarded intent, starts it, passes the same intent to LaunchRequestDispatcher, and finishes
 * with a fade. A notification tap that carries a push payload but no data URI is rebuilt as a VIEW
 * intent from that payload.
 */
package com.veldevex.meetingclient.ui.activities

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.veldevex.meetingclient.R
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.config.BuildConfiguration
import com.veldevex.meetingclient.launch.LaunchRequestDispatcher
import com.telvovia.commonlib.utils.Log

import org.json.JSONObject

class LaunchActivity : AppActivity<LaunchActivity>() {

    companion object {
        private val LOGGER = Log.Logger(LaunchActivity::class.java)
    }

    /**
     * Returns null, so this property supplies no transition animations; the exit fade is set in
     * launchApplication instead.
     */
    override val transitionAnimations: TransitionAnimations? get() {
        return null
    }

    /*
     * Overrides
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        //
        // Handle the intent this activity was started with
        //

        handleIntent(intent)
    }

    /*
     * Privates
     */

    private fun handleIntent(intent: Intent?) {

        LOGGER.d("Intent action: " + (if (intent != null) intent.action else "NULL"))
        LOGGER.d("Intent type: " + (if (intent != null) intent.type else "NULL"))
        LOGGER.d("Intent data: " + (if (intent != null) intent.data else "NULL"))
        LOGGER.d("Intent extras: " + (if (intent != null) intent.extras else "NULL"))

        //
        // Launch application
        //

        launchApplication()
    }

    /**
     * Reads the activity's own intent property, not the parameter handed to handleIntent.
     */
    private fun launchApplication() {

        var newIntent: Intent
        if (intent != null) {

            val data = intent.data
            val bundle = intent.extras
            val launchCategory = bundle?.getString("category")
            val pushPayload = bundle?.getString("push_payload")

            // The copy keeps the original action, data and extras; only the target component is
            // replaced.
            newIntent = Intent(intent)
            newIntent.component = ComponentName(Application.instance, FlutterActivity::class.java)

            // A data URI already on the intent takes precedence. For category "NOTIFICATION" and
            // push_payload {"data":"room/42"}, the URI becomes intentFilterProduct + "://room/42".
            if (data == null && launchCategory == "NOTIFICATION" && pushPayload != null) {
                try {
                    // Parse the payload to extract its "data" section
                    val payloadJson = JSONObject(pushPayload)
                    // Create a VIEW intent from the data section
                    val uri = Uri.parse(BuildConfiguration.intentFilterProduct + "://" + payloadJson.getString("data"))
                    newIntent = Intent(Intent.ACTION_VIEW, uri, this, FlutterActivity::class.java)
                } catch (ex: Exception) {
                    // On a malformed payload or a missing "data" key, newIntent stays the
                    // retargeted copy, so the app still opens.
                    LOGGER.e("Failed to parse push payload", ex)
                }
            }
        } else {
            newIntent = Intent(this, FlutterActivity::class.java)
        }

        startActivity(newIntent)
        LaunchRequestDispatcher.dispatch(newIntent)
        finish()
        // Called after finish so that the fade applies to leaving this activity.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}

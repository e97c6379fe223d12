package app.state

import android.content.Context
import android.media.AudioManager
import com.tortedex.kac.MainActivity

/**
 * Tells the update flow whether a call is going on: the Dart side's setCallActive flag on the main
 * screen, or the audio system in a call or communication mode.
 */
class CallState(private val activity: MainActivity) {
    fun isInCall(): Boolean {
        val mode = (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode
        return activity.pipEnabled || mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
    }

    /** isInCall boxed, as the update channel answers it. */
    fun b(): Any = isInCall()

    /** Called just before an install session is committed: a call that started meanwhile stops it. */
    fun onReady() {
        check(!isInCall()) { "Finish your call before installing the update." }
    }
}

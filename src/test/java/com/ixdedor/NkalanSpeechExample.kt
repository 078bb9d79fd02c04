/*
 * Runs the speech module once from start to end under Robolectric, getting it through ReactHost
 * the way React Native's host loads it and calling each method as JavaScript would. It speaks a
 * text, then calls speakRegistered against a local voice server twice (with a validated network,
 * then without), plays the chime, listens twice and invalidates. ReactHost.await runs the main
 * looper until each JsPromise settles, and the promise prints the outcome. The -Dtext and -Dheard
 * properties replace the French defaults.
 */
package com.ixdedor

import android.os.Vibrator
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: React Native's part and no more. It loads the module as the host does, then
 * calls each method as JavaScript would: `mvn -B test -Dtest=NkalanSpeechExample -Dtext=… -Dheard=…`.
 */
@RunWith(RobolectricTestRunner::class)
class NkalanSpeechExample {
    @Test
    fun run() {
        val text = System.getProperty("text") ?: "Touche le cercle rouge."
        // Reporting SUCCESS here lets speak go ahead without waiting for the engine to start.
        val host = ReactHost().apply { ttsStarted() }
        val speech = host.module
        println("load -> ${speech.name} from NkalanSpeechPackage")

        host.await(JsPromise("speak").also { speech.speak(text, "fr-FR", it) })

        RegisteredVoiceServer("jeton-exemple").use { server ->
            for (online in listOf(true, false)) {
                host.online(online)
                val promise = JsPromise("speakRegistered (${if (online) "en ligne" else "hors ligne"})")
                speech.speakRegistered(text, "fr-FR", "instruction", server.endpoint, "jeton-exemple", promise)
                host.await(promise)
            }
        }

        speech.playSuccess()
        val vibration = shadowOf(host.application.getSystemService(Vibrator::class.java)).pattern
        println("playSuccess -> chime playing: ${host.mediaPlayers.last().isReallyPlaying}, vibration ${vibration.toList()} ms")

        val listening = JsPromise("listen").also { speech.listen("fr-FR", it) }
        // The looper has to run before hear, so that the recognizer exists and is listening.
        host.idle()
        host.hear(System.getProperty("heard") ?: "le cercle rouge")
        host.await(listening)

        val stopped = JsPromise("listen").also { speech.listen("fr-FR", it) }
        // The stop rejects the pending listen with STT_CANCELLED.
        speech.stop()
        host.await(stopped)

        speech.invalidate()
        println("invalidate -> text to speech shut down: ${shadowOf(host.tts).isShutdown}")
    }
}

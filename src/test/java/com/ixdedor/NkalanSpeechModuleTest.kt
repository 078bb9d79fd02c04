/*
 * Checks the speech module's calls one by one under Robolectric, each test on a fresh ReactHost
 * whose device has a French local voice, a recognition service and the microphone permission. The
 * test changes that device through Robolectric's shadows and reads each outcome from a JsPromise,
 * which keeps the rejection as "CODE: message". Many steps settle only after the main looper runs,
 * which is why the tests call host.idle between a call and its check.
 */
package com.ixdedor

import android.Manifest
import android.os.Vibrator
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class NkalanSpeechModuleTest {
    @Test
    fun `React Native gets the module from the package under its name`() {
        val modules = NkalanSpeechPackage().createNativeModules(ReactHost().context)
        assertEquals(listOf("NkalanSpeech"), modules.map { it.name })
    }

    @Test
    fun `speak reads the text with the local voice`() {
        val host = ReactHost().apply { ttsStarted() }
        val promise = JsPromise("speak")
        host.module.speak("Touche le cercle rouge.", "fr-FR", promise)
        // The resolved value names the voice path that was used.
        assertEquals("android-local", promise.result)
        assertEquals("Touche le cercle rouge.", shadowOf(host.tts).lastSpokenText)
    }

    @Test
    fun `the best local voice wins, and without one only the language is set`() {
        // Beside the host's offline fr-fr-x-local (quality 300, latency 500): each rule alone decides one case.
        fun voice(name: String, locale: Locale, quality: Int, latency: Int, network: Boolean = false) =
            ShadowTextToSpeech.addVoice(Voice(name, locale, quality, latency, network, emptySet()))
        voice("fr-fr-x-cloud", Locale.FRANCE, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_VERY_LOW, network = true)
        voice("fr-fr-x-offline", Locale.FRANCE, Voice.QUALITY_HIGH, Voice.LATENCY_LOW)
        voice("fr-ca-x-standard", Locale.CANADA_FRENCH, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL)
        val host = ReactHost().apply { ttsStarted() }
        host.module.speak("Bonjour", "fr-FR", JsPromise("speak"))
        assertEquals("fr-fr-x-local", shadowOf(host.tts).currentVoice.name)
        // Only fr-ca-x-standard matches Canadian French, so it is chosen even though its quality
        // is only normal.
        host.module.speak("Bonjour", "fr-CA", JsPromise("speak"))
        assertEquals("fr-ca-x-standard", shadowOf(host.tts).currentVoice.name)
        // No German voice exists, so the test expects the language to be set and no particular
        // voice.
        host.module.speak("Hallo", "de-DE", JsPromise("speak"))
        assertEquals(Locale.GERMANY, shadowOf(host.tts).currentLanguage)
    }

    @Test
    fun `speak refuses blank text and an engine that failed to start`() {
        val host = ReactHost()
        val blank = JsPromise("speak")
        // The engine has not reported yet, but blank text is rejected at once, with no looper run.
        host.module.speak("  ", "fr-FR", blank)
        assertEquals("TTS_EMPTY: Le texte à lire est vide.", blank.result)
        host.ttsStarted(TextToSpeech.ERROR)
        val failed = JsPromise("speak")
        host.module.speak("Bonjour", "fr-FR", failed)
        assertEquals("TTS_UNAVAILABLE: La voix n'est pas disponible sur cet appareil.", failed.result)
    }

    @Test
    fun `speak waits up to 8 times 200 ms for the engine to start`() {
        val late = ReactHost()
        val waited = JsPromise("speak")
        late.module.speak("Bonjour", "fr-FR", waited)
        // Worked timing: at 400 ms the call is still waiting, and once the engine reports, the
        // next 200 ms check resolves it.
        late.idle(400)
        assertNull(waited.result)
        late.ttsStarted()
        late.idle(200)
        assertEquals("android-local", waited.result)

        val never = ReactHost()
        val gaveUp = JsPromise("speak")
        never.module.speak("Bonjour", "fr-FR", gaveUp)
        // At 1 400 ms seven checks have passed with no engine, so the call is still pending, and
        // the eighth check at 1 600 ms rejects it.
        never.idle(1_400)
        assertNull(gaveUp.result)
        never.idle(200)
        assertEquals("TTS_UNAVAILABLE: La voix n'est pas disponible sur cet appareil.", gaveUp.result)
    }

    @Test
    fun `stop silences the voice and cancels listening`() {
        val host = ReactHost().apply { ttsStarted() }
        val listening = JsPromise("listen")
        host.module.listen("fr-FR", listening)
        // Listening starts on the main looper, so the recognizer exists only after this run.
        host.idle()
        host.module.stop()
        host.idle()
        assertEquals("STT_CANCELLED: L'écoute a été arrêtée.", listening.result)
        assertTrue(shadowOf(host.tts).isStopped)
        assertTrue(host.recognizer().isDestroyed)
    }

    @Test
    fun `playSuccess plays the chime and vibrates`() {
        val host = ReactHost()
        host.module.playSuccess()
        assertEquals(R.raw.success_chime, host.mediaPlayers.single().sourceResId)
        assertTrue(host.mediaPlayers.single().isReallyPlaying)
        val vibrator = host.application.getSystemService(Vibrator::class.java)
        // Vibration pattern in ms, alternating off and on: 0 off, 55 on, 45 off, 85 on.
        assertArrayEquals(longArrayOf(0, 55, 45, 85), shadowOf(vibrator).pattern)
    }

    @Test
    fun `listen resolves the first transcript, trimmed`() {
        val host = ReactHost()
        val promise = JsPromise("listen")
        host.module.listen("fr-FR", promise)
        host.idle()
        val intent = host.recognizer().lastRecognizerIntent
        assertEquals("fr-FR", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // The test expects the language to be passed through unchanged and offline recognition to
        // be preferred.
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false))
        // The spaces around the phrase must be trimmed from the resolved transcript.
        host.hear("  le cercle rouge ")
        host.idle()
        assertEquals("le cercle rouge", promise.result)
    }

    @Test
    fun `listen rejects what it cannot hear`() {
        val host = ReactHost()
        fun listen(): JsPromise = JsPromise("listen").also { host.module.listen("fr-FR", it); host.idle() }

        val first = listen()
        // A second listen is refused at once while the first is still pending, and the first is
        // left untouched.
        assertEquals("STT_BUSY: N'kalan écoute déjà.", listen().result)
        // SpeechRecognizer.ERROR_NETWORK is 2, so the code reads STT_ERROR_2 and only the first
        // listen is rejected.
        host.recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        assertEquals("STT_ERROR_2: La reconnaissance hors ligne n'est pas installée sur cet appareil.", first.result)
        val empty = listen()
        // A blank transcript is rejected as not heard, not resolved as an empty string.
        host.hear(" ")
        assertEquals("STT_EMPTY: Je n'ai pas bien entendu. Réessaie.", empty.result)

        // With no recognition service left, listen reports that recognition is unavailable.
        shadowOf(host.application.packageManager).removeService(host.recognitionService)
        assertEquals("STT_UNAVAILABLE: La reconnaissance vocale n'est pas disponible sur cet appareil.", listen().result)
        // Denying RECORD_AUDIO is expected to produce the permission rejection.
        shadowOf(host.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("STT_PERMISSION: Le microphone doit être autorisé dans Android.", listen().result)
    }

    @Test
    fun `invalidate releases the players, the recognizer and the engine`() {
        val host = ReactHost().apply { ttsStarted() }
        host.module.playSuccess()
        host.module.listen("fr-FR", JsPromise("listen"))
        host.idle()
        host.module.invalidate()
        assertTrue(shadowOf(host.tts).isShutdown)
        assertTrue(host.recognizer().isDestroyed)
        // State END means the chime's player has been released.
        assertEquals(ShadowMediaPlayer.State.END, host.mediaPlayers.single().state)
    }
}

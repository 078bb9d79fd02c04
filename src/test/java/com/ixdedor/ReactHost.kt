package com.ixdedor

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import java.time.Duration
import java.util.Locale
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Does React Native's part for the tests and the example: the bridge's context and queue threads,
 * the module as NkalanSpeechPackage hands it over, and the device that Robolectric's shadows play.
 */
class ReactHost {
    val application = RuntimeEnvironment.getApplication()
    val recognitionService = ComponentName("com.example.voice", "com.example.voice.Recognizer")
    val mediaPlayers = mutableListOf<ShadowMediaPlayer>()
    val context = ReactApplicationContext(application)
    val module: NkalanSpeechModule
    val tts: TextToSpeech

    init {
        // Added by every host, beside any voices a test registered before building it.
        ShadowTextToSpeech.addVoice(Voice("fr-fr-x-local", Locale.FRANCE, Voice.QUALITY_NORMAL, Voice.LATENCY_VERY_HIGH, false, emptySet()))
        // Without RECORD_AUDIO and a service answering RecognitionService.SERVICE_INTERFACE,
        // listen rejects with STT_PERMISSION or STT_UNAVAILABLE.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(application.packageManager).apply {
            addServiceIfNotPresent(recognitionService)
            addIntentFilterForService(recognitionService, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        // Every source reads as 400 ms long with no preparation delay, so players start at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        // Keeps each player created, so tests can look at the latest one.
        ShadowMediaPlayer.setCreateListener { _, player -> mediaPlayers += player }

        // The module's work runs on the bridge's queue threads, which must exist first. An
        // exception on them is rethrown rather than swallowed.
        context.initializeMessageQueueThreads(
            ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it }
        )
        module = NkalanSpeechPackage().createNativeModules(context)
            .single { it.name == "NkalanSpeech" } as NkalanSpeechModule
        // The module builds its TextToSpeech while it is created above, so this is that instance.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
    }

    /** The engine reports how it started: TextToSpeech.SUCCESS or ERROR. */
    fun ttsStarted(status: Int = TextToSpeech.SUCCESS) = shadowOf(tts).onInitListener.onInit(status)

    fun online(validated: Boolean) {
        val connectivity = application.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // When not validated, the network has no capabilities at all, which the module treats as
        // offline.
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * listen may create a new recognizer each time, so this takes the latest.
     */
    fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    fun hear(phrase: String) = recognizer().triggerOnResults(
        android.os.Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) }
    )

    /** Runs React Native's UI queue (the main looper), letting its clock move on by [millis]. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs React Native's UI queue (the main looper) until the promise settles, for 10 s at most. */
    fun await(promise: JsPromise): String? {
        // 1000 rounds of 10 ms sleep is about 10 s. Sleeping lets work on other threads, such as
        // the HTTP fetch, go on.
        repeat(1000) {
            idle()
            promise.result?.let { return it }
            Thread.sleep(10)
        }
        // Null means the promise never settled in time.
        return null
    }
}

/** A promise as JavaScript gets it: prints and keeps what it resolved or rejected, and fails if settled twice. */
class JsPromise(private val call: String) : PromiseImpl(null, null) {
    @Volatile var result: String? = null

    /**
     * A null value settles as "null".
     */
    override fun resolve(value: Any?) = settle("$value")

    override fun reject(code: String?, message: String?, error: Throwable?, userInfo: WritableMap?) =
        settle("$code: $message")

    private fun settle(outcome: String) {
        // Settling twice throws IllegalStateException and fails the test.
        check(result == null) { "$call settled twice: $result, then $outcome" }
        result = outcome
        println("$call -> $outcome")
    }
}

/*
 * Exposes speech features to React Native JavaScript: spoken output, speech-to-text listening, and
 * a success chime with vibration. Spoken output goes either to Android's TextToSpeech engine or,
 * on the registered path, to an MP3 fetched by POST from a caller-given endpoint. That MP3 is
 * stored under the app files directory by a SHA-256 key and played through MediaPlayer. Failures
 * fall back to the cached file, then to the local engine. Listening keeps a single pending promise
 * that the RecognitionListener callbacks settle and clear, and invalidate releases the players,
 * recognizer and engine when the bridge tears down.
 */
package com.ixdedor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The module registers itself as the recognition listener, so the callbacks below receive results
 * for every recognizer created in listen.
 */
class NkalanSpeechModule(
    private val context: ReactApplicationContext
) : ReactContextBaseJavaModule(context), RecognitionListener {
    companion object {
        private const val TAG = "NkalanSpeech"
    }

    private var textToSpeech: TextToSpeech? = null
    /**
     * True only when the engine's init callback reported SUCCESS.
     */
    private var ttsReady = false
    /**
     * Set once the init callback has run at all, so speakWithLocalVoice can tell an engine that is
     * still starting (retry) from one that failed (reject).
     */
    private var ttsInitializationFinished = false
    private var recognizer: SpeechRecognizer? = null
    /**
     * At most one listen is pending; a non-null value means busy. Each path that settles it copies
     * and nulls it first, so a promise is settled once.
     */
    private var listeningPromise: Promise? = null
    private var successPlayer: MediaPlayer? = null
    private var voicePlayer: MediaPlayer? = null

    init {
        // Engine startup is asynchronous; speak calls made before this callback wait through
        // retries. Rate 0.88 and pitch 1.05 are set only here, while the voice is reselected on
        // every local speak.
        textToSpeech = TextToSpeech(context) { status ->
            ttsInitializationFinished = true
            ttsReady = status == TextToSpeech.SUCCESS
            if (ttsReady) {
                selectBestLocalVoice(Locale.FRANCE)
                textToSpeech?.setSpeechRate(0.88f)
                textToSpeech?.setPitch(1.05f)
            }
        }
    }

    override fun getName(): String = "NkalanSpeech"

    /**
     * Goes straight to the local engine, with no network request or cache lookup.
     */
    @ReactMethod
    fun speak(text: String, locale: String, promise: Promise) {
        speakWithLocalVoice(text, locale, promise)
    }

    /**
     * Downloads the registered voice when a validated internet connection is present and caches it.
     * Without a connection, or when the request fails, the cached recording is played if present,
     * otherwise Android TTS is used instead.
     */
    @ReactMethod
    fun speakRegistered(
        text: String,
        locale: String,
        usage: String,
        endpoint: String,
        accessToken: String,
        promise: Promise
    ) {
        if (text.isBlank()) {
            promise.reject("TTS_EMPTY", "Le texte à lire est vide.")
            return
        }

        // The key is computed before branching, so the offline path, the failure path and the
        // download all use the same file.
        val cacheFile = registeredVoiceFile(text, locale, usage)
        // Without a validated connection no request is made; the cached recording plays if
        // present, otherwise the local voice speaks.
        if (!hasValidatedInternet()) {
            context.runOnUiQueueThread {
                if (cacheFile.isFile && playVoiceFile(cacheFile)) {
                    Log.i(TAG, "source=registered-cache usage=$usage")
                    promise.resolve("registered-cache")
                } else {
                    speakWithLocalVoice(text, locale, promise)
                }
            }
            return
        }

        // The blocking HTTP work runs on its own thread, and playback and promise settlement are
        // handed back to the UI queue thread.
        thread(name = "nkalan-registered-voice") {
            var connection: HttpURLConnection? = null
            // Shared by the non-2xx and exception paths: cache first, then local voice.
            fun fallBack() {
                context.runOnUiQueueThread {
                    if (cacheFile.isFile && playVoiceFile(cacheFile)) {
                        Log.i(TAG, "source=registered-cache usage=$usage")
                        promise.resolve("registered-cache")
                    } else {
                        speakWithLocalVoice(text, locale, promise)
                    }
                }
            }

            try {
                connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 5_000
                    readTimeout = 12_000
                    doOutput = true
                    setRequestProperty("Accept", "audio/mpeg")
                    setRequestProperty("Content-Type", "application/json")
                    if (accessToken.isNotBlank()) {
                        setRequestProperty("Authorization", "Bearer $accessToken")
                    }
                }
                val payload = JSONObject()
                    .put("texte", text)
                    .put("usage", usage.ifBlank { "instruction" })
                    .toString()
                val payloadBytes = payload.toByteArray(Charsets.UTF_8)
                // The fixed length is the UTF-8 byte count, not the character count; "é" counts as
                // 2 bytes, so the body streams with an exact Content-Length.
                connection.setFixedLengthStreamingMode(payloadBytes.size)
                connection.outputStream.use { output -> output.write(payloadBytes) }
                val status = connection.responseCode
                if (status !in 200..299) {
                    // A 401 with no cached file rejects TTS_AUTH so JavaScript can renew the
                    // session. When a cached file exists, the 401 falls through to fallBack and
                    // the cache plays.
                    if (status == 401 && !cacheFile.isFile) {
                        context.runOnUiQueueThread {
                            promise.reject("TTS_AUTH", "La session doit être renouvelée avant de charger la voix.")
                        }
                        return@thread
                    }
                    Log.i(TAG, "registered voice unavailable http=$status usage=$usage")
                    fallBack()
                    return@thread
                }
                val contentType = connection.contentType.orEmpty().lowercase()
                if (!contentType.startsWith("audio/") && contentType != "application/octet-stream") {
                    throw IllegalStateException("Le serveur n'a pas renvoyé un fichier audio.")
                }
                cacheFile.parentFile?.mkdirs()
                // The download goes to a temp file with a nanoTime suffix, so a partial download
                // never sits at the cache path and two requests for the same text get distinct
                // temp names.
                val tempFile = File(cacheFile.parentFile, "${cacheFile.name}.${System.nanoTime()}.download")
                connection.inputStream.use { input ->
                    FileOutputStream(tempFile).use { output -> input.copyTo(output) }
                }
                // A body under 64 bytes counts as empty: the temp file is deleted and the
                // exception leads to fallBack.
                if (tempFile.length() < 64) {
                    tempFile.delete()
                    throw IllegalStateException("Le fichier de voix reçu est vide.")
                }
                if (cacheFile.exists()) cacheFile.delete()
                // If the rename fails, the temp file is copied over the cache file and then
                // removed.
                if (!tempFile.renameTo(cacheFile)) {
                    tempFile.copyTo(cacheFile, overwrite = true)
                    tempFile.delete()
                }
                context.runOnUiQueueThread {
                    // If the fresh file cannot be played, the local voice speaks instead of
                    // rejecting.
                    if (playVoiceFile(cacheFile)) {
                        Log.i(TAG, "source=registered-network usage=$usage")
                        promise.resolve("registered-network")
                    } else {
                        speakWithLocalVoice(text, locale, promise)
                    }
                }
            } catch (error: Exception) {
                Log.w(TAG, "registered voice request failed; using cache or local voice", error)
                fallBack()
            } finally {
                // The finally block runs on every exit, including the early return@thread paths.
                connection?.disconnect()
            }
        }
    }

    /**
     * While init is pending, the call re-posts itself to the main looper every 200 ms, up to 8
     * times (about 1.6 s). After init has failed, or once attempts reach 0, it rejects
     * TTS_UNAVAILABLE.
     */
    private fun speakWithLocalVoice(text: String, locale: String, promise: Promise, attemptsRemaining: Int = 8) {
        if (text.isBlank()) {
            promise.reject("TTS_EMPTY", "Le texte à lire est vide.")
            return
        }
        if (!ttsReady) {
            if (!ttsInitializationFinished && attemptsRemaining > 0) {
                Handler(Looper.getMainLooper()).postDelayed(
                    { speakWithLocalVoice(text, locale, promise, attemptsRemaining - 1) },
                    200
                )
                return
            }
            promise.reject("TTS_UNAVAILABLE", "La voix n'est pas disponible sur cet appareil.")
            return
        }

        // A blank locale defaults to fr-FR before it is parsed as a language tag.
        val language = Locale.forLanguageTag(locale.ifBlank { "fr-FR" })
        val selectedVoice = selectBestLocalVoice(language)
        // Any registered-voice playback is released so the two outputs do not overlap; QUEUE_FLUSH
        // also drops any queued utterance.
        voicePlayer?.release()
        voicePlayer = null
        val result = textToSpeech?.speak(
            text,
            TextToSpeech.QUEUE_FLUSH,
            null,
            "nkalan-${System.nanoTime()}"
        )
        // The promise settles when the utterance is queued, not when speech finishes.
        if (result == TextToSpeech.ERROR) {
            promise.reject("TTS_ERROR", "La lecture audio a échoué.")
        } else {
            // The log shows system-default when no voice matched the language.
            val voiceName = selectedVoice?.name ?: "system-default"
            Log.i(TAG, "source=android-local voice=$voiceName locale=${language.toLanguageTag()}")
            promise.resolve("android-local")
        }
    }

    /**
     * Picks the best-scoring voice for the requested language, preferring the exact locale,
     * offline voices, quality and low latency. Without a matching voice, only the language is set.
     */
    private fun selectBestLocalVoice(requested: Locale): Voice? {
        // Example for fr-FR: an offline fr-FR voice with quality 400 and latency 300 scores
        // 10000+3000+100=13100. An offline fr-CA voice named with "local" scores
        // 0+3000+100+500=3600. Because the filter is language-only, fr-CA can still win when no
        // exact fr-FR voice exists.
        val tts = textToSpeech ?: return null
        val voice = (tts.voices ?: emptySet())
            .filter { it.locale.language.equals(requested.language, ignoreCase = true) }
            .maxByOrNull { candidate ->
                var score = if (candidate.locale.toLanguageTag().equals(requested.toLanguageTag(), true)) 10_000 else 0
                if (!candidate.isNetworkConnectionRequired) score += 3_000
                score += candidate.quality - candidate.latency
                if (candidate.name.contains("local", ignoreCase = true)) score += 500
                score
            }
        if (voice != null) {
            tts.voice = voice
        } else {
            tts.language = requested
        }
        return voice
    }

    /**
     * Requires both INTERNET and VALIDATED, so a network that is connected but not validated
     * counts as offline. A missing manager, network or capabilities object returns false.
     */
    private fun hasValidatedInternet(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return false
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * The hash covers locale, usage and whitespace-collapsed text, with the same blank defaults
     * used elsewhere. "  Bonjour   toi " and "Bonjour toi" therefore share one 64-hex-character
     * file name. The locale affects only the key; it is not sent in the request.
     */
    private fun registeredVoiceFile(text: String, locale: String, usage: String): File {
        val normalizedText = text.trim().replace(Regex("\\s+"), " ")
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${locale.ifBlank { "fr-FR" }}\n${usage.ifBlank { "instruction" }}\n$normalizedText".toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
        return File(File(context.filesDir, "registered-voices"), "$digest.mp3")
    }

    /**
     * Stops the engine and the previous player first so only one output plays. prepare is
     * synchronous. voicePlayer is assigned only after start succeeds, and any exception returns
     * false so callers fall back.
     */
    private fun playVoiceFile(file: File): Boolean {
        return try {
            textToSpeech?.stop()
            voicePlayer?.release()
            val player = MediaPlayer()
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .build()
            )
            player.setDataSource(file.absolutePath)
            player.setOnCompletionListener { completed ->
                completed.release()
                // The identity check keeps a finished player from clearing a newer one that
                // replaced it.
                if (voicePlayer === completed) voicePlayer = null
            }
            player.prepare()
            player.start()
            voicePlayer = player
            true
        } catch (error: Exception) {
            Log.w(TAG, "Unable to play registered voice file", error)
            voicePlayer?.release()
            voicePlayer = null
            false
        }
    }

    @ReactMethod
    fun stop() {
        // Everything runs on the UI queue thread. A pending listen is rejected with STT_CANCELLED,
        // and the recognizer is destroyed, so the next listen creates a new one.
        context.runOnUiQueueThread {
            textToSpeech?.stop()
            try {
                // isPlaying and stop can throw IllegalStateException in some player states; it is
                // swallowed so release still runs.
                if (voicePlayer?.isPlaying == true) voicePlayer?.stop()
            } catch (_: IllegalStateException) {
            }
            voicePlayer?.release()
            voicePlayer = null
            recognizer?.cancel()
            recognizer?.destroy()
            recognizer = null
            listeningPromise?.reject("STT_CANCELLED", "L'écoute a été arrêtée.")
            listeningPromise = null
        }
    }

    @ReactMethod
    fun playSuccess() {
        // Runs on the calling thread. create can return null, in which case apply is skipped and
        // no chime plays, but the vibration still runs.
        successPlayer?.release()
        successPlayer = MediaPlayer.create(context, R.raw.success_chime)?.apply {
            setOnCompletionListener { completed ->
                completed.release()
                if (successPlayer === completed) {
                    successPlayer = null
                }
            }
            start()
        }
        val vibrator = context.getSystemService(Vibrator::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The pattern means wait 0 ms, vibrate 55 ms, pause 45 ms, vibrate 85 ms; -1 means no
            // repeat. API 26 and later use VibrationEffect, and older versions use the deprecated
            // array overload.
            vibrator?.vibrate(
                VibrationEffect.createWaveform(longArrayOf(0, 55, 45, 85), -1)
            )
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(longArrayOf(0, 55, 45, 85), -1)
        }
    }

    @ReactMethod
    fun listen(locale: String, promise: Promise) {
        // Permission, availability and busy checks run on the calling thread, before any UI work.
        val permission = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            promise.reject("STT_PERMISSION", "Le microphone doit être autorisé dans Android.")
            return
        }
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            promise.reject("STT_UNAVAILABLE", "La reconnaissance vocale n'est pas disponible sur cet appareil.")
            return
        }
        if (listeningPromise != null) {
            promise.reject("STT_BUSY", "N'kalan écoute déjà.")
            return
        }

        // The promise is stored before posting, so a second call arriving in between is rejected
        // with STT_BUSY.
        listeningPromise = promise
        context.runOnUiQueueThread {
            try {
                // Any leftover recognizer from an earlier listen is destroyed before a new one is
                // created.
                recognizer?.destroy()
                recognizer = SpeechRecognizer.createSpeechRecognizer(context).apply {
                    setRecognitionListener(this@NkalanSpeechModule)
                }
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.ifBlank { "fr-FR" })
                    // Partial results are off and up to 3 alternatives are requested, but
                    // onResults uses only the first.
                    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                    putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                    putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                }
                recognizer?.startListening(intent)
            } catch (error: SecurityException) {
                recognizer?.destroy()
                recognizer = null
                listeningPromise?.reject("STT_PERMISSION", "Le microphone doit être autorisé dans Android.", error)
                listeningPromise = null
            } catch (error: Exception) {
                recognizer?.destroy()
                recognizer = null
                listeningPromise?.reject("STT_START_ERROR", "N'kalan ne peut pas démarrer l'écoute.", error)
                listeningPromise = null
            }
        }
    }

    /**
     * Progress callbacks such as this one are no-ops; only onError and onResults settle the
     * promise.
     */
    override fun onBeginningOfSpeech() = Unit

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() = Unit

    override fun onError(error: Int) {
        // The promise is cleared before rejecting, so a later callback cannot settle it again. The
        // recognizer is not destroyed here; the next listen or stop does that.
        val promise = listeningPromise
        listeningPromise = null
        val message = when (error) {
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
            SpeechRecognizer.ERROR_NETWORK ->
                "La reconnaissance hors ligne n'est pas installée sur cet appareil."
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "N'kalan écoute déjà."
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                "Le microphone doit être autorisé dans Android."
            else -> "Je n'ai pas bien entendu. Réessaie."
        }
        // The numeric code is kept in the error code, for example STT_ERROR_7, and grouped
        // messages are shown for network, busy and permission errors.
        promise?.reject("STT_ERROR_$error", message)
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit

    override fun onPartialResults(partialResults: Bundle?) = Unit

    override fun onReadyForSpeech(params: Bundle?) = Unit

    override fun onResults(results: Bundle?) {
        val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        val promise = listeningPromise
        listeningPromise = null
        // A missing bundle, an empty list or a whitespace-only first match all end in STT_EMPTY.
        val transcript = (matches?.firstOrNull() ?: "").trim()
        if (transcript.isNotEmpty()) {
            promise?.resolve(transcript)
        } else {
            promise?.reject("STT_EMPTY", "Je n'ai pas bien entendu. Réessaie.")
        }
    }

    override fun onRmsChanged(rmsdB: Float) = Unit

    /**
     * Releases both players, destroys the recognizer and shuts down the engine. A pending listen
     * promise is cleared without being resolved or rejected.
     */
    override fun invalidate() {
        successPlayer?.release()
        successPlayer = null
        voicePlayer?.release()
        voicePlayer = null
        recognizer?.destroy()
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        listeningPromise = null
        super.invalidate()
    }
}

/*
 * Wraps the platform speech recognizer in a start, stop and destroy lifecycle, and exposes whether
 * it is listening as a StateFlow for the UI. startListening reuses one recognizer, installs a new
 * listener on each call and sets the flag to true. The listener clears the flag on a result, an
 * error or the end of speech, and stopListening and destroy also clear it. Call destroy when the
 * owner goes away.
 */
package com.fenvavia.ai.core.util

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Голосовой ввод через системный SpeechRecognizer. It must be used from the main thread; the
 * recognizer is created on the first startListening.
 */
class VoiceSpeechManager(private val context: Context) {
    private var recognizer: SpeechRecognizer? = null

    private val _isListening = MutableStateFlow(false)
    val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

    /**
     * onResult gets the best (first) recognized phrase.
     */
    fun startListening(onResult: (String) -> Unit) {
        val speech = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also { recognizer = it }

        // The listener is replaced on every call, so only the latest onResult receives text,
        // including a result for an earlier start.
        speech.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                _isListening.value = false
                // A null bundle or an empty result list calls nothing, so onResult only ever gets
                // a recognized phrase.
                results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let(onResult)
            }

            override fun onError(error: Int) {
                _isListening.value = false
            }

            // The flag drops when speech ends, before the final results arrive through onResults.
            override fun onEndOfSpeech() {
                _isListening.value = false
            }

            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })

        // Язык распознавания — язык приложения (MainActivity ставит его в Locale.setDefault)
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
        }

        _isListening.value = true
        speech.startListening(intent)
    }

    fun stopListening() {
        recognizer?.stopListening()
        _isListening.value = false
    }

    fun destroy() {
        recognizer?.destroy()
        // Cleared so that the next startListening creates a new recognizer instead of reusing the
        // destroyed one.
        recognizer = null
        _isListening.value = false
    }
}

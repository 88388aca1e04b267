/*
 * Subclasses override only the success callbacks they need. Both failure callbacks stay logged
 * under RushWebRTC, and a null error prints as "null".
 */
package ru.raltebex.voice

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Базовый наблюдатель SDP — логирует ошибки, остальные колбэки пустые; переопределяем по нужде. */
open class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(sessionDescription: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {
        Log.w("RushWebRTC", "Не удалось создать описание связи: $error")
    }
    override fun onSetFailure(error: String?) {
        Log.w("RushWebRTC", "Не удалось применить описание связи: $error")
    }
}

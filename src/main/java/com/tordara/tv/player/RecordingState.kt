package com.tordara.tv.player

import kotlinx.coroutines.flow.MutableStateFlow

/** The one running recording, shared across screens; RecordingService keeps it current. */
object RecordingState {
    val isRecording = MutableStateFlow(false)
    val channelId = MutableStateFlow<String?>(null)
    val bytes = MutableStateFlow(0L)
    // Epoch ms when the recording began; 0 while none runs.
    val startedAt = MutableStateFlow(0L)
}

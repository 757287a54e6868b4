/*
 * Draws the recording screen as one centred column on black: a full-width button whose colour and
 * content follow the recording flag, and a grey count of kept chunks under it. It holds no state
 * of its own. The caller passes recording and chunksKept and decides what onToggle does, so the
 * screen changes only when it is called again with new values.
 */
package com.renrarex.recorder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.ButtonDefaults
import androidx.wear.compose.material.Text

/**
 * One button that starts or stops recording: "Record" on green while idle, the red square on a dark
 * button while recording. Under it, the number of chunks kept so far.
 */
@Composable
fun RecordScreen(
    recording: Boolean,
    chunksKept: Int,
    onToggle: () -> Unit,
) {
    // The 26 dp side padding and 22 dp top and bottom padding shrink the area left to fill. The
    // button's fillMaxWidth fills only what remains.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(horizontal = 26.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A tap only calls onToggle and does not flip recording itself. The colour and content
        // change once the caller passes back a new recording value.
        Button(
            onClick = onToggle,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = if (recording) Color(0xFF2C2C2E) else Color(0xFF22C55E),
            ),
            content = if (recording) MainActivityButtons.recordIcon else MainActivityButtons.recordLabel,
        )
        Spacer(Modifier.height(10.dp))
        // The count is shown exactly as passed, with no formatting, so 0 reads "Chunks kept: 0".
        Text("Chunks kept: $chunksKept", color = Color(0xFF8A8A8E), fontSize = 11.sp)
    }
}

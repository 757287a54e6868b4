/*
 * Draws the account setup screen as a stateless composable whose view is chosen entirely by the
 * caller's arguments. The checks run in a fixed order: loading shows only a spinner; otherwise a
 * non-null recoveryKey shows the key with a Done button; otherwise the create and link buttons
 * appear, with any error below them. Button taps go straight to the three callbacks, so the caller
 * must update loading, error or recoveryKey for the screen to change.
 */
package com.renrarex.recorder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.ButtonDefaults
import androidx.wear.compose.material.CircularProgressIndicator
import androidx.wear.compose.material.Text

/**
 * Holds no state of its own. For example, after onCreate the spinner appears only once the caller
 * passes loading = true, and the key view appears only once it passes a non-null recoveryKey.
 */
@Composable
fun ActivationScreen(
    loading: Boolean,
    error: String?,
    recoveryKey: String?,
    onCreate: () -> Unit,
    onLinkRequested: () -> Unit,
    onDone: () -> Unit,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(indicatorColor = Color(0xFF22C55E))
            // Leaves the Box content early so only the spinner is composed; without it, the key or
            // button column would also be drawn in the same Box on top of it.
            return@Box
        }

        // The key view takes precedence over error, so an error passed together with a recoveryKey
        // is never shown.
        if (recoveryKey != null) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 26.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Account ready", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text(
                    "Write this down — you need it to see these recordings anywhere else.",
                    color = Color(0xFF8A8A8E),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(recoveryKey, color = Color(0xFF22C55E), fontSize = 11.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                // onDone does not hide the key by itself; this view stays until the caller sets
                // recoveryKey back to null or sets loading.
                Button(
                    onClick = onDone,
                    colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF22C55E)),
                ) { Text("Done", color = Color.Black, fontWeight = FontWeight.SemiBold) }
                Spacer(Modifier.height(10.dp))
            }
            return@Box
        }

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 26.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Peas", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "Link before recording",
                color = Color(0xFF8A8A8E),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            // Both setup buttons stay tappable while an error is shown, so a retry is just another
            // tap that goes to the same callback.
            Button(
                onClick = onCreate,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF22C55E)),
            ) { Text("Create account", color = Color.Black, fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.height(6.dp))
            Button(
                onClick = onLinkRequested,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF2C2C2E)),
            ) { Text("Link account", color = Color.White, fontWeight = FontWeight.SemiBold) }
            // The error line and its extra spacer appear only in this view, and only when error is
            // non-null.
            if (error != null) {
                Spacer(Modifier.height(10.dp))
                Text(error, color = Color(0xFFFF453A), fontSize = 11.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

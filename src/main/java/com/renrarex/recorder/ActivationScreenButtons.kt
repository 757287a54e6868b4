/*
 * Supplies three BoxScope composable lambdas, each drawing one 14 sp text label for a button on
 * the activation screen.
 */
package com.renrarex.recorder

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Text

/** Button contents used on the activation screen. */
internal object ActivationScreenButtons {
    val startLabel: @Composable BoxScope.() -> Unit = {
        Text("Start", color = Color.Black, fontSize = 14.sp)
    }

    val newAccountLabel: @Composable BoxScope.() -> Unit = {
        Text("New account", color = Color.Black, fontSize = 14.sp)
    }

    /**
     * Unlike the other two labels, this text is white, so it needs a dark button behind it to
     * show.
     */
    val haveCodeLabel: @Composable BoxScope.() -> Unit = {
        Text("I have a code", color = Color.White, fontSize = 14.sp)
    }
}

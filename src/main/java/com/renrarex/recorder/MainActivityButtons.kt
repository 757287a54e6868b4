/*
 * Supplies the main screen's recording-button contents as two BoxScope composable lambdas: a 12 dp
 * red square with 2 dp rounded corners as the icon, and a text label.
 */
package com.renrarex.recorder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Text

/** Button contents used on the main screen. */
internal object MainActivityButtons {
    /** Small red rounded square shown on the recording button. */
    val recordIcon: @Composable BoxScope.() -> Unit = {
        Box(
            Modifier
                .size(12.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Color(0xFFFF453A))
        )
    }

    /**
     * A step larger than the 14 sp activation-screen labels and, unlike them, semibold; its black
     * text needs a light button behind it to stay readable.
     */
    val recordLabel: @Composable BoxScope.() -> Unit = {
        Text("Record", color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

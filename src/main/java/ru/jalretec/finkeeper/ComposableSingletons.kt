/*
 * Keeps the root composable lambdas as fixed values: surfaceContent places appContent, which just
 * calls App, inside a full-size Surface with 12 dp rounded corners.
 */
package ru.jalretec.finkeeper

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {
    internal object MainKt {
        /**
         * Held in an object property, so one lambda instance is shared by every use.
         */
        val appContent: @Composable () -> Unit = {
            App()
        }

        // Full-size rounded surface hosting the app content
        val surfaceContent: @Composable () -> Unit = {
            Surface(
                modifier = Modifier.fillMaxSize(),
                shape = RoundedCornerShape(12.dp),
                content = appContent,
            )
        }
    }
}

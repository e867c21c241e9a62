/*
 * Opens a URL in the system browser through AWT Desktop, returning false rather than throwing when
 * opening fails.
 */
package ru.jalretec.finkeeper.data.remote

import java.awt.Desktop
import java.net.URI

class DesktopSocialAuthLauncher : SocialAuthLauncher {

    override val clientType: String = "desktop"

    override fun open(url: String): Boolean {
        return try {
            // Headless or unsupported platforms report false without attempting to browse.
            if (!Desktop.isDesktopSupported()) {
                false
            } else {
                Desktop.getDesktop().browse(URI(url))
                true
            }
        } catch (_: Exception) {
            false
        }
    }
}

/*
 * Draws the bell button for the team screen's header and is invoked as the content slot of a
 * badged box. A tap sets the shared inbox flag, so the inbox dialog opens. When connected, the tap
 * also starts a notification refresh through teamScreenPerform, which shares its busy, error and
 * message state with the rest of the team screen.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class TeamInboxButton(
    private val inbox: MutableState<Boolean>,
    private val connected: Boolean,
    private val scope: CoroutineScope,
    private val store: AppStore,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        IconButton(
            {
                // The inbox opens at once, even offline, showing whatever the store already holds.
                inbox.value = true

                // A refresh is attempted only when connected.
                if (connected) {
                    // The refresh is launched in the screen's scope. Busy is set, and old error
                    // and message are cleared, before it starts. A refusal shows as the error
                    // while the inbox stays open.
                    teamScreenPerform(
                        scope,
                        busy,
                        error,
                        message,
                    ) {
                        store.refreshNotifications()
                    }
                }
            },
        ) {
            Icon(
                Icons.Rounded.Notifications,
                "消息",
                Modifier.size(23.dp),
            )
        }
    }
}

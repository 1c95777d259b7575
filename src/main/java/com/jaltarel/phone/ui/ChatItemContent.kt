/*
 * Renders one chat message, looked up in items by index, as a full-width rounded card. The card
 * colour marks outgoing versus incoming messages. ChatMessageContent draws the card's body and
 * receives the same view model.
 */
package com.jaltarel.phone.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jaltarel.phone.data.ChatMessage

internal class ChatItemContent(
    private val items: List<ChatMessage>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        idx: Int,
    ) {
        // idx must be a valid index into items, or the lookup throws IndexOutOfBoundsException.
        val message = items[idx]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 0.dp,
                    vertical = 4.dp,
                ),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (message.outgoing) {
                    // Outgoing messages get the gold colour at 16% opacity, so the background
                    // shows through. Incoming messages use the theme's surface colour.
                    JaltarelColors.Gold.copy(alpha = 0.16f)
                } else {
                    MaterialTheme.colorScheme.surface
                },
            ),
        ) {
            // Builds the message content and calls it at once, passing the card's column scope as
            // the receiver.
            ChatMessageContent(message, vm)(this)
        }
    }
}

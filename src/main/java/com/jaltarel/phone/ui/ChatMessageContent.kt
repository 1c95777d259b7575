/*
 * Draws one chat message card. It shows the body, or a fixed notice in its place when the message
 * looks encrypted. A footer row below holds the shortened timestamp. For incoming messages only,
 * the footer also has a button that marks this one message read through the view model.
 */
package com.jaltarel.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jaltarel.phone.data.ChatMessage

internal class ChatMessageContent(
  private val message: ChatMessage,
  private val vm: AppViewModel,
) {
  @Composable
  operator fun invoke(
    scope: ColumnScope,
  ) {
    Column(modifier = Modifier.padding(12.dp)) {
      Text(text = if (message.looksEncrypted) "🔒 رسالة مشفّرة من الطرف للطرف — تُقرأ من إصدار 1.4.5 حتى اكتمال نقل التشفير" else message.body, style = MaterialTheme.typography.bodyMedium)
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // Keeps the first 16 characters and swaps T for a space, so a stamp shaped
        // YYYY-MM-DDThh:mm:ss shows as YYYY-MM-DD hh:mm. A null timestamp shows as empty text.
        Text(text = message.createdAt?.take(16)?.replace("T", " ") ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant, style =
            MaterialTheme.typography.bodySmall)
        // Outgoing messages get no button. The single id is wrapped in a one-element list for
        // markChatRead.
        if (!message.outgoing) TextButton(onClick = { vm.markChatRead(listOf(message.id)) },
            content = markReadButtonContent)
      }
    }
  }
}

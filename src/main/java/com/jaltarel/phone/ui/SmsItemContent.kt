/*
 * Renders one SMS entry, looked up in items by index, as a full-width column. A top row holds the
 * sender address and a formatted timestamp. Below it sit up to two lines of the message body.
 */
package com.jaltarel.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jaltarel.phone.data.SmsEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class SmsItemContent(
    private val items: List<SmsEntry>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        idx: Int,
    ) {
        val entry = items[idx]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 0.dp,
                    vertical = 7.dp,
                ),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives the address whatever width the timestamp leaves. A long address
                // is then cut to one line with an ellipsis instead of pushing the date off the
                // row.
                Text(
                    text = entry.address,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // dateMs is read as epoch milliseconds and formatted in an Arabic locale as day,
                // short month name and 24-hour time. A new formatter is created each time this
                // runs.
                Text(
                    text = SimpleDateFormat("d MMM HH:mm", Locale("ar")).format(Date(entry.dateMs)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The body is limited to two lines with an ellipsis, so it shows a preview rather than
            // the full text.
            Text(
                text = entry.body,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

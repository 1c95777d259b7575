/*
 * Renders one row of a lazy list of blocked numbers. The item at the given index appears with an
 * error-tinted block icon and its display form. A text button beside it asks the view model to
 * unblock that number. The class keeps the list and the view model, so it is invoked once per
 * index.
 */
package com.jaltarel.phone.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jaltarel.phone.data.PhoneNumbers

class BlockedItemContent(
  private val items: List<String>,
  private val vm: AppViewModel,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The index must lie within items, or this throws. The raw string, not its display form, is
    // passed to unblock.
    val n = items[index]
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(imageVector = Icons.Filled.Block, contentDescription = null, tint =
          MaterialTheme.colorScheme.error)
      Spacer(modifier = Modifier.width(10.dp))
      Text(text = PhoneNumbers.display(n), modifier = Modifier.weight(1f), style =
          MaterialTheme.typography.bodyLarge)
      TextButton(onClick = { vm.unblock(n) }, content = cancelBlockText)
    }
  }
}

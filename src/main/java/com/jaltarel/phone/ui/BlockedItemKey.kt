/*
 * Maps a list index to the key computed from the item at that index.
 */
package com.jaltarel.phone.ui

class BlockedItemKey(
  private val key: (String) -> Any,
  private val items: List<String>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key.invoke(items[index])
}

/*
 * Maps a list index to contentType applied to the item at that index.
 */
package com.jaltarel.phone.ui

class BlockedItemContentType(
  private val contentType: (String) -> Any?,
  private val items: List<String>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

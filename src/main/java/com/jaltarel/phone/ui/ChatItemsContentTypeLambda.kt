/*
 * Turns a per-message content-type function into a lookup by list index. An index outside items
 * throws.
 */
package com.jaltarel.phone.ui

import com.jaltarel.phone.data.ChatMessage

internal class ChatItemsContentTypeLambda(
    val contentType: (ChatMessage) -> Any?,
    val items: List<ChatMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Maps a list index to the key function's result for items[index].
 */
package com.jaltarel.phone.ui

import com.jaltarel.phone.data.ChatMessage

internal class ChatItemsKeyLambda(
    val key: (ChatMessage) -> Any?,
    val items: List<ChatMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

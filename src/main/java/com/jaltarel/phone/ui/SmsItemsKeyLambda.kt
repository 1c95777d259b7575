/*
 * Maps a list index to the key function's result for items[index].
 */
package com.jaltarel.phone.ui

import com.jaltarel.phone.data.SmsEntry

internal class SmsItemsKeyLambda(
    val key: (SmsEntry) -> Any?,
    val items: List<SmsEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

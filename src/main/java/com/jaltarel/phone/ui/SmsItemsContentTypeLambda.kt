/*
 * Turns a per-entry content-type function into a lookup by list index. An index outside items
 * throws.
 */
package com.jaltarel.phone.ui

import com.jaltarel.phone.data.SmsEntry

internal class SmsItemsContentTypeLambda(
    val contentType: (SmsEntry) -> Any?,
    val items: List<SmsEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * A function object that ignores its argument and always returns null.
 */
package com.jaltarel.phone.ui

internal object ChatItemsNullLambda : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}

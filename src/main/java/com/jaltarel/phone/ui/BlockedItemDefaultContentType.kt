/*
 * Content-type function that gives null for every item string.
 */
package com.jaltarel.phone.ui

object BlockedItemDefaultContentType : Function1<String, Void?> {
  override fun invoke(item: String): Nothing? = null
}

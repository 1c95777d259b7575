/*
 * Holds one resolve-phone reply; empty optional fields arrive as null.
 */
package com.jaltarel.phone.data

data class ResolveResult(
    val status: String,
    val googleId: String?,
    val canonicalPhone: String?,
    val detail: String?,
)

/*
 * Holds one chat group as parsed from the groups response.
 */
package com.jaltarel.phone.data

data class ChatGroup(
    val id: String,
    val name: String,
    val creator: String?,
    val memberCount: Int,
)

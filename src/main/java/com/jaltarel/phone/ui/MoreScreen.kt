/*
 * Declares seven fixed MoreScreen values, so a `when` over them can be exhaustive.
 */
package com.jaltarel.phone.ui

enum class MoreScreen { MENU, CHAT, SMS, SETTINGS, BLOCKED, SUBSCRIPTION, ABOUT }

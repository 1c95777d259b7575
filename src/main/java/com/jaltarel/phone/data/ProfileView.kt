package com.jaltarel.phone.data

/** One profile-view event. */
data class ProfileView(val viewerName: String?, val viewedAt: String?)

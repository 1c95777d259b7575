/*
 * One device contact: display name, phone number and optional photo URI.
 */
package com.jaltarel.phone.data

data class DeviceContact(val name: String, val number: String, val photoUri: String?)

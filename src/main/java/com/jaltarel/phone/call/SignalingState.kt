/*
 * Lists the connection phases of the signaling WebSocket that SignalingClient publishes.
 */
package com.jaltarel.phone.call

enum class SignalingState { DISCONNECTED, CONNECTING, CONNECTED, FAILED }

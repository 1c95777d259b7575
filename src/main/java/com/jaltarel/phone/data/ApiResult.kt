package com.jaltarel.phone.data

/** Result of an API call: success with a payload, or a coded/messaged error. */
sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    /**
     * Typed as Nothing so one Err passes through as any ApiResult<T>.
     */
    data class Err(val code: Int, val message: String) : ApiResult<Nothing>()
}

// Stand-in for com.google.android.gms.tasks (Play services tasks), only what the push stand-in needs.
package com.google.android.gms.tasks

abstract class Task<TResult> {
    abstract fun addOnSuccessListener(listener: OnSuccessListener<TResult>): Task<TResult>
}

fun interface OnSuccessListener<in TResult> {
    fun onSuccess(result: TResult)
}

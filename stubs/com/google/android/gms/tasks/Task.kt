// Stand-in for Google Play services' Task, as FirebaseInstanceId hands it: a task that has already
// succeeded with its result.
package com.google.android.gms.tasks

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        listener(result)
        return this
    }
}

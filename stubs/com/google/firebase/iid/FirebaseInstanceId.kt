// Stand-in for Firebase instance id, which needs Google Play services and Google's servers: the
// token is made on the device and kept until deleteInstanceId.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseInstanceId private constructor() {
    private var token: String? = null

    val instanceId: Task<InstanceIdResult>
        @Synchronized get() = Task(InstanceIdResult(token ?: UUID.randomUUID().toString().also { token = it }))

    @Synchronized
    fun deleteInstanceId() {
        token = null
    }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}

// Stand-in for Firebase instance id's result (see FirebaseInstanceId): the device's token.
package com.google.firebase.iid

class InstanceIdResult(val token: String)

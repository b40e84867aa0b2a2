// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, served only from Google's repository;
// no sign-in service is rebuilt here): there is no current user until a caller signs one in with signIn(uid).
package com.google.firebase.auth

class FirebaseAuth private constructor() {

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signIn(uid: String) {
        currentUser = FirebaseUser(uid)
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

/** The signed-in user of the FirebaseAuth stand-in. */
class FirebaseUser(val uid: String)

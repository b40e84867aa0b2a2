// Stand-in for Firebase Authentication's Kotlin extensions (com.google.firebase:firebase-auth-ktx, served only
// from Google's repository): `Firebase.auth` gives the app's one FirebaseAuth stand-in.
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()

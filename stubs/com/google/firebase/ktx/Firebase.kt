// Stand-in for Firebase's Kotlin entry point (com.google.firebase:firebase-common-ktx, served only from
// Google's repository): the receiver of the `Firebase.auth` extension in ../auth/ktx.
package com.google.firebase.ktx

object Firebase

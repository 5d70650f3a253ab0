// Stand-in for Firebase Authentication's sign-in result; its caller reads nothing from it.
package com.google.firebase.auth;

public class AuthResult {
}

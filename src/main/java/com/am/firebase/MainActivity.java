/*
 * Holds one lazily created instance that keeps the Firebase app handle and runs anonymous sign-in
 * for a Unity host. Initialize fetches the default FirebaseApp into the static firebaseApp field.
 * SignIn passes that field to FirebaseAuth, and MyRealtimeDatabase passes it to FirebaseDatabase,
 * so Initialize has to run before either. SignIn swaps in the caller's auth-state listener and
 * reports when the anonymous sign-in task finishes. SignOut detaches that listener, drops the auth
 * object and clears isInitialized so that Initialize can run again.
 */
package com.am.firebase;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.unity3d.player.UnityPlayer;

public class MainActivity {

    private static final String TAG = "Firebase";

    public static boolean debug = false;

    /**
     * Static so that MyRealtimeDatabase's constructors can read it; it stays null until Initialize
     * runs.
     */
    public static FirebaseApp firebaseApp = null;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    private CompletionListener mCompletionListener;

    private MyRealtimeDatabase myRealtimeDatabase;

    private static MainActivity _instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MainActivity Instance()
    {
        if (_instance == null)
        {
            _instance = new MainActivity();
        }

        return _instance;
    }

    private boolean isInitialized = false;

    /**
     * Its body runs once until SignOut resets isInitialized, so a repeated call with a different
     * flag leaves debug unchanged.
     */
    public void Initialize(boolean _debug) {
        if (isInitialized)
            return;
        isInitialized = true;
        debug = _debug;
        if (debug) {
            Log.w(TAG, "OnCreate Firebase Activity");
        }
        firebaseApp = FirebaseApp.getInstance();
    }

    public interface CompletionListener {
        void onComplete();
    }

    /**
     * Mirrors the database library's child listener, so callers of
     * MyRealtimeDatabase.AddChildEventListener receive the forwarded events through this type.
     */
    public interface ChildEventListener {
        void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey);
        void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey);
        void onChildRemoved(DataSnapshot dataSnapshot);
        void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey);
        void onCancelled(DatabaseError databaseError);
    }

    /**
     * The auth object is created on the first call, and any earlier state listener is removed
     * before the new one is added, so repeated sign-ins keep exactly one listener attached.
     */
    public void SignIn( FirebaseAuth.AuthStateListener sl, CompletionListener cl)
    {
        if (mAuth == null) {
            mAuth = FirebaseAuth.getInstance(firebaseApp);
        }

        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }

        mAuthListener = sl;
        mCompletionListener = cl;

        mAuth.addAuthStateListener(mAuthListener);

        // The callback runs against the Unity activity, and cl is invoked before the success
        // check, so it fires whether sign-in succeeded or failed.
        mAuth.signInAnonymously().addOnCompleteListener(UnityPlayer.currentActivity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                Log.d(TAG, "signInAnonymously:onComplete:" + task.isSuccessful());
                mCompletionListener.onComplete();
                if (!task.isSuccessful()) {
                    Log.d(TAG, "signInAnonymously", task.getException());

                } else {
                    Log.d(TAG, "signInAnonymously error");
                }
            }
        });
    }

    /**
     * Returns false before any SignIn and after SignOut, because mAuth is null in both cases.
     */
    public boolean IsSignedIn()
    {
        if (mAuth != null  && mAuth.getCurrentUser() != null)
            return true;

        return false;
    }

    public void SignOut()
    {
        if (mAuth != null) {
            if(mAuthListener != null) {
                mAuth.removeAuthStateListener(mAuthListener);
                mAuthListener = null;
            }

            mAuth.signOut();
            mAuth = null;
            // Clearing this lets a later Initialize call run its body again.
            isInitialized = false;
        }
    }

}

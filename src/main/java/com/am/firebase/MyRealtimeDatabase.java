/*
 * Wraps a Firebase Realtime Database reference for a Unity host. Both constructors build it from
 * MainActivity.firebaseApp, either at the root or at a given URL. Two ways are offered to watch
 * child events on a node under that reference. AddChildEventListener forwards raw snapshots to a
 * Java listener. AttachToEvents sends strings to a named Unity GameObject through
 * UnitySendMessage. Both share the childEventListener and eventNodePath fields, so only the
 * listener attached last is tracked, and each attach first removes the previous one. Push, Insert
 * and Remove resolve their paths against the same reference.
 */
package com.am.firebase;

import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.unity3d.player.UnityPlayer;

public class MyRealtimeDatabase {

    private static final String TAG = "Firebase";

    private FirebaseDatabase database;
    private DatabaseReference mFirebaseDatabaseReference;
    /**
     * Name of the Unity GameObject that receives the UnitySendMessage calls made by
     * AttachToEvents.
     */
    private String listenerGameObjectName;

    /**
     * Holds the listener attached last by either attach method; together with eventNodePath, it
     * tells the remove methods which node to detach from.
     */
    private ChildEventListener childEventListener;
    private MainActivity.ChildEventListener callerEventListener;
    private String eventNodePath;

    /**
     * eventUrlBase has to be a full database URL, and every path given to the other methods is
     * resolved beneath it.
     */
    public MyRealtimeDatabase(String gameObjectName, String eventUrlBase) {
        // Initialize database
        listenerGameObjectName = gameObjectName;
        database = FirebaseDatabase.getInstance(MainActivity.firebaseApp);
        mFirebaseDatabaseReference = database.getReferenceFromUrl(eventUrlBase);
    }

    /**
     * Uses the database root as the base for every path.
     */
    public MyRealtimeDatabase(String gameObjectName) {
        // Initialize database
        listenerGameObjectName = gameObjectName;
        database = FirebaseDatabase.getInstance(MainActivity.firebaseApp);
        mFirebaseDatabaseReference = database.getReference();
    }

    /**
     * Forwards raw snapshots to the caller's listener. Each call first removes the previously
     * attached listener, so only the most recent one stays attached.
     */
    public void AddChildEventListener(String eventNodePath, MainActivity.ChildEventListener eventListener) {
        RemoveChildEventListener();
        // Kept in a field, so the anonymous listener below reads it when each event arrives rather
        // than at attach time.
        callerEventListener = eventListener;
            this.eventNodePath = eventNodePath;
            //attaching child event listener that forwards to the given listener
            childEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey)
                {
                    Log.d(TAG, "onChildAdded " + dataSnapshot.toString());
                    callerEventListener.onChildAdded(dataSnapshot, previousChildKey);
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                    Log.d(TAG, "onChildChanged: " + previousChildKey + " added val: " + dataSnapshot.getValue() + " added key: " + dataSnapshot.getKey() );
                    callerEventListener.onChildChanged(dataSnapshot, previousChildKey);
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    Log.d(TAG, "onChildRemoved: " + dataSnapshot.getValue().toString());
                    callerEventListener.onChildRemoved(dataSnapshot);
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                    Log.d(TAG, "onChildMoved: " + previousChildKey);
                    callerEventListener.onChildMoved(dataSnapshot, previousChildKey);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.d(TAG, "onCancelled: " + databaseError);
                    callerEventListener.onCancelled(databaseError);
                }
            };

            //adding listener to database reference
            mFirebaseDatabaseReference.child(eventNodePath).addChildEventListener(childEventListener);
    }

    public void RemoveChildEventListener() {
        // Because of the short-circuit, eventNodePath is read only after an attach has set it,
        // since both attach methods set the path before they assign childEventListener.
        if (childEventListener != null && !eventNodePath.isEmpty()) {
            mFirebaseDatabaseReference.child(eventNodePath).removeEventListener(childEventListener);
        }
    }


    public void AttachToEvents(String eventNodePath)
    {
        //remove the previously attached listener from its own node
        DetachFromEvents();

        this.eventNodePath = eventNodePath;

        //attaching child event listener
        childEventListener = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey)
            {
                Log.d(TAG, "onChildAdded " + dataSnapshot.toString());
                // Unity receives only the string form of the value; the key and previousChildKey
                // are not sent.
                UnityPlayer.UnitySendMessage(listenerGameObjectName, "onChildAdded", dataSnapshot.getValue().toString());
                // Send message to Unity Listener GameObject.
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                Log.d(TAG, "onChildChanged: " + previousChildKey + " added val: " + dataSnapshot.getValue() + " added key: " + dataSnapshot.getKey() );
                UnityPlayer.UnitySendMessage(listenerGameObjectName, "onChildChanged", dataSnapshot.getValue().toString());
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d(TAG, "onChildRemoved: " + dataSnapshot.getValue().toString());
                UnityPlayer.UnitySendMessage(listenerGameObjectName, "onChildRemoved", dataSnapshot.getValue().toString());
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                Log.d(TAG, "onChildMoved: " + previousChildKey);
                // Unlike the other callbacks, this one sends the whole snapshot's string form
                // rather than just its value.
                UnityPlayer.UnitySendMessage(listenerGameObjectName, "onChildMoved", dataSnapshot.toString());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: " + databaseError);
                UnityPlayer.UnitySendMessage(listenerGameObjectName, "onCancelled", databaseError.toString());
            }
        };

        Log.d(TAG, "dodaje listnera " + eventNodePath);

        //adding listener to database reference
        mFirebaseDatabaseReference.child(eventNodePath).addChildEventListener(childEventListener);
    }

    /**
     * Same removal as RemoveChildEventListener, so either method detaches the listener attached
     * last, whichever method attached it.
     */
    public void DetachFromEvents()
    {
        if (childEventListener != null && !eventNodePath.isEmpty()) {
            mFirebaseDatabaseReference.child(eventNodePath).removeEventListener(childEventListener);
        }
    }

    /**
     * push() generates a unique child key under nodePath without writing data; a caller can then
     * store data with Insert at nodePath joined with that key.
     */
    public String Push(String nodePath)
    {
        return mFirebaseDatabaseReference.child(nodePath).push().getKey();
    }

    public void Insert(String nodePath, Object value)
    {
        // Replaces whatever is stored at nodePath; the returned task is not kept, so the caller
        // gets no result for the write.
        mFirebaseDatabaseReference.child(nodePath).setValue(value);
    }

    public void Remove(String nodePath)
    {
        // Writing null deletes the node together with all of its children.
        mFirebaseDatabaseReference.child(nodePath).setValue(null);
    }
}

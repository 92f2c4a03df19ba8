// Stand-in for Unity's UnityPlayer class, which the Unity engine supplies to a real game. Holds only
// the one member the plug-in reads: the game's running activity, set by whoever plays the game's part.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Nothing here ever sets this field, so it stays null until a test assigns it; Unity's player
     * sets it to the game's activity.
     */
    public static Activity currentActivity;
}

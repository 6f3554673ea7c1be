// Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity host brings at run time.
// It holds only the member this library calls, and does the host's part plainly: it prints each
// message as one line, e.g. "AppLauncherEvent.OnSuccess: Gallery Launched.".
package com.unity3d.player;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// This only prints; Unity calls that method on the named GameObject.
		System.out.println(gameObject + "." + method + ": " + message);
	}
}

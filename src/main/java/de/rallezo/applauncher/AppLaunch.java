/*
 * Static entry points that each take the current Activity, build an Intent for a system screen or
 * another installed app, and start it. The outcome is reported to the Unity object
 * AppLauncherEvent through UnitySendMessage, calling OnSuccess or OnError with a text. Several
 * methods first ask the PackageManager for a fixed package name, so a missing app yields OnError
 * instead of a launch attempt. Methods without a try block let any startActivity failure propagate
 * to the caller. CanLaunchApp only tests launchability and sends nothing.
 */
package de.rallezo.applauncher;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class AppLaunch{

	/**
	 * Only a MIME type is set, with no data URI; the platform picks a viewer for images.
	 */
	public static void LaunchGallery(Activity activity) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setType("image/*");
		activity.startActivity(intent);
		// Sent only after startActivity returns, so OnSuccess means the Intent was accepted, not
		// that the gallery is visible.
		UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnSuccess", "Gallery Launched.");
	}

	public static void LaunchDialPad(Activity activity,String number) {
        Intent dialPadIntent = new Intent(Intent.ACTION_DIAL);
        // The number is concatenated unencoded; ACTION_DIAL opens the dialer prefilled and places
        // no call.
        dialPadIntent.setData(Uri.parse("tel:"+number));
        activity.startActivity(dialPadIntent);
        UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnSuccess", "DialPad Launched.");
	}

	public static void LaunchSMS(Activity activity,String number,String msg) {
		Intent smsIntent = new Intent();
		smsIntent.setAction(Intent.ACTION_VIEW);
		smsIntent.setData(Uri.parse("sms:"+number));
		// The message travels in the sms_body extra; the recipient is in the sms: URI.
		smsIntent.putExtra("sms_body", msg);
		activity.startActivity(smsIntent);
		UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnSuccess", "SMS Launched.");
	}

	public static void LaunchSettings(Activity activity, int index) {
		Intent intent = new Intent();
		// Indexes 0 to 10 select a settings action; any other index leaves the Intent without an
		// action, and it is still started and still reports OnSuccess.
		switch(index) {
		case 0:
			intent.setAction(Settings.ACTION_SETTINGS);
			break;
		case 1:
			intent.setAction(SearchManager.INTENT_ACTION_SEARCH_SETTINGS);
			break;
		case 2:
			intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
			break;
		case 3:
			intent.setAction(Settings.ACTION_SOUND_SETTINGS);
			break;
		case 4:
			intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
			break;
		case 5:
			intent.setAction(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
			break;
		case 6:
			intent.setAction(Settings.ACTION_DATE_SETTINGS);
			break;
		case 7:
			intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
			break;
		case 8:
			intent.setAction(Settings.ACTION_DISPLAY_SETTINGS);
			break;
		case 9:
			intent.setAction(Settings.ACTION_SYNC_SETTINGS);
			break;
		case 10:
			intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
			break;
		}
		activity.startActivity(intent);
		UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnSuccess", "Setting Launched.");
	}
	
	public static void LaunchGmail(Activity activity,String to,String subject,String body ) {
		try { 
	        // getPackageInfo throws NameNotFoundException when the package is absent, which is the
	        // only failure the catch turns into OnError.
	        activity.getPackageManager().getPackageInfo("com.google.android.gm", PackageManager.GET_META_DATA);
	        Intent gmailIntent = new Intent(Intent.ACTION_VIEW);          
	        gmailIntent.setType("plain/text");
	        // The to argument is used verbatim as the Intent data.
	        gmailIntent.setData(Uri.parse(to));
	        gmailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
	        gmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	        gmailIntent.putExtra(Intent.EXTRA_TEXT, body);
	        activity.startActivity(gmailIntent);
	        UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnSuccess", "Gmail Launched.");
	    } catch (NameNotFoundException e) {
	    	UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnError", "Gmail not installed.");
	    }
	}

	public static void LaunchFB(Activity activity) {

		Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile"));
		try {
			activity.startActivity(fbIntent);
	        UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnSuccess", "Facebook Launched.");
		}
		catch(Exception e) {
	    	UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnError", "Facebook not installed.");
		}
	}


	public static void LaunchSkype(Activity activity, String userid) {

	    try { 
	        // Same presence check by package name; the explicit class name targets one activity
	        // inside that package.
	        activity.getPackageManager().getPackageInfo("com.skype.raider", PackageManager.GET_META_DATA);
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setClassName("com.skype.raider", "com.skype.raider.Main");
	        intent.setData(Uri.parse("skype:" + userid));
	        activity.startActivity(intent);
	        UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnSuccess", "Skype Launched.");
	    } catch (NameNotFoundException e) {
	        UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnError", "Skype not installed.");
	    }
	}

	public static void LaunchPhonebook(Activity activity) {
		// Unlike the other methods, this one sends no Unity message in either outcome.
		Intent pIntent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
		activity.startActivity(pIntent);
	}

	public static void ShareWithWhatsApp(Activity activity, String message) {
		try 
		{
	      Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
	      whatsappIntent.setType("text/plain");
	      // The install check runs after the Intent is built; setPackage then restricts the
	      // chooser to that single package.
	      activity.getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
    	  whatsappIntent.setPackage("com.whatsapp");
	      whatsappIntent.putExtra(Intent.EXTRA_TEXT, message);
	      activity.startActivity(Intent.createChooser(whatsappIntent, "Share with"));
	      UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnSuccess", "WhatsApp Launched.");
	    } 
	    catch(NameNotFoundException e) 
	    {
	    	UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnError", "WhatsApp not installed.");
	   }
	}

	public static void LaunchWhatsAppToChat(Activity activity,String message){

		try{
		    activity.getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
		    // The message argument becomes the recipient part of the smsto: URI, for example
		    // "smsto:12345".
		    Uri contentUri = Uri.parse("smsto:" + message);
	        Intent chatIntent = new Intent(Intent.ACTION_SENDTO, contentUri);
	        chatIntent.setPackage("com.whatsapp");
	        activity.startActivity(Intent.createChooser(chatIntent, ""));
	        UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnSuccess", "WhatsApp Launched.");
		}
		catch(Exception e){
	    	UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnError", "WhatsApp not installed.");
		}
	}
	

	public static void LaunchTwitter(Activity activity, final String uid) 
	{
	    try
	    {
	        activity.getPackageManager().getPackageInfo("com.twitter.android", 0);
	        Intent twitterIntent;
	        if (!"".equals(uid))
	        {
	            twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=" + uid));
	        }
	        else 
	        {
	            twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user/"));
	        }
	        // Starts the target in a new task.
	        twitterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        activity.startActivity(twitterIntent);
	        UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnSuccess", "Twitter Launched.");
	    }
	    catch (NameNotFoundException e)
	    {
	    	UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnError", "Twitter not installed.");
	    }
	}

	
	public static void ShareWithTwitter(Activity activity, String message) 
	{
	    final Intent tweetIntent = new Intent(Intent.ACTION_SEND);
	    tweetIntent.putExtra(Intent.EXTRA_TEXT, message);
	    tweetIntent.setType("text/plain");

	    final PackageManager packManager = activity.getPackageManager();
	    // Lists every activity that can handle a plain-text ACTION_SEND.
	    final List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

	    boolean resolved = false;
	    for(final ResolveInfo resolveInfo : resolvedInfoList)
	    {
	        // Takes the first handler whose package name starts with the prefix and pins its exact
	        // component; if none matches, nothing launches and OnError is sent.
	        if(resolveInfo.activityInfo.packageName.startsWith("com.twitter.android"))
	        {
	        	tweetIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
	            resolved = true;
	            break;
	        }
	    }
	    if(resolved)
	    {
	        activity.startActivity(tweetIntent);
		    UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnSuccess", "Twitter Launched.");
	    }
	    else
	    {
	    	UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnError", "Twitter not installed.");
	    }
	}


	public static void LaunchApp(Activity activity, String packageName) {
    	Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		// A null launch Intent means no launchable activity, and no message is sent in that case.
		if (intent != null) {
			try {
			    activity.startActivity(intent);
		        UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnSuccess", packageName+" Launched.");
			} catch (ActivityNotFoundException e) {
		    	UnityPlayer.UnitySendMessage("AppLauncherEvent", "OnError", packageName+" not installed.");
			}
		}
	}
    
	/**
	 * Returns true exactly when the PackageManager supplies a launch Intent, the same test
	 * LaunchApp uses before starting.
	 */
	public static boolean CanLaunchApp(Activity activity, String packageName) {
    	Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			return true;
		}
		return false;
	}
}

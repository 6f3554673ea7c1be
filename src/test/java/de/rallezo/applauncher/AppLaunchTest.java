/*
 * Checks each AppLaunch entry two ways: by the intent Robolectric records as started, and by the
 * lines UnityPlayer.UnitySendMessage prints, which setUp captures from System.out. install makes
 * an app present by adding a package whose Main activity is both a launcher entry and a text/plain
 * share target. Without it, the app-specific calls must start nothing and report
 * "AppLauncherEvent.OnError: ..." instead of "AppLauncherEvent.OnSuccess: ...". sent() empties the
 * buffer after reading it, so each check sees only the lines its own calls produced.
 */
package de.rallezo.applauncher;

import static example.UnityHostExample.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each call as Unity makes it: the intent that it starts and the message that reaches Unity. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

	/**
	 * Receives everything printed to System.out during a test, including each UnitySendMessage
	 * line.
	 */
	private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
	/**
	 * Kept so tearDown can restore the real stream; without it, later tests would keep writing
	 * into this buffer.
	 */
	private final PrintStream stdout = System.out;
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Autoflush is on, so each println reaches the buffer at once.
		System.setOut(new PrintStream(unity, true));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	/** The messages that reached Unity since the last call, one a line. */
	private String sent() {
		// trim drops the final line separator, so a single message compares equal to its bare text
		// and no message gives "".
		String messages = unity.toString().trim();
		// Emptied so the next call reads only newer messages.
		unity.reset();
		return messages;
	}

	private Intent started() {
		// Removes and returns the oldest started intent, or null when none is left, so each call
		// consumes one intent.
		return shadowOf(activity).getNextStartedActivity();
	}

	private Intent startedThroughChooser() {
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The typed getParcelableExtra overload unwraps the intent the chooser carries in
		// EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
	}

	@Test
	public void launchGallery() {
		AppLaunch.LaunchGallery(activity);
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("image/*", intent.getType());
		assertEquals("AppLauncherEvent.OnSuccess: Gallery Launched.", sent());
	}

	@Test
	public void launchDialPad() {
		AppLaunch.LaunchDialPad(activity, "5551234");
		Intent intent = started();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:5551234", intent.getDataString());
		assertEquals("AppLauncherEvent.OnSuccess: DialPad Launched.", sent());
	}

	@Test
	public void launchSMS() {
		AppLaunch.LaunchSMS(activity, "5551234", "Hello there");
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("sms:5551234", intent.getDataString());
		assertEquals("Hello there", intent.getStringExtra("sms_body"));
		assertEquals("AppLauncherEvent.OnSuccess: SMS Launched.", sent());
	}

	@Test
	public void launchSettings() {
		AppLaunch.LaunchSettings(activity, 3);
		// Index 3 maps to sound settings, while 11 starts an intent with no action; both calls
		// still report success.
		assertEquals(Settings.ACTION_SOUND_SETTINGS, started().getAction());
		AppLaunch.LaunchSettings(activity, 11);
		assertNull(started().getAction());
		assertEquals("AppLauncherEvent.OnSuccess: Setting Launched.\nAppLauncherEvent.OnSuccess: Setting Launched.", sent());
	}

	@Test
	public void launchGmail() {
		install(activity, "com.google.android.gm");
		AppLaunch.LaunchGmail(activity, "mailto:ann@example.com", "Score", "I won");
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("mailto:ann@example.com", intent.getDataString());
		// The component is Gmail's compose activity, not the Main activity that install added, so
		// the intent names its target directly.
		assertEquals(new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"), intent.getComponent());
		assertEquals("Score", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I won", intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("AppLauncherEvent.OnSuccess: Gmail Launched.", sent());
	}

	@Test
	public void launchFB() {
		AppLaunch.LaunchFB(activity);
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Nothing is installed here, and the Facebook call still starts its intent.
		assertEquals("fb://profile", intent.getDataString());
		assertEquals("AppLauncherEvent.OnSuccess: Facebook Launched.", sent());
	}

	@Test
	public void launchSkype() {
		install(activity, "com.skype.raider");
		AppLaunch.LaunchSkype(activity, "bob");
		Intent intent = started();
		assertEquals(new ComponentName("com.skype.raider", "com.skype.raider.Main"), intent.getComponent());
		assertEquals("skype:bob", intent.getDataString());
		assertEquals("AppLauncherEvent.OnSuccess: Skype Launched.", sent());
	}

	@Test
	public void launchPhonebook() {
		AppLaunch.LaunchPhonebook(activity);
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, intent.getData());
		// Opening the phone book sends no message to Unity.
		assertEquals("", sent());
	}

	@Test
	public void shareWithWhatsApp() {
		install(activity, "com.whatsapp");
		AppLaunch.ShareWithWhatsApp(activity, "Hi");
		// WhatsApp sharing goes through a chooser, with the inner intent restricted to the
		// WhatsApp package.
		Intent intent = startedThroughChooser();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals("com.whatsapp", intent.getPackage());
		assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("AppLauncherEvent.OnSuccess: WhatsApp Launched.", sent());
	}

	@Test
	public void launchWhatsAppToChat() {
		install(activity, "com.whatsapp");
		AppLaunch.LaunchWhatsAppToChat(activity, "5551234");
		Intent intent = startedThroughChooser();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("smsto:5551234", intent.getDataString());
		assertEquals("com.whatsapp", intent.getPackage());
		assertEquals("AppLauncherEvent.OnSuccess: WhatsApp Launched.", sent());
	}

	@Test
	public void launchTwitter() {
		install(activity, "com.twitter.android");
		AppLaunch.LaunchTwitter(activity, "42");
		Intent intent = started();
		assertEquals("twitter://user?user_id=42", intent.getDataString());
		// The Twitter launch must carry FLAG_ACTIVITY_NEW_TASK.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		AppLaunch.LaunchTwitter(activity, "");
		assertEquals("twitter://user/", started().getDataString());
		assertEquals("AppLauncherEvent.OnSuccess: Twitter Launched.\nAppLauncherEvent.OnSuccess: Twitter Launched.", sent());
	}

	@Test
	public void shareWithTwitter() {
		install(activity, "com.twitter.android");
		AppLaunch.ShareWithTwitter(activity, "Tweet");
		Intent intent = started();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals(new ComponentName("com.twitter.android", "com.twitter.android.Main"), intent.getComponent());
		assertEquals("Tweet", intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("AppLauncherEvent.OnSuccess: Twitter Launched.", sent());
	}

	@Test
	public void launchApp() {
		install(activity, "com.example.game");
		AppLaunch.LaunchApp(activity, "com.example.game");
		Intent intent = started();
		assertEquals(Intent.ACTION_MAIN, intent.getAction());
		// LaunchApp starts the launcher entry that install registered, the package name plus
		// ".Main".
		assertEquals(new ComponentName("com.example.game", "com.example.game.Main"), intent.getComponent());
		assertEquals("AppLauncherEvent.OnSuccess: com.example.game Launched.", sent());
	}

	@Test
	public void canLaunchApp() {
		install(activity, "com.example.game");
		// CanLaunchApp answers true once the package has a launcher entry.
		assertTrue(AppLaunch.CanLaunchApp(activity, "com.example.game"));
	}

	@Test
	public void absentAppsAreReportedAndNothingStarts() {
		// Nothing is installed, so each app-specific call must report its error and start nothing.
		// The messages arrive in the order of the calls.
		AppLaunch.LaunchGmail(activity, "mailto:ann@example.com", "Score", "I won");
		AppLaunch.LaunchSkype(activity, "bob");
		AppLaunch.ShareWithWhatsApp(activity, "Hi");
		AppLaunch.LaunchWhatsAppToChat(activity, "5551234");
		AppLaunch.LaunchTwitter(activity, "42");
		AppLaunch.ShareWithTwitter(activity, "Tweet");
		assertNull(started());
		assertEquals(String.join("\n",
				"AppLauncherEvent.OnError: Gmail not installed.",
				"AppLauncherEvent.OnError: Skype not installed.",
				"AppLauncherEvent.OnError: WhatsApp not installed.",
				"AppLauncherEvent.OnError: WhatsApp not installed.",
				"AppLauncherEvent.OnError: Twitter not installed.",
				"AppLauncherEvent.OnError: Twitter not installed."), sent());
	}

	@Test
	public void facebookWithNothingToHandleItIsReported() {
		// With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
		// when no activity matches. The test expects LaunchFB to report that as an error message
		// instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		AppLaunch.LaunchFB(activity);
		assertNull(started());
		assertEquals("AppLauncherEvent.OnError: Facebook not installed.", sent());
	}

	@Test
	public void appWithoutLaunchEntryIsNeitherStartedNorLaunchable() {
		// A package with no launcher entry yields no intent and no message, and CanLaunchApp
		// answers false for it.
		AppLaunch.LaunchApp(activity, "com.example.absent");
		assertNull(started());
		assertEquals("", sent());
		assertFalse(AppLaunch.CanLaunchApp(activity, "com.example.absent"));
	}
}

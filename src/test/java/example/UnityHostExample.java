/*
 * Runs the library as a Unity host would, driven by three system properties: installed lists
 * packages to add, sensors lists readings to feed, and call lists static methods with their
 * arguments. run builds the device with install and addSensor, then runFeeding calls each method
 * on a second thread while the test thread keeps delivering the readings. call matches text
 * arguments to parameter types by reflection. It prints what a method returns or the message it
 * threw, then prints every intent the method started. The library's own tests also use install,
 * addSensor and runFeeding.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import de.melledor.mmd.vroneheadtracking.AndroidSensorFusion;
import de.rallezo.applauncher.AppLaunch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;

/**
 * Plays Unity's part: calls the library's public static methods with a Robolectric Activity, as
 * AndroidJavaClass.CallStatic does, on a device that has the given apps and sensors.
 *
 * mvn -q test -Dtest=UnityHostExample -Dinstalled=com.whatsapp -Dcall="ShareWithWhatsApp,Hello"
 * mvn -q test -Dtest=UnityHostExample -Dsensors="gravity:9.81,0,0 gyroscope:0,0,0.01" -Dcall="getRotation"
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/**
	 * Names accepted in the sensors property. An unknown name gives null, and unboxing that null
	 * to int for addSensor throws NullPointerException.
	 */
	private static final Map<String, Integer> SENSOR_TYPES = Map.of(
			"gameRotation", Sensor.TYPE_GAME_ROTATION_VECTOR,
			"gravity", Sensor.TYPE_GRAVITY,
			"gyroscope", Sensor.TYPE_GYROSCOPE);

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Sends Robolectric's android.util.Log output to standard output, so library logging shows
		// beside the results.
		ShadowLog.stream = System.out;
		for (String packageName : System.getProperty("installed", "").split(",")) {
			if (!packageName.isEmpty()) install(activity, packageName);
		}
		Map<Sensor, float[]> sensors = new LinkedHashMap<>();
		for (String item : System.getProperty("sensors", "").split(" ")) {
			if (item.isEmpty()) continue;
			// Each item has the form name:values. For example, "gravity:9.81,0,0" gives
			// TYPE_GRAVITY with the reading {9.81, 0, 0}. An item without a colon throws
			// ArrayIndexOutOfBoundsException.
			String[] typeAndValues = item.split(":");
			String[] values = typeAndValues[1].split(",");
			float[] reading = new float[values.length];
			for (int i = 0; i < values.length; i++) reading[i] = Float.parseFloat(values[i]);
			sensors.put(addSensor(activity, SENSOR_TYPES.get(typeAndValues[0])), reading);
		}
		runFeeding(activity, sensors, () -> {
			// Calls are separated by ";" and run in order on the same Unity thread.
			for (String call : System.getProperty("call", "").split(";")) {
				if (!call.isEmpty()) call(activity, call);
			}
			return null;
		});
	}

	/** Gives the device a package with one activity that is its launcher entry and accepts shared text/plain. */
	public static void install(Activity activity, String packageName) {
		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		packageManager.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The MAIN plus LAUNCHER filter makes the package launchable. The SEND filter with
		// CATEGORY_DEFAULT lets implicit text/plain share intents resolve to it.
		packageManager.addIntentFilterForActivity(main, launcher);
		IntentFilter share = IntentFilter.create(Intent.ACTION_SEND, "text/plain");
		share.addCategory(Intent.CATEGORY_DEFAULT);
		packageManager.addIntentFilterForActivity(main, share);
	}

	public static Sensor addSensor(Context context, int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		// Registered with the shadow SensorManager so that lookups of this type through the
		// SensorManager find it.
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		return sensor;
	}

	/**
	 * Runs the calls on their own thread, as Unity's are, while this thread sends each sensor's
	 * reading to the registered listeners every few milliseconds until the calls end; returns
	 * what they return.
	 */
	public static <T> T runFeeding(Context context, Map<Sensor, float[]> sensors, Callable<T> calls) throws Exception {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// The FutureTask keeps either the result or the exception; get rethrows an exception as
		// ExecutionException with it as the cause.
		FutureTask<T> task = new FutureTask<>(calls);
		Thread unity = new Thread(task);
		unity.start();
		while (unity.isAlive()) {
			for (Map.Entry<Sensor, float[]> sensor : sensors.entrySet()) {
				// Each reading is cloned per event, so a listener that changes the values array
				// does not alter what later rounds send.
				shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
						.setSensor(sensor.getKey()).setValues(sensor.getValue().clone()).build());
			}
			// Waits at most 3 ms, so readings go out about every 3 ms until the Unity thread ends.
			// A call that never returns keeps this loop running.
			unity.join(3);
		}
		return task.get();
	}

	private static void call(Activity activity, String call) {
		// Limit -1 keeps trailing empty items, so "LaunchTwitter," passes an empty string instead
		// of running out of arguments.
		String[] items = call.split(",", -1);
		try {
			Method method = find(items[0]);
			Class<?>[] types = method.getParameterTypes();
			Object[] args = new Object[types.length];
			int item = 1;
			for (int i = 0; i < types.length; i++) {
				// Parameters that accept the Activity get it, int and float parameters are parsed,
				// and any other type takes the next item as a String. Too few items throw
				// ArrayIndexOutOfBoundsException; extra items are ignored.
				if (types[i].isInstance(activity)) args[i] = activity;
				else if (types[i] == int.class) args[i] = Integer.parseInt(items[item++]);
				else if (types[i] == float.class) args[i] = Float.parseFloat(items[item++]);
				else args[i] = items[item++];
			}
			Object result = method.invoke(null, args);
			if (result instanceof double[]) System.out.println(items[0] + " returned " + Arrays.toString((double[]) result));
			else if (result != null) System.out.println(items[0] + " returned " + result);
		} catch (InvocationTargetException e) {
			// The method itself threw, so only its message is printed and the remaining calls
			// still run.
			System.out.println(items[0] + " threw: " + e.getCause().getMessage());
		} catch (ReflectiveOperationException e) {
			// The name was not found or could not be invoked, which is a mistake in the call text,
			// so the run fails with that text.
			throw new IllegalArgumentException(call, e);
		}
		// Drains every intent the call started; for a chooser it also shows the intent it wraps.
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
			System.out.println("started " + started.toUri(0));
			Intent wrapped = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
			if (wrapped != null) System.out.println("  wrapping " + wrapped.toUri(0));
		}
	}

	private static Method find(String name) throws NoSuchMethodException {
		for (Class<?> library : new Class<?>[] {AppLaunch.class, AndroidSensorFusion.class}) {
			for (Method method : library.getMethods()) {
				// The first public static method with the name wins, and AppLaunch is searched
				// before AndroidSensorFusion. Among overloads, which one comes first depends on
				// getMethods, whose order is not specified.
				if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())) return method;
			}
		}
		throw new NoSuchMethodException(name);
	}
}

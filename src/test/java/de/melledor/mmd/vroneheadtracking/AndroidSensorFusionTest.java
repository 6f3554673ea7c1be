/*
 * Checks AndroidSensorFusion through its static fields and its getRotation entry. Readings
 * registered with feed are sent again and again by runFeeding while getRotation runs on a second
 * thread. setUp clears the static fields before each test, since they outlive a single test. The
 * tests cover the game-rotation path, the gravity-plus-gyroscope path with its gyro offset, the
 * order in which absent sensors are refused, and one gyroscope step taken directly through
 * onSensorChanged.
 */
package de.melledor.mmd.vroneheadtracking;

import static example.UnityHostExample.addSensor;
import static example.UnityHostExample.runFeeding;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.hardware.Sensor;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemClock;

/** getRotation as Unity calls it, on its own thread, while the device's sensors report. */
@RunWith(RobolectricTestRunner.class)
public class AndroidSensorFusionTest {

	private Activity activity;
	/**
	 * LinkedHashMap keeps feed order, so each round of runFeeding sends the readings in the order
	 * the test registered them.
	 */
	private final Map<Sensor, float[]> sensors = new LinkedHashMap<>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Clearing the flag makes getRotation set itself up again, rather than reuse the fusion
		// state left by the previous test.
		AndroidSensorFusion.initialized.set(false);
		AndroidSensorFusion.rotation = null;
		AndroidSensorFusion.v_acc_gravity = null;
		AndroidSensorFusion.fused_orientation = null;
		AndroidSensorFusion.timestamp = 0;
	}

	private void feed(int type, float... values) {
		sensors.put(addSensor(activity, type), values);
	}

	private double[] getRotation() throws Exception {
		return runFeeding(activity, sensors, () -> AndroidSensorFusion.getRotation(activity));
	}

	@Test
	public void gameRotationVectorIsTheRotation() throws Exception {
		// The reading is a 45 degree turn about z (sin 22.5° ≈ 0.3827, cos 22.5° ≈ 0.9239), and
		// the expected rotation is that same reading unchanged.
		feed(Sensor.TYPE_GAME_ROTATION_VECTOR, 0f, 0f, 0.3827f, 0.9239f);
		feed(Sensor.TYPE_GYROSCOPE, 0f, 0f, 0f);
		assertArrayEquals(new double[] {0, 0, 0.3827, 0.9239}, getRotation(), 1e-3);
	}

	@Test
	public void gravityModeCalibratesTheGyroAndTurnsForUnity() throws Exception {
		feed(Sensor.TYPE_GRAVITY, 9.81f, 0f, 0f);
		feed(Sensor.TYPE_GYROSCOPE, 0f, 0f, 0.01f);
		// Gravity along +x gives a -90 degree turn about x: sin(-45°) ≈ -0.7071 in x and cos(45°)
		// ≈ 0.7071 in w.
		assertArrayEquals(new double[] {-0.7071, 0, 0, 0.7071}, getRotation(), 1e-3);
		// The constant rate of 0.01 rad/s about z is taken in full as the offset, so the whole
		// reading of the still device counts as bias.
		assertArrayEquals(new float[] {0f, 0f, 0.01f}, AndroidSensorFusion.gyro_offset, 1e-5f);
	}

	@Test
	public void missingSensorsAreRefused() {
		// This call runs on the test thread with no sensors fed. Gravity is checked first, so with
		// neither sensor present the gravity message is the one that comes.
		RuntimeException noGravity = assertThrows(RuntimeException.class, () -> AndroidSensorFusion.getRotation(activity));
		assertEquals("No gravity sensor provided", noGravity.getMessage());
		feed(Sensor.TYPE_GRAVITY, 9.81f, 0f, 0f);
		RuntimeException noGyroscope = assertThrows(RuntimeException.class, () -> AndroidSensorFusion.getRotation(activity));
		assertEquals("No gyroscope provided", noGyroscope.getMessage());
	}

	/** Instruments the package so that its System.nanoTime reads Robolectric's clock. */
	@Test
	@Config(instrumentedPackages = "de.melledor.mmd.vroneheadtracking")
	public void gyroStepOfMillisecondsCountsAfterDaysOfUptime() {
		// Three days is 259200 s, so nanoTime reads about 2.59e14 ns when the 5 ms steps are
		// taken.
		ShadowSystemClock.advanceBy(Duration.ofDays(3));
		AndroidSensorFusion.fused_orientation = new Quaternion(0d, 0d, 0d, 1d);
		AndroidSensorFusion.gyro_offset = new float[3];
		AndroidSensorFusion.gyrodata = new float[3];
		AndroidSensorFusion listener = new AndroidSensorFusion();
		Sensor gyroscope = addSensor(activity, Sensor.TYPE_GYROSCOPE);
		// Two events 5 ms apart, and the expected value holds a single step: angle 0.005, so half
		// angle 0.0025, with the axis (0, 0, 10) scaling the sine. Only the gap between the two
		// events is integrated.
		for (int i = 0; i < 2; i++) {
			listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[] {0f, 0f, 10f}).build());
			ShadowSystemClock.advanceBy(Duration.ofMillis(5));
		}
		// 5 ms at 10 rad/s, with the rate vector as AxisAngle's axis
		assertArrayEquals(new double[] {0, 0, 10 * Math.sin(0.0025), Math.cos(0.0025)}, AndroidSensorFusion.fused_orientation.getValues(), 1e-6);
	}
}

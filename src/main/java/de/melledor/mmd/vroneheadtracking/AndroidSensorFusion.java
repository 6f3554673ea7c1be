/*
 * Estimates the device's orientation as a quaternion. Gyroscope turn rates are integrated on the
 * sensor thread, and the estimate is pulled toward an absolute reference: the game rotation
 * vector, or the gravity vector when that sensor is absent. The first getRotation call lazily runs
 * initialize, which registers the listener, waits for samples, calibrates the gyro offset in the
 * gravity path and seeds fused_orientation. Both threads share static fields, and updates to
 * fused_orientation are guarded by the class lock. getRotation blends toward the reference,
 * extrapolates ahead and returns {x,y,z,w}.
 */
package de.melledor.mmd.vroneheadtracking;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/*****************************************************************************
/***
/***	Sensor Fusion between Gravitiy sensor and Turn Rate to derive absolute rotation starting from zero position
/***
/***	OUTPUT: Rotation Quaternion {x,y,z,w}
/***
/****************************************************************************/
public class AndroidSensorFusion implements SensorEventListener
{
	//configuration
	protected static Quaternion Unity_X_90 = Quaternion.AxisAngle(Math.toRadians(-90), new Vector3(1, 0, 0));
	/**
	 * Passed as the time step to Quaternion.AxisAngle with the latest offset-corrected turn rate,
	 * so output leads fused_orientation by this many seconds.
	 */
	protected static float extrapolationTime = 0.035f;
	/**
	 * Interpolation factor used by every getRotation call when blending fused_orientation toward
	 * the absolute reference.
	 */
	protected static float gain = 0.05f;
	
	protected static final boolean dev = false;
	protected static float[] gyro_offset;
	protected static Quaternion fused_orientation;
	/**
	 * Only logs an error; neither argument is read, so gain and extrapolationTime stay as
	 * configured.
	 */
	public static void setFactors(float gyro, float grav) {
		Log.e("Sensor Fusion","Development mode disabled! AndroidSensorFusion.setFactors will have no effect!");
	}
	
	protected static long configurationTimestamp = 0;
	/**
	 * Number of gyroscope events calibrateGyro waits for; their mean becomes gyro_offset.
	 */
	protected static final int calibration_samples = 100;
	protected static final boolean do_calibration_at_app_start = true;
	/**
	 * Records whether initialize has completed, and also serves as the lock object for that check
	 * in getRotation.
	 */
	protected static final AtomicBoolean initialized = new AtomicBoolean(false);
	
	
	/**
	 * Logs the message and throws when the condition holds; initialize uses it to abort when a
	 * required sensor is missing.
	 */
	protected static void test(boolean test, String debug) throws RuntimeException {
		if (test) {
			Log.w("AndroidSensorFusion", debug);
			throw new RuntimeException(debug);
		}
	}
		
	protected static void initialize(Context context) throws RuntimeException{

		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor g = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

		AndroidSensorFusion asf = new AndroidSensorFusion();
		// Both arrays are allocated before any listener is registered, because onSensorChanged
		// writes into them element by element.
		gyro_offset = new float[] {0f,0f,0f};
		gyrodata = new float[] {0f,0f,0f};
		Sensor gyro;
		Sensor game_rotation_vector = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);

		
		// The game rotation vector is preferred; the gravity sensor is only required when it is
		// missing.
		if (game_rotation_vector != null) {
			sensorManager.registerListener(asf,game_rotation_vector, SensorManager.SENSOR_DELAY_GAME);			
			// onSensorChanged reads this flag to ignore the unused reference sensor, and
			// getRotation reads it to pick the blending path.
			game_rotation_available = true;
			
		} else {
			test ((g==null),"No gravity sensor provided"); 
			sensorManager.registerListener(asf,g, SensorManager.SENSOR_DELAY_FASTEST);	
			game_rotation_available = false;
			
		}
		gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		test ((gyro==null),"No gyroscope provided");
		sensorManager.registerListener(asf,gyro, SensorManager.SENSOR_DELAY_FASTEST);
		
		//Wait for Sensors to wake up
				while(gyrodata == null) SystemClock.sleep(10);
		// Gives the newly registered sensors time to deliver samples before calibration and
		// seeding.
		SystemClock.sleep(500);

		// Only the gravity path calibrates; this blocks until onSensorChanged has counted 100 gyro
		// events.
		if (!game_rotation_available) calibrateGyro();

		if (game_rotation_available) {
			while(rotation == null) SystemClock.sleep(10);
			// Seeding from the current absolute orientation means gyro integration starts from the
			// real pose rather than identity.
			fused_orientation = fixAxes(new Quaternion(rotation));
		} else {
			while(v_acc_gravity == null) SystemClock.sleep(10);
			// Seeds from the rotation that carries the +X reference onto the measured gravity,
			// remapped into the output axes.
			fused_orientation = fixAxesGravity(Quaternion.getRotationBetweenVectors(v_zero_rotation_gravity, v_acc_gravity));
		}
	}
	
	/**
	 * The first call initializes under the lock; later calls update the orientation under the
	 * same class lock as the gyro integration on the sensor thread.
	 */
	public static double[] getRotation(Context context) throws RuntimeException, IOException {
		//Force lazy initialization
		synchronized(initialized) {
			// Check and set happen under one lock, so concurrent first callers run initialize only
			// once; if it throws, the flag stays false and the next call retries.
			if(!initialized.get()) {
				initialize(context);
				initialized.set(true);
			}
		}
		
		// This is the same lock onSensorChanged holds while integrating, so the read-modify-write
		// of fused_orientation cannot interleave.
		synchronized (AndroidSensorFusion.class) {
			if(game_rotation_available) {
				output = fused_orientation = Quaternion.interpolate(fused_orientation, fixAxes(new Quaternion(rotation)), gain);
			} else {
				// Predicts gravity by rotating the reference through the current estimate
				// (reFixAxesGravity undoes the fixAxesGravity remap); corr is the rotation from
				// that prediction to the measured gravity.
				v_estimated_gravity = Quaternion.rotateVector(v_zero_rotation_gravity, reFixAxesGravity(fused_orientation));
				Quaternion corr = fixAxesGravity(Quaternion.getRotationBetweenVectors(v_estimated_gravity, v_acc_gravity));
	
				output = fused_orientation = Quaternion.interpolate(fused_orientation, fused_orientation.mul(corr), gain);
			}

		
			// Only output is extrapolated; fused_orientation keeps the unextrapolated estimate for
			// the next blend.
			if (gyrodata != null) output = fused_orientation.mul(fixAxes(Quaternion.AxisAngle(extrapolationTime, gyrodata)));
		}
		
		//Unity compatibility adjustment if gravity sensor is used
		if(!game_rotation_available) {
			// Rotates by -90° about X, applied in the gravity path only.
			output = Unity_X_90.mul(output);
		}

		return output.getValues();
	}

	
	//SensorEventListener interface implementations
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	public void onSensorChanged(SensorEvent event)
	{
		float[] data = event.values;
		
		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			// During calibration, raw rates are summed into gyro_offset and gyrodata is zeroed, so
			// integration adds no rotation.
			if(calibrated) {
				for (int i=0;i<3;i++) gyrodata[i] = data[i] - gyro_offset[i]; //offset-corrected turn rate
			} else {
				for (int i=0;i<3;i++) {
					gyro_offset[i] += data[i];
					gyrodata[i] = 0;
				}
				i_calib_samples++;
			}


			// Time is kept in whole nanoseconds; only the step between two events becomes seconds.
			final long now = System.nanoTime();
			synchronized (AndroidSensorFusion.class) {
				// The first event only records timestamp. Example: events 5,000,000 ns apart give
				// a step of 0.005 s.
				if (timestamp != 0 && fused_orientation != null)
					fused_orientation = fused_orientation.mul(fixAxes(Quaternion.AxisAngle((now-timestamp) / 1000000000.0f, gyrodata)));
			}
			timestamp = now;
		} else if ((event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR)&&(game_rotation_available)){
			// Copied so that later events cannot alter the stored sample.
			rotation = data.clone();
		} else if ((event.sensor.getType() == Sensor.TYPE_GRAVITY)&&(!game_rotation_available)){
			v_acc_gravity = new Vector3(data);
		}
	}
	
	/**
	 * Resets the sum and counter, then polls every 10 ms until 100 events arrive. Example: an x
	 * sum of 0.5 gives an x offset of 0.005.
	 */
	public static void calibrateGyro() {
		for(int i = 0; i < 3; i++) 
			gyro_offset[i] = 0;
		i_calib_samples = 0;
		calibrated = false;
		while (i_calib_samples < calibration_samples) {
			SystemClock.sleep(10);
		}
		calibrated = true;
		for (int i=0;i<3;i++) gyro_offset[i] /= i_calib_samples;
	}
	
	protected static Quaternion getRotationFromGravity() {
		Vector3 v_gravity = v_acc_gravity;
		v_gravity.normalize();
		Quaternion gravity_rotation;
		// get rotation between accelerometer to phone-fixed G-Vector
		double cosT = Vector3.dot(v_zero_rotation_gravity, v_gravity);
		
		if ( cosT < -0.999999 ){ 
			// Handle singularity when two vectors are exactly antiparallel
			// (some vector normal to v_gravity axis can be chosen)
			Vector3 tmpvec = new Vector3(1d,0,0);
			Vector3 cross = Vector3.cross(tmpvec, v_gravity);
			// if the cross product is zero, the vectors are parallel, so an arbitrary other normal is chosen
			cross = cross.length()<0.000001 ? Vector3.cross(new Vector3(0d,1d,0), v_gravity) : cross;

			gravity_rotation = Quaternion.AxisAngle(Math.PI, cross);
		} else if ( cosT > 0.999999 ){ 
			gravity_rotation = new Quaternion(0d,0d,0d,1d);
		}else{
			Vector3 v_rotation_base = Vector3.cross(v_zero_rotation_gravity, v_gravity);
			v_rotation_base.normalize();
			double angle = Math.acos(cosT);
			gravity_rotation = Quaternion.AxisAngle(angle, v_rotation_base.getValues());
		}
		// normalize values
		gravity_rotation.normalize();
		return gravity_rotation;
	}
	
	/**
	 * Maps (x,y,z,w) to (y,-x,z,w), bringing sensor quaternions into the output frame.
	 */
	protected static Quaternion fixAxes(Quaternion quat) {
		return new Quaternion(quat.y,-quat.x,quat.z,quat.w);
	}
	
	protected static Quaternion fixAxesGravity(Quaternion quat) {
		return new Quaternion(quat.y,-quat.x,quat.z,-quat.w);
	}
	/**
	 * Inverse of fixAxesGravity: (x,y,z,w) becomes (y,-x,z,-w) and then back to (x,y,z,w).
	 */
	protected static Quaternion reFixAxesGravity(Quaternion quat) {
		return new Quaternion(-quat.y,quat.x,quat.z,-quat.w);
	}
	
	protected static float[] rotation;

	protected static float[] gyrodata;
	protected static long timestamp;//last timestamp for gyro integration, in nanoseconds
	protected static boolean game_rotation_available;	
	protected static Vector3 v_acc_gravity, v_estimated_gravity;//(from accelerometer)
	/**
	 * Gravity direction that corresponds to zero rotation.
	 */
	protected static Vector3 v_zero_rotation_gravity = new Vector3(1,0,0);
	protected static Quaternion output;

	protected static boolean calibrated = true;
	/**
	 * Float counter compared with the int calibration_samples and used as the divisor for the
	 * mean.
	 */
	protected static float i_calib_samples = 0f;
}

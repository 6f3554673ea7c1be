/*
 * Checks the Quaternion and Vector3 operations against hand-worked results. Components come in x,
 * y, z, w order, as IDENTITY (0,0,0,1) shows.
 */
package de.melledor.mmd.vroneheadtracking;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The quaternion and vector rules that the fusion rests on. */
public class QuaternionTest {

	private static final double HALF = Math.sqrt(0.5);
	/**
	 * AxisAngle with a unit axis and PI/2 gives (sin45°, 0, 0, cos45°), that is about 0.7071 in
	 * the axis component and in w.
	 */
	private static final Quaternion X_90 = Quaternion.AxisAngle(Math.PI / 2, new Vector3(1, 0, 0));
	private static final Quaternion Y_90 = Quaternion.AxisAngle(Math.PI / 2, new Vector3(0, 1, 0));
	private static final Quaternion Z_90 = Quaternion.AxisAngle(Math.PI / 2, new Vector3(0, 0, 1));
	private static final Quaternion IDENTITY = new Quaternion(0, 0, 0, 1);

	@Test
	public void mulIsTheHamiltonProductInOrder() {
		// With h = 0.7071, X_90 times Y_90 gives h·h = 0.5 in every component. Swapping the
		// factors flips z to -0.5, so operands taken in the wrong order fail.
		assertArrayEquals(new double[] {0.5, 0.5, 0.5, 0.5}, X_90.mul(Y_90).getValues(), 1e-9);
		assertArrayEquals(new double[] {0.5, 0.5, -0.5, 0.5}, Y_90.mul(X_90).getValues(), 1e-9);
	}

	@Test
	public void interpolateTakesTheShorterArc() {
		double[] z45 = {0, 0, Math.sin(Math.PI / 8), Math.cos(Math.PI / 8)};
		assertArrayEquals(z45, Quaternion.interpolate(IDENTITY, Z_90, 0.5f).getValues(), 1e-6);
		// negatedZ90 is the same rotation as Z_90, but its dot product with IDENTITY is -0.7071.
		// The long arc would give a 135 degree turn; the short arc gives -z45, which is again a 45
		// degree turn.
		Quaternion negatedZ90 = new Quaternion(0, 0, -HALF, -HALF);
		double[] negatedZ45 = {0, 0, -z45[2], -z45[3]};
		assertArrayEquals(negatedZ45, Quaternion.interpolate(IDENTITY, negatedZ90, 0.5f).getValues(), 1e-6);
		// Nearly equal rotations blend linearly.
		Quaternion nearIdentity = new Quaternion(0, 0, 0.01, 1);
		// The expected value is the plain component average with no rescaling, checked to 1e-9.
		assertArrayEquals(new double[] {0, 0, 0.005, 1}, Quaternion.interpolate(IDENTITY, nearIdentity, 0.5f).getValues(), 1e-9);
	}

	@Test
	public void rotateVectorTurnsByTheQuaternion() {
		// Both turns are right-handed: 90 degrees about z takes x to y, and 90 degrees about x
		// takes y to z.
		assertArrayEquals(new double[] {0, 1, 0}, Quaternion.rotateVector(new Vector3(1, 0, 0), Z_90).getValues(), 1e-9);
		assertArrayEquals(new double[] {0, 0, 1}, Quaternion.rotateVector(new Vector3(0, 1, 0), X_90).getValues(), 1e-9);
	}

	@Test
	public void rotationBetweenVectorsTurnsOneOntoTheOther() {
		// The input lengths 2 and 3 do not matter; only the directions decide the turn, here 90
		// degrees about z.
		assertArrayEquals(new double[] {0, 0, HALF, HALF},
				Quaternion.getRotationBetweenVectors(new Vector3(2, 0, 0), new Vector3(0, 3, 0)).getValues(), 1e-9);
		assertArrayEquals(IDENTITY.getValues(),
				Quaternion.getRotationBetweenVectors(new Vector3(0, 0, 1), new Vector3(0, 0, 5)).getValues(), 1e-9);
		double[][][] antiparallel = {{{1, 0, 0}, {-1, 0, 0}}, {{0, 0, 1}, {0, 0, -1}}};
		// For opposite vectors any perpendicular axis is valid, so only the rotated result is
		// checked, once along x and once along z.
		for (double[][] pair : antiparallel) {
			Vector3 u = new Vector3(pair[0][0], pair[0][1], pair[0][2]);
			Vector3 v = new Vector3(pair[1][0], pair[1][1], pair[1][2]);
			Quaternion turn = Quaternion.getRotationBetweenVectors(u, v);
			assertArrayEquals(pair[1], Quaternion.rotateVector(u, turn).getValues(), 1e-9);
		}
	}
}

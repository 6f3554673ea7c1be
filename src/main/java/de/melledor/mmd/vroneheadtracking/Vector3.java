/*
 * Holds a mutable three-component double vector with the dot, cross, length and normalization
 * operations that Quaternion uses.
 */
package de.melledor.mmd.vroneheadtracking;

public class Vector3 {
    protected double x;
    protected double y;
    protected double z;

    public Vector3() {
    }

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(float[] v) {
        this.x = v[0];
        this.y = v[1];
        this.z = v[2];
    }

    /**
     * Overwrites the components from the first three array entries.
     */
    public void set(float[] v) {
        this.x = v[0];
        this.y = v[1];
        this.z = v[2];
    }

    public static double dot(Vector3 u, Vector3 v) {
        return u.x * v.x + u.y * v.y + u.z * v.z;
    }

    /**
     * Right-handed u×v: swapping the arguments flips the sign, and parallel inputs give the zero
     * vector.
     */
    public static Vector3 cross(Vector3 u, Vector3 v) {
        return new Vector3(
                u.y * v.z - u.z * v.y,
                u.z * v.x - u.x * v.z,
                u.x * v.y - u.y * v.x
        );
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Normalizes in place; a zero vector yields NaN components.
     */
    public void normalize() {
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        x /= magnitude;
        y /= magnitude;
        z /= magnitude;
    }

    public double[] getValues() {
        return new double[]{x, y, z};
    }
}

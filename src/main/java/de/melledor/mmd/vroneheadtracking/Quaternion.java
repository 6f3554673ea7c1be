/*
 * Represents rotations as quaternions, with x, y and z as the vector part and w as the scalar
 * part. It converts between these and axis-angle, Euler angles and Vector3 directions. mul and
 * conjugate are the building blocks that rotateVector uses, and getRotationBetweenVectors builds
 * on AxisAngle. set, normalize and setEulerAnglesRad change the instance in place, while the other
 * operations return new objects.
 */
package de.melledor.mmd.vroneheadtracking;

public class Quaternion {
    //x,y,z are vector attributes, w is rotation
    protected double w;
    protected double x;
    protected double y;
    protected double z;

    Quaternion(double x, double y, double z, double w) {
        set(x, y, z, w);
    }

    Quaternion(Quaternion quaternion) {
        set(quaternion.x, quaternion.y, quaternion.z, quaternion.w);
    }

    Quaternion() {
    }

    // 3 values quaternion values: rotation is calculated
    Quaternion(float[] q) {
        // Three values are taken as the vector part of a unit quaternion, and w is rebuilt as the
        // non-negative root of one minus their squares, clamped at zero against rounding; for
        // {0.6, 0, 0}, w becomes 0.8.
        if (q.length == 3) {
            set(q[0], q[1], q[2], Math.sqrt(Math.max(1f - q[0] * q[0] - q[1] * q[1] - q[2] * q[2], 0f)));
        } else {
            set(q[0], q[1], q[2], q[3]);
        }
    }

    /**
     * Gives roll about x, pitch about y and yaw about z in radians, and assumes a unit quaternion,
     * because Math.asin returns NaN outside [-1, 1].
     */
    Vector3 ToRPY() {

        double roll = Math.atan2(2f * (w * x + y * z), 1.0f - 2f * (x * x + y * y));
        double pitch = Math.asin(2f * (w * y - z * x));
        double yaw = Math.atan2(2f * (w * z + x * y), 1.0f - 2f * (y * y + z * z));

        return new Vector3(roll, pitch, yaw);
    }

    /**
     * Uses the same formulas and the same (roll, pitch, yaw) order as ToRPY.
     */
    Vector3 ToPitchRollYaw() {

        double roll = Math.atan2(2f * (w * x + y * z), 1.0f - 2f * (x * x + y * y));
        double pitch = Math.asin(2f * (w * y - z * x));
        double yaw = Math.atan2(2f * (w * z + x * y), 1.0f - 2f * (y * y + z * z));

        return new Vector3(roll, pitch, yaw);
    }


    //Angle axis with angle in radian
    static Quaternion AxisAngle(double angle, float[] axis) {
        return AxisAngle(angle, new double[]{axis[0], axis[1], axis[2]});
    }


    //Angle axis with angle in radian
    static Quaternion AxisAngle(double angle, double[] axis) {
        double sin_a = Math.sin(angle / 2);
        double cos_a = Math.cos(angle / 2);
        return new Quaternion(sin_a * axis[0], sin_a * axis[1], sin_a * axis[2], cos_a);
    }

    //Angle axis with angle in radian
    static Quaternion AxisAngle(double angle, Vector3 axis) {
        return AxisAngle(angle, axis.getValues());
    }

    void set(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    @Override
    public String toString() {
        return String.format("%f %f %f %f", x, y, z, w);
    }

    public double[] getValues() {
        return new double[]{x, y, z, w};
    }

    /**
     * Hamilton product this·Q2, which is not commutative, so operand order decides which rotation
     * applies first.
     */
    public Quaternion mul(Quaternion Q2) {

        double new_x = this.w * Q2.x + this.x * Q2.w + this.y * Q2.z - this.z * Q2.y;
        double new_y = this.w * Q2.y + this.y * Q2.w + this.z * Q2.x - this.x * Q2.z;
        double new_z = this.w * Q2.z + this.z * Q2.w + this.x * Q2.y - this.y * Q2.x;
        double new_w = this.w * Q2.w - this.x * Q2.x - this.y * Q2.y - this.z * Q2.z;

        return new Quaternion(new_x, new_y, new_z, new_w);
    }

    /**
     * Negates the vector part, which equals the inverse only for unit quaternions.
     */
    public Quaternion conjugate() {
        Quaternion result = new Quaternion();
        result.x = -this.x;
        result.y = -this.y;
        result.z = -this.z;
        result.w = this.w;
        return result;
    }

    /**
     * A zero quaternion makes every component NaN.
     */
    public void normalize() {
        double l = Math.sqrt(w * w + x * x + y * y + z * z);
        w /= l;
        x /= l;
        y /= l;
        z /= l;
    }


    /**
     * Spherical interpolation from pA at pStep 0 to pB at 1; with cosine 0 and pStep 0.5, flip is
     * π/2 and both weights are about 0.707.
     */
    public static Quaternion interpolate(Quaternion pA, Quaternion pB, float pStep) {
        double cosine = pA.x * pB.x + pA.y * pB.y + pA.z * pB.z + pA.w * pB.w;
        double q1, q2;

        // When the inputs are nearly parallel, sine nears zero, so linear weights avoid dividing
        // by it.
        if ((1 - Math.abs(cosine)) < 0.01) {
            q1 = 1 - pStep;
            q2 = pStep;
        } else {
            double flip = Math.acos(Math.abs(cosine));
            double sine = Math.sin(flip);
            q1 = Math.sin(flip * (1 - pStep)) / sine;
            q2 = Math.sin(flip * pStep) / sine;
        }
        // take the shorter path
        if (cosine < 0) q1 = -q1;

        return new Quaternion(pA.x * q1 + pB.x * q2,
                pA.y * q1 + pB.y * q2,
                pA.z * q1 + pB.z * q2,
                pA.w * q1 + pB.w * q2
        );
    }


    /**
     * Computes Q·(V, 0)·conj(Q); Q must have unit length, or the result is scaled by its squared
     * length.
     */
    public static Vector3 rotateVector(Vector3 V, Quaternion Q) {
        Quaternion vector = new Quaternion(V.x, V.y, V.z, 0);
        Quaternion conjugate = Q.conjugate();
        Quaternion rotated = Q.mul(vector).mul(conjugate);

        return new Vector3(rotated.x, rotated.y, rotated.z);
    }


    /**
     * Both inputs are normalized in place, so the caller's vectors change.
     */
    protected static Quaternion getRotationBetweenVectors(Vector3 u, Vector3 v) {
        u.normalize();
        v.normalize();
        double cosTheta = Vector3.dot(u, v);
        Quaternion rotationQuaternion;
        // For opposite directions, u×v vanishes, so the axis is u crossed with the x axis, or with
        // the y axis when u lies along x.
        if (cosTheta < -0.999999) {
            Vector3 rotationAxis = Vector3.cross(new Vector3(1.0, 0.0, 0.0), u);
            if (rotationAxis.length() < 0.000001)
                rotationAxis = Vector3.cross(new Vector3(0.0, 1.0, 0.0), u);
            rotationQuaternion = Quaternion.AxisAngle(Math.PI, rotationAxis);
        } else {
            if (cosTheta > 0.999999) {
                rotationQuaternion = new Quaternion(0, 0, 0, 1);

            } else {
                Vector3 rotationAxis = Vector3.cross(u, v);
                rotationAxis.normalize();
                rotationQuaternion = Quaternion.AxisAngle(Math.acos(cosTheta), rotationAxis.getValues());
            }
        }
        // The half-turn axis is not unit length, so this step makes the result a unit quaternion.
        rotationQuaternion.normalize();
        return rotationQuaternion;
    }


    /**
     * Overwrites this instance and returns it for chaining; zero angles give (0, 0, 0, 1).
     */
    public Quaternion setEulerAnglesRad(float pitch, float roll, float yaw) {

        float C1, S1, C2, S2, C3, S3; // vier Multiplikationen sparen

        C1 = (float) Math.cos(0.5f * yaw);
        C2 = (float) Math.cos(0.5f * roll);
        C3 = (float) Math.cos(0.5f * pitch);

        S1 = (float) Math.sin(0.5f * yaw);
        S2 = (float) Math.sin(0.5f * roll);
        S3 = (float) Math.sin(0.5f * pitch);

        float C3_mult_S2 = C3 * S2;
        float S3_mult_C2 = S3 * C2;
        float C2_mult_C3 = C2 * C3;
        float S3_mult_S2 = S3 * S2;

        x = C3_mult_S2 * C1 + S3_mult_C2 * S1;      // X
        y = S3_mult_C2 * C1 - C3_mult_S2 * S1;      // Y
        z = C2_mult_C3 * S1 - S3_mult_S2 * C1;      // Z
        w = C2_mult_C3 * C1 + S3_mult_S2 * S1;      // W
        return this;
    }

}

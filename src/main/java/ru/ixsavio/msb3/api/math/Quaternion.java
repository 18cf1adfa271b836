/*
 * Immutable quaternion with vector part x, y, z and scalar w; every operation returns a new
 * instance. rotate builds the rotation that turns the up axis onto a given normal.
 */
package ru.ixsavio.msb3.api.math;

import net.minestom.server.coordinate.Vec;

public record Quaternion(double x, double y, double z, double w) {

    /**
     * Identity rotation.
     */
    public static final Quaternion DEFAULT = new Quaternion(0, 0, 0, 1);

    public static Quaternion fromVec(Vec vec, double w) {
        return new Quaternion(vec.x(), vec.y(), vec.z(), w);
    }

    /**
     * Narrows to floats in x, y, z, w order.
     */
    public float[] toFloatArray() {
        return new float[]{(float) x, (float) y, (float) z, (float) w};
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z + w * w);
    }

    public Quaternion normalize() {
        var length = length();
        // A zero-length quaternion divides by zero and gives NaN components.
        return new Quaternion(x / length, y / length, z / length, w / length);
    }

    public Quaternion conjugate() {
        return new Quaternion(-x, -y, -z, w);
    }

    public double dotProduct(Quaternion target) {
        return x * target.x + y * target.y + z * target.z + w * target.w;
    }

    public Quaternion mul(Quaternion target) {
        // Hamilton product this × target, so order matters: i·j gives k, while j·i gives -k.
        return new Quaternion(
                w() * target.x() + x() * target.w() + y() * target.z() - z() * target.y(),
                w() * target.y() - x() * target.z() + y() * target.w() + z() * target.x(),
                w() * target.z() + x() * target.y() - y() * target.x() + z() * target.w(),
                w() * target.w() - x() * target.x() - y() * target.y() - z() * target.z()
        );
    }

    public Quaternion add(Quaternion target) {
        return new Quaternion(x + target.x, y + target.y, z + target.z, w + target.w);
    }

    public Quaternion sub(Quaternion target) {
        return new Quaternion(x - target.x, y - target.y, z - target.z, w - target.w);
    }

    public Quaternion rotate(Vec normal) {
        /* Rotation turning the up vector (0, 1, 0) onto the given normal */
        var defaultVector = new Vec(0, 1, 0);

        // The normal must be unit length; a dot product outside [-1, 1] makes acos return NaN.
        var theta = Math.acos(defaultVector.dot(normal));
        var r = defaultVector.cross(normal);
        // A normal parallel to up has a zero cross product, so the z axis is used instead. Normal
        // (0,-1,0) gives theta π and rotation (0,0,1,0), a half turn about z. Normal (0,1,0) gives
        // the identity.
        if (r.isZero()) r = new Vec(0.0d, 0.0d, 1.d);
        var rotation = fromVec(r.normalize().mul(Math.sin(theta / 2)), Math.cos(theta / 2));

        // The receiver's own components are ignored; identity times rotation is just the rotation.
        return DEFAULT.mul(rotation);
    }
}

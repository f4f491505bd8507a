/*
 * Fixed-dimension vector of doubles with componentwise operations. Each operation returns a new
 * Vector and leaves both operands unchanged. Binary operations require equal dimensions and throw
 * IllegalArgumentException otherwise.
 */
package com.jallelor.sdk.encoder.stats;

public class Vector
{
    private double[] _V;
    private final int _Dim;

    /**
     * Creates a zero vector. A single int argument selects this constructor, not the varargs one,
     * so new Vector(3) holds three zeros.
     */
    public Vector(int dim)
    {
        _Dim = dim;
        _V = new double[dim];
    }

    public int getDimension() { return _Dim; }

    public double magnitude()
    {
        // Euclidean length: for (3, 4) the dot product is 25 and the result is 5.
        return Math.sqrt(dot(this));
    }

    public double dot(Vector B)
    {
        if (getDimension() != B.getDimension())
            throw new IllegalArgumentException("dimensions disagree");

        double dp = 0;
        for (int i = 0; i < _Dim; ++i)
            dp += _V[i] * B._V[i];

        return dp;
    }

    /**
     * Copies the arguments so that later changes to a passed array do not alter this vector.
     */
    public Vector(double... A)
    {
        _Dim = A.length;
        _V = new double[_Dim];
        for (int i = 0; i < _Dim; ++i)
            _V[i] = A[i];
    }

    public Vector max(Vector B)
    {
        if (getDimension() != B.getDimension())
            throw new IllegalArgumentException("dimensions disagree");

        final Vector C = new Vector(_Dim);
        for (int i = 0; i < _Dim; ++i)
            C._V[i] = Math.max(B._V[i], this._V[i]);

        return C;
    }

    public Vector scale(double s)
    {
        final Vector S = new Vector(_Dim);
        for (int i = 0; i < _Dim; ++i)
            S._V[i] = this._V[i] * s;

        return S;
    }

    public Vector clamp(Vector low, Vector high)
    {
        if ((getDimension() != low.getDimension()) || (getDimension() != high.getDimension()))
            throw new IllegalArgumentException("dimensions disagree");

        final Vector S = new Vector(_Dim);
        // Each component is limited by its own bounds: (5, -1) with low (0, 0) and high (3, 3)
        // gives (3, 0).
        for (int i = 0; i < _Dim; ++i)
            S._V[i] = PlatformUtils.clampDouble(_V[i], low._V[i], high._V[i]);

        return S;
    }

    public Vector min(Vector B)
    {
        if (getDimension() != B.getDimension())
            throw new IllegalArgumentException("dimensions disagree");

        final Vector C = new Vector(_Dim);
        for (int i = 0; i < _Dim; ++i)
            C._V[i] = Math.min(B._V[i], this._V[i]);

        return C;
    }

    public Vector subtract(Vector B)
    {
        if (getDimension() != B.getDimension())
            throw new IllegalArgumentException("dimensions disagree");

        final Vector C = new Vector(_Dim);
        // Component i of the argument is taken from component i here: (5, 2) minus (1, 1) is (4,
        // 1).
        for (int i = 0; i < _Dim; ++i)
            C._V[i] = this._V[i] - B._V[i];

        return C;
    }

    @Override
    public String toString()
    {
        final StringBuilder buffer = new StringBuilder();

        buffer.append('(');
        // Prints components as (1.0, 2.0), with no separator after the last one.
        for (int i = 0; i < _Dim; ++i) {
            buffer.append(_V[i]);
            if (i < (_Dim - 1))
                buffer.append(", ");
        }
        buffer.append(')');

        return buffer.toString();
    }

    public Vector multiply(Vector B)
    {
        if (getDimension() != B.getDimension())
            throw new IllegalArgumentException("dimensions disagree");

        Vector C = new Vector(_Dim);
        // Componentwise product, not a dot or cross product: (1, 2) times (3, 4) is (3, 8).
        for (int i = 0; i < _Dim; ++i)
            C._V[i] = B._V[i] * this._V[i];

        return C;
    }
}

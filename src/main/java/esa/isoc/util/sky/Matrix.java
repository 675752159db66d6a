/*
 * Turns a sky position in degrees into a Cartesian unit vector, with RA 0 Dec 0 on x and Dec 90 on
 * z, and crosses 3-vectors.
 */
package esa.isoc.util.sky;

/**
 * Vector helpers for positions on the unit sphere.
 */
public class Matrix {

	private Matrix() {
	}

	public static double[] getUnitVector(Position p) {
		double ra = p.getRaRad(), dec = p.getDecRad();
		return new double[] { Math.cos(dec) * Math.cos(ra), Math.cos(dec) * Math.sin(ra), Math.sin(dec) };
	}

	public static double[] getCrossProduct(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}
}

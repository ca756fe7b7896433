package com.nordano.smileypops.lib.logic;

import android.graphics.PointF;

/**
 * ax + b;
 */
public class Line {
	private float a;
	private float b;
	private float defaultValue;
	private float sX,sY,eX,eY;
	
	public Line(float a, float b) {
		this.a = a;
		this.b = b;		
	}
	
	public Line(float startOrdinateX, float startOrdinateY, float endOrdinateX,
			float endOrdinateY) {		
		if (startOrdinateX == endOrdinateX) {
			defaultValue = startOrdinateX;
		}		
		// A vertical line records its x in defaultValue before the slope is computed. For example,
		// (1,2) to (3,6) gives a = 4/2 = 2 and b = 2 - 2*1 = 0.
		a = (endOrdinateY - startOrdinateY) / (endOrdinateX - startOrdinateX);
		b = (startOrdinateY - a * startOrdinateX);
	}

	public Line(PointF point1, PointF point2) {
		if (point1.x == point2.x) {
			defaultValue = point1.x;
		}		
		a = (point2.y - point1.y) / (point2.x - point1.x);
		b = (point1.y - point1.x * a);
	}	
	
	/**
	 * Returns y by x.
	 * 
	 * @param x	Abscissa.
	 * @return y, Ordinate.
	 */
	public float getValue(float x) {
		return a * x + b;
	}
	
	/**
	 * Returns x by y.
	 * 
	 * @param y		Ordinate.
	 * @return x, Abscissa.
	 */
	public float getInverseValue(float y) {		
		// A zero slope is a horizontal line with no single x for a given y, and a vertical line has
		// no finite slope, so defaultValue (the x a vertical line recorded) is returned for both.
		return a != 0 && !Float.isInfinite(a) && !Float.isNaN(a) ? (y - b) / a : defaultValue;		
	}
	
	/**
	 * Stores the endpoints that the parametric getters read. The constructors leave them at 0, so
	 * parametric values are 0 until this is called.
	 */
	public void set(float sX, float sY, float eX, float eY) {
		this.sX = sX; this.sY = sY;
		this.eX = eX; this.eY = eY;
		if (sX == eX) {
			defaultValue = sX;
		}
		a = (eY - sY) / (eX - sX);
		b = (sY - a * sX);		
	}
	
	/**
	 * f = 0 gives the start and f = 1 the end. With sX = 2, eX = 6 and f = 0.5 this returns 4.
	 */
	public float getParametricValueX(float f) {
		return sX + (eX - sX) * f;
	}
	
	public float getParametricValueY(float f) {
		return sY + (eY - sY) * f;
	}
	
	/**
	 * Leaves the stored endpoints and defaultValue untouched.
	 */
	public void set(float a, float b) {
		this.a = a;
		this.b = b;
	}
	
	public String toString() {		
		return "Line parameters:" + Float.toString(a) + "x" + "+" + Float.toString(b);
	}
	
	/**
	 * @return the a
	 */
	public float getA() {
		return a;
	}

	/**
	 * @return the b
	 */
	public float getB() {
		return b;
	}

	/**
	 * @return the defaultValue
	 */
	public float getDefaultValue() {
		return defaultValue;
	}

	/**
	 * @param defaultValue the defaultValue to set
	 */
	public void setDefaultValue(float defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * @param a the a to set
	 */
	public void setA(float a) {
		this.a = a;
	}

	/**
	 * @param b the b to set
	 */
	public void setB(float b) {
		this.b = b;
	}
	
}

/*
 * Contract for a source of a current icon id and a float position.
 */
package org.melvoBex.ski;

public interface meteoTracker {

	public abstract int getIconIdNow();

	public abstract float getLatitude();

	public abstract float getLongitude();

}

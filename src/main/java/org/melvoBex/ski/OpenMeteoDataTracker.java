/*
 * Holds a named location's longitude and latitude in public fields.
 */
package org.melvoBex.ski;

public class OpenMeteoDataTracker {
		public float longitude;
		public float latitude;
		public String locationName;
}

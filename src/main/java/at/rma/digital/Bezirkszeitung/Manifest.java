/*
 * Declares the app-specific C2D_MESSAGE permission name as a string constant.
 */
package at.rma.digital.Bezirkszeitung;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "at.rma.digital.Bezirkszeitung.permission.C2D_MESSAGE";
	}
}

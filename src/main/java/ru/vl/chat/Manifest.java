/*
 * Declares the C2D_MESSAGE permission name as a constant string.
 */
package ru.vl.chat;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.zeropush.zeropush_gcm_demo.permission.C2D_MESSAGE";
	}
}

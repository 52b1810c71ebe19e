/*
 * Holds one compile-time flag, DEBUG, which is fixed to false.
 */
package net.dx.lx;

public final class DebugConfig {

	public static final boolean DEBUG = false;

}

/*
 * Holds only an empty static a(); the private constructor prevents instances.
 */
package com.ixlerel.dev28802.app956785;

/**
 * Called once at start, after the app context is set. Nothing in the code tells what it sets up,
 * so it does nothing.
 */
final class g {
	private g() {
	}

	static void a() {
	}
}

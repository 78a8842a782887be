/*
 * Static overloads with empty bodies, so calling any of them has no effect.
 */
package galmerio;

class NoOpHooks {

	public static void noop() {
	}
	public static void noop(int value) {
	}
	public static void noop(int first, int second) {
	}
}

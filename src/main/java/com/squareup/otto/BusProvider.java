package com.squareup.otto;

/**
 * The app's one event bus (otto). Every post comes from the main thread: click handlers and the
 * request callbacks, which loopj delivers on the thread that sent the request. The bus checks
 * that (ThreadEnforcer.MAIN).
 */
public final class BusProvider {

	private static final Bus BUS = new Bus(ThreadEnforcer.MAIN);

	private BusProvider() {
	}

	public static Bus getDefault() {
		return BUS;
	}
}

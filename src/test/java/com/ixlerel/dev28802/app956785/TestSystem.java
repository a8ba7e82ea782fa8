/*
 * Keeps one instance per service class and numbers each start with a rising id. It tracks each
 * IntentService worker looper with a flag that is posted behind the queued work. deliver() loops
 * between idling the main looper and the queue of started intents, drops finished workers and
 * destroys stopped services, and returns only when nothing is pending; deliverNext() hands over a
 * single intent.
 */
package com.ixlerel.dev28802.app956785;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

/**
 * Plays the system's part for the tests and the runner: it creates the services the app binds or
 * starts, hands in their binders, and delivers each started intent to the service it names with
 * onStartCommand on the main thread, as the system does, even while an IntentService's own thread
 * is busy. A service that stops itself is destroyed, and an IntentService's queue goes with it.
 */
final class TestSystem {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A service is created on first use and removed once it stops, so a later start of the same
	 * class creates a new instance.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Holds the start id most recently given to each service, which is compared with the id passed
	 * to stopSelf(startId).
	 */
	private final Map<Service, Integer> lastStartIds = new HashMap<>();
	// The threads of IntentServices, with a flag set once the work queued so far is done.
	private final Map<Looper, AtomicBoolean> busy = new HashMap<>();
	private int startId;

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		// computeIfAbsent makes a bound service and a started service of the same class share one
		// instance.
		return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
	}

	/** Makes bindService() to the service connect, with the binder of one shared instance. */
	TestSystem bind(Class<? extends Service> type, String action) {
		IBinder binder = service(type).onBind(new Intent(action));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
		return this;
	}

	/** Delivers every intent started so far and those they start, until all work is done. */
	void deliver() {
		while (true) {
			// Idling first runs main-thread work such as posted results, and that work may start
			// further services.
			ShadowLooper.idleMainLooper();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				start(intent);
				continue;
			}
			// A worker leaves the map once its flag is set or its thread has died.
			busy.entrySet().removeIf(e -> e.getValue().get() || !e.getKey().getThread().isAlive());
			destroyStopped();
			if (busy.isEmpty() && shadowOf(app).peekNextStartedService() == null) {
				// The main looper is idled once more before returning, since a worker that just
				// finished may have posted a start that is not queued yet.
				ShadowLooper.idleMainLooper();
				if (shadowOf(app).peekNextStartedService() == null) {
					return;
				}
			}
			try {
				// Sleeps briefly while a worker is still busy, instead of spinning.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Delivers the next started intent, without waiting for its work. */
	void deliverNext() {
		// Needs a started intent to be queued already; with none, start gets null.
		start(shadowOf(app).getNextStartedService());
	}

	private void start(Intent intent) {
		try {
			Service service = service(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class));
			// The id is recorded before onStartCommand, since the service may call
			// stopSelf(startId) with it from there.
			lastStartIds.put(service, ++startId);
			service.onStartCommand(intent, 0, startId);
			if (service instanceof IntentService) {
				Field field = IntentService.class.getDeclaredField("mServiceLooper");
				field.setAccessible(true);
				Looper looper = (Looper) field.get(service);
				AtomicBoolean done = new AtomicBoolean();
				// The flag runnable is queued behind the intent the IntentService just posted, so
				// it runs only after that work; post returns false once the looper has quit, and
				// then nothing is tracked.
				if (new Handler(looper).post(() -> done.set(true))) {
					busy.put(looper, done);
				}
			}
			destroyStopped();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// stopSelf(), or stopSelf(startId) with the last start id, stops a service.
	private void destroyStopped() {
		for (Service service : new ArrayList<>(services.values())) {
			ShadowService shadow = shadowOf(service);
			// A stop with an older id leaves the service running, because a later start is still
			// pending; a service with no recorded start compares against 0.
			if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0
					|| shadow.getStopSelfId() == lastStartIds.getOrDefault(service, 0))) {
				// The loop runs over a copy of the values, so removing the service from the map
				// inside it is allowed.
				services.values().remove(service);
				service.onDestroy();
			}
		}
	}
}

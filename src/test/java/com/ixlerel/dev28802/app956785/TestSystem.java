package com.ixlerel.dev28802.app956785;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the system's part for the tests and the runner: it creates the services the app binds or
 * starts, hands in their binders, and delivers each started intent to the service it names.
 */
final class TestSystem {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
	}

	/** Makes bindService() to the service connect, with the binder of one shared instance. */
	TestSystem bind(Class<? extends Service> type, String action) {
		IBinder binder = service(type).onBind(new Intent(action));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
		return this;
	}

	/** Delivers every intent started so far, and those they start in turn. */
	void deliver() {
		ShadowLooper.idleMainLooper();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			try {
				Service service = service(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class));
				if (service instanceof IntentService) {
					Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, intent);
				} else {
					service.onStartCommand(intent, 0, ++startId);
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			ShadowLooper.idleMainLooper();
		}
	}
}

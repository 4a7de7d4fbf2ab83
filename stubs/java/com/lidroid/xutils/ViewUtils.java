// Stand-in for xUtils 2 (com.lidroid.xutils): ViewUtils, sets @ContentView, fills @ViewInject fields, wires @OnClick methods
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

	public static void inject(Activity activity) {
		for (Class<?> c = activity.getClass(); isOwn(c); c = c.getSuperclass()) {
			ContentView cv = c.getAnnotation(ContentView.class);
			if (cv != null) {
				activity.setContentView(cv.value());
				break;
			}
		}
		inject(activity, activity.getWindow().getDecorView());
	}

	/** Fields and methods of handler (and of its own superclasses, private ones too) against the views under root. */
	public static void inject(final Object handler, View root) {
		// Only @ViewInject fields and @OnClick methods are handled; xUtils also injects @ResInject
		// and @PreferenceInject fields and wires other event annotations such as @OnLongClick.
		try {
			for (Class<?> c = handler.getClass(); isOwn(c); c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					ViewInject vi = f.getAnnotation(ViewInject.class);
					View v = vi == null ? null : root.findViewById(vi.value());
					if (v != null) {
						f.setAccessible(true);
						f.set(handler, v);
					}
				}
				for (final Method m : c.getDeclaredMethods()) {
					OnClick oc = m.getAnnotation(OnClick.class);
					if (oc == null) {
						continue;
					}
					m.setAccessible(true);
					for (int id : oc.value()) {
						View v = root.findViewById(id);
						if (v != null) {
							v.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									try {
										m.invoke(handler, view);
									} catch (InvocationTargetException e) {
										throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
												: new RuntimeException(e.getCause());
									} catch (IllegalAccessException e) {
										throw new IllegalStateException(e);
									}
								}
							});
						}
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The app's classes, not the framework's (android.*, java.*). */
	private static boolean isOwn(Class<?> c) {
		return c != null && !c.getName().startsWith("android.") && !c.getName().startsWith("java.");
	}
}

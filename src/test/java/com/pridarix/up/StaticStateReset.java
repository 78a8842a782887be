package com.pridarix.up;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

/**
 * Resets, after each test, static state of the app's libraries that outlives Robolectric's own reset (named in
 * META-INF/services):
 * <ul>
 * <li>the injected click listeners (ButterKnife's) take one click, then wait for their post to run on the main looper;
 * Robolectric drops what is left in the looper when a test ends, so a test ending right after such a click left every
 * later test's injected clicks unheard;</li>
 * <li>the request pool's executor keeps a failed request's retries (minutes later) and requests not yet run; run in a
 * later test, against its server and user, an unknown token signed that test's user out.</li>
 * </ul>
 */
public class StaticStateReset implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        if (classTracker.isClassLoaded("butterknife.internal.DebouncingOnClickListener")) {
            ReflectionHelpers.setStaticField(load("butterknife.internal.DebouncingOnClickListener"), "enabled", true);
        }
        if (classTracker.isClassLoaded("com.pridarix.up.jbasynctask.ArmstrongThreadPool")) {
            ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(load("com.pridarix.up.jbasynctask.ArmstrongThreadPool"), "executor");
            requests.getQueue().clear();
        }
    }

    private Class<?> load(String name) {
        return ReflectionHelpers.loadClass(getClass().getClassLoader(), name);
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}

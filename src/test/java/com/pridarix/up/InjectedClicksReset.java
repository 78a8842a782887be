package com.pridarix.up;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

/**
 * Lets the injected click listeners (ButterKnife's) take clicks again after each test (named in META-INF/services). They
 * take one click, then wait for their post to run on the main looper; Robolectric drops what is left in the looper
 * when a test ends, so a test ending right after such a click left every later test's injected clicks unheard.
 */
public class InjectedClicksReset implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        if (classTracker.isClassLoaded("butterknife.internal.DebouncingOnClickListener")) {
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                    "butterknife.internal.DebouncingOnClickListener"), "enabled", true);
        }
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

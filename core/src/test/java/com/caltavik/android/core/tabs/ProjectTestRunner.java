package com.caltavik.android.core.tabs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the legacy Apache HTTP classes taken from httpclient 4.5 alone. Android's jar
 * holds a few of them in an older form (SSLSocketFactory among them), and that mix breaks the
 * default HTTPS scheme of DefaultHttpClient, which the device's complete legacy library does not.
 */
public class ProjectTestRunner extends RobolectricTestRunner {

    public ProjectTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}

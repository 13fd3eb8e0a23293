package com.fennovio.summerdreamslwp;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

/**
 * Runs a test class on the layered-scene asset set (src/test/layered), which the build packs into
 * target/layered.ap_ beside the shipped resources.
 */
public class LayeredRunner extends RobolectricTestRunner {

    public LayeredRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        properties.setProperty("android_resource_apk", "target/layered.ap_");
        return properties;
    }
}

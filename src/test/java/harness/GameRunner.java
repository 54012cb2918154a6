/*
 * Replaces Robolectric's class-loading configuration with a copy that overrides shouldAcquire.
 * That method decides by class name which classes the sandbox loads itself, and the first rule
 * that matches wins. The J2ME layer always goes into the sandbox. The server classes and Stands
 * stay with the JVM's loader, so every test shares one set. All other names follow Robolectric's
 * own choice.
 */
package harness;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, but the game's own J2ME layer (javax.microedition.*, javax.messaging.*) is loaded
 * into the sandbox with the Android classes it uses: Robolectric leaves every javax.* class outside. The stand-ins
 * of servers (stand.*, harness.Stands) stay outside, one set for the JVM; the payment client, a screen of the app,
 * goes in.
 */
public class GameRunner extends RobolectricTestRunner {
	public GameRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		// The builder carries over every list from the parent configuration, so shouldAcquire is
		// the only thing that differs.
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
				b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
				b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(String name) {
				if (name.startsWith("javax.microedition.") || name.startsWith("javax.messaging."))
					return true;
				// && binds before ||, so names starting with stand.PaymentClient skip the false
				// branch and fall through to Robolectric's rule.
				if (name.startsWith("stand.") && !name.startsWith("stand.PaymentClient") || name.startsWith("harness.Stands"))
					return false;
				return super.shouldAcquire(name);
			}
		};
	}
}

/*
 * Shared helpers for the Robolectric tests. reset returns the app's static state to a fresh start,
 * waitUntil polls a condition while draining the main looper, and setStatic and newInstance use
 * reflection to write private static fields and to call private no-argument constructors.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvitec.mazec.purchase.PurchaseManager;
import com.zenvitec.mazec.purchase.util.CmTaskManager;
import com.zenvitec.mazec.purchase.util.NtSysInfoManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

/**
 * Robolectric keeps static state between tests: this puts the app's singletons back to a fresh
 * start and points the vendor servers at a closed local port.
 */
public class TestSupport {

	public static void reset() throws Exception {
		System.setProperty("mazec.cdn.server", "http://127.0.0.1:1/");
		System.setProperty("mazec.store.server", "http://127.0.0.1:1/");
		// Both build options are fixed here, because some tests change DEVICE_VENDOR and the
		// change would otherwise carry over.
		BuildOption.PRODUCT_TYPE = BuildOption.ProductType.PREMIUM;
		BuildOption.DEVICE_VENDOR = BuildOption.DeviceVendor.GOOGLE;
		MazecConfig.resetRecognitionImplicitLearningLimit(MazecConfig.DEFAULT_LANG);
		MazecConfig.resetRecognitionExplicitLearningLimit(MazecConfig.DEFAULT_LANG);
		// With mInstance set to null, the next LangResouceManager.getInstance call has to build a
		// new manager.
		setStatic(LangResouceManager.class, "mInstance", null);
		setStatic(AddonStoreActivity.class, "mOldClickTime", 0L);
		// Every static field whose type is MazecIms is cleared, whatever its name.
		for (Field f : MazecIms.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == MazecIms.class) {
				f.setAccessible(true);
				f.set(null, null);
			}
		}
		// The task manager is terminated first. New PurchaseManager and NtSysInfoManager objects
		// are then built through their private constructors and stored in place of the old
		// singletons.
		CmTaskManager.terminate();
		setStatic(PurchaseManager.class, "mSingleton", newInstance(PurchaseManager.class));
		setStatic(NtSysInfoManager.class, "s_sharedInstance", newInstance(NtSysInfoManager.class));
	}

	/** Runs main-looper work until the condition holds (at most about 10 s), then once more. */
	public static void waitUntil(Callable<Boolean> cond) throws Exception {
		// There are 500 rounds with a 20 ms sleep each, which is about 10 s plus idle time. The
		// extra idle after success runs any work posted by the step that made the condition true.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not reached");
	}

	public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static Object newInstance(Class<?> cls) throws Exception {
		Constructor<?> c = cls.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}
}

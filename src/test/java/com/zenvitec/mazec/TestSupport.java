package com.zenvitec.mazec;

import com.zenvitec.mazec.purchase.PurchaseManager;
import com.zenvitec.mazec.purchase.util.CmTaskManager;
import com.zenvitec.mazec.purchase.util.NtSysInfoManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps static state between tests: this puts the app's singletons back to a fresh
 * start and points the vendor servers at a closed local port.
 */
public class TestSupport {

	public static void reset() throws Exception {
		System.setProperty("mazec.cdn.server", "http://127.0.0.1:1/");
		System.setProperty("mazec.store.server", "http://127.0.0.1:1/");
		BuildOption.PRODUCT_TYPE = BuildOption.ProductType.PREMIUM;
		BuildOption.DEVICE_VENDOR = BuildOption.DeviceVendor.GOOGLE;
		MazecConfig.resetRecognitionImplicitLearningLimit(MazecConfig.DEFAULT_LANG);
		MazecConfig.resetRecognitionExplicitLearningLimit(MazecConfig.DEFAULT_LANG);
		setStatic(LangResouceManager.class, "mInstance", null);
		setStatic(AddonStoreActivity.class, "mOldClickTime", 0L);
		for (Field f : MazecIms.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == MazecIms.class) {
				f.setAccessible(true);
				f.set(null, null);
			}
		}
		CmTaskManager.terminate();
		setStatic(PurchaseManager.class, "mSingleton", newInstance(PurchaseManager.class));
		setStatic(NtSysInfoManager.class, "s_sharedInstance", newInstance(NtSysInfoManager.class));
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

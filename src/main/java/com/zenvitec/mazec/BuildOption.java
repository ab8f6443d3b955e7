/*
 * Names the product types and device vendors and holds this build's choice in two static fields,
 * set to PREMIUM and GOOGLE.
 */
package com.zenvitec.mazec;

/**
 * What this build is: the full product for Google Play on a plain device.
 */
public class BuildOption {
	public enum ProductType { PREMIUM, TRIAL }
	public enum DeviceVendor { GOOGLE, AMAZON, SAMSUNG }

	public static ProductType PRODUCT_TYPE = ProductType.PREMIUM ;
	public static DeviceVendor DEVICE_VENDOR = DeviceVendor.GOOGLE ;
}

/*
 * Lists the add-on dictionary languages, with Chinese split into simplified and traditional.
 */
package com.zenvitec.mazec.purchase.util;

/**
 * Languages of the add-on dictionaries.
 */
public enum NtLocale {
	ja, en, fr, de, it, zhHans, zhHant, ko, es, ru, pt, nl, pl
}

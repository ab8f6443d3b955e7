/*
 * Maps between the app's NtLocale values and locale strings. getCurrentLocale reads the default
 * Locale's language, and for Chinese its country, and picks an NtLocale, falling back to en;
 * getMazecLocaleStr turns an NtLocale into a language_COUNTRY string, and localeStringFromLocale
 * turns it into its enum name or a script-tagged Chinese tag.
 */
package com.zenvitec.mazec.purchase.util;

import java.util.Locale;

public class NtLocaleUtils {

	public static String getMazecLocaleStr(NtLocale locale) {
		// Null, or any value without a case below, yields "en_US".
		String ret = "en_US";
		if (null == locale) {
			return ret;
		}
		switch (locale) {
		case ja: ret = "ja_JP"; break;
		case en: ret = "en_US"; break;
		case fr: ret = "fr_FR"; break;
		case de: ret = "de_DE"; break;
		case it: ret = "it_IT"; break;
		case zhHant: ret = "zh_TW"; break;
		case zhHans: ret = "zh_CN"; break;
		case ko: ret = "ko_KR"; break;
		case es: ret = "es_ES"; break;
		case ru: ret = "ru_RU"; break;
		case pt: ret = "pt_BR"; break;
		case nl: ret = "nl_NL"; break;
		case pl: ret = "pl_PL"; break;
		default: break;
		}

		return ret;
	}

	public static NtLocale getCurrentLocale() {
		NtLocale ret = NtLocale.en;

		// ex) "ja_JP"など
		Locale loc = Locale.getDefault();
		if (null == loc) {
			return ret;
		}

		String lang = loc.getLanguage();
		if (lang.equals("ja")) { ret = NtLocale.ja; }
		else if (lang.equals("en")) { ret = NtLocale.en; }
		else if (lang.equals("fr")) { ret = NtLocale.fr; }
		else if (lang.equals("de")) { ret = NtLocale.de; }
		else if (lang.equals("it")) { ret = NtLocale.it; }
		else if (lang.equals("zh")) {
			// Only country "TW" maps to traditional Chinese; "zh_HK" or a bare "zh" both give
			// zhHans.
			String region = loc.getCountry();
			if (region.equals("TW") ) {
				ret = NtLocale.zhHant;
			} else {
				ret = NtLocale.zhHans;
			}
		}
		else if (lang.equals("ko")) { ret = NtLocale.ko; }
		else if (lang.equals("es")) { ret = NtLocale.es; }
		else if (lang.equals("ru")) { ret = NtLocale.ru; }
		else if (lang.equals("pt")) { ret = NtLocale.pt; }
		else if (lang.equals("nl")) { ret = NtLocale.nl; }
		else if (lang.equals("pl")) { ret = NtLocale.pl; }

		return ret;
	}

	public static String localeStringFromLocale(NtLocale locale) {

		// A null locale throws NullPointerException here, unlike getMazecLocaleStr; other values
		// keep their enum name, e.g. ja gives "ja".
		String ret = locale.name();
		switch (locale) {
		case zhHans: ret="zh-Hans"; break;
		case zhHant: ret= "zh-Hant"; break;
		default: break;
		}

		return ret;
	}

}

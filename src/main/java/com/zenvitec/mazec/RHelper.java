/*
 * Resolves a resource id by reflection on the R class of MazecConfig.PACKAGE_NAME, answering 0 for
 * any name it cannot find.
 */
package com.zenvitec.mazec;

/**
 * Looks up resource ids by name, so that code shared between builds does not refer to R directly.
 */
public class RHelper {

	/**
	 * @param typeDotName "type.name", e.g. "layout.install_guide_main"
	 * @return the id of R.type.name, or 0 when there is none
	 */
	public static int getResource(String typeDotName) {
		// For a name without a dot, dot is -1, so substring throws and the catch returns 0.
		int dot = typeDotName.indexOf('.') ;
		try {
			Class<?> cls = Class.forName(MazecConfig.PACKAGE_NAME + ".R$" + typeDotName.substring(0, dot)) ;
			return cls.getField(typeDotName.substring(dot + 1)).getInt(null) ;
		} catch (Exception e) {
			return 0 ;
		}
	}
}

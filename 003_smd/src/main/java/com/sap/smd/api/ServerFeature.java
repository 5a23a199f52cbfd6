/*
 * Holds integer feature bit constants with a map from each value back to its name, and tests a
 * server's bit set against needed bits.
 */
package com.sap.smd.api;

public class ServerFeature {
	
	public static final int SUPPORT_ISOLATION_ZONE = createFeature("SUPPORT_ISOLATION_ZONE",1);
	
	public static final int ALL_FEATURES = createFeature("ALL_FEATURES",SUPPORT_ISOLATION_ZONE);
	
	public static final int NO_FEATURE = createFeature("NO_FEATURE",0);
	

	public static String asString(int feature)  {
		return (String)mm_features.get(new Integer(feature));
	}
	
	/**
	 * Static initializers run in textual order, so the map declared below is still null for the
	 * first constant and is created here; ALL_FEATURES reuses value 1, so its name replaces
	 * SUPPORT_ISOLATION_ZONE in the map.
	 */
	private static int createFeature(String featureName, int feature) {
		if (mm_features==null) {
			mm_features=new java.util.HashMap();
		}
		mm_features.put(new Integer(feature),featureName);
		return feature;
	}
	

	/**
	 * @return true if any of the needed feature bits is set in serverFeatureSupported
	 */
	public static boolean checkFeatureSupported (int serverFeatureSupported, int featureNeeded) {
		int supportedFeature = ServerFeature.NO_FEATURE;
		
	    supportedFeature = serverFeatureSupported; 

	    // Needed 0 always yields false; supported 1 with needed 1 yields true.
	    return (featureNeeded & supportedFeature)!=ServerFeature.NO_FEATURE;

	}

    private static java.util.HashMap mm_features;
		
}

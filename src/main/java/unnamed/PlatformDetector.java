package unnamed;

/**
 * Tells the handset family from the microedition.platform property: 1 Nokia, 2 Sony Ericsson,
 * 3 Samsung, 4 Motorola, 0 any other.
 */
final class PlatformDetector {

	/**
	 * -1 means not yet detected. The result is kept after the first call.
	 */
	private static int platformId = -1;

	static int getPlatformId() {
		if (platformId == -1) {
			String platform = System.getProperty("microedition.platform");
			// The match ignores case. A missing property gives 0.
			platform = platform == null ? "" : platform.toLowerCase();
			if (platform.startsWith("nokia")) {
				platformId = 1;
			} else if (platform.startsWith("sonyericsson")) {
				platformId = 2;
			} else if (platform.startsWith("samsung") || platform.startsWith("sgh")) {
				platformId = 3;
			} else if (platform.startsWith("moto")) {
				platformId = 4;
			} else {
				platformId = 0;
			}
		}
		return platformId;
	}
}

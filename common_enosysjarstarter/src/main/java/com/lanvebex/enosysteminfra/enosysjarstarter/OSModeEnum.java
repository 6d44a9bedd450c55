package com.lanvebex.enosysteminfra.enosysjarstarter;

/**
 * Enumeration for the run OS mode
 */
enum OSModeEnum {
	/** Client mode */
	CLIENT,
	/** 'Common file' mode */
	COMMON,
	/** Server mode */
	SERVER
}

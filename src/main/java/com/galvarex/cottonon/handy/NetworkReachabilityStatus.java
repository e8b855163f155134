package com.galvarex.cottonon.handy;

/**
 * Enumeration indicating the reachability status of the internet host
 */
public enum NetworkReachabilityStatus
{
	/**
	 * Status before any check has completed.
	 */
	UNKNOWN,
	NOT_REACHABLE,
	REACHABLE_VIA_WWAN,
	REACHABLE_VIA_WIFI
}

package com.drarinex.caas.common.utils;

/*
 * It would be convenient to be able to pass the MD5 checksums around as a single unit.  Return it
 * as a pair of longs (hi, lo ordering).
 */
public class MD5Pair {
	public long hi;
	public long lo;

	public MD5Pair(long hi, long lo) {
		this.hi = hi;
		this.lo = lo;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof MD5Pair) {
			return (hi == ((MD5Pair)other).hi && lo == ((MD5Pair)other).lo);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		long hashCode = hi ^ lo;
		return (int)(hashCode ^ (hashCode >>> 32));
	}
	
	@Override
	public String toString() {
		return MD5Utils.asHex(hi, lo);
	}

}

/*
 * A mutable pair of public fields, with no behaviour or checks.
 */
package com.melnevik.smart.data;

/**
 * The name of one person (fingerprint) of a fingerprint lock: index and name, as
 * JsonParserFingerPrintLock.getFPLockPersonNames reads them.
 */
public class FingerPrintLockPerson {
	public int index;
	public String name;
}

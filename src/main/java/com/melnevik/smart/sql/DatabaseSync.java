/*
 * Holds only one static monitor. Because it is static and final, every instance of every subclass
 * synchronizes on the same object.
 */
package com.melnevik.smart.sql;

/**
 * Base of the Sql* table classes. They are created per call and used from the UI thread and from
 * SyncDataFromHost's thread, so the lock is one object shared by all of them: a table check and
 * its create, or a read and a write, never overlap.
 */
public class DatabaseSync {
	protected static final Object lock = new Object();
}

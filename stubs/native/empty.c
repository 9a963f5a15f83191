/* Stand-in for the native libraries libclient-jni and libtsvipc: empty, so that System.loadLibrary succeeds; the Java side lives in stubs/. */

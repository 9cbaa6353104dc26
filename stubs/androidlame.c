/* Stand-in for the app's native MP3 module: an empty shared object, so that
 * System.loadLibrary("androidlame") succeeds. The work is done in Java by
 * stubs/com/naman14/androidlame/. */

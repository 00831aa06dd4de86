/* Stand-in for the camera SDK's native library libp2pclt: empty, the Java class spider.szc.JNI in stubs/ does the work. */

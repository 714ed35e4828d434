// Stand-in for com.androidnetworking.common.Priority (Fast Android Networking, not served by any
// registry). Priority orders the library's asynchronous queue; synchronous calls ignore it.
package com.androidnetworking.common;

public enum Priority {
    HIGH
}

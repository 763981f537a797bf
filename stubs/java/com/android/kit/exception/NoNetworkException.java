// Stand-in for the com.android.kit library's NoNetworkException, own small replacement.
package com.android.kit.exception;

/** Thrown when there is no connectivity. Checked, and deliberately not an IOException. */
public class NoNetworkException extends Exception {
}

// Stand-in for the com.android.kit library's FailReason, own small replacement (a type only).
package com.android.kit.bitmap.core.assist;

public class FailReason {
}

package com.prinodor.template.widget.photo;

import android.annotation.TargetApi;

/**
 * Holder for code that targets API level 16.
 */
@TargetApi(16)
public class SDK16 {
}

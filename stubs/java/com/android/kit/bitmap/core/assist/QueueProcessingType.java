// Stand-in for the com.android.kit library's QueueProcessingType, own small replacement; mapped by name onto universal-image-loader 1.9.5's.
package com.android.kit.bitmap.core.assist;

public enum QueueProcessingType {
	FIFO, LIFO
}

package com.prinodor.template.cropBitmap.carame;

/**
 * One picture of an IImageList.
 */
public interface IImage {
}

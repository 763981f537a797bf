// Stand-in for the com.android.kit library's Md5FileNameGenerator, own small replacement; it is universal-image-loader 1.9.5's Md5FileNameGenerator.
package com.android.kit.bitmap.cache.disc.naming;

public class Md5FileNameGenerator extends com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator {
}

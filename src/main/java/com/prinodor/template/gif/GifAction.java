/*
 * A callback that takes a parse status flag and a frame index.
 */
package com.prinodor.template.gif;

/**   
 * gif动画解析状态返回
 */
public interface GifAction{
	public void parseOk(boolean parseStatus,int frameIndex);
}

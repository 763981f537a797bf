/*
 * Three constants naming the image, text and voice chat item kinds.
 */
package com.prinodor.template.activity.soulMate;

public enum ChatItemType{
	img, text, voice
}

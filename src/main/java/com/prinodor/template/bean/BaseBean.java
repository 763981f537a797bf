/*
 * Empty Serializable base class that every other bean in this package extends.
 */
package com.prinodor.template.bean;

import java.io.Serializable;

public class BaseBean implements Serializable{

}

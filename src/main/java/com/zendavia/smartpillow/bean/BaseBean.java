/*
 * Base for serializable beans that gives each instance a log tag set to its runtime class's simple
 * name.
 */
package com.zendavia.smartpillow.bean;

import java.io.Serializable;

public class BaseBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
	protected String TAG = getClass().getSimpleName();
	
}

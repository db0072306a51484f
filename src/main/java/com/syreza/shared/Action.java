/*
 * BaseActivity subclasses this anonymously, and its error handler casts the value to Integer.
 */
package com.syreza.shared;

/**
 * A handler that GooglePlayServiceHandle calls with one value.
 */
public abstract class Action {
	public abstract void run(Object param);
}

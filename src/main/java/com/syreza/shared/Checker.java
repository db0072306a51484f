/*
 * Base for checks that hold a fixed target and answer true or false.
 */
package com.syreza.shared;

public abstract class Checker {
	public Checker(Object target) {
		this.ex = target;
	}
	
	public final Object ex;

	public abstract boolean check();

}

/*
 * Runnable carrying one final payload object, ex, for run to read.
 */
package com.syreza.shared;

public abstract class RunnableEx implements Runnable {
	public final Object ex;
	
	public RunnableEx(Object ex) {
		this.ex = ex;
	}
	
	public abstract void run();
}

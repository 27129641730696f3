/*
 * Runnable base that carries any object in a public field for the task to cast back.
 */
package com.ixlanix.sign.utils;

public abstract class MyRunnable implements Runnable {
	public Object userData;
	public MyRunnable(Object userData){
		this.userData = userData;
	}
}

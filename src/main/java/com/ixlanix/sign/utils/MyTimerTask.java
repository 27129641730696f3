/*
 * TimerTask base that carries any object in a public field for the task to cast back.
 */
package com.ixlanix.sign.utils;

import java.util.TimerTask;

public abstract class MyTimerTask extends TimerTask {
    public Object UserData;
    public MyTimerTask(Object userData){
    	this.UserData = userData;
    }
}

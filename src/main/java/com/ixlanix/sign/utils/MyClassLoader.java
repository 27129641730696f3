/*
 * Class loader that asks the custom loader first and falls back to normal parent delegation.
 */
package com.ixlanix.sign.utils;

public class MyClassLoader extends ClassLoader {

	ClassLoader mCustomLoader;
	
	public MyClassLoader(ClassLoader parent, ClassLoader customLoader) {
		super(parent);
		mCustomLoader = customLoader;
	}

	@Override
    public Class<?> loadClass(String name) throws ClassNotFoundException 
    {
		if(mCustomLoader != null){
        	try{
        		Class<?> c = mCustomLoader.loadClass(name);
        		if(c != null){
        			return c;
        		}
	        }catch(ClassNotFoundException e){
	        }
		}

        // Reached when the custom loader is absent, returns null or throws ClassNotFoundException.
        // Other exceptions propagate.
        return super.loadClass( name );
    }
}

/*
 * Record of an app's label, uid and package name, all kept as strings, plus a mutable exposed flag
 * that defaults to 1 when not given.
 */
package com.velnovel.android.mdmpaid.gui.view;

public final class AppInfo 
{
    private String label;
    private String uid;
    private String packageName;
    private int exposed;
    
    public AppInfo(String labelIn, String uidIn, String packageNameIn)
    {
        super();
        label = labelIn;
        uid = uidIn;
        packageName = packageNameIn;
        exposed = 1;        // Exposed by default
    }
    
    public AppInfo(String labelIn, String uidIn, String packageNameIn, int exposedIn)
    {
    	super();
    	label = labelIn;
    	uid = uidIn;
    	packageName = packageNameIn;
    	exposed = exposedIn;
    }
    
    public final String getLabel()
    {
        return label;
    }
    
    public final String getPackageName()
    {
        return packageName;
    }
    
    public final String getUid()
    {
        return uid;
    }
    
    public final int getExposed() 
    {
        return exposed;
    }
    
    public final void setExposed(int exposedIn) 
    {
        exposed = exposedIn;
    }
   
    public final String toString()
    {
        // Formats as "[uid]=label at package", such as "[10023]=Maps at com.example.maps". A null
        // field throws NullPointerException here.
        return "[" + uid.toString() + "]" + "=" + label.toString() + " at " + packageName.toString();
    }
}

/*
 * An event carrying a type string and a source. Its handled flag lets a listener stop Dispatcher
 * from delivering the event to any further listeners.
 */
package solrafen.frameworks.util;

import java.util.EventObject;

public class DispatchEvent extends EventObject 
{
	private static final long serialVersionUID = 4300789549058045648L;
    private String type;
    
    private boolean isHandled = false;

    public DispatchEvent(String type, Object source) 
    {
    	super(source);
        this.type = type;
    }

    public String getType()
    {
    	return type;
    }

    public boolean isHandled()
    {
    	return isHandled;
    }

    public void setHandled(boolean handled)
    {
    	isHandled = handled;
    }
}

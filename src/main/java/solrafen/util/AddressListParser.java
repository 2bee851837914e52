/*
 * Splits the text after the first '@' of the stored address on commas into "host#port" entries and
 * appends each host and port to two parallel lists. parse must run after the constructor or
 * setAddr has set the address. The lists are never cleared, so repeated parses add to them.
 */
package solrafen.util;

import java.util.ArrayList;

public class AddressListParser
{
    private String addr;
    private ArrayList<String> hostArray = new ArrayList<String>();
    private ArrayList<String> portArray = new ArrayList<String>();

    public AddressListParser(String addr) {
        this.addr = addr;
    }

    public String getAddr() {
        return addr;
    }

    public ArrayList<String> getHostArray() {
        return hostArray;
    }

    public ArrayList<String> getPortArray() {
        return portArray;
    }
    public void parse() {
        int start = addr.indexOf('@');
        if (start < 0) {
            return;
    }
    
       // The ++ skips the '@' itself, so "x@h1#80,h2#81" gives hosts h1, h2 and ports 80, 81.
       // Entries such as "h3" or "a#b#c" don't split into exactly two parts and are dropped.
       String addrList = addr.substring(++start);
       String[] addrArray = addrList.split(",");
    
    
       for (String entry : addrArray) {
    String[] hostNport = entry.split("#");
    if (hostNport.length == 2) {
        hostArray.add(hostNport[0]);
        portArray.add(hostNport[1]);
    } 
    }
    }

public void setAddr(String addr) {
    this.addr = addr;
}

public void setHostArray(ArrayList<String> hostArray) {
    this.hostArray = hostArray;

}

public void setPortArray(ArrayList<String> portArray) {
    this.portArray = portArray;
}
}

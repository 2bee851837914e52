package solrafen.faspmanager;

/**
 * Contains constants and methods used to interpret FaspManager API commands and messages
 */
class FaspApiConstants { 
    /**
     * The prefix for all API strings
     */
    public static final String FASPAPI1PREFIX = "FASPAPI1";
    
    /**
     * The prefix for a response
     */
    public static final String RESPONSEPREFIX = "FASPAPI1 REPLY";
    /**
     * The prefix for an error
     */
    public static final String ERRORPREFIX = RESPONSEPREFIX + " ERROR";
    /**
     * The prefix for an 'OK' response
     */
    public static final String OKPREFIX = RESPONSEPREFIX + " OK";
    /**
     * The prefix for an asynchronous callback
     */
    public static final String CALLBACKPREFIX = FASPAPI1PREFIX + " CALLBACK";
    /**
     * The prefix for an event callback
     */
    public static final String EVENTPREFIX = CALLBACKPREFIX + " EVENT";

    /**
     * default port numbers
     */
    public static final int DEFAULT_LOCAL_PORT = 40000, DEFAULT_REMOTE_PORT = 50000;
}

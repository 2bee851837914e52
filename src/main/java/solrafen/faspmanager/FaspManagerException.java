/*
 * Checked exception thrown for failed startup, invalid orders, local-port conflicts and cancel
 * failures; its four constructors mirror those of Exception.
 */
package solrafen.faspmanager;

public class FaspManagerException extends Exception {

    private static final long serialVersionUID = 3549153729363738614L;

    public FaspManagerException() {
        super();
    }

    public FaspManagerException(String s) {
        super(s);
    }

    public FaspManagerException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public FaspManagerException(Throwable throwable) {
        super(throwable);
    }

}

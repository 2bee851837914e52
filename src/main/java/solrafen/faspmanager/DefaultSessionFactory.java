/*
 * Creates sessions either by instantiating a given class reflectively or by choosing the session
 * type that matches a job order's class.
 */
package solrafen.faspmanager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSessionFactory implements SessionFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSessionFactory.class);

    public Session createSession(Class<?> sessionType) {
        // The class needs an accessible no-argument constructor; instantiation failures are logged
        // and yield null.
        try {
            return (Session) sessionType.newInstance();
        } catch (InstantiationException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
        } catch (IllegalAccessException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
        }
        return null;
    }

    public Session createSession(JobOrder jobOrder) {
        if (jobOrder instanceof FileTransferJobOrder)
            return new FileTransferSession(jobOrder);
        if (jobOrder instanceof StreamJobOrder)
            return new StreamSession(jobOrder);
        // Any other order type fails this assertion when assertions are enabled, and gets null
        // otherwise.
        assert (false) : jobOrder.getClass();
        return null;
    }
}

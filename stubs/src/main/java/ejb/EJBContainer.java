// Stand-in for the EJB container (of JBoss): binds the framework's EJB homes in JNDI; their beans run in this JVM.
package ejb;

import com.adventnet.db.persistence.metadata.ejb.MetaDataHome;
import com.adventnet.db.persistence.metadata.ejb.MetaDataRemote;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.persistence.ejb.PersistenceRemoteHome;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.CORBA.PortableRemoteObjectDelegate;

import org.jboss.util.naming.NonSerializableFactory;

/**
 * Binds the homes "MetaDataBean" (MetaDataBean) and "Persistence" (PersistenceBean). A home's create() gives a remote
 * object over a new bean: its business methods call the bean's method of the same signature; an unchecked exception of
 * the bean reaches the caller as a RemoteException, as from an EJB container. Homes and remote objects are in this
 * JVM, so javax.rmi.PortableRemoteObject narrows by checking the class (LocalObjects).
 */
public class EJBContainer {

    /** PortableRemoteObject's work for objects of this JVM: nothing is exported, narrow is a checked cast. */
    public static class LocalObjects implements PortableRemoteObjectDelegate {
        public void exportObject(Remote obj) {
        }

        public Remote toStub(Remote obj) {
            return obj;
        }

        public void unexportObject(Remote obj) {
        }

        public Object narrow(Object obj, Class type) {
            return type.cast(obj);
        }

        public void connect(Remote target, Remote source) {
        }
    }

    public static void deploy() throws NamingException {
        System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", LocalObjects.class.getName());
        InitialContext ctx = new InitialContext();
        NonSerializableFactory.rebind(ctx, "MetaDataBean", home(MetaDataHome.class, MetaDataRemote.class, MetaDataBean.class));
        NonSerializableFactory.rebind(ctx, "Persistence", home(PersistenceRemoteHome.class, PersistenceRemote.class, PersistenceBean.class));
    }

    private static Object home(Class<? extends EJBHome> homeType, Class<? extends EJBObject> remoteType, Class<?> beanClass) {
        return Proxy.newProxyInstance(homeType.getClassLoader(), new Class<?>[] {homeType}, (proxy, method, args) -> {
            if (method.getName().equals("create")) {
                return remote(remoteType, beanClass.getDeclaredConstructor().newInstance());
            }
            return objectMethod(proxy, method, args, EJBHome.class);
        });
    }

    private static Object remote(Class<? extends EJBObject> remoteType, Object bean) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == remoteType) {
                try {
                    return bean.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(bean, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? new RemoteException(e.getCause().toString(), e.getCause()) : e.getCause();
                }
            }
            return objectMethod(proxy, method, args, EJBObject.class);
        };
        return Proxy.newProxyInstance(remoteType.getClassLoader(), new Class<?>[] {remoteType}, handler);
    }

    /** equals, hashCode and toString as an object's; the other EJB methods (home, handles, meta data, remove) are refused. */
    private static Object objectMethod(Object proxy, Method method, Object[] args, Class<?> ejbType) throws RemoteException {
        switch (method.getName()) {
        case "equals": return proxy == args[0];
        case "hashCode": return System.identityHashCode(proxy);
        case "toString": return ejbType.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
        default: throw new RemoteException(method.getName() + " is not supported by this container");
        }
    }
}

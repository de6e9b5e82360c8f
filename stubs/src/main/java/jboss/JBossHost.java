// Stand-in for JBoss as the host of the service MBeans: the start class doing JBoss's part (naming, JMS, transactions, data source, MBean lifecycle) and no more.
package jboss;

import com.adventnet.db.persistence.metadata.parser.ParserUtil;
import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.OperationInfo;

import ejb.EJBContainer;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.geronimo.transaction.manager.TransactionManagerImpl;
import org.jboss.util.naming.NonSerializableFactory;
import org.jnp.interfaces.NamingContext;
import org.jnp.interfaces.java.javaURLContextFactory;
import org.jnp.server.NamingServer;
import org.postgresql.ds.PGSimpleDataSource;
import org.w3c.dom.Element;

/**
 * Starts what JBoss gives the services: JNDI (jnp, in memory), a JMS broker (ActiveMQ, vm://, no persistence) with
 * "NotificationConnectionFactory", "topic/DeploymentTopic" and "topic/DataModelTopic", a transaction manager at
 * java:/TransactionManager, the PostgreSQL data source at java:/PersistenceDS, the MBean jboss:service=Naming (Port);
 * then the MBeans of META-INF/jboss-service.xml, created and started in order, and the EJB homes (EJBContainer). Deployment notifications are sent as
 * JBoss's deployer sends them. Command line: see main.
 */
public class JBossHost {

    public interface NamingMBean {
        int getPort();
    }

    /** Connections start delivering when made, as the services' listeners expect of the server's factory. */
    public static class NotificationConnectionFactory extends ActiveMQConnectionFactory {
        public NotificationConnectionFactory() {
            super("vm://jboss?create=false");
            setTrustedPackages(Arrays.asList("com.adventnet", "java.util", "java.lang", "java.net"));
        }

        public TopicConnection createTopicConnection() throws JMSException {
            TopicConnection connection = super.createTopicConnection();
            connection.start();
            return connection;
        }
    }

    private final String dbUrl;
    private final String dbUser;
    private final String dbPassword;
    private BrokerService broker;
    private MBeanServer server;
    private TopicConnection connection;
    private final List<ObjectName> services = new ArrayList<>();

    public JBossHost(String dbUrl, String dbUser, String dbPassword) {
        this.dbUrl = dbUrl;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
    }

    public MBeanServer getServer() {
        return server;
    }

    public void start() throws Exception {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        System.setProperty(Context.URL_PKG_PREFIXES, "org.jnp.interfaces");
        NamingContext.setLocal(new NamingServer());
        javaURLContextFactory.setRoot(new NamingServer());
        if (System.getProperty("jboss.server.config.url") == null) {
            System.setProperty("jboss.server.config.url", getClass().getClassLoader().getResource("com/adventnet/db/persistence/metadata/conf/").toString());
        }
        broker = new BrokerService();
        broker.setBrokerName("jboss");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        NotificationConnectionFactory factory = new NotificationConnectionFactory();
        InitialContext ctx = new InitialContext();
        ctx.bind("NotificationConnectionFactory", factory);
        ctx.createSubcontext("topic");
        ctx.bind("topic/DeploymentTopic", new ActiveMQTopic("DeploymentTopic"));
        ctx.bind("topic/DataModelTopic", new ActiveMQTopic("DataModelTopic"));
        NonSerializableFactory.rebind(ctx, "java:/TransactionManager", new TransactionManagerImpl());
        // This is a plain PostgreSQL DataSource. Its connections are not pooled and are not
        // enlisted in the transaction manager bound above, unlike a JBoss data source.
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(dbUrl);
        dataSource.setUser(dbUser);
        dataSource.setPassword(dbPassword);
        ctx.bind("java:/PersistenceDS", dataSource);
        connection = factory.createTopicConnection();

        server = MBeanServerFactory.newMBeanServer();
        // The Naming MBean only reports the fixed port 1099. No jnp server listens on it, because
        // lookups go to the in-memory NamingServer set above, whereas JBoss serves naming on that
        // port.
        server.registerMBean(new StandardMBean((NamingMBean) () -> 1099, NamingMBean.class), new ObjectName("jboss:service=Naming"));
        URL descriptor = getClass().getClassLoader().getResource("META-INF/jboss-service.xml");
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor.toString()).getDocumentElement();
        for (Element mbean : ParserUtil.getChildElements(root, "mbean")) {
            ObjectName name = new ObjectName(mbean.getAttribute("name"));
            server.registerMBean(Class.forName(mbean.getAttribute("code")).getDeclaredConstructor().newInstance(), name);
            for (Element attribute : ParserUtil.getChildElements(mbean, "attribute")) {
                server.setAttribute(name, new Attribute(attribute.getAttribute("name"), value(name, attribute)));
            }
            services.add(name);
        }
        // Services are created and then started in the file's order only. Depends elements are not
        // read, unlike JBoss's service controller, which orders services by their dependencies.
        for (String step : new String[] {"create", "start"}) {
            for (ObjectName name : services) {
                server.invoke(name, "jbossInternalLifecycle", new Object[] {step}, new String[] {String.class.getName()});
            }
        }
        EJBContainer.deploy();
    }

    /** The attribute's text as its MBean type (String, int, boolean), or its child element. */
    private Object value(ObjectName name, Element attribute) throws Exception {
        for (MBeanAttributeInfo info : server.getMBeanInfo(name).getAttributes()) {
            if (info.getName().equals(attribute.getAttribute("name"))) {
                String type = info.getType();
                String text = attribute.getTextContent().trim();
                if (type.equals(Element.class.getName())) {
                    return attribute.getElementsByTagName("*").item(0);
                }
                // Only String, int, boolean and Element attributes are converted, and ${...}
                // system properties are left as written. JBoss converts attribute text through
                // property editors for many more types and replaces such properties.
                return type.equals("int") ? (Object) Integer.valueOf(text) : type.equals("boolean") ? (Object) Boolean.valueOf(text) : text;
            }
        }
        throw new IllegalArgumentException(name + " has no attribute " + attribute.getAttribute("name"));
    }

    /** Stops and destroys the services in reverse order, then the broker. */
    public void stop() throws Exception {
        List<ObjectName> reversed = new ArrayList<>(services);
        java.util.Collections.reverse(reversed);
        for (String step : new String[] {"stop", "destroy"}) {
            for (ObjectName name : reversed) {
                server.invoke(name, "jbossInternalLifecycle", new Object[] {step}, new String[] {String.class.getName()});
            }
        }
        for (ObjectName name : reversed) {
            server.unregisterMBean(name);
        }
        services.clear();
        connection.close();
        broker.stop();
        broker.waitUntilStopped();
    }

    /** Publishes the object on the topic (a JNDI name) with the int properties given as name, value, name, value... */
    public void publish(String topicName, Serializable object, Object... intProperties) throws Exception {
        TopicSession session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
        try {
            TopicPublisher publisher = session.createPublisher((Topic) new InitialContext().lookup(topicName));
            ObjectMessage message = session.createObjectMessage(object);
            message.setBooleanProperty("SYNC", true);
            for (int i = 0; i < intProperties.length; i += 2) {
                message.setIntProperty((String) intProperties[i], (Integer) intProperties[i + 1]);
            }
            publisher.publish(message);
        } finally {
            session.close();
        }
    }

    /** Install (cause 1) and deploy (cause 2) notifications, context 9, of the module in the folder. */
    public void deploy(String moduleName, File moduleDir) throws Exception {
        DeploymentNotificationInfo info = new DeploymentNotificationInfo(moduleName, moduleDir.toURI().toURL(), null, false, false);
        publish("topic/DeploymentTopic", info, "cause", 1, "context", 9);
        publish("topic/DeploymentTopic", info, "cause", 2, "context", 9);
    }

    /** The undeploy notification (cause 6) that removes the module (context 11). */
    public void undeploy(String moduleName, File moduleDir) throws Exception {
        publish("topic/DeploymentTopic", new DeploymentNotificationInfo(moduleName, moduleDir.toURI().toURL(), null, false, false), "cause", 6, "context", 11);
    }

    /**
     * java [-Ddb.url=jdbc:postgresql://localhost:5432/backend_test -Ddb.user=postgres -Ddb.password=postgres] jboss.JBossHost
     * [deploy NAME DIR | undeploy NAME DIR | read TABLE | changed TABLE,... | wait SECONDS | invoke MBEAN OPERATION [true|false ...]
     * | set MBEAN ATTRIBUTE true|false]...: starts, runs the commands in order, stops.
     */
    public static void main(String[] args) throws Exception {
        JBossHost host = new JBossHost(System.getProperty("db.url", "jdbc:postgresql://localhost:5432/backend_test"),
                System.getProperty("db.user", "postgres"), System.getProperty("db.password", "postgres"));
        host.start();
        System.out.println("started: " + new InitialContext().lookup("PersistenceService"));
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
            case "deploy": host.deploy(args[++i], new File(args[++i])); break;
            case "undeploy": host.undeploy(args[++i], new File(args[++i])); break;
            case "changed": host.publish("topic/DataModelTopic", new OperationInfo(Arrays.asList(args[++i].split(",")))); break;
            case "read": System.out.println(args[i + 1] + ": " + DataAccess.get(args[++i], null)); break;
            case "wait": Thread.sleep(Long.parseLong(args[++i]) * 1000); break;
            case "set":
                ObjectName mbean = new ObjectName(args[++i]);
                host.server.setAttribute(mbean, new Attribute(args[++i], Boolean.valueOf(args[++i])));
                break;
            case "invoke":
                ObjectName target = new ObjectName(args[++i]);
                String operation = args[++i];
                List<Object> params = new ArrayList<>();
                while (i + 1 < args.length && args[i + 1].matches("true|false")) {
                    params.add(Boolean.valueOf(args[++i]));
                }
                String[] signature = new String[params.size()];
                Arrays.fill(signature, "boolean");
                System.out.println(operation + ": " + host.server.invoke(target, operation, params.toArray(), signature));
                break;
            default: throw new IllegalArgumentException("Unknown command " + args[i]);
            }
        }
        host.stop();
        System.out.println("stopped");
    }
}

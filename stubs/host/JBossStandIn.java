/*
 * Stand-in for the host, JBoss AS 4.2, which cannot run here. It does the host's part and no more:
 * JNDI (simple-jndi), the data source java:/rtsDS (an in-memory H2 database), the persistence unit
 * rts (Hibernate), the EJB container's part for CustomScriptFacade and the @Service deployment of
 * CustomScriptManagement, served by a JMX RMI connector.
 */
package host;

import de.seldelia.plugins.customscript.sar.CustomScriptManagement;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacade;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.PersistenceContext;

import org.h2.jdbcx.JdbcDataSource;
import org.jboss.annotation.ejb.Service;

public class JBossStandIn {

    /**
     * Binds the data source and the facade, and registers the service; returns its object name.
     */
    public static ObjectName deploy() throws Exception {
        System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        // Hibernate closes its context after the lookup; the shared names must stay.
        System.setProperty("org.osjava.sj.jndi.ignoreClose", "true");
        InitialContext ctx = new InitialContext();

        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:rts;DB_CLOSE_DELAY=-1");
        ctx.bind("java:/rtsDS", dataSource);

        Map<String, String> overrides = new HashMap<String, String>();
        overrides.put("javax.persistence.transactionType", "RESOURCE_LOCAL");
        overrides.put("hibernate.hbm2ddl.auto", "update");
        final EntityManagerFactory emf = Persistence.createEntityManagerFactory("rts", overrides);

        final CustomScriptFacade bean = new CustomScriptFacade();
        Field emField = null;
        for (Field field : CustomScriptFacade.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(PersistenceContext.class)) {
                emField = field;
            }
        }
        emField.setAccessible(true);
        final Field persistenceContext = emField;
        InvocationHandler container = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // All calls share one bean instance and run one at a time here, while an EJB
                // container serves stateless calls from a pool of instances that can run in
                // parallel.
                synchronized (bean) {
                    EntityManager em = emf.createEntityManager();
                    try {
                        persistenceContext.set(bean, em);
                        em.getTransaction().begin();
                        Object result = method.invoke(bean, args);
                        em.getTransaction().commit();
                        return result;
                    } catch (InvocationTargetException ex) {
                        // Rolls back for any exception, checked ones included; an EJB 3 container
                        // rolls back for system exceptions but, by default, not for checked
                        // application exceptions, which commit.
                        em.getTransaction().rollback();
                        throw ex.getCause();
                    } finally {
                        em.close();
                    }
                }
            }
        };
        ctx.bind("rts/CustomScriptFacade/local", Proxy.newProxyInstance(JBossStandIn.class.getClassLoader(),
                new Class[] { CustomScriptFacadeLocal.class }, container));

        ObjectName name = new ObjectName(CustomScriptManagement.class.getAnnotation(Service.class).objectName());
        ManagementFactory.getPlatformMBeanServer().registerMBean(new CustomScriptManagement(), name);
        return name;
    }

    public static void main(String[] args) throws Exception {
        ObjectName name = deploy();
        int port = Integer.parseInt(System.getProperty("jmx.port", "1090"));
        LocateRegistry.createRegistry(port);
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        JMXConnectorServerFactory.newJMXConnectorServer(url, null, server).start();
        System.out.println("JMX service URL: " + url);
        System.out.println("MBean: " + name);
        Thread.sleep(Long.MAX_VALUE);
    }
}

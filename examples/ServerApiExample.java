// An application beside the diagnostics server in the engine: starts the server through the engine
// launcher's classes, then makes the calls applications make (locking and shared data, JNDI
// objects, the server API) and prints what comes back. After `mvn -B verify`, at the root:
//   java -cp $CP examples/ServerApiExample.java
import com.sap.engine.boot.EngineLauncher;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.smd.SMDManager;
import com.sap.smd.SMDServerFrame;
import com.sap.smd.api.tasks.IGenericTask;
import com.sap.smd.api.util.IJNDIObjectRegistration;
import com.sap.smd.api.util.ISMDJNDIObject;
import com.sap.smd.api.util.JNDILookupHelper;
import com.sap.smd.api.util.SMDHelper;
import com.sap.smd.cluster.locking.LockingFactory;
import com.sap.smd.cluster.locking.LockingManager;
import com.sap.smd.cluster.locking.lock.Lock;
import com.sap.smd.cluster.locking.type.LockingMode;
import com.sap.smd.cluster.shareddata.SharedDataManager;
import com.sap.smd.plugin.IRemoteService;
import com.sap.smd.server.manager.SMDRepository;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class ServerApiExample {

    /** The object the application publishes in the engine's naming. */
    public static class Greeter implements ISMDJNDIObject {
        public void receiveUnbindActionEvent() {
            System.out.println("greeter: unbound");
        }
    }

    /** The application's task (declared in its global properties) that has the server bind the greeter. */
    public static class GreeterRegistration extends IGenericTask implements IJNDIObjectRegistration {
        public GreeterRegistration() {
            super("greeter");
        }

        public String getJNDIObjectName() {
            return "exampleGreeter";
        }

        public ISMDJNDIObject getRemoteObject() {
            return new Greeter();
        }

        public void receiveBindActionEvent(boolean bound) {
            System.out.println("greeter: bound " + bound);
        }
    }

    public static void main(String[] args) throws Exception {
        File data = Files.createTempDirectory("smd-example").toFile();
        EngineLauncher engine = new EngineLauncher(data, 0, SMDServerFrame.class.getName());
        try {
            engine.execute("mm off", System.out);

            // locking and shared data
            LockingManager.lock("ExampleJob", LockingMode.EXCLUSIVE_NON_CUMULATIVE);
            System.out.println("locks: " + Arrays.asList(LockingManager.getLocks("ExampleJob", null)));
            LockingManager.unlock("ExampleJob", LockingMode.EXCLUSIVE_NON_CUMULATIVE);
            Lock lock = LockingFactory.newInstance().createLock("ExampleLock", 1000);
            lock.lock();
            System.out.println("lock: " + lock);
            lock.unlock();
            SharedDataManager.put("example", "colour", "blue");
            System.out.println("shared data: colour=" + SharedDataManager.get("example", "colour"));
            SharedDataManager.remove("example", "colour");

            // JNDI objects: the application's global properties name its task, then it is deployed
            ConfigurationHandler handler = SMDRepository.getConfigurationHandler();
            Configuration vendor = SMDRepository.getRootConfiguration("apps/sap.com", handler, true);
            vendor.createSubConfiguration("example/" + SMDRepository.PATH_GLOBAL_PROPERTIES, Configuration.CONFIG_TYPE_PROPERTYSHEET)
                    .getPropertySheetInterface().createPropertyEntry("internal.smd.tasks", GreeterRegistration.class.getName(), null);
            handler.commit();
            vendor.close();
            engine.getContext().getDeployService().deployApplication("sap.com/example", ServerApiExample.class.getClassLoader(), null);
            System.out.println("lookup exampleGreeter: " + JNDILookupHelper.lookup("exampleGreeter", ISMDJNDIObject.class));
            engine.getContext().getDeployService().removeApplication("sap.com/example");

            // the server API
            System.out.println("maintenance mode: " + SMDHelper.isMaintenanceMode());
            System.out.println("agents: " + SMDManager.getInstance().getSMDAgents().length + ", parked agents: "
                    + SMDManager.getInstance().getSMDParkedAgents().length);
            try {
                SMDHelper.getSMDAgent("srv1");
            } catch (Exception e) {
                System.out.println("getSMDAgent(srv1): " + e.getMessage());
            }
            try {
                SMDManager.getInstance().getRemoteService("srv1", "aService", IRemoteService.class);
            } catch (Exception e) {
                System.out.println("getRemoteService(srv1, aService): " + e.getMessage());
            }
        } finally {
            engine.stop();
        }
        System.exit(0);
    }
}

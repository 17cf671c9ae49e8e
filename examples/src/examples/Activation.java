package examples;

import java.io.File;
import java.rmi.MarshalledObject;
import java.rmi.server.RemoteObject;

import cydarex.ejipt.Ejipt;
import rmi.activation.ActivationID;

/**
 * Plays the part of an activation daemon: it copies what is deployed into the runtime directory, as
 * a start from the console does, and gives the server an empty instance file, runtime/ejipt.id, and
 * that file's time stamp. The server writes its activation id into the file,
 * starts and exports itself; it stops and exits once the file changes (touch it).
 *
 * Usage: java -Dejipt.home=HOME examples.Activation
 */
public class Activation {

    public static void main(String[] args) throws Exception {
        Ejipt.prepareEnvironment(true);
        File instance = new File(System.getProperty("ejipt.home"), "servers/default/runtime/ejipt.id");
        // Deleting and recreating leaves an empty file with a fresh time stamp.
        instance.delete();
        instance.createNewFile();
        // The server stops once the file's time stamp differs from the one passed here.
        Ejipt server = new Ejipt(new ActivationID(), new MarshalledObject<>(instance.lastModified()));
        System.out.println("Exported as " + RemoteObject.toStub(server));
    }
}

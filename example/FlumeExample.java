/*
 * Loads key-value settings from the file named by args[1], builds a Flume through CIFInjector for
 * the cluster named by args[0], and copies each setting into it. It then calls updateFlumeAgent,
 * refresh, start and stop, in that order.
 */
import com.sytenia.cif.agent.Flume;
import com.sytenia.cif.guice.inject.CIFInjector;

import java.io.FileReader;
import java.util.Properties;

/** Args: CLUSTER PROPERTIES_FILE */
public class FlumeExample {

    public static void main(final String[] args) throws Exception {
        Properties properties = new Properties();
        properties.load(new FileReader(args[1]));
        Flume flume = (Flume) CIFInjector.createInstance(Flume.class);
        flume.setCluster(args[0]);
        // Properties.load stores only strings, so both casts hold for every entry read from the
        // file.
        properties.forEach((key, value) -> flume.setProperty((String) key, (String) value));
        flume.updateFlumeAgent();
        flume.refresh();
        flume.start();
        System.out.println("Configuration pushed, cluster refreshed, embedded agent started");
        flume.stop();
        System.out.println("Embedded agent stopped");
    }
}

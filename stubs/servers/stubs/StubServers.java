// Starts the stand-ins for the app's servers: back-office REST (BackOfficeServer), kitchen display
// (KitchenDisplayServer) and remote kitchen printer (PrintServer), all on 127.0.0.1.
package stubs;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Usage: StubServers [rest=8000] [kitchen=8001] [print=4444] [data=stubs/data/catalogue.json] [pageSize=20]
 * A port of 0 picks a free one; a server whose port argument is "off" is not started.
 */
public class StubServers {
    public static void main(String[] args) throws Exception {
        String rest = "8000", kitchen = "8001", print = String.valueOf(PrintServer.DEFAULT_PORT);
        String data = null;
        int pageSize = 20;
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 0)
                throw new IllegalArgumentException("expected name=value: " + arg);
            String name = arg.substring(0, eq), value = arg.substring(eq + 1);
            switch (name) {
                case "rest": rest = value; break;
                case "kitchen": kitchen = value; break;
                case "print": print = value; break;
                case "data": data = value; break;
                case "pageSize": pageSize = Integer.parseInt(value); break;
                default: throw new IllegalArgumentException("unknown argument: " + arg);
            }
        }
        if (!rest.equals("off")) {
            String catalogue = data == null ? BackOfficeServer.loadDefaultCatalogue() : BackOfficeServer.loadCatalogue(new File(data));
            BackOfficeServer s = new BackOfficeServer(Integer.parseInt(rest), catalogue, pageSize).start();
            System.out.println("back-office REST server on http://" + s.getHostPref() + "/  (REST host pref: " + s.getHostPref() + ")");
        }
        if (!kitchen.equals("off")) {
            KitchenDisplayServer s = new KitchenDisplayServer(Integer.parseInt(kitchen)).start();
            System.out.println("kitchen display server on http://127.0.0.1:" + s.getPort() + "/kitchen/");
        }
        if (!print.equals("off")) {
            PrintServer s = new PrintServer(Integer.parseInt(print)).start();
            System.out.println("remote kitchen printer server on 127.0.0.1:" + s.getPort());
        }
        new CountDownLatch(1).await();
    }
}

package cu.lestebang.utiletecsalite.lite.testing;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import replacement.Servers;

/**
 * Starts the replacement servers once per test JVM, first waiting while another test run on this
 * machine holds their ports (80, 443, 8443, 3128), instead of failing to bind.
 */
public final class LocalServers {
    private LocalServers() {
    }

    public static synchronized void start() throws Exception {
        Field started = Servers.class.getDeclaredField("started");
        started.setAccessible(true);
        // Ports held by an earlier sandbox of this JVM are taken over by Servers.start itself.
        if (!started.getBoolean(null) && System.getProperties().get("replacement.sockets") == null) {
            for (int i = 0; i < 3000 && busy(); i++) Thread.sleep(100);
        }
        Servers.start();
    }

    private static boolean busy() {
        for (int port : new int[]{80, 443, 8443, Servers.PROXY_PORT}) {
            try (ServerSocket ignored = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            } catch (IOException e) {
                return true;
            }
        }
        return false;
    }
}

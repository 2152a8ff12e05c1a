// Stands in for the collection company's FTP server (files.example:21, an outside server), where
// the registration screen uploads the three photos before it calls GestionarRegistracionAlSistemaMobile.
// Apache FtpServer (ftpserver-core) does the FTP work; this class only configures it: 127.0.0.1:21,
// passive mode on 127.0.0.1, one user with write permission whose home is the collector's photo
// folder (-Dcollector.ftp.root, default stubs/collector/ftp), where the registration operation
// looks for the files it is told about. The name files.example is pointed at 127.0.0.1 by the
// hosts file stubs/hosts (-Djdk.net.hosts.file), not by code. Port 21 needs root (or
// CAP_NET_BIND_SERVICE). Started by CollectorService together with its HTTP server.
package collector;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

final class FtpStandIn {

    static final int PORT = 21;
    /** The account the app's upload logs in with (Registracion2's literals). */
    static final String USER = "FTP_USER", PASSWORD = "FTP_PASSWORD";

    private final File root;
    private final FtpServer server;

    FtpStandIn(int port) throws IOException {
        root = root();
        Files.createDirectories(root.toPath());

        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.getAbsolutePath());
        user.setAuthorities(List.<Authority>of(new WritePermission()));
        try {
            factory.getUserManager().save(user);
            server = factory.createServer();
            server.start();
        } catch (FtpException e) {
            throw new IOException("FTP server did not start", e);
        } catch (RuntimeException e) {
            // the listener reports a taken port as a wrapped BindException
            for (Throwable c = e; c != null; c = c.getCause()) {
                if (c instanceof java.net.BindException) throw (java.net.BindException) c;
            }
            throw e;
        }
    }

    /** The photo folder: -Dcollector.ftp.root, default stubs/collector/ftp (relative to the working directory). */
    static File root() {
        return new File(System.getProperty("collector.ftp.root", "stubs/collector/ftp"));
    }

    /** Empties the photo folder and makes the collector's folder in it (the app uploads to /<collector code>/<name> and makes no folder). */
    static void clear(String collectorCode) {
        Path dir = root().toPath();
        try {
            if (Files.exists(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                        if (!f.equals(dir)) Files.delete(f);
                    }
                }
            }
            Files.createDirectories(dir.resolve(collectorCode));
        } catch (IOException e) {
            throw new IllegalStateException("cannot prepare " + dir, e);
        }
    }

    void stop() {
        server.stop();
    }
}

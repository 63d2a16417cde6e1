/*
 * Runs two gateway sites as child JVMs and gives tests HTTP and log access to them. startSites
 * runs once per test JVM: it starts the C listener, picks free ports, copies each site's config
 * into target/test-sites, and appends shared settings (site URLs, sites=A,B,C, two retries 300 ms
 * apart). It then starts A and B and registers a shutdown hook that stops them. Each child runs
 * main, which serves the webapp in Jetty with gateway.home set to the copied home. Tests steer and
 * inspect C through siteCStatus and siteCRequests.
 */
package com.torretix.products.gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: runs a copy of a sample site (sites/A or sites/B) in its own JVM, with the
 * webapp in embedded Jetty. Both test sites also know a site C, a plain HTTP listener of the
 * test JVM that records what it is sent (decoded, with the event string in it) and answers with a chosen status.
 */
public class SiteRunner {
    public static SiteRunner A;
    public static SiteRunner B;
    public static HttpServer siteC;
    /**
     * Volatile because C's handler thread reads it while test threads set it.
     */
    public static volatile int siteCStatus = 200;
    /**
     * Guarded by synchronizing on the list itself; each entry is a request body URL-decoded twice.
     */
    public static final List siteCRequests = new ArrayList();

    /**
     * The copied site directory, passed to the child as gateway.home and used as the base of the
     * logs/ paths.
     */
    public final File home;
    public final int port;
    /**
     * Null while stopped; start sets it and stop clears it.
     */
    private Process process;

    /**
     * Runs the webapp: arguments port and gateway home.
     */
    public static void main(String[] args) throws Exception {
        // Set before the server starts, so it is already in place when the webapp is deployed.
        System.setProperty("gateway.home", args[1]);
        Server server = new Server(Integer.parseInt(args[0]));
        // Adds Jetty's env and plus configurations (JNDI from deployment descriptors) and
        // annotation scanning to the server's default configuration list.
        Configuration.ClassList classList = Configuration.ClassList.setServerDefault(server);
        classList.addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
                           "org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
        classList.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                            "org.eclipse.jetty.annotations.AnnotationConfiguration");
        // The webapp path is relative to the working directory, which the child inherits from the
        // test JVM.
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        // Makes Jetty stop cleanly when stop() destroys the child process.
        server.setStopAtShutdown(true);
        server.start();
        server.join();
    }

    private SiteRunner(File home, int port) {
        this.home = home;
        this.port = port;
    }

    /**
     * Starts sites A and B (and C) once for all tests.
     */
    public static synchronized void startSites() throws Exception {
        // The synchronized method plus this check start the sites only once, even if several test
        // classes call it.
        if (A != null) {
            return;
        }
        // Port 0 lets the system pick a free port on the loopback address.
        siteC = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        siteC.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
                synchronized (siteCRequests) {
                    // Decoding twice undoes both the form encoding and the encoding of the event
                    // string inside it, e.g. %2526 gives %26 and then &, so tests can match plain
                    // EventId=...&EventState=... text.
                    siteCRequests.add(URLDecoder.decode(URLDecoder.decode(body, "UTF-8"), "UTF-8"));
                }
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(siteCStatus, -1);
                exchange.close();
            }
        });
        siteC.start();
        // Each socket is closed before the child binds its port, so the port is only very likely
        // still free.
        int portA = freePort();
        int portB = freePort();
        String settings = "site.A.url=http://localhost:" + portA + "\nsite.B.url=http://localhost:" + portB +
                          "\nsites=A,B,C\nsite.C.url=http://localhost:" + siteC.getAddress().getPort() +
                          "\nretryCount=2\nretryIntervalMillis=300\n";
        A = new SiteRunner(copyHome("A"), portA);
        B = new SiteRunner(copyHome("B"), portB);
        A.appendSettings(settings);
        B.appendSettings(settings);
        A.start();
        B.start();
        // Stops both children when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                A.stop();
                B.stop();
            }
        });
    }

    private static File copyHome(String siteId) throws IOException {
        File home = new File("target/test-sites/" + siteId).getAbsoluteFile();
        // Clears the previous run's home, so that its logs start empty.
        deleteAll(home);
        new File(home, "config").mkdirs();
        new File(home, "fileserver").mkdirs();
        String[] files = {"gateway.properties", "log4j.xml", "fsclient-config.properties"};
        for (int i = 0; i < files.length; i++) {
            Files.copy(new File("sites/" + siteId + "/config/" + files[i]).toPath(),
                       new File(home, "config/" + files[i]).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return home;
    }

    private static void deleteAll(File file) {
        // Deletes children before their directory because File.delete fails on a directory that is
        // not empty. listFiles is null for a plain or missing file.
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteAll(files[i]);
        }
        file.delete();
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /**
     * Adds settings to the site's gateway.properties; later keys win.
     */
    public void appendSettings(String settings) throws IOException {
        // Opens the file in append mode, so the original settings are kept.
        FileWriter writer = new FileWriter(new File(home, "config/gateway.properties"), true);
        writer.write("\n" + settings);
        writer.close();
    }

    public void start() throws Exception {
        // The child runs main with the same java binary and classpath, given the port and the
        // home.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), SiteRunner.class.getName(), String.valueOf(port), home.getPath());
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(home, "jetty.log")));
        process = builder.start();
        // Polls for up to 60 s. An IOException means Jetty is not accepting yet, so it waits 200
        // ms and tries again.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            try {
                if (get("/LocalEventReceiverServlet?action=testLocalReceiver").indexOf("ok") > -1) {
                    return;
                }
            }
            catch (IOException e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("Site at port " + port + " did not start; see " + home + "/jetty.log");
    }

    public void stop() {
        if (process != null) {
            // Clearing process afterwards lets start run again, as the B restart in EventFlowTest
            // needs.
            process.destroy();
            try {
                process.waitFor();
            }
            catch (InterruptedException e) {
                process.destroyForcibly();
            }
            process = null;
        }
    }

    public String url() {
        return "http://localhost:" + port;
    }

    /**
     * Waits until the log logs/NAME.log holds the text.
     * @return the log's text
     */
    public String waitForLog(String name, String text) throws Exception {
        // Rereads the whole file every 100 ms until the text appears or 20 s pass.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            String log = log(name);
            if (log.indexOf(text) > -1) {
                return log;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("logs/" + name + ".log of site at port " + port + " never held: " + text);
    }

    /**
     * Posts an event to the LocalEventReceiverServlet with the query's parameters.
     * @return the event's id, read from the audit log
     */
    public String sendEvent(String query) throws Exception {
        // A unique tag lets the audit line of this request be found among others.
        String tag = "tag" + System.nanoTime();
        get("/LocalEventReceiverServlet?action=event&" + query + "&Tag=" + tag);
        String log = waitForLog("audit", "Tag=" + tag);
        // Finds the start of the line that holds the tag: lastIndexOf gives the newline before it,
        // or -1 on the first line, so +1 gives 0.
        String line = log.substring(log.lastIndexOf("\n", log.indexOf("Tag=" + tag)) + 1);
        // The id is the text before the first space, e.g. a line "x1 ... Tag=tag5" yields x1.
        return line.substring(0, line.indexOf(" "));
    }

    /**
     * @return the body of a GET of the path (redirects followed), also of an error answer
     */
    public String get(String pathAndQuery) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(url() + pathAndQuery).openConnection();
        // For status 400 or above, the error stream is read, so tests can assert on error pages.
        // It may be null, and readAll then returns an empty body.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String(readAll(in), "UTF-8");
    }

    /**
     * @return the body of a form POST to the path
     */
    public String post(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(url() + path).openConnection();
        // Enabling output makes HttpURLConnection send a POST, with the form content type by
        // default.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String(readAll(in), "UTF-8");
    }

    /**
     * @return the text of the log logs/NAME.log of the site
     */
    public String log(String name) throws IOException {
        File file = new File(home, "logs/" + name + ".log");
        // A missing log gives an empty string, so waitForLog keeps polling until the site creates
        // the file.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // A null stream gives an empty array.
        while (in != null && (n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        if (in != null) {
            in.close();
        }
        return bytes.toByteArray();
    }
}

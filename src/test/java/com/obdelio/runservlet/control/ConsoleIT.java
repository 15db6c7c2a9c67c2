/*
 * Runs the control program through ControlRun, feeding it options or answers to its questions. It
 * checks the exit code and output: 0 on success, 1 for bad usage, and 2 for a command the server's
 * state does not allow. The configure tests then read the written files and start the server.
 * startLogInAndStop() fetches the test servlet with get() to prove that the scheme, port and user
 * work. The server is stopped after every test.
 */
package com.obdelio.runservlet.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Test;

/**
 * The console jobs, run from the packaged control.jar as a user runs them.
 */
public class ConsoleIT {
    /**
     * JUnit 4 creates one instance per test method, so each test gets a fresh ControlRun.
     */
    private final ControlRun control;

    public ConsoleIT() throws IOException {
        control = new ControlRun();
    }

    @After
    public void stopServer() throws Exception {
        // Stops any server a failed test left running, so its port is free for the next test.
        control.stopServer();
    }

    /** GETs the URL from 127.0.0.1 as the user; returns the status, the body in body. */
    static int get(String scheme, int port, final String user, final String password,
                   StringBuilder body) throws Exception {
        // Always the loopback address and the fixed servlet path; only the scheme and the port
        // vary.
        URL url = new URL(scheme + "://127.0.0.1:" + port + "/TEST_SERVLET/TEST_SERVLET");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(null, new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type) {}
                public void checkServerTrusted(X509Certificate[] chain, String type) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } }, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
        }
        // With no user, no authenticator is set, so the request carries no credentials and the
        // server's 401 is returned.
        if (user != null) {
            connection.setAuthenticator(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password.toCharArray());
                }
            });
        }
        // The body is read only on 200. For any other status, such as 401, body is left unchanged.
        int status = connection.getResponseCode();
        if (status == 200) {
            try (InputStream in = connection.getInputStream()) {
                // new String decodes the bytes with the platform's default charset.
                body.append(new String(in.readAllBytes()));
            }
        }
        return status;
    }

    static void waitForPort(int port, boolean open) throws InterruptedException {
        // Checks up to 300 times every 100 ms, about 30 seconds, until the port's state matches
        // open, then asserts it.
        for (int i = 0; i < 300 && NetHelper.isTCPPortInUse(port) != open; ++i) {
            Thread.sleep(100);
        }
        assertEquals(open, NetHelper.isTCPPortInUse(port));
    }

    /** Starts the server, checks that the user logs in at the printed URL, stops it. */
    private void startLogInAndStop(String scheme, int port, String user, String password)
        throws Exception {
        assertEquals(0, control.run("-c", "start"));
        // The output is the assertion's message, so a failure shows what the program printed.
        assertTrue(control.output(), control.output().contains(
            scheme + "://") && control.output().contains(":" + port + "/TEST_SERVLET/TEST_SERVLET"));
        waitForPort(port, true);

        StringBuilder body = new StringBuilder();
        // The same body is passed on every call, but only the 200 response appends to it.
        assertEquals(401, get(scheme, port, null, null, body));
        assertEquals(401, get(scheme, port, user, "wrong", body));
        assertEquals(200, get(scheme, port, user, password, body));
        assertTrue(body.toString().contains("The server is running."));

        assertEquals(0, control.run("-c", "stop"));
        waitForPort(port, false);
    }

    @Test
    public void refusesBadUsageWithOneAndImpossibleCommandsWithTwo() throws Exception {
        // An unknown option and an unknown command both give exit code 1. Stop and start give 2,
        // since they are known but not possible on a stopped, unconfigured server.
        assertEquals(1, control.run("-x"));
        assertTrue(control.output().contains("Usage: java -jar control.jar"));
        assertEquals(1, control.run("-c", "restart"));
        assertEquals(2, control.run("-c", "stop"));
        assertTrue(control.output().contains("The server is already stopped."));
        assertEquals(2, control.run("-c", "start"));
        assertTrue(control.output().contains("The server is not configured."));
    }

    @Test
    public void picksTheCommandToRun() throws Exception {
        // Without a command the program asks for one. Answering 1 at the menu gives the same exit
        // code 2 and message as stop on a stopped server.
        control.start("-c").answer("3 - Start", "1");
        assertEquals(2, control.exitCode());
        assertTrue(control.output().contains("The server is already stopped."));
    }

    @Test
    public void configuresHttpWithDigestThenStartsAndStops() throws Exception {
        int port = ControlRun.freePort();
        control.configureHttp(port, "john", "secret", "user");
        assertTrue(control.output().contains("The server is configured."));

        // start.ini lists the HTTP connector file, which holds the port, and web.xml asks for
        // DIGEST login. users.properties holds the user with its password and role, and the port
        // is also kept in etc/control.properties. A control.properties file appears under the
        // home's .testservlet folder too.
        assertTrue(control.file("start.ini").contains("etc/jetty2.xml\n"));
        assertTrue(control.file("etc/jetty2.xml").contains("<Set name=\"port\">" + port + "</Set>"));
        assertTrue(control.file("webapps/root/WEB-INF/web.xml").contains("<auth-method>DIGEST</auth-method>"));
        assertTrue(control.file("etc/users.properties").contains("john=secret,user"));
        assertTrue(control.file("etc/control.properties").contains("serverPort=" + port));
        assertTrue(new File(control.home, ".testservlet/control.properties").isFile());

        assertEquals(0, control.run("-c", "start"));
        waitForPort(port, true);
        // While the server runs, a second start and a configure are both refused with exit code 2.
        assertEquals(2, control.run("-c", "start"));
        assertTrue(control.output().contains("The server is already started."));
        assertEquals(2, control.run("-c", "configure"));
        assertTrue(control.output().contains("Please stop the server before configuring it."));
        assertEquals(0, control.run("-c", "stop"));
        waitForPort(port, false);

        startLogInAndStop("http", port, "john", "secret");
    }

    @Test
    public void configuresHttpsWithASelfSignedCertificate() throws Exception {
        int port = ControlRun.freePort();
        control.launcher.add(0, "-Duser.language=tr");
        control.launcher.add(1, "-Duser.country=TR");
        // Each answer is given to the question whose text contains the first string. An empty
        // answer takes the default shown in brackets.
        control.start("-c", "configure")
            .answer("2 - HTTPS (secure)", "2")
            .answer("A self-signed certificate [default]", "")
            .answer("(CN):", "localhost")
            .answer("(OU): []", "Tests")
            .answer("(O): []", "")
            .answer("(L): []", "")
            .answer("(ST): []", "")
            .answer("(C): []", "it")
            .answer("Port of the server: [22443]", Integer.toString(port))
            .answer("BASIC (the password is sent in clear text) [default]", "")
            .answer("User name: []", "jane")
            .answer("Password: []", "changeit")
            .answer("Roles: []", "reviewer administrator")
            .answer("2 - No", "2")
            .answer("2 - Cancel", "");
        assertEquals(0, control.exitCode());

        // The self-signed choice creates etc/keystore, and start.ini lists the HTTPS connector
        // file instead of the HTTP one.
        assertTrue(new File(control.serverDir, "etc/keystore").isFile());
        assertTrue(control.file("start.ini").contains("etc/jetty2s.xml\n"));
        assertTrue(control.file("etc/jetty2s.xml").contains("<Set name=\"port\">" + port + "</Set>"));
        assertTrue(control.file("etc/control.properties").contains("selfSignerC=IT\n"));
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(control.serverDir, "etc/keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        // The key under alias jetty is expected to be a 2048-bit RSA key, signed with
        // SHA256withRSA.
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate("jetty");
        assertEquals("SHA256withRSA", certificate.getSigAlgName());
        assertEquals(2048, ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength());
        // Roles typed with spaces between them are stored after the password, separated by commas.
        assertTrue(control.file("etc/users.properties").contains("jane=changeit,reviewer,administrator"));

        startLogInAndStop("https", port, "jane", "changeit");
    }

    @Test
    public void configuresFromAnswersTypedAheadOfTheQuestions() throws Exception {
        // All answers are written at once before any question is asked, so each buffered line must
        // still be read for its own question.
        control.start("-c", "configure").type("1\n" + ControlRun.freePort() + "\n\njohn\nsecret\nuser\n2\n1\n");
        assertEquals(0, control.exitCode());
        assertTrue(control.output().contains("The server is configured."));
    }

    @Test
    public void configuresHttpsWithAnActualCertificate() throws Exception {
        File keyStore = new File(control.home, "my.jks");
        // keytool from the running JDK creates a JKS store holding one 2048-bit RSA key under
        // alias mykey.
        Process keytool = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/keytool").getPath(),
            "-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "JKS",
            "-storepass", "store1", "-keypass", "store1", "-alias", "mykey",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost")
            .inheritIO().start();
        assertEquals(0, keytool.waitFor());

        int port = ControlRun.freePort();
        control.start("-c", "configure")
            .answer("2 - HTTPS (secure)", "2")
            .answer("A self-signed certificate [default]", "1")
            .answer("Key store file:", keyStore.getPath())
            .answer("Key store type: [JKS]", "")
            .answer("Key store password: [changeit]", "wrong1")
            .answer("Alias of the key: [jetty]", "mykey");
        // A wrong store password ends configure with exit code 2 and names the key that could not
        // be loaded.
        assertEquals(2, control.exitCode());
        assertTrue(control.output().contains("Cannot load key \"mykey\""));

        control.start("-c", "configure")
            .answer("2 - HTTPS (secure)", "2")
            .answer("A self-signed certificate [default]", "1")
            .answer("Key store file:", keyStore.getPath())
            .answer("Key store type: [JKS]", "")
            .answer("Key store password: [changeit]", "store1")
            .answer("Alias of the key: [jetty]", "mykey")
            .answer("Port of the server: [22443]", Integer.toString(port))
            .answer("[default]", "1")
            .answer("User name: []", "john")
            .answer("Password: []", "secret")
            .answer("Roles: []", "user")
            .answer("2 - No", "2")
            .answer("2 - Cancel", "1");
        assertEquals(0, control.exitCode());

        String connector = control.file("etc/jetty2s.xml");
        // With an actual certificate, the connector points at the user's key store and its
        // password, and no etc/keystore is generated.
        assertTrue(connector.contains("<Set name=\"keystore\">" + keyStore.getPath() + "</Set>"));
        assertTrue(connector.contains("<Set name=\"password\">store1</Set>"));
        assertFalse(new File(control.serverDir, "etc/keystore").exists());

        startLogInAndStop("https", port, "john", "secret");
    }
}

package cu.lestebang.utiletecsalite.lite.testing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.util.Base64;

/**
 * Runs Debian's dovecot (package dovecot-imapd) as the Nauta mail server for the tests: IMAP on
 * 127.0.0.1:143 with STARTTLS (the certificate of stubs/servers.p12, which names imap.nauta.cu),
 * PLAIN/LOGIN after TLS only, users in a passwd-file, Maildir mailboxes and the quota plugin
 * (count backend, per-user STORAGE limit in KB). Everything lives under target/dovecot; it is
 * stopped when the test JVM ends.
 */
public final class Dovecot {
    private static final File DIR = new File("target/dovecot").getAbsoluteFile();
    private static final String NOBODY = "65534";
    private static boolean started;

    private Dovecot() {
    }

    /** Adds (or replaces) a mail user with an empty mailbox and a storage quota, starting the server first if needed. */
    public static synchronized void addUser(String user, String password, long quotaKb) throws Exception {
        start();
        File home = home(user);
        delete(home);
        for (String d : new String[]{"cur", "new", "tmp"}) new File(home, "Maildir/" + d).mkdirs();
        StringBuilder passwd = new StringBuilder();
        File file = new File(DIR, "passwd");
        if (file.exists())
            for (String line : Files.readAllLines(file.toPath()))
                if (!line.startsWith(user + ":")) passwd.append(line).append('\n');
        passwd.append(user).append(":{PLAIN}").append(password).append(':').append(NOBODY).append(':').append(NOBODY)
                .append("::").append(home).append("::userdb_quota_rule=*:storage=").append(quotaKb).append("K\n");
        Files.write(file.toPath(), passwd.toString().getBytes(StandardCharsets.UTF_8));
        openUp(home);
    }

    /** Puts a message of about the given size into a folder ("INBOX" or a top-level folder name). */
    public static synchronized void deliver(String user, String folder, int bytes) throws IOException {
        File dir = folder(user, folder);
        for (String d : new String[]{"cur", "new", "tmp"}) new File(dir, d).mkdirs();
        StringBuilder body = new StringBuilder("From: etecsa@nauta.cu\r\nTo: " + user + "\r\nSubject: prueba\r\n\r\n");
        while (body.length() < bytes) body.append("Lorem ipsum dolor sit amet.\r\n");
        File msg = new File(dir, "new/" + System.nanoTime() + ".test");
        Files.write(msg.toPath(), body.toString().getBytes(StandardCharsets.US_ASCII));
        openUp(home(user));
    }

    /** Messages now in a folder. */
    public static int count(String user, String folder) {
        int n = 0;
        for (String d : new String[]{"cur", "new"}) {
            String[] files = new File(folder(user, folder), d).list();
            n += files == null ? 0 : files.length;
        }
        return n;
    }

    private static File home(String user) {
        return new File(DIR, "home/" + user);
    }

    private static File folder(String user, String folder) {
        return new File(home(user), "INBOX".equals(folder) ? "Maildir" : "Maildir/." + folder);
    }

    private static void start() throws Exception {
        if (started) return;
        DIR.mkdirs();
        exportPem();
        File conf = new File(DIR, "dovecot.conf");
        String d = DIR.getPath();
        Files.write(conf.toPath(), ("base_dir = " + d + "/run\n"
                + "state_dir = " + d + "/state\n"
                + "log_path = " + d + "/dovecot.log\n"
                + "instance_name = utiletecsa-test\n"
                + "protocols = imap\n"
                + "listen = 127.0.0.1\n"
                + "ssl = required\n"
                + "ssl_cert = <" + d + "/cert.pem\n"
                + "ssl_key = <" + d + "/key.pem\n"
                + "disable_plaintext_auth = yes\n"
                + "auth_mechanisms = plain login\n"
                + "default_internal_user = dovecot\n"
                + "default_login_user = dovenull\n"
                + "passdb {\n  driver = passwd-file\n  args = scheme=PLAIN username_format=%u " + d + "/passwd\n}\n"
                + "userdb {\n  driver = passwd-file\n  args = username_format=%u " + d + "/passwd\n}\n"
                + "mail_location = maildir:~/Maildir\n"
                + "mail_plugins = quota\n"
                + "protocol imap {\n  mail_plugins = $mail_plugins imap_quota\n}\n"
                + "plugin {\n  quota = count:User quota\n  quota_vsizes = yes\n}\n"
                + "service imap-login {\n  inet_listener imap {\n    address = 127.0.0.1\n    port = 143\n  }\n"
                + "  inet_listener imaps {\n    port = 0\n  }\n}\n"
                + "service stats {\n  unix_listener stats-reader {\n    mode = 0666\n  }\n"
                + "  unix_listener stats-writer {\n    mode = 0666\n  }\n}\n").getBytes(StandardCharsets.UTF_8));
        File passwd = new File(DIR, "passwd");
        if (!passwd.exists()) Files.write(passwd.toPath(), new byte[0]);
        // A server left by an earlier run is stopped first.
        new ProcessBuilder("dovecot", "-c", conf.getPath(), "stop").redirectErrorStream(true).start().waitFor();
        // Another test run on this machine may hold the port for a while.
        for (int i = 0; i < 1200 && listening(); i++) Thread.sleep(100);
        Process p = new ProcessBuilder("dovecot", "-c", conf.getPath()).redirectErrorStream(true).start();
        if (p.waitFor() != 0)
            throw new IllegalStateException("dovecot did not start: " + new String(readAll(p.getInputStream()), StandardCharsets.UTF_8));
        for (int i = 0; i < 50 && !listening(); i++) Thread.sleep(100);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                new ProcessBuilder("dovecot", "-c", conf.getPath(), "stop").start().waitFor();
            } catch (Exception ignored) {
            }
        }));
        started = true;
    }

    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", 143)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the key and certificate of stubs/servers.p12 as PEM for dovecot. */
    private static void exportPem() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/servers.p12")) {
            ks.load(in, "stubpass".toCharArray());
        }
        String alias = ks.aliases().nextElement();
        Key key = ks.getKey(alias, "stubpass".toCharArray());
        Base64.Encoder b64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(DIR, "key.pem").toPath(), ("-----BEGIN PRIVATE KEY-----\n" + b64.encodeToString(key.getEncoded())
                + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(DIR, "cert.pem").toPath(), ("-----BEGIN CERTIFICATE-----\n" + b64.encodeToString(ks.getCertificate(alias).getEncoded())
                + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
    }

    /** The mail processes run as nobody: the mailbox tree must be theirs to write. */
    private static void openUp(File f) {
        f.setReadable(true, false);
        f.setWritable(true, false);
        if (f.isDirectory()) {
            f.setExecutable(true, false);
            File[] children = f.listFiles();
            if (children != null) for (File c : children) openUp(c);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }
}

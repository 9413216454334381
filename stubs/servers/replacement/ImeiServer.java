/*
 * Replacement for the IMEI check the app uses (gsm.imei.imeiFragment), which can't be had here:
 * - www.etecsa.cu, /telefonia_movil/compruebe_imei/: the page hands out a session cookie, a csrf
 *   token and a captcha image (/captcha/securimage_show.php, a PNG showing the code); the form POST
 *   (csrf_token, imei, ct_captcha, do=imei_send) is checked against the session and answered in a
 *   div.alert (strong = verdict on the IMEI, li = form error). Each captcha code is good once.
 * - the REST call GET /AirConnector/rest/AirConnect/getIMEI?imei=N (on mi.cubacel.net:8443): "0" when
 *   the IMEI is registered, "-1" when it is not, "-2" when it is no valid IMEI.
 * Both read one registry of homologated IMEIs (15 digits, Luhn check digit), empty until addImei()
 * is called. The constructor mounts
 * the REST path on MiCubacelServer (the one registration of mi.cubacel.net); register this one with
 * Servers.route(ImeiServer.HOST, new ImeiServer()) and Servers.start().
 */
package replacement;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class ImeiServer implements Servers.Handler {
    public static final String HOST = "www.etecsa.cu";
    public static final String PAGE = "/telefonia_movil/compruebe_imei/";
    public static final String CAPTCHA = "/captcha/securimage_show.php";
    public static final String REST = "/AirConnector/rest/AirConnect/getIMEI";

    /** IMEI -> device it was homologated for. */
    private final Map<String, String> registry = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Session {
        final String csrf;
        volatile String captcha;
        Session(String csrf) { this.csrf = csrf; }
    }

    public ImeiServer() {
        MiCubacelServer.mount(REST, this);
    }

    /** Registers an IMEI as homologated for the device. */
    public void addImei(String imei, String device) {
        registry.put(imei, device);
    }

    private volatile String lastCaptcha;

    /** The code of the captcha image served last (what the user reads off the screen). */
    public String lastCaptcha() {
        return lastCaptcha;
    }

    @Override
    public Servers.Response handle(Servers.Request r) throws IOException {
        if (r.path.equals(REST) && r.method.equals("GET")) return Servers.Response.html(rest(r.params().get("imei")));
        if (r.path.equals(PAGE) && r.method.equals("GET")) return page(r);
        if (r.path.equals(PAGE) && r.method.equals("POST")) return check(r);
        if (r.path.equals(CAPTCHA)) return captcha(r);
        return Servers.Response.of(404, "text/html", "<html><body>Not found</body></html>".getBytes());
    }

    private String rest(String imei) {
        if (!valid(imei)) return "-2";
        return registry.containsKey(imei) ? "0" : "-1";
    }

    private Servers.Response page(Servers.Request r) {
        String sid = r.cookies().get("PHPSESSID");
        Session s = sid == null ? null : sessions.get(sid);
        Servers.Response resp;
        if (s == null) {
            sid = token(13);
            s = new Session(token(20));
            sessions.put(sid, s);
        }
        resp = Servers.Response.html("<html><body><h1>Compruebe su IMEI</h1>"
                + "<form method=\"post\" action=\"" + PAGE + "\">"
                + "<input type=\"hidden\" name=\"csrf_token\" value=\"" + s.csrf + "\">"
                + "<input type=\"text\" name=\"imei\">"
                + "<img src=\"/images/logo.png\" alt=\"ETECSA\">"
                + "<img src=\"" + CAPTCHA + "?" + token(6) + "\" alt=\"CAPTCHA\">"
                + "<input type=\"text\" name=\"ct_captcha\">"
                + "<input type=\"hidden\" name=\"do\" value=\"imei_send\">"
                + "</form></body></html>");
        return resp.header("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
    }

    private Servers.Response captcha(Servers.Request r) throws IOException {
        Session s = sessions.get(r.cookies().getOrDefault("PHPSESSID", ""));
        if (s == null) return Servers.Response.of(403, "text/plain", "no session".getBytes());
        String code = token(5).toLowerCase();
        s.captcha = code;
        lastCaptcha = code;
        BufferedImage image = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 150, 50);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(code, 20, 36);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Servers.Response.of(200, "image/png", png.toByteArray());
    }

    private Servers.Response check(Servers.Request r) {
        Map<String, String> form = r.params();
        Session s = sessions.get(r.cookies().getOrDefault("PHPSESSID", ""));
        String error = null;
        if (s == null || !s.csrf.equals(form.get("csrf_token")) || !"imei_send".equals(form.get("do"))) {
            error = "La sesión ha expirado, recargue la página";
        } else {
            String captcha = s.captcha;
            s.captcha = null;
            String imei = form.getOrDefault("imei", "");
            if (captcha == null || !captcha.equalsIgnoreCase(form.getOrDefault("ct_captcha", "").trim())) {
                error = "El código de seguridad es incorrecto";
            } else if (!valid(imei)) {
                error = "El IMEI " + imei + " no es válido";
            } else {
                String device = registry.get(imei);
                String verdict = device == null
                        ? "El IMEI " + imei + " no está homologado para la red de Cubacel"
                        : "El IMEI " + imei + " está homologado (" + device + ")";
                return Servers.Response.html("<html><body><div class=\"alert alert-info\"><strong>" + verdict
                        + "</strong></div></body></html>");
            }
        }
        return Servers.Response.html("<html><body><div class=\"alert alert-danger\"><ul><li>" + error
                + "</li></ul></div></body></html>");
    }

    /** 15 digits whose last is the Luhn check digit of the first 14. */
    static boolean valid(String imei) {
        if (imei == null || !imei.matches("\\d{15}")) return false;
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            int d = imei.charAt(i) - '0';
            if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private String token(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }
}

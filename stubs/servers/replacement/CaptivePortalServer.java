/*
 * Replacement for the ETECSA Wi-Fi captive portal (https://secure.etecsa.net:8443), which can't be
 * had here, and for the plain-http probe (http://1.1.1.1) that the portal intercepts.
 * It keeps prepaid Nauta accounts (user, password, seconds left), the login-page sessions
 * (JSESSIONID cookie + CSRFHW token) and the open Internet sessions, whose time runs down while
 * they are open and is charged to the account at logout. Pages carry only what the app reads:
 * the login form's hidden inputs, the error texts, and the online page's script with the time
 * query path and the logout parameters.
 * Hosts: secure.etecsa.net and 1.1.1.1 (see register()).
 */
package replacement;

import java.util.*;

public class CaptivePortalServer implements Servers.Handler {
    public static final String HOST = "secure.etecsa.net";
    public static final String PROBE_HOST = "1.1.1.1";
    private static final String BASE = "https://secure.etecsa.net:8443";

    static final class Account {
        final String password;
        long secondsLeft;
        Account(String password, long secondsLeft) { this.password = password; this.secondsLeft = secondsLeft; }
    }

    /** An open Internet session of one account. */
    static final class Online {
        final String user, uuid;
        final long start = System.currentTimeMillis();
        Online(String user, String uuid) { this.user = user; this.uuid = uuid; }
    }

    /** A login page handed out: its cookie, CSRF token and failed attempts. */
    static final class PageSession {
        final String csrf = token(32);
        int failures;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, PageSession> pages = new HashMap<>();
    private final Map<String, Online> online = new HashMap<>();

    public synchronized void addAccount(String user, String password, long seconds) {
        accounts.put(user, new Account(password, seconds));
    }

    /** Seconds left of an account, counting an open session's time so far. */
    public synchronized long secondsLeft(String user) {
        expire();
        Account a = accounts.get(user);
        Online o = online.get(user);
        return a == null ? -1 : a.secondsLeft - (o == null ? 0 : elapsed(o));
    }

    public synchronized boolean isOnline(String user) {
        expire();
        return online.containsKey(user);
    }

    public void register() {
        Servers.route(HOST, this);
        Servers.route(PROBE_HOST, this);
    }

    @Override
    public synchronized Servers.Response handle(Servers.Request r) {
        expire();
        // The probe host is redirected to the portal on every request, even while an account is
        // online here, unlike a real captive portal, which lets the traffic of a client that has
        // logged in pass through.
        if (PROBE_HOST.equals(r.host)) {
            // Not yet authorised: every plain-http page is redirected to the portal.
            return Servers.Response.redirect(BASE + "/");
        }
        Map<String, String> p = r.params();
        switch (r.path) {
            case "/":
                return loginPage();
            case "//LoginServlet":
            case "/LoginServlet":
                return login(r, p);
            case "/EtecsaQueryServlet":
                return query(r, p);
            case "/LogoutServlet":
                return logout(p);
            case "/web/online.do":
                return onlinePage(p);
            default:
                return Servers.Response.of(404, "text/html", "Not found".getBytes());
        }
    }

    private Servers.Response loginPage() {
        String id = token(24);
        PageSession s = new PageSession();
        pages.put(id, s);
        StringBuilder form = new StringBuilder("<html><body><form method=\"post\" action=\"//LoginServlet\">");
        String[][] hidden = {{"wlanuserip", "10.190.20.7"}, {"wlanacname", ""}, {"wlanmac", ""}, {"firsturl", "notFound.jsp"},
                {"ssid", ""}, {"usertype", ""}, {"gotopage", "/nauta_etecsa/LoginURL/pc_login.jsp"},
                {"successpage", "/nauta_etecsa/OnlineURL/pc_index.jsp"}, {"loggerId", token(12)}, {"lang", "es_ES"}, {"CSRFHW", s.csrf}};
        for (String[] h : hidden)
            form.append("<input type=\"hidden\" name=\"").append(h[0]).append("\" value=\"").append(h[1]).append("\">");
        form.append("<input name=\"username\"><input type=\"password\" name=\"password\"></form></body></html>");
        return Servers.Response.html(form.toString()).header("Set-Cookie", "JSESSIONID=" + id + "; Path=/; Secure");
    }

    private Servers.Response login(Servers.Request r, Map<String, String> p) {
        PageSession s = pages.get(r.cookies().get("JSESSIONID"));
        String user = p.getOrDefault("username", ""), password = p.getOrDefault("password", "");
        if (s == null || !s.csrf.equals(p.get("CSRFHW")))
            return alert("Fallo obteniendo informacion de acceso. Desactive el Wifi e intentelo de nuevo");
        if (s.failures >= 3)
            return alert("Usted ha realizado muchos intentos. Por favor intente más tarde");
        if (user.isEmpty() || password.isEmpty())
            return alert("Entre el nombre de usuario y contraseña correctos");
        Account a = accounts.get(user);
        if (a == null || !a.password.equals(password)) {
            s.failures++;
            return alert("El nombre de usuario o contraseña son incorrectos");
        }
        if (online.containsKey(user))
            return alert("El usuario ya está conectado");
        if (a.secondsLeft <= 0)
            return alert("Su tarjeta no tiene saldo disponible. Si desea acceder al servicio adquiera una nueva");
        Online o = new Online(user, token(32));
        online.put(user, o);
        return Servers.Response.redirect(BASE + "/web/online.do?CSRFHW=" + s.csrf + "&ATTRIBUTE_UUID=" + o.uuid + "&username=" + user);
    }

    /** The page shown once online. Its script holds the time query path and the logout parameters. */
    private Servers.Response onlinePage(Map<String, String> p) {
        Online o = online.get(p.get("username"));
        if (o == null || !o.uuid.equals(p.get("ATTRIBUTE_UUID")))
            return Servers.Response.redirect(BASE + "/");
        String csrf = p.get("CSRFHW");
        String html = "<html><head><script type=\"text/javascript\">\n"
                + "var urlParam = \"ATTRIBUTE_UUID=\" + \"" + o.uuid + "\" + \"&CSRFHW=\" + \"" + csrf + "\" + \"&wlanuserip=\" + \"10.190.20.7\""
                + " + \"&username=\" + \"" + o.user + "\" + \"&remove=\";\n"
                + "var method = \"GET\"; var logoutUrl = \"/LogoutServlet?\" + urlParam + \"1\";\n"
                + "function logout() { if (confirm(\"¿Está seguro que desea cerrar su sesión?\")) { window.location = logoutUrl; } }\n"
                + "function leftTime() { var req = new XMLHttpRequest(); req.open(\"POST\", \"/EtecsaQueryServlet?op=getLeftTime&ATTRIBUTE_UUID="
                + o.uuid + "&CSRFHW=" + csrf + "&wlanuserip=10.190.20.7&username=" + o.user + "\", true);\n"
                + "  req.onreadystatechange = function () { if (req.readyState == 4) { document.getElementById(\"leftTime\").innerHTML = req.responseText; } };\n"
                + "  req.send(null); }\n"
                + "window.onload = leftTime;\n"
                + "</script></head><body>\n"
                + "<span>Usted está conectado</span>\n"
                + "<table><tr><td>Usuario:</td><td>" + o.user + "</td></tr><tr><td>Tiempo disponible:</td><td id=\"leftTime\"></td></tr></table>\n"
                + "<a href=\"javascript:logout()\">Cerrar sesión</a></body></html>";
        return Servers.Response.html(html);
    }

    /** getLeftTime: from the online page (username, ATTRIBUTE_UUID) or for a user already connected (op1). */
    private Servers.Response query(Servers.Request r, Map<String, String> p) {
        PageSession s = pages.get(r.cookies().get("JSESSIONID"));
        String user = p.containsKey("username") ? p.get("username") : p.get("op1");
        Online o = user == null ? null : online.get(user);
        if (!"getLeftTime".equals(p.get("op")) || s == null || !s.csrf.equals(p.get("CSRFHW")) || o == null
                || (p.containsKey("ATTRIBUTE_UUID") && !o.uuid.equals(p.get("ATTRIBUTE_UUID"))))
            return Servers.Response.html("errorop");
        long left = accounts.get(user).secondsLeft - elapsed(o);
        return Servers.Response.html(String.format(Locale.US, "%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60));
    }

    private Servers.Response logout(Map<String, String> p) {
        Online o = online.get(p.get("username"));
        if (o == null || !o.uuid.equals(p.get("ATTRIBUTE_UUID")) || !"1".equals(p.get("remove")))
            return Servers.Response.html("logoutcallback('FAILURE');");
        close(o);
        return Servers.Response.html("logoutcallback('SUCCESS');");
    }

    /** Sessions whose time ran out are closed by the portal. */
    private void expire() {
        for (Online o : new ArrayList<>(online.values()))
            if (elapsed(o) >= accounts.get(o.user).secondsLeft) close(o);
    }

    private void close(Online o) {
        Account a = accounts.get(o.user);
        a.secondsLeft = Math.max(0, a.secondsLeft - elapsed(o));
        online.remove(o.user);
    }

    private static long elapsed(Online o) {
        return (System.currentTimeMillis() - o.start) / 1000;
    }

    private static Servers.Response alert(String text) {
        return Servers.Response.html("<html><head><script type=\"text/javascript\">alert(\"" + text + "\");</script></head>"
                + "<body><div id=\"msg\">" + text + "</div></body></html>");
    }

    private static final Random RANDOM = new Random();

    static String token(int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(Integer.toHexString(RANDOM.nextInt(16)).toUpperCase(Locale.ROOT));
        return b.toString();
    }
}

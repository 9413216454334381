/*
 * Replacement for the Nauta user portal (https://www.portal.nauta.cu), which can't be had here.
 * It keeps accounts (password, mail password, balance, expiry, Nauta Hogar link), unused recharge
 * codes, portal sessions (cookie with its csrf token, captcha text and logged-in user) and each
 * account's connections, recharges and transfers. The captcha is a PNG of digits drawn here.
 * Pages carry only what the app reads: the csrf input, msg_error lists, the user info block
 * (div.z-depth-1 with h5 labels and p values), the balance paragraph, history summaries (h5) and
 * lists (div.container table).
 * Host: www.portal.nauta.cu (see register()).
 */
package replacement;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Serves a user portal from in-memory state: accounts, single-use recharge codes, and cookie
 * sessions that each hold a csrf token, the latest captcha text and, after login, the user name. A
 * client must first GET the login page to get a session cookie, then fetch /captcha/ so the
 * session holds the digits drawn in the PNG, then POST the login form with csrf, captcha and
 * credentials. Once the captcha matches, it is cleared even when the password is wrong, so each
 * attempt needs a new image. Logged-in pages under /useraaa/ dispatch on the second path segment,
 * and every POST to them must carry the session's csrf. Connections, recharges and transfers are
 * kept as string rows whose first cell starts with a dd/MM/yyyy date, which month() filters by a
 * YYYY-MM value for the summary and list pages.
 */
public class NautaPortalServer implements Servers.Handler {
    public static final String HOST = "www.portal.nauta.cu";
    private static final String BASE = "https://www.portal.nauta.cu";

    static final class Account {
        String password, mailPassword, expiry;
        long cents;
        final boolean nautaHogar;
        final List<String[]> connections = new ArrayList<>(), recharges = new ArrayList<>(), transfers = new ArrayList<>();
        Account(String password, long cents, String expiry, boolean nautaHogar) {
            this.password = password; this.mailPassword = password; this.cents = cents; this.expiry = expiry; this.nautaHogar = nautaHogar;
        }
    }

    static final class Session {
        final String csrf = CaptivePortalServer.token(32);
        String captcha, user;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Long> codes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Random random = new Random();
    private String lastCaptcha;

    public synchronized void addAccount(String user, String password, long cents, String expiry, boolean nautaHogar) {
        accounts.put(user, new Account(password, cents, expiry, nautaHogar));
    }

    public synchronized void addRechargeCode(String code, long cents) { codes.put(code, cents); }

    /** Records a finished connection of this month: seconds used, KB up and down, charged at 1.00 an hour. */
    public synchronized void addConnection(String user, long seconds, long upKb, long downKb) {
        Date end = new Date();
        Date start = new Date(end.getTime() - seconds * 1000);
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        accounts.get(user).connections.add(new String[]{f.format(start), f.format(end), hms(seconds),
                upKb + " KB", downKb + " KB", money(seconds * 100 / 3600)});
    }

    public synchronized long balance(String user) { return accounts.get(user).cents; }
    public synchronized String password(String user) { return accounts.get(user).password; }
    public synchronized String mailPassword(String user) { return accounts.get(user).mailPassword; }
    public synchronized boolean codeUnused(String code) { return codes.containsKey(code); }

    /** The text of the captcha image handed out last (what the user reads off it). */
    public synchronized String lastCaptcha() { return lastCaptcha; }

    public void register() { Servers.route(HOST, this); }

    @Override
    public synchronized Servers.Response handle(Servers.Request r) throws IOException {
        String id = r.cookies().get("session");
        Session s = sessions.get(id);
        Map<String, String> p = r.params();
        if (r.path.equals("/user/login/es-es")) {
            if ("POST".equals(r.method)) return login(s, p);
            id = CaptivePortalServer.token(26);
            sessions.put(id, new Session());
            return page(sessions.get(id), "<form method=\"post\"><input name=\"login_user\"><input name=\"password_user\" type=\"password\">"
                    + "<input name=\"captcha\"><input type=\"submit\" name=\"btn_submit\"></form>")
                    .header("Set-Cookie", "session=" + id + "; path=/; secure; HttpOnly");
        }
        if (r.path.equals("/captcha/")) {
            if (s == null) return Servers.Response.of(403, "text/plain", new byte[0]);
            s.captcha = lastCaptcha = String.format(Locale.US, "%05d", random.nextInt(100000));
            return Servers.Response.of(200, "image/png", png(s.captcha));
        }
        if (r.path.equals("/user/logout")) {
            if (s != null) s.user = null;
            return Servers.Response.redirect(BASE + "/user/login/es-es");
        }
        if (s == null || s.user == null) return Servers.Response.redirect(BASE + "/user/login/es-es");
        Account a = accounts.get(s.user);
        if ("POST".equals(r.method) && !s.csrf.equals(p.get("csrf")))
            return error(s, a, "Su sesión ha expirado.", "Vuelva a intentarlo.");
        String[] part = r.path.split("/");
        switch (r.path.startsWith("/useraaa/") && part.length > 2 ? part[2] : r.path) {
            case "user_info":
                return userInfo(s, a);
            case "recharge_account":
                if (!"POST".equals(r.method)) return page(s, balance(a));
                Long value = codes.remove(p.getOrDefault("recharge_code", ""));
                if (value == null) return error(s, a, "El código de recarga es incorrecto.", "Compruebe el código de la tarjeta.");
                a.cents += value;
                a.recharges.add(new String[]{today(), money(value), "Tarjeta", "Cupón"});
                return Servers.Response.redirect(BASE + "/useraaa/recharge_account");
            case "transfer_balance": {
                Account to = accounts.get(p.getOrDefault("id_cuenta", ""));
                long cents = cents(p.getOrDefault("transfer", ""));
                if (!a.password.equals(p.get("password_user"))) return error(s, a, "La contraseña es incorrecta.");
                if (to == null || to == a) return error(s, a, "La cuenta destino no es válida.");
                if (cents <= 0 || cents > a.cents) return error(s, a, "El saldo es insuficiente.", "Saldo: " + money(a.cents));
                a.cents -= cents;
                to.cents += cents;
                a.transfers.add(new String[]{today(), money(cents), p.get("id_cuenta")});
                return Servers.Response.redirect(BASE + "/useraaa/transfer_balance");
            }
            case "transfer_nautahogarpaid": {
                long cents = cents(p.getOrDefault("transfer", ""));
                if (!a.nautaHogar) return error(s, a, "La cuenta no tiene un enlace de Nauta Hogar.");
                if (!a.password.equals(p.get("password_user"))) return error(s, a, "La contraseña es incorrecta.");
                if (cents <= 0 || cents > a.cents) return error(s, a, "El saldo es insuficiente.", "Saldo: " + money(a.cents));
                a.cents -= cents;
                a.transfers.add(new String[]{today(), money(cents), "Nauta Hogar: " + s.user});
                return Servers.Response.redirect(BASE + "/useraaa/transfer_nautahogarpaid");
            }
            case "change_password":
                return changePassword(s, a, p, false);
            case "/email/change_password":
                return changePassword(s, a, p, true);
            case "service_detail_summary":
                return summary(s, a.connections, p, true);
            case "recharge_detail_summary":
                return summary(s, a.recharges, p, false);
            case "transfer_detail_summary":
                return summary(s, a.transfers, p, false);
            case "service_detail_list":
                return list(s, a.connections, part);
            case "recharge_detail_list":
                return list(s, a.recharges, part);
            case "transfer_detail_list":
                return list(s, a.transfers, part);
            default:
                return Servers.Response.of(404, "text/html", "Not found".getBytes());
        }
    }

    private Servers.Response login(Session s, Map<String, String> p) {
        if (s == null || !s.csrf.equals(p.get("csrf")))
            return error(s, null, "Su sesión ha expirado.", "Vuelva a intentarlo.");
        if (s.captcha == null || !s.captcha.equalsIgnoreCase(p.getOrDefault("captcha", "")))
            return error(s, null, "El código de verificación es incorrecto.");
        Account a = accounts.get(p.getOrDefault("login_user", ""));
        s.captcha = null;
        if (a == null || !a.password.equals(p.get("password_user")))
            return error(s, null, "Entre el nombre de usuario y contraseña correctos.");
        s.user = p.get("login_user");
        return Servers.Response.redirect(BASE + "/useraaa/user_info");
    }

    private Servers.Response userInfo(Session s, Account a) {
        String mail = s.user.substring(0, s.user.indexOf('@')) + "@nauta.cu";
        StringBuilder b = new StringBuilder("<div class=\"card-panel z-depth-1\"><h5>Datos de la cuenta</h5>");
        b.append("<h5>Usuario</h5><p>").append(s.user).append("</p>");
        b.append("<h5>Fecha de vencimiento</h5><p>").append(a.expiry).append("</p>");
        b.append("<h5>Tipo de cuenta</h5><p>").append(a.nautaHogar ? "Nauta Hogar" : "Navegación Nacional").append("</p>");
        if (a.nautaHogar) b.append("<h5>ENLACE</h5>");
        b.append("<h5>Saldo disponible</h5><p>").append(money(a.cents)).append(" CUC</p>");
        b.append("<h5>Cuenta de correo</h5><p>").append(mail).append("</p></div>");
        return page(s, b.toString());
    }

    private Servers.Response changePassword(Session s, Account a, Map<String, String> p, boolean mail) {
        String old = mail ? a.mailPassword : a.password, next = p.getOrDefault("new_password", "");
        if (!old.equals(p.get("old_password"))) return error(s, a, "La contraseña actual es incorrecta.");
        if (next.length() < 8 || !next.equals(p.get("repeat_new_password")))
            return error(s, a, "La contraseña nueva no es válida.", "Debe tener al menos 8 caracteres y coincidir con la repetición.");
        if (mail) a.mailPassword = next; else a.password = next;
        return Servers.Response.redirect(BASE + (mail ? "/email/change_password" : "/useraaa/change_password"));
    }

    /** Month summary: connections give count, time, amount, up, down, traffic; others count and amount. */
    private Servers.Response summary(Session s, List<String[]> rows, Map<String, String> p, boolean connections) {
        List<String[]> month = month(rows, p.getOrDefault("year_month", ""));
        long cents = 0, seconds = 0, up = 0, down = 0;
        for (String[] row : month) {
            cents += cents(row[connections ? 5 : 1].replace("$", ""));
            if (connections) {
                String[] hms = row[2].split(":");
                seconds += Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
                up += Long.parseLong(row[3].replace(" KB", ""));
                down += Long.parseLong(row[4].replace(" KB", ""));
            }
        }
        String body = "<h5>" + month.size() + "</h5>" + (connections ? "<h5>" + hms(seconds) + "</h5>" : "") + "<h5>" + money(cents) + "</h5>";
        if (connections) body += "<h5>" + up + " KB</h5><h5>" + down + " KB</h5><h5>" + (up + down) + " KB</h5>";
        return page(s, body);
    }

    /** Month list (…_list/YYYY-MM/[count/pages]); no table at all when the month has no rows. */
    private Servers.Response list(Session s, List<String[]> rows, String[] part) {
        List<String[]> month = month(rows, part.length > 3 ? part[3] : "");
        if (month.isEmpty()) return page(s, "<p>No hay datos.</p>");
        StringBuilder b = new StringBuilder("<div class=\"container\"><table>");
        for (String[] row : month) {
            b.append("<tr>");
            for (String cell : row) b.append("<td>").append(cell).append("</td>");
            b.append("</tr>");
        }
        return page(s, b.append("</table></div>").toString());
    }

    private static List<String[]> month(List<String[]> rows, String yearMonth) {
        List<String[]> out = new ArrayList<>();
        String[] ym = yearMonth.split("-");
        if (ym.length != 2) return out;
        for (String[] row : rows)
            if (row[0].startsWith(ym[1] + "/" + ym[0], 3)) out.add(row);
        return out;
    }

    private Servers.Response error(Session s, Account a, String message) { return error(s, a, message, null); }

    private Servers.Response error(Session s, Account a, String message, String detail) {
        String list = "<ul><li class=\"msg_error\">" + message
                + (detail == null ? "" : "<ul><li class=\"sub-message\">" + detail + "</li></ul>") + "</li></ul>";
        return page(s, (a == null ? "" : balance(a)) + list);
    }

    private static String balance(Account a) { return "<p>" + money(a.cents) + " CUC</p>"; }

    private Servers.Response page(Session s, String body) {
        String csrf = s == null ? "" : s.csrf;
        return Servers.Response.html("<html><head><title>Portal de Usuario</title></head><body>"
                + "<input type=\"hidden\" name=\"csrf\" value=\"" + csrf + "\">" + body + "</body></html>");
    }

    private static String today() { return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date()); }

    private static String money(long cents) { return String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100); }

    /** "2,50", "2.5" or "3" in cents; -1 when it is not an amount. */
    private static long cents(String amount) {
        try {
            return Math.round(Double.parseDouble(amount.replace(",", ".").trim()) * 100);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String hms(long s) { return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60); }

    /** Digits of a 3x5 pixel font, one row of 3 bits per entry, drawn 6 times larger. */
    private static final int[][] FONT = {{7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}};

    private static byte[] png(String digits) throws IOException {
        int scale = 6;
        BufferedImage img = new BufferedImage((digits.length() * 4 + 1) * scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, 0xFFFFFF);
        for (int i = 0; i < digits.length(); i++) {
            int[] glyph = FONT[digits.charAt(i) - '0'];
            for (int row = 0; row < 5; row++)
                for (int col = 0; col < 3; col++)
                    if ((glyph[row] >> (2 - col) & 1) == 1)
                        for (int dx = 0; dx < scale; dx++)
                            for (int dy = 0; dy < scale; dy++)
                                img.setRGB((1 + i * 4 + col) * scale + dx, (1 + row) * scale + dy, 0x202060);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}

/*
 * Replacement for mi.cubacel.net, the operator's self-care portal, which can't be reached here.
 * Port 8443 is the login side (welcome page with a pre-login cookie, captcha image, credential
 * POST that sets the session cookie); port 443 is the portal (primary page -> Spanish home with
 * its header blocks -> account page / offers -> buy link -> confirm link, and the internet on/off
 * form). It keeps real state: accounts with balance, bonus, bags and Plan Amigo numbers,
 * sessions, purchases that take the price off the balance and add the plan, the data switch.
 * The pages hold just the elements the app's MiCubacel classes select.
 * Other replacements may answer their own paths on this host through mount() (e.g. the IMEI
 * REST call on 8443).
 * Register with Servers.route(MiCubacelServer.HOST, new MiCubacelServer()) and Servers.start().
 */
package replacement;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class MiCubacelServer implements Servers.Handler {
    public static final String HOST = "mi.cubacel.net";
    static final String LOGIN_PAGE = "https://mi.cubacel.net:8443/login/jsp/welcome-login.jsp?language=es";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final Map<String, Servers.Handler> mounted = new ConcurrentHashMap<>();

    /** A bag of the account page: its myStat id, amount and expiry. */
    public static final class Bag {
        public double amount;
        public LocalDate expires;
    }

    public static final class Account {
        public final String user, password;
        public String owner = "Cliente Cubacel";
        public double balance;
        public LocalDate balanceExpires = LocalDate.now().plusDays(330);
        public double bonus;
        public LocalDate bonusExpires = LocalDate.now().plusDays(30);
        /** Keyed by the page's myStat suffix: VOZ minutes, 61 SMS, 2002 mail MB, 3001 internet MB, bonusDataN national MB. */
        public final Map<String, Bag> bags = new LinkedHashMap<>();
        public boolean planAmigos;
        public final List<String> friends = new ArrayList<>();
        public boolean dataOn = true;
        public final List<String> purchases = new ArrayList<>();

        Account(String user, String password) {
            this.user = user;
            this.password = password;
        }

        public Bag bag(String id) {
            return bags.computeIfAbsent(id, k -> new Bag());
        }
    }

    private static final class Product {
        final String name, bag;
        final double price, amount;

        Product(String name, double price, String bag, double amount) {
            this.name = name;
            this.price = price;
            this.bag = bag;
            this.amount = amount;
        }
    }

    private final List<Product> products = Arrays.asList(
            new Product("Bolsa Correo", 1.00, "2002", 50),
            new Product("Plan 5 Min", 1.50, "VOZ", 5), new Product("Plan 10 Min", 2.90, "VOZ", 10),
            new Product("Plan 15 Min", 4.20, "VOZ", 15), new Product("Plan 25 Min", 6.60, "VOZ", 25),
            new Product("Plan 40 Min", 10.00, "VOZ", 40),
            new Product("Plan 10 SMS", 0.70, "61", 10), new Product("Plan 20 SMS", 1.30, "61", 20),
            new Product("Plan 35 SMS", 2.10, "61", 35), new Product("Plan 45 SMS", 2.50, "61", 45),
            new Product("Paquete 600 MB", 7.00, "3001", 600), new Product("Paquete 1GB", 10.00, "3001", 1024),
            new Product("Paquete 2.5 GB", 20.00, "3001", 2560), new Product("Paquete 4 GB", 30.00, "3001", 4096),
            new Product("Plan Amigos", 5.00, null, 0));

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Set<String> preLogin = ConcurrentHashMap.newKeySet();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();

    /** Lets another replacement answer every request on this host whose path starts with the prefix. */
    public static void mount(String pathPrefix, Servers.Handler handler) {
        mounted.put(pathPrefix, handler);
    }

    public Account addAccount(String user, String password) {
        Account a = new Account(user, password);
        accounts.put(user, a);
        return a;
    }

    public Account account(String user) {
        return accounts.get(user);
    }

    /** A signed-in session for the account, as the login POST opens it: the MCSESSION cookie value. */
    public String openSession(String user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, accounts.get(user));
        return token;
    }

    @Override
    public Servers.Response handle(Servers.Request r) throws IOException {
        for (Map.Entry<String, Servers.Handler> m : mounted.entrySet())
            if (r.path.startsWith(m.getKey())) return m.getValue().handle(r);
        if (r.port == 8443) return login(r);
        Account a = sessions.get(r.cookies().getOrDefault("MCSESSION", ""));
        switch (r.path) {
            case "/":
            case "/primary/":
                return Servers.Response.html("<html><body><a id=\"spanishLanguage\" href=\"/primary/es\">Español</a>"
                        + "<a id=\"englishLanguage\" href=\"/primary/en\">English</a></body></html>");
            case "/primary/es":
                return Servers.Response.html("<html><body>"
                        + "<div class=\"discover_header_block\"><a href=\"/primary/es/offers\">Ofertas</a></div>"
                        + "<div class=\"discover_header_block\"><a href=\"/primary/es/recharge\">Recargas</a></div>"
                        + "<div class=\"discover_header_block\"><a href=\"/primary/es/myaccount\">Mi cuenta</a></div>"
                        + "</body></html>");
            case "/primary/es/offers":
                return offers();
        }
        if (a == null) return Servers.Response.redirect(LOGIN_PAGE);
        switch (r.path) {
            case "/primary/es/myaccount":
                return accountPage(a);
            case "/primary/es/myaccount/internet":
                if (!"POST".equals(r.method)) return Servers.Response.of(405, "text/plain", new byte[0]);
                a.dataOn = "on".equals(r.params().get("onoffswitchctm"));
                return Servers.Response.redirect("/primary/es/myaccount");
            case "/primary/es/offers/buy":
                return buyPage(product(r));
            case "/primary/es/offers/confirm":
                return confirm(a, product(r));
        }
        return Servers.Response.of(404, "text/html", "<html><body>No encontrado</body></html>".getBytes());
    }

    private Servers.Response login(Servers.Request r) throws IOException {
        switch (r.path) {
            case "/login/jsp/welcome-login.jsp": {
                String id = UUID.randomUUID().toString();
                preLogin.add(id);
                return Servers.Response.html("<html><body><form action=\"/login/Login\" method=\"post\">"
                        + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                        + "<img src=\"/login/images/cimg/166.jpg\"></form></body></html>")
                        .header("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
            }
            // The captcha here is a blank 60x20 JPEG with nothing drawn on it, and the login POST
            // never reads a captcha answer, unlike a real captcha, which shows a code that the
            // user must type back.
            case "/login/images/cimg/166.jpg": {
                BufferedImage img = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "jpg", out);
                return Servers.Response.of(200, "image/jpeg", out.toByteArray());
            }
            case "/login/Login": {
                Map<String, String> p = r.params();
                Account a = accounts.get(p.getOrDefault("username", ""));
                boolean started = preLogin.contains(r.cookies().getOrDefault("JSESSIONID", ""));
                if (!"POST".equals(r.method) || !started || a == null || !a.password.equals(p.get("password")))
                    return Servers.Response.html("<html><body><div class=\"error\">Usuario o contraseña incorrectos</div></body></html>");
                String token = openSession(a.user);
                return Servers.Response.redirect("https://mi.cubacel.net/primary/es")
                        .header("Set-Cookie", "MCSESSION=" + token + "; Path=/");
            }
        }
        return Servers.Response.of(404, "text/html", "<html><body>No encontrado</body></html>".getBytes());
    }

    private Servers.Response accountPage(Account a) {
        StringBuilder b = new StringBuilder("<html><body><div class=\"mbcBalance\">Saldo principal: <span class=\"mbcHlightValue_msdp\">")
                .append(money(a.balance)).append("</span></div><div class=\"myaccount\">")
                .append(cvalue(a.owner)).append(cvalue(a.user)).append(cvalue(DATE.format(a.balanceExpires)));
        if (a.bonus > 0) b.append(cvalue(money(a.bonus))).append(cvalue(DATE.format(a.bonusExpires)));
        b.append("</div>");
        for (Map.Entry<String, Bag> e : a.bags.entrySet()) {
            Bag g = e.getValue();
            if (g.amount <= 0 || g.expires == null || g.expires.isBefore(LocalDate.now())) continue;
            b.append("<div class=\"ac_block\"><div id=\"myStat_").append(e.getKey()).append("\" data-text=\"")
                    .append(number(g.amount)).append("\"></div><div class=\"expires_date\">")
                    .append(ChronoUnit.DAYS.between(LocalDate.now(), g.expires))
                    .append("</div><span class=\"date_value\">").append(DATE.format(g.expires)).append("</span></div>");
        }
        b.append("<form id=\"toogle-internet\" action=\"/primary/es/myaccount/internet\" method=\"post\">")
                .append("<input type=\"checkbox\" name=\"onoffswitch\"").append(a.dataOn ? " checked" : "").append("></form>");
        if (a.planAmigos) {
            b.append("<form id=\"friends\">");
            for (int i = 0; i < 3; i++)
                b.append("<input class=\"form-control\" name=\"friend").append(i + 1).append("\" value=\"")
                        .append(i < a.friends.size() ? a.friends.get(i) : "").append("\">");
            b.append("</form>");
        }
        return Servers.Response.html(b.append("</body></html>").toString());
    }

    private Servers.Response offers() {
        StringBuilder b = new StringBuilder("<html><body>");
        for (int i = 0; i < products.size(); i++)
            b.append("<div class=\"product_inner_block\"><h4>").append(products.get(i).name).append("</h4>")
                    .append("<div class=\"center\"><a class=\"offerPresentationProductBuyLink_msdp\" href=\"/primary/es/offers/buy?id=")
                    .append(i).append("\">Comprar</a></div></div>");
        return Servers.Response.html(b.append("</body></html>").toString());
    }

    private Servers.Response buyPage(Product p) {
        if (p == null) return Servers.Response.of(404, "text/html", "<html><body>No encontrado</body></html>".getBytes());
        return Servers.Response.html("<html><body><h4>" + p.name + "</h4><p>Precio: " + money(p.price) + "</p>"
                + "<a class=\"offerPresentationProductBuyLink_msdp\" href=\"/primary/es/offers/confirm?id="
                + products.indexOf(p) + "\">Confirmar</a></body></html>");
    }

    private Servers.Response confirm(Account a, Product p) {
        if (p == null) return Servers.Response.of(404, "text/html", "<html><body>No encontrado</body></html>".getBytes());
        String result;
        synchronized (a) {
            if (a.balance + 1e-9 < p.price) {
                result = "<p>Saldo insuficiente para " + p.name + "</p><p>Saldo: " + money(a.balance) + "</p>";
            } else {
                a.balance = Math.round((a.balance - p.price) * 100) / 100.0;
                if (p.bag == null) {
                    a.planAmigos = true;
                } else {
                    Bag g = a.bag(p.bag);
                    if (g.expires == null || g.expires.isBefore(LocalDate.now())) g.amount = 0;
                    g.amount += p.amount;
                    g.expires = LocalDate.now().plusDays(30);
                }
                a.purchases.add(p.name);
                result = "<p>Usted ha comprado " + p.name + "</p><p>Precio: " + money(p.price) + "</p><p>Saldo restante: "
                        + money(a.balance) + "</p>";
            }
        }
        return Servers.Response.html("<html><body><div class=\"products_purchase_details_block\">" + result + "</div></body></html>");
    }

    private Product product(Servers.Request r) {
        try {
            return products.get(Integer.parseInt(r.params().getOrDefault("id", "-1")));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String cvalue(String s) {
        return "<span class=\"cvalue\">" + s + "</span>";
    }

    private static String money(double v) {
        return String.format(Locale.ROOT, "%.2f CUC", v);
    }

    private static String number(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}

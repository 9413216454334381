/*
 * Replacement for the Web MMS server http://mms.cubacel.cu (plain http, host mms.cubacel.cu), which
 * can't be had here. It holds MMS by PIN (a text, an image, a media file) and answers the pages
 * downMMSActivity reads:
 *   /cgi-bin/legacy_cgi?pin=<PIN>&x=1&y=1   opens a session (cookie) and lists the MMS parts as
 *                                            absolute links, then a last "back" link
 *   ?file=text_<id>&ext=html                 the text page (the text is in a <font>); for a session
 *                                            whose PIN is unknown, the page titled "Untitled Document"
 *   ?file=li-img<id>&ext=html                the page that shows the image (<img src=...>)
 *   ?file=<name>&ext=<ext>                   the bytes of an image or media file
 * Parts are served only to the session that opened their PIN.
 */
package replacement;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MmsServer implements Servers.Handler {
    public static final String HOST = "mms.cubacel.cu";
    private static final String BASE = "http://" + HOST + "/cgi-bin/legacy_cgi";

    /** One stored MMS. image and media may be null. */
    static final class Mms {
        final int number;
        final String text;
        final byte[] image;
        final String imageExt;
        final byte[] media;
        final String mediaExt;

        Mms(int number, String text, byte[] image, String imageExt, byte[] media, String mediaExt) {
            this.number = number;
            this.text = text;
            this.image = image;
            this.imageExt = imageExt;
            this.media = media;
            this.mediaExt = mediaExt;
        }
    }

    private final Map<String, Mms> byPin = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private int count;

    public MmsServer() {
    }

    /** Stores an MMS under its PIN, as the network does when someone sends one. */
    public synchronized void deliver(String pin, String text, byte[] image, String imageExt, byte[] media, String mediaExt) {
        byPin.put(pin, new Mms(++count, text, image, imageExt, media, mediaExt));
    }

    /** Registers this server for its host (the stand-in network must be started too). */
    public MmsServer register() {
        Servers.route(HOST, this);
        return this;
    }

    @Override
    public Servers.Response handle(Servers.Request request) {
        if (!"/cgi-bin/legacy_cgi".equals(request.path))
            return Servers.Response.of(404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
        Map<String, String> params = request.params();
        if (params.containsKey("pin"))
            return open(params.get("pin"));
        Mms mms = session(request);
        String file = params.get("file");
        String ext = params.get("ext");
        if (file == null || ext == null)
            return Servers.Response.of(400, "text/html", "<html><body>Bad request</body></html>".getBytes(StandardCharsets.UTF_8));
        if (file.startsWith("text_") && ext.equals("html")) {
            if (mms == null)
                return Servers.Response.html("<html><head><title>Untitled Document</title></head>"
                        + "<body><p>El PIN no existe o ha expirado.</p></body></html>");
            return Servers.Response.html("<html><head><title>MMS " + mms.number + "</title></head><body>"
                    + "<p><font face=\"Arial\">" + escape(mms.text) + "</font></p></body></html>");
        }
        if (mms == null)
            return Servers.Response.of(403, "text/html", "<html><body>Forbidden</body></html>".getBytes(StandardCharsets.UTF_8));
        if (file.equals(imageName(mms)) && ext.equals("html") && mms.image != null)
            return Servers.Response.html("<html><head><title>Imagen</title></head><body>"
                    + "<img src=\"" + BASE + "?file=" + imageName(mms) + "&ext=" + mms.imageExt + "\"></body></html>");
        if (file.equals(imageName(mms)) && ext.equals(mms.imageExt) && mms.image != null)
            return Servers.Response.of(200, "image/" + mms.imageExt, mms.image);
        if (file.equals(mediaName(mms)) && ext.equals(mms.mediaExt) && mms.media != null)
            return Servers.Response.of(200, "application/octet-stream", mms.media);
        return Servers.Response.of(404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private Servers.Response open(String pin) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, pin);
        Mms mms = byPin.get(pin);
        StringBuilder page = new StringBuilder("<html><head><title>Web MMS</title></head><body>");
        page.append("<a href=\"").append(BASE).append("?file=text_").append(mms == null ? "0000" : number(mms)).append("&ext=html\">Texto</a>");
        if (mms != null && mms.image != null)
            page.append("<a href=\"").append(BASE).append("?file=").append(imageName(mms)).append("&ext=html\">Imagen</a>");
        if (mms != null && mms.media != null)
            page.append("<a href=\"").append(BASE).append("?file=").append(mediaName(mms)).append("&ext=").append(mms.mediaExt).append("\">Archivo</a>");
        page.append("<a href=\"http://").append(HOST).append("/\">Volver</a></body></html>");
        return Servers.Response.html(page.toString()).header("Set-Cookie", "MMSSESSION=" + session + "; Path=/");
    }

    /** The MMS of the session named by the request's cookie, or null. */
    private Mms session(Servers.Request request) {
        String session = request.cookies().get("MMSSESSION");
        String pin = session == null ? null : sessions.get(session);
        return pin == null ? null : byPin.get(pin);
    }

    private static String number(Mms mms) {
        return String.format("%04d", mms.number);
    }

    private static String imageName(Mms mms) {
        return "li-img" + number(mms);
    }

    private static String mediaName(Mms mms) {
        return String.format("mms%07d", mms.number);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

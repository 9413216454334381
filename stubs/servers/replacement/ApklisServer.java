/*
 * Replacement for the app store www.apklis.cu, which can't be had here. It keeps a catalogue of
 * applications (package, name, last release: version code and name, apk file, changelog), empty
 * until publish() is called, and answers as the store does:
 *   GET /api/v1/application/?package_name=<pkg>  JSON list of the matching applications
 *   GET /es/application/<pkg>/latest               the application's page
 *   GET /media/apks/<pkg>-<code>.apk               the release's file
 * MainActivity.getUpdate reads version_code, version_name, apk_file and changelog from the JSON.
 */
package replacement;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ApklisServer implements Servers.Handler {
    public static final String HOST = "www.apklis.cu";

    private static final class Release {
        final String name, versionName, changelog;
        final int versionCode, id;

        Release(int id, String name, int versionCode, String versionName, String changelog) {
            this.id = id;
            this.name = name;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.changelog = changelog;
        }
    }

    private final Map<String, Release> catalogue = new ConcurrentHashMap<>();
    private int releases;

    /** Publishes a release of an application, replacing its previous one. */
    public synchronized void publish(String pkg, String name, int versionCode, String versionName, String changelog) {
        catalogue.put(pkg, new Release(++releases, name, versionCode, versionName, changelog));
    }

    @Override
    public Servers.Response handle(Servers.Request request) {
        String path = request.path;
        if (path.equals("/api/v1/application/") || path.equals("/api/v1/application")) {
            String pkg = request.params().get("package_name");
            StringBuilder results = new StringBuilder();
            int count = 0;
            for (Map.Entry<String, Release> e : catalogue.entrySet()) {
                if (pkg != null && !pkg.equals(e.getKey())) continue;
                if (count++ > 0) results.append(',');
                results.append(json(e.getKey(), e.getValue()));
            }
            return Servers.Response.json("{\"count\":" + count + ",\"next\":null,\"previous\":null,\"results\":[" + results + "]}");
        }
        if (path.startsWith("/es/application/") && path.endsWith("/latest")) {
            String pkg = path.substring("/es/application/".length(), path.length() - "/latest".length());
            Release r = catalogue.get(pkg);
            if (r == null) return notFound();
            return Servers.Response.html("<html><head><title>" + r.name + "</title></head><body><h1>" + r.name
                    + "</h1><p>" + r.versionName + "</p><p>" + r.changelog + "</p><a href=\"" + apkUrl(pkg, r)
                    + "\">Descargar</a></body></html>");
        }
        if (path.startsWith("/media/apks/")) {
            for (Map.Entry<String, Release> e : catalogue.entrySet()) {
                if (apkUrl(e.getKey(), e.getValue()).endsWith(path)) {
                    byte[] apk = ("PK" + e.getKey() + " " + e.getValue().versionCode).getBytes(StandardCharsets.UTF_8);
                    return Servers.Response.of(200, "application/vnd.android.package-archive", apk);
                }
            }
        }
        return notFound();
    }

    private static Servers.Response notFound() {
        return Servers.Response.of(404, "application/json", "{\"detail\":\"Not found.\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static String apkUrl(String pkg, Release r) {
        return "https://" + HOST + "/media/apks/" + pkg + "-" + r.versionCode + ".apk";
    }

    private static String json(String pkg, Release r) {
        return "{\"package_name\":\"" + pkg + "\",\"name\":\"" + r.name + "\",\"last_release\":{"
                + "\"id\":" + r.id + ",\"version_code\":" + r.versionCode + ",\"version_name\":\"" + r.versionName + "\","
                + "\"apk_file\":\"" + apkUrl(pkg, r) + "\",\"changelog\":\"" + r.changelog + "\"}}";
    }
}

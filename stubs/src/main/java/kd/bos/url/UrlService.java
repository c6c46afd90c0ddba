// Stands in for the host platform's URL service (image URLs).
package kd.bos.url;

public class UrlService {

    public static String getImageFullUrl(String p) {
        if (p == null || p.isEmpty() || p.startsWith("http://") || p.startsWith("https://")) {
            return p;
        }
        String base = System.getProperty("chatbi.imageUrl", "");
        return base + (p.startsWith("/") ? p : "/" + p);
    }
}

// Stand-in for the More Games catalogue server (the cross-promotion service the game's
// RequestThread talks to). It holds a small fixed catalogue and listens on 127.0.0.1 only.
// POST body: type byte, then writeUTF fields (0 catalogue: key, locale, token; 1 entry: key, id,
// locale, token; 2 picture: key, id, token). Reply: int32 size, then tagged values (0 string,
// 1 PNG, 2 bytes, 3 array: size, count, values). Entries: id, title, description, link, icon,
// picture, single, bundled. A GET answers with a plain page (the "download" links).
// Run: java stubs/catalogue/CatalogueServer.java 8182
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import javax.imageio.ImageIO;

public class CatalogueServer {
    static final String[][] ENTRIES = {
        {"web", "From the web", "All games online", "/get/web", "", "", "0", "0"},
        {"srv1", "Ghost Chase", "Turn the tables: hunt the ghosts through twenty mazes.", "/get/srv1", "", "srv1", "0", "0"},
        {"srv2", "Pellet Panic", "Eat every pellet before the timer runs out.", "/get/srv2", "", "srv2", "0", "0"},
        {"srv3", "Tunnel Run", "Race through the tunnels and dodge the walls.", "/get/srv3", "", "srv3", "0", "0"},
    };
    static final String ORDER = "top,web,solo";
    static final String[] MEMBERS = {"top,maze2,puzzle,srv1", "web,srv2,srv3"};

    final HttpServer server;
    final String base;

    public CatalogueServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        if (!"POST".equals(ex.getRequestMethod())) {
            reply = ("Stand-in download page for " + ex.getRequestURI()).getBytes("UTF-8");
        } else {
            DataInputStream in = new DataInputStream(ex.getRequestBody());
            int type = in.readByte();
            in.readUTF(); // key
            ByteArrayOutputStream values = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(values);
            if (type == 0) {
                in.readUTF();
                in.readUTF();
                Object[] list = new Object[ENTRIES.length];
                for (int i = 0; i < list.length; i++) {
                    list[i] = listed(ENTRIES[i]);
                }
                write(out, new Object[0]);
                write(out, list);
                write(out, ORDER);
                write(out, MEMBERS);
            } else {
                String[] e = find(in.readUTF());
                if (type == 1) {
                    // the picture field names the picture to fetch with a type 2 request
                    write(out, e == null ? "" : new Object[] {e[0], e[1], e[2], "", "", e[5], e[6], e[7]});
                } else {
                    write(out, e == null || e[5].isEmpty() ? "not" : picture(e[0], 120, 90));
                }
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            new DataOutputStream(all).writeInt(values.size());
            values.writeTo(all);
            reply = all.toByteArray();
        }
        ex.sendResponseHeaders(200, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    // Catalogue rows: an entry's description and picture are left "" to be fetched, its icon
    // comes along; the group "web" keeps its row label.
    Object[] listed(String[] e) throws IOException {
        boolean group = e[0].equals("web");
        return new Object[] {e[0], e[1], group ? e[2] : "", base + e[3], group ? (Object) "" : picture(e[0], 24, 24), "", e[6], e[7]};
    }

    public static String[] find(String id) {
        for (String[] e : ENTRIES) {
            if (e[0].equals(id)) {
                return e;
            }
        }
        return null;
    }

    static byte[] picture(String id, int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((id.hashCode() & 255) / 255f, 0.6f, 0.9f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, w - 1, h - 1);
        g.drawString(id, 4, h / 2 + 4);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static void write(DataOutputStream out, Object v) throws IOException {
        if (v instanceof String) {
            byte[] b = ((String) v).getBytes("UTF-8");
            out.writeByte(0);
            out.writeInt(b.length);
            out.write(b);
        } else if (v instanceof byte[]) {
            out.writeByte(1);
            out.writeInt(((byte[]) v).length);
            out.write((byte[]) v);
        } else {
            Object[] items = (Object[]) v;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(body);
            b.writeInt(items.length);
            for (Object item : items) {
                write(b, item);
            }
            out.writeByte(3);
            out.writeInt(body.size());
            body.writeTo(out);
        }
    }

    public static void main(String[] args) throws IOException {
        CatalogueServer s = new CatalogueServer(Integer.parseInt(args[0]));
        System.out.println("catalogue stand-in on " + s.base);
    }
}

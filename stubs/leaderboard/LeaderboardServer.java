// Stand-in for the game's online leaderboard server (not the real one): answers the requests
// GameController's leaderboard client sends (register, login, change_name, send_results,
// get_stats) on 127.0.0.1. Run: java stubs/leaderboard/LeaderboardServer.java <port> [file]
// (with a file, users and scores are kept there across restarts).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.zip.CRC32;

@SuppressWarnings("unchecked")
public class LeaderboardServer {
    final Map<String, String> users = new LinkedHashMap<>();              // user id -> name
    final Map<String, int[]> scores = new HashMap<>();                    // user id -> best per category
    final File file;
    HttpServer http;

    LeaderboardServer(File file) { this.file = file; }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println("leaderboard stand-in on 127.0.0.1:" + args[0]);
    }

    public static LeaderboardServer start(int port, File file) throws IOException {
        LeaderboardServer s = new LeaderboardServer(file);
        if (file != null && file.exists())
            for (String line : java.nio.file.Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8))
                s.apply(line.split("\t", -1));
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public void stop() { http.stop(0); }

    /** One packet: int seed, int mul ^ mask, int mod ^ key, int length, payload, CRC-32 (the client's readPacket). */
    public static byte[] readPacket(DataInputStream in) throws IOException {
        int seed = in.readInt(), mask = seed * -seed, mul = in.readInt() ^ mask, key = mask * -mask;
        int mod = in.readInt() ^ key, length = in.readInt();
        if (length < 0 || length > (1 << 21)) throw new IOException("bad length");
        byte[] data = new byte[length];
        in.readFully(data);
        for (int i = length; --i >= 0; ) data[i] ^= key = key * mul % mod;
        if (in.readInt() != crc(data)) throw new IOException("bad CRC");
        return data;
    }

    /** A packet as the client's writePacket makes it: seed 0, so the payload goes unchanged. */
    public static byte[] packet(byte[] payload) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeInt(0); out.writeInt(125); out.writeInt(2796203); out.writeInt(payload.length);
        out.write(payload); out.writeInt(crc(payload));
        return b.toByteArray();
    }

    static int crc(byte[] data) { CRC32 c = new CRC32(); c.update(data); return (int) c.getValue(); }

    /** Nodes: u16 id, u16 length, then the data, or child nodes when id has bit 0x8000. */
    static Map<Integer, Object> parse(byte[] data, int from, int to) {
        Map<Integer, Object> nodes = new LinkedHashMap<>();
        while (from < to) {
            int id = (data[from] & 0xff) << 8 | data[from + 1] & 0xff, len = (data[from + 2] & 0xff) << 8 | data[from + 3] & 0xff;
            from += 4;
            Object v = (id & 0x8000) != 0 ? parse(data, from, from + len) : Arrays.copyOfRange(data, from, from + len);
            if ((id & 0x8000) != 0) ((List<Object>) nodes.computeIfAbsent(id, k -> new ArrayList<>())).add(v);
            else nodes.put(id, v);
            from += len;
        }
        return nodes;
    }

    static List<Map<Integer, Object>> branches(Map<Integer, Object> nodes, int id) {
        return (List<Map<Integer, Object>>) nodes.get(id);
    }

    static DataInputStream in(Map<Integer, Object> nodes, int id) {
        return new DataInputStream(new ByteArrayInputStream((byte[]) nodes.get(id)));
    }

    static void node(DataOutputStream out, int id, byte[] body) throws IOException {
        out.writeShort(id); out.writeShort(body.length); out.write(body);
    }

    static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeUTF(s);
        return b.toByteArray();
    }

    static byte[] i32(int v) { return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }

    synchronized void apply(String[] r) {
        if (r[0].equals("user")) users.put(r[1], r[2]);
        else if (r[0].equals("score")) scores.computeIfAbsent(r[1], k -> new int[6])[Integer.parseInt(r[2])] = Integer.parseInt(r[3]);
    }

    synchronized void record(String... r) throws IOException {
        apply(r);
        if (file != null)
            try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) { w.write(String.join("\t", r) + "\n"); }
    }

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        try {
            byte[] data = readPacket(new DataInputStream(ex.getRequestBody()));
            Map<Integer, Object> req = parse(data, 0, data.length);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("X-R-type"));
            String uid = ex.getRequestHeaders().getFirst("X-User-uid");
            if (type.equals("register")) {
                String name = in(req, 12).readUTF();
                uid = "u" + (System.currentTimeMillis() % 1000000) + "-" + users.size();
                record("user", uid, name);
                node(out, 13, utf(uid));
                node(out, 14, utf(name));
            } else if (type.equals("login")) {
                uid = in(req, 13).readUTF();
                node(out, 15, new byte[] {1});
            }
            if (!type.equals("register") && (uid == null || !users.containsKey(uid))) {
                status = 404;
            } else if (type.equals("change_name")) {
                String name = in(req, 12).readUTF();
                record("user", uid, name);
                node(out, 15, new byte[] {1});
                node(out, 14, utf(name));
            } else if (type.equals("send_results")) {
                for (Map<Integer, Object> r : branches(branches(req, 0x9000).get(0), 0x9001)) {
                    int cat = in(r, 22).readByte(), score = in(r, 18).readInt();
                    int[] best = scores.get(uid);
                    if (score > 0 && (best == null || score > best[cat])) record("score", uid, "" + cat, "" + score);
                }
            } else if (type.equals("get_stats")) {
                stats(out, uid, in(req, 22).readByte(), in(req, 21).readUnsignedByte());
            }
        } catch (Exception e) {
            status = 400;
            body.reset();
        }
        byte[] reply = packet(body.toByteArray());
        ex.getResponseHeaders().set("X-Status", "" + status);
        ex.sendResponseHeaders(200, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    /** Reply: 26 the player's rank (0: none), rows 0x9000 {12 name, 18 score, 25 1 only on the player's row}, 18 the player's score. */
    synchronized void stats(DataOutputStream out, String uid, int cat, int count) throws IOException {
        List<String> ids = new ArrayList<>();
        for (String id : scores.keySet()) if (scores.get(id)[cat] > 0 && users.containsKey(id)) ids.add(id);
        ids.sort((a, b) -> scores.get(b)[cat] - scores.get(a)[cat]);
        int rank = ids.indexOf(uid) + 1;
        node(out, 26, i32(rank));
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (String id : ids.subList(0, Math.min(count, ids.size()))) {
            ByteArrayOutputStream row = new ByteArrayOutputStream();
            DataOutputStream r = new DataOutputStream(row);
            node(r, 12, utf(users.get(id)));
            node(r, 18, i32(scores.get(id)[cat]));
            if (id.equals(uid)) node(r, 25, new byte[] {1});
            node(new DataOutputStream(rows), 0x9001, row.toByteArray());
        }
        node(out, 0x9000, rows.toByteArray());
        node(out, 18, i32(rank > 0 ? scores.get(uid)[cat] : 0));
    }
}

/*
 * Stand-in for the game's online ranking server (BubbleTop20.ashx); no real server can be had.
 * It keeps every submitted nick/score pair with its submit time, in memory only, and answers
 * the tops of the last 7 days, the last 30 days and all time (best first, at most 20 each).
 * After a submit it also sends the player's positions in those three tops.
 *
 * Start: java stubs/com/melretia/RankingServer.java 8642   (port defaults to 8642)
 *
 * Bodies are packets: u32 payload length, then the payload (numbers big-endian, strings as
 * DataOutputStream.writeUTF).
 * Request payload: 00 00, 00, kind; kind 18 = submit followed by nick and u64 points, kind 0 = list only.
 * Reply payload: u8 status (0 ok, 1 bad request); 3 x (u32 count, count x (name, u64 score));
 * after a submit, u8 3 and 3 x u32 positions.
 */
package com.melretia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public final class RankingServer {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final int TOP = 20;

    private static final class Entry {
        final String nick;
        final long score;
        final long time;

        Entry(String nick, long score, long time) {
            this.nick = nick;
            this.score = score;
            this.time = time;
        }
    }

    // Kept in submit order, so equal scores stay oldest first after the stable sort.
    private static final List<Entry> entries = new ArrayList<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/BubbleTop20.ashx", RankingServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        start(port);
        System.out.println("Ranking stand-in on http://127.0.0.1:" + port + "/BubbleTop20.ashx");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] payload = answer(exchange.getRequestBody().readAllBytes());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(payload.length);
            out.write(payload);
            byte[] body = bytes.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /** Reads one request packet and returns the reply payload (unframed). */
    private static byte[] answer(byte[] body) throws IOException {
        String nick = null;
        long points = 0;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            long length = in.readInt() & 0xFFFFFFFFL;
            if (length != body.length - 4 || in.readUnsignedShort() != 0 || in.readUnsignedByte() != 0) {
                return new byte[] {1};
            }
            int kind = in.readUnsignedByte();
            if (kind == 18) {
                nick = in.readUTF();
                points = in.readLong();
            } else if (kind != 0) {
                return new byte[] {1};
            }
            if (in.available() != 0) {
                return new byte[] {1};
            }
        } catch (IOException e) {
            // Truncated packet or broken string.
            return new byte[] {1};
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        long now = System.currentTimeMillis();
        long[] since = {now - 7 * DAY, now - 30 * DAY, Long.MIN_VALUE};
        int[] positions = new int[3];
        synchronized (entries) {
            Entry mine = null;
            if (nick != null) {
                mine = new Entry(nick, points, now);
                entries.add(mine);
            }
            out.writeByte(0);
            for (int i = 0; i < 3; i++) {
                List<Entry> period = sorted(since[i]);
                int count = Math.min(TOP, period.size());
                out.writeInt(count);
                for (int j = 0; j < count; j++) {
                    out.writeUTF(period.get(j).nick);
                    out.writeLong(period.get(j).score);
                }
                if (mine != null) {
                    positions[i] = period.indexOf(mine) + 1;
                }
            }
        }
        if (nick != null) {
            out.writeByte(3);
            for (int position : positions) {
                out.writeInt(position);
            }
        }
        return bytes.toByteArray();
    }

    /** Entries submitted at or after the given time, best score first (scores are unsigned). */
    private static List<Entry> sorted(long since) {
        List<Entry> list = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.time >= since) {
                list.add(entry);
            }
        }
        list.sort((a, b) -> Long.compareUnsigned(b.score, a.score));
        return list;
    }
}

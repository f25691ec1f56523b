/*
 * Drives the Neverending ranking through the UI: either a game is played out and a nick submitted,
 * or the list is fetched from the pause menu, and the board's private ranking fields are then read
 * back. Two kinds of server take port 8642 in turn: RankingServer for the full submit path, and an
 * in-test HttpServer that records each request body in request and answers reply byte for byte.
 * Its handler runs on the server's own thread, so both buffers are shared with the test thread.
 * Each server is stopped in a finally block, so later tests can bind the port.
 */
package com.melretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.Test;

/**
 * The online ranking after a Neverending game and from its pause menu, with the ranking
 * stand-in (or a server the test answers itself) on 127.0.0.1:8642.
 */
public class RankingTest extends GameTest {
    /**
     * volatile because the handler thread writes request and reads reply, while the test thread
     * does the opposite.
     */
    private volatile byte[] reply, request;

    /** The ranking stand-in on its port, waiting while another test still holds the port. */
    private HttpServer standIn() throws InterruptedException {
        // Up to 101 binds, with pass(300) between failures; the 101st failure ends the test with
        // the bind error.
        for (int i = 0;; i++) {
            try {
                return RankingServer.start(8642);
            } catch (IOException e) {
                if (i == 100)
                    throw new AssertionError(e);
                pass(300);
            }
        }
    }

    /** A server on the ranking port that keeps the request and answers `reply` as it is. */
    private HttpServer answering() throws InterruptedException {
        // Same retry scheme as standIn; a failed bind in HttpServer.create throws before any
        // context exists, so each attempt sets the server up from scratch.
        for (int i = 0;; i++) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
                server.createContext("/BubbleTop20.ashx", exchange -> {
                    request = exchange.getRequestBody().readAllBytes();
                    // The content length is the exact size of reply, so the client receives every
                    // byte, trailing ones included.
                    exchange.sendResponseHeaders(200, reply.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(reply);
                    }
                });
                server.start();
                return server;
            } catch (IOException e) {
                if (i == 100)
                    throw new AssertionError(e);
                pass(300);
            }
        }
    }

    /** A packet: u32 length, then the bytes written by w, as the stand-in writes them. */
    private static byte[] packet(Writer w) throws IOException {
        // Example: out -> out.writeByte(1) gives payload {1}, so the packet is {0, 0, 0, 1, 1}, a
        // big-endian length of 1 followed by the byte.
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        w.write(new DataOutputStream(payload));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeInt(payload.size());
        payload.writeTo(out);
        return out.toByteArray();
    }

    /**
     * Lets the packet lambdas call DataOutputStream methods that throw IOException, which the
     * java.util.function types don't allow.
     */
    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    /** Waits for the list (casinoScreen 7 after a submit, 8 from pause) to be drawn. */
    private void list(BubbleGame board, int mode) throws InterruptedException {
        // The screen value alone is not enough; rankingTop must also be positive before the lines
        // are read.
        until("the list", () -> (Byte) field(board, "casinoScreen") == mode && (Integer) field(board, "rankingTop") > 0);
    }

    private String[][] lines(BubbleGame board) {
        return (String[][]) field(board, "rankingLines");
    }

    @Test
    public void submitAfterAGame() throws InterruptedException {
        HttpServer server = standIn();
        try {
            BubbleGame board = (BubbleGame) mode(1);
            closeTutorial(9);
            playToTheEnd(board);
            dialog(54);
            choose(0);
            dialog(55);
            choose(0);
            nick("bad nick!", true);
            dialog(56);
            choose(0);
            nick("Nick_1", true);
            list(board, 7);
            // lines[0] holds the first tab's names with their ranks, and lines[3] holds that tab's
            // points.
            assertEquals("1. Nick_1", lines(board)[0][0]);
            assertEquals(Long.toString(board.points), lines(board)[3][0]);
            String[] positions = (String[]) field(board, "rankingPositions");
            // Each tap(900, 100) moves to the next tab, and after the third tap the tab wraps back
            // to 0; shown is a copy because the lambda needs an effectively final variable.
            for (int tab = 0; tab < 3; tab++) {
                int shown = tab;
                until("tab " + tab, () -> (Integer) field(board, "rankingTab") == shown);
                assertEquals("Your position in the Ranking List: 1", positions[tab]);
                tap(900, 100);
            }
            until("tab 0 again", () -> (Integer) field(board, "rankingTab") == 0);
            tap(895, 1725);
            until("the title screen", () -> game.screen instanceof BubbleSelectScreen);
        } finally {
            server.stop(0);
        }
    }

    /**
     * From the pause menu [52], onBytes: with no server the retry prompt asks (Yes tries again),
     * No gives [57] and the pause menu again; so do replies that are cut short, too long, framed
     * wrongly or not ok. A good one is listed without positions (trailing bytes ignored), and after
     * a submit the positions show, blank for none (0 or less). The requests are checked as the
     * server got them.
     */
    @Test
    public void fromPauseRepliesParsed() throws InterruptedException, IOException {
        title();
        seen();
        BubbleGame board = (BubbleGame) mode(1);
        tap(895, 1725);
        dialog(52);
        choose(1);
        // No server listens yet, so the fetch fails and the retry prompt appears.
        retry();
        OptionDialog first = context.dialog;
        choose(0);
        // Yes must bring up a new dialog object, the game's ownDialog, rather than leave the first
        // one showing.
        until("the retry prompt again", () -> context.dialog != first && context.dialog == field(game, "ownDialog"));
        choose(1);
        dialog(57);
        choose(0);
        dialog(52);

        HttpServer server = answering();
        try {
            // Failing replies, in order: empty; a length of 9 with one byte after it; status 1; a
            // count of 5 with no entries; a count of -1; a name whose UTF length says 10 but only
            // one byte follows; an int where the 8-byte points belong; only two of the three tab
            // counts. Each must lead to [57] and then back to [52].
            byte[][] bad = {
                new byte[0],
                { 0, 0, 0, 9, 0 },
                packet(out -> out.writeByte(1)),
                packet(out -> { out.writeByte(0); out.writeInt(5); }),
                packet(out -> { out.writeByte(0); out.writeInt(-1); }),
                packet(out -> { out.writeByte(0); out.writeInt(1); out.writeShort(10); out.writeByte('a'); }),
                packet(out -> { out.writeByte(0); out.writeInt(1); out.writeUTF("a"); out.writeInt(0); }),
                packet(out -> { out.writeByte(0); out.writeInt(0); out.writeInt(0); }),
            };
            for (byte[] b : bad) {
                reply = b;
                choose(1);
                dialog(57);
                choose(0);
                dialog(52);
            }
            // Only the last request is kept, and every fetch sends the same packet: a length of 4
            // followed by four zero bytes.
            assertArrayEquals(new byte[] { 0, 0, 0, 4, 0, 0, 0, 0 }, request);

            // Layout: status byte 0, then for each of three tabs a count followed by that many UTF
            // name and long points pairs; the final 9 is extra and must be ignored. Here tab 0
            // holds Ann 30 and Bob 20, tab 1 holds Ann 30, and tab 2 is empty.
            reply = packet(out -> {
                out.writeByte(0);
                out.writeInt(2);
                out.writeUTF("Ann");
                out.writeLong(30);
                out.writeUTF("Bob");
                out.writeLong(20);
                out.writeInt(1);
                out.writeUTF("Ann");
                out.writeLong(30);
                out.writeInt(0);
                out.writeByte(9);
            });
            choose(1);
            list(board, 8);
            assertArrayEquals(new String[] { "1. Ann", "2. Bob" }, lines(board)[0]);
            assertArrayEquals(new String[] { "30", "20" }, lines(board)[3]);
            assertArrayEquals(new String[] { "1. Ann" }, lines(board)[1]);
            assertEquals(0, lines(board)[2].length);
            // A fetch without a submit leaves no positions.
            assertNull(field(board, "rankingPositions"));
            tap(900, 100);
            until("the next tab", () -> (Integer) field(board, "rankingTab") == 1);
            tap(895, 1725);
            until("back to the board", () -> (Byte) field(board, "casinoScreen") == 0);

            playToTheEnd(board);
            dialog(54);
            choose(0);
            dialog(55);
            choose(0);
            // Read after the game ends, so the reply and the expected request both carry the
            // submitted score.
            long points = board.points;
            reply = packet(out -> {
                out.writeByte(0);
                for (int tab = 0; tab < 3; tab++) {
                    out.writeInt(1);
                    out.writeUTF("Ola_2");
                    out.writeLong(points);
                }
                // After the three lists come a position count of 3 and the positions 2, 0 and -1,
                // which show as position 2 and two blanks.
                out.writeByte(3);
                out.writeInt(2);
                out.writeInt(0);
                out.writeInt(-1);
            });
            nick(" Ola_2 ", true);
            list(board, 7);
            // The submit request as the server received it: short 0, bytes 0 and 18, the nick
            // trimmed from " Ola_2 " to "Ola_2", then the points.
            assertArrayEquals(packet(out -> {
                out.writeShort(0);
                out.writeByte(0);
                out.writeByte(18);
                out.writeUTF("Ola_2");
                out.writeLong(points);
            }), request);
            assertArrayEquals(new String[] { "Your position in the Ranking List: 2", "", "" },
                    (String[]) field(board, "rankingPositions"));
        } finally {
            server.stop(0);
        }
    }
}

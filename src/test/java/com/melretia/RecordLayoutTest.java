/*
 * Checks field by field that the save records of a board and of the map round-trip. Every listed
 * field, static ones and the shared power arrays included, is given a distinct value through
 * reflection. The state is then written with game.writeState and the in-memory copies are changed.
 * A fresh reader's loadState must restore the written values and consume the whole stream. fill
 * and fillElements take values from the running counter next, copy makes snapshots that
 * Arrays.deepEquals can compare, and assertField compares such a snapshot with the reader's field.
 * A third test cuts a stored record short and expects Play to start a fresh board.
 */
package com.melretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Test;

/**
 * The record layouts: what GameScreen.writeState writes for a board (records 3, 6, 7) and a map
 * (records 1, 2, 4, 5), BubbleGame.loadState and GameScreen2.loadState read back field for
 * field. Every field gets its own value, so a member written in another's place shows. A
 * record cut short starts a new game.
 */
public class RecordLayoutTest extends GameTest {
    /**
     * BubbleGame fields, instance or static, that the board record must carry; each is looked up
     * with getDeclaredField, so a renamed field fails with NoSuchFieldException.
     */
    private static final String[] BOARD = { "finished", "reverseActive", "shotCount", "colors", "anim", "exists",
            "animTime", "offsetX", "offsetY", "speed", "minSpeed", "slowDistance", "scrollAccumulator", "scrollY",
            "shotColor", "currentColor", "nextColor", "shotRemainX", "shotRemainY", "shotX", "shotY", "shotDir",
            "aimDir", "aimAngle", "bottomTime", "rowCount", "points", "totalPoints", "collected", "taskProgress",
            "taskTargets", "savedCounter", "shotTimer", "bronzeTimeLeft", "bronzeShots", "silverTimeLeft",
            "silverShots", "goldTimeLeft", "goldShots", "platinumTimeLeft", "platinumShots", "level", "bestMedal",
            "theme", "levelExtra", "skullCountdown", "skullInterval", "result", "earnedBubbles", "powerCharge",
            "powerTimers", "powerAnim", "powerCounts" };
    /**
     * GameScreen2 fields of the map record, all read back from the reader instance.
     */
    private static final String[] MAP = { "levelStars", "levelGoals", "scores", "currentLevel", "levelIndex", "lives" };

    /**
     * Each scalar or array element consumes one value, so a field read from a neighbour's place
     * carries a different number.
     */
    private int next;

    /** Gives every element of the field its own value, from `next` on; returns a copy. */
    private Object fill(Object owner, Field f) throws ReflectiveOperationException {
        f.setAccessible(true);
        Object value = f.get(owner);
        // Arrays and Position objects are filled in place, keeping the object the field refers to;
        // every other field gets a fresh boxed value through f.set.
        if (value != null && (value.getClass().isArray() || value instanceof Position)) {
            fillElements(value);
        } else {
            f.set(owner, value(f.getType()));
        }
        // The snapshot is a copy because static arrays are refilled before reading, which would
        // otherwise change the expected value as well.
        return copy(f.get(owner));
    }

    private void fillElements(Object value) throws ReflectiveOperationException {
        // A Position takes two consecutive counter values plus 0.5; with next = 7 it becomes (7.5,
        // 8.5).
        if (value instanceof Position) {
            ((Position) value).set(next++ + 0.5f, next++ + 0.5f);
        } else if (value.getClass().getComponentType().isArray()) {
            // Nested arrays recurse row by row, so only the innermost arrays take values.
            for (int i = 0; i < Array.getLength(value); i++)
                fillElements(Array.get(value, i));
        } else {
            for (int i = 0; i < Array.getLength(value); i++)
                Array.set(value, i, value(value.getClass().getComponentType()));
        }
    }

    private Object value(Class<?> type) {
        // For k = 4 this gives int -68, long 4000012, float 4.25, byte 12 and boolean true; any
        // type not listed gets a boolean. The byte 3k wraps past 127, so k = 43 gives -127.
        int k = next++;
        if (type == int.class)
            return -17 * k;
        if (type == long.class)
            return 1000003L * k;
        if (type == float.class)
            return k + 0.25f;
        if (type == byte.class)
            return (byte) (3 * k);
        return k % 3 != 0;
    }

    /** A deep copy that compares with Arrays.deepEquals. */
    private static Object copy(Object value) {
        // Expected and actual both pass through copy, so a Position compares as {x, y}.
        if (value instanceof Position)
            return new float[] { ((Position) value).x, ((Position) value).y };
        // Arrays of arrays become Object[] rows of copies, which deepEquals walks whatever the row
        // type.
        if (value != null && value.getClass().isArray() && value.getClass().getComponentType().isArray()) {
            Object[] rows = new Object[Array.getLength(value)];
            for (int i = 0; i < rows.length; i++)
                rows[i] = copy(Array.get(value, i));
            return rows;
        }
        if (value != null && value.getClass().isArray()) {
            // Flat arrays keep their component type, so deepEquals compares int[] with int[] and
            // so on.
            Object c = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
            System.arraycopy(value, 0, c, 0, Array.getLength(value));
            return c;
        }
        return value;
    }

    private static void assertField(String name, Object expected, Object actual) {
        // Both sides are wrapped in a one-element Object[] so that deepEquals and deepToString
        // treat a boxed scalar and an array alike.
        assertTrue(name + ": " + Arrays.deepToString(new Object[] { expected }) + " read as "
                + Arrays.deepToString(new Object[] { actual }),
                Arrays.deepEquals(new Object[] { expected }, new Object[] { copy(actual) }));
    }

    @Test
    public void boardRecord() throws Exception {
        title();
        seen();
        BubbleGame board = (BubbleGame) mode(1);
        // A second board whose loadState reads the record, so its instance fields can't already
        // hold board's values.
        BubbleGame reader = new BubbleGame(context, game, 3);
        hold(board);
        // state and exitMode also travel in the record and are checked after reading.
        board.state = 6;
        board.exitMode = 2;
        Object[] expected = new Object[BOARD.length];
        for (int i = 0; i < BOARD.length; i++)
            expected[i] = fill(board, BubbleGame.class.getDeclaredField(BOARD[i]));
        // The originals are kept so that the first four elements can be put back before reading.
        byte[] shared = GameScreen2.powerCounts.clone(), flags = GameScreen2.powerFlags.clone();
        fillElements(GameScreen2.powerCounts);
        fillElements(GameScreen2.powerFlags);
        byte[] powerLevels = GameScreen2.powerCounts.clone(), powerFlags = GameScreen2.powerFlags.clone();
        // Four events of types 0, 2, 3 and 4, carrying a Boolean, a Byte and two byte arrays;
        // reading must rebuild them in the same order.
        BubbleGame.events.removeAllElements();
        BubbleGame.events.addElement(new TaggedItem((byte) 0, Boolean.TRUE));
        BubbleGame.events.addElement(new TaggedItem((byte) 2, Byte.valueOf((byte) 5)));
        BubbleGame.events.addElement(new TaggedItem((byte) 3, new byte[] { 1, 2, 3 }));
        BubbleGame.events.addElement(new TaggedItem((byte) 4, new byte[] { 4, 5 }));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        game.writeState("", 7, out);
        hold(board);

        // The shared (static) members are given other values before the record is read.
        for (String name : BOARD) {
            Field f = BubbleGame.class.getDeclaredField(name);
            // Static fields get new values, so a reader that leaves them alone fails the
            // comparison; instance fields need nothing, since reader is another object.
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()))
                fill(null, f);
        }
        // Only the first four elements are restored, yet the asserts below still require the
        // filled values, which therefore must come from the record.
        System.arraycopy(shared, 0, GameScreen2.powerCounts, 0, 4);
        System.arraycopy(flags, 0, GameScreen2.powerFlags, 0, 4);
        BubbleGame.events.removeAllElements();

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        // The stream starts with a 0 byte ahead of what loadState reads; loadState must return 0
        // and leave no byte unread.
        assertEquals(0, in.read());
        assertEquals(0, reader.loadState(in));
        assertEquals(0, in.available());
        assertEquals(6, reader.state);
        assertEquals(2, reader.exitMode);
        for (int i = 0; i < BOARD.length; i++) {
            Field f = BubbleGame.class.getDeclaredField(BOARD[i]);
            // Static fields are read with a null owner, and instance fields are read from reader.
            assertField(BOARD[i], expected[i], f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : reader));
        }
        assertArrayEquals(powerLevels, GameScreen2.powerCounts);
        assertArrayEquals(powerFlags, GameScreen2.powerFlags);
        assertEquals(4, BubbleGame.events.size());
        int[] types = { 0, 2, 3, 4 };
        Object[] data = { Boolean.TRUE, Byte.valueOf((byte) 5), new byte[] { 1, 2, 3 }, new byte[] { 4, 5 } };
        for (int i = 0; i < 4; i++) {
            TaggedItem item = (TaggedItem) BubbleGame.events.elementAt(i);
            assertEquals(types[i], item.type);
            assertField("event " + i, data[i], item.data);
        }
    }

    @Test
    public void mapRecord() throws Exception {
        GameScreen2 map = (GameScreen2) mode(2);
        until("the map waits on its first tutorial", () -> tutorial() != null);
        GameScreen2 reader = new GameScreen2(context, game, 1);
        // Starts at 1, so no element takes the k = 0 values of 0 for int, long and byte or false.
        next = 1;
        Object[] expected = new Object[MAP.length];
        for (int i = 0; i < MAP.length; i++)
            expected[i] = fill(map, GameScreen2.class.getDeclaredField(MAP[i]));
        fillElements(GameScreen2.powerCounts);
        fillElements(GameScreen2.powerFlags);
        byte[] powerLevels = GameScreen2.powerCounts.clone(), powerFlags = GameScreen2.powerFlags.clone();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        game.writeState("", 2, out);
        // Zeroed after writing, so arrays that are equal after reading prove that the record
        // carries them.
        Arrays.fill(GameScreen2.powerCounts, (byte) 0);
        Arrays.fill(GameScreen2.powerFlags, (byte) 0);

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals(0, in.read());
        assertEquals(0, reader.loadState(in));
        assertEquals(0, in.available());
        for (int i = 0; i < MAP.length; i++)
            assertField(MAP[i], expected[i], GameScreen2.class.getDeclaredField(MAP[i]).get(reader));
        assertArrayEquals(powerLevels, GameScreen2.powerCounts);
        assertArrayEquals(powerFlags, GameScreen2.powerFlags);
    }

    @Test
    public void aRecordCutShortStartsANewGame() throws Exception {
        title();
        seen();
        BubbleGame board = (BubbleGame) mode(1);
        clear(board);
        until("points", () -> board.points > 0);
        tap(895, 1725);
        dialog(52);
        // Back to menu in [52], which saves the board.
        choose(3);
        title();
        // readStore and writeStore are private static methods, so they are invoked through
        // reflection with a null target.
        Method read = GameCanvas.class.getDeclaredMethod("readStore", String.class);
        Method write = GameCanvas.class.getDeclaredMethod("writeStore", String.class, byte[][].class);
        read.setAccessible(true);
        write.setAccessible(true);
        byte[][] records = (byte[][]) read.invoke(null, "");
        ByteArrayOutputStream cut = new ByteArrayOutputStream();
        // Skips the record's first 4 bytes and keeps the next 1000; ByteArrayOutputStream.write
        // throws IndexOutOfBoundsException if the record is shorter than 1004 bytes. packPacket
        // then frames what is left.
        cut.write(records[6], 4, 1000);
        records[6] = GameCanvas.packPacket(cut);
        write.invoke(null, "", records);

        // Play resumes the saved board, so reading the short record must give a new board rather
        // than a dialog.
        tap(540, 726);
        until("a board", () -> game.screen instanceof BubbleGame && game.screen != board);
        BubbleGame fresh = (BubbleGame) game.screen;
        assertEquals(0, fresh.points);
        assertEquals(0, BubbleGame.level);
        assertArrayEquals(new long[7], BubbleGame.collected);
        assertEquals(null, context.dialog);
    }
}

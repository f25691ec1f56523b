/*
 * Scans the game's sources with regular expressions and, through GameCanvas.openResource, checks
 * each name found: each loadImage name needs a .png, and each name in a SoundManager list needs a
 * .wav and no .mp3.
 */
package com.melretia;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** Every image and sound name the code passes resolves on the class path. */
public class ResourcesTest {
    @Test
    public void everyNameTheCodeLoadsResolves() throws Exception {
        // Group 1 is the literal name; when group 2 matches a trailing " + var", the names 0 to 3
        // are checked instead, so "x" + i needs x0.png to x3.png.
        Pattern image = Pattern.compile("loadImage\\(\"([^\"]*)\"( \\+ \\w+)?\\)");
        Pattern sounds = Pattern.compile("new SoundManager\\(new String\\[\\] ?\\{([^}]*)\\}");
        int names = 0;
        for (File f : new File("src/main/java/com/melretia").listFiles()) {
            String code = new String(Files.readAllBytes(f.toPath()), "UTF-8");
            for (Matcher m = image.matcher(code); m.find(); names++) {
                if (m.group(2) == null)
                    assertTrue(m.group(1), GameCanvas.openResource("/" + m.group(1) + ".png") != null);
                else
                    for (int i = 0; i < 4; i++)
                        assertTrue(m.group(1) + i, GameCanvas.openResource("/" + m.group(1) + i + ".png") != null);
            }
            // names counts loadImage calls and SoundManager lists, not single sounds.
            for (Matcher m = sounds.matcher(code); m.find(); names++)
                for (String s : m.group(1).replace("\"", "").split(",\\s*"))
                    assertTrue(s, GameCanvas.openResource("/" + s + ".wav") != null
                            && GameCanvas.openResource("/" + s + ".mp3") == null);
        }
        // A pattern that stops matching leaves the count too low, so the test can't pass without
        // checking anything.
        assertTrue(names > 70);
    }
}

// Stand-in for Minecraft's Util (the game is not served here): the file-name timestamp.
package net.minecraft.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class Util {
    private static final DateTimeFormatter FILE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    private Util() {
    }

    public static String getFilenameFormattedDateTime() { return LocalDateTime.now().format(FILE_DATE); }
}

/*
 * Shared DateTimeFormatter constants for LocalDate and LocalDateTime parse and format calls.
 * DateTimeFormatter is immutable, so one instance serves every caller.
 */
package gr.lanlaza.greenPass.util;

import java.time.format.DateTimeFormatter;

/**
 * Date formats of the pass documents: Greek declarations (dd/MM/yyyy), EU certificates
 * (yyyy-MM-dd, and a test's sample time without its trailing Z) and the AMKA birth date
 * rebuilt as ddMMyyyy.
 */
public class TimeUtils {

    public static final DateTimeFormatter formatterGR = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    public static final DateTimeFormatter formatterEU = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * The pattern has no zone letter, so a value still ending in Z leaves unparsed text and parse
     * throws DateTimeParseException.
     */
    public static final DateTimeFormatter formatterEUSecond = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    public static final DateTimeFormatter formatterAmka = DateTimeFormatter.ofPattern("ddMMyyyy");
}

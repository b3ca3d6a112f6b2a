/*
 * Converts values between Java objects, text and CDS base types. The parsers map, filled once in
 * the static block, drives parse: it picks a text parser per base type and turns
 * IllegalArgumentException failures, including NumberFormatException, into CdsDataException. The
 * instant, localDate and localTime methods bring the Java date and time classes a caller may hold
 * into java.time values, using the text parsers for strings. The timestamp and dateTime methods
 * then cut an Instant's fraction of a second to a given precision. Conversions that need a zone
 * use UTC, and no field is changed after class initialization.
 */
package com.sap.cds.util;

import com.google.common.io.BaseEncoding;
import com.sap.cds.CdsException;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsType;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsTypeUtils {

    private static final Logger logger = LoggerFactory.getLogger(CdsTypeUtils.class);

    /**
     * UTC, used wherever a zone-less value must become an instant or a date or time is read from
     * an instant.
     */
    private static final ZoneId ZULU = ZoneId.of("Z");

    /**
     * One text parser per base type; DATETIME and TIMESTAMP share parseInstant and keep full
     * precision here, since truncation happens only in dateTime and timestamp.
     */
    private static final Map<CdsBaseType, Function<String, ?>> parsers = new EnumMap<>(CdsBaseType.class);

    static {
        parsers.put(CdsBaseType.UUID, CdsTypeUtils::parseUuid);
        parsers.put(CdsBaseType.BOOLEAN, CdsTypeUtils::parseBoolean);

        parsers.put(CdsBaseType.INTEGER, CdsTypeUtils::parseInteger);
        parsers.put(CdsBaseType.INTEGER64, CdsTypeUtils::parseLong);
        parsers.put(CdsBaseType.DECIMAL, CdsTypeUtils::parseBigDecimal);
        parsers.put(CdsBaseType.DECIMAL_FLOAT, CdsTypeUtils::parseBigDecimal);
        // Double.parseDouble throws NumberFormatException, an IllegalArgumentException, so parse
        // reports bad text as CdsDataException.
        parsers.put(CdsBaseType.DOUBLE, Double::parseDouble);

        parsers.put(CdsBaseType.DATE, CdsTypeUtils::parseDate);
        parsers.put(CdsBaseType.TIME, CdsTypeUtils::parseTime);
        parsers.put(CdsBaseType.DATETIME, CdsTypeUtils::parseInstant);
        parsers.put(CdsBaseType.TIMESTAMP, CdsTypeUtils::parseInstant);

        // String types pass through as given, without the trimming the numeric parsers apply.
        parsers.put(CdsBaseType.STRING, s -> s);
        parsers.put(CdsBaseType.LARGE_STRING, s -> s);

        parsers.put(CdsBaseType.BINARY, CdsTypeUtils::parseHex);
        parsers.put(CdsBaseType.LARGE_BINARY, CdsTypeUtils::parseHex);

    }

    /**
     * Accepted representations:
     * <ul>
     * <li>true/false ({@link Boolean#parseBoolean(String)})
     * <li>1/0
     * <li>X/Space
     * </ul>
     * Space characters around the basic representations are ignored.
     *
     * @param input String input for boolean value
     * @return parsed boolean value
     */
    public static Boolean parseBoolean(String input) {

        // Null reads as false; after trimming, "true" in any case, "1", "x" or "X" give true, and
        // anything else, including a blank, gives false.
        if (input == null) {
            return false;
        }

        input = input.trim();

        return Boolean.parseBoolean(input) || "1".equals(input) || "X".equalsIgnoreCase(input);
    }

    private CdsTypeUtils() {
    }

    public static CdsBaseType cdsType(Class<?> javaType) {

        // Matching is by canonical name, so primitive classes such as int.class ("int") fall to
        // the default and throw; Float also maps to DOUBLE, and Instant maps to TIMESTAMP, never
        // DATETIME.
        switch (javaType.getCanonicalName()) {
        case "java.lang.Boolean":
            return CdsBaseType.BOOLEAN;
        case "java.util.UUID":
            return CdsBaseType.UUID;
        case "java.lang.Integer":
            return CdsBaseType.INTEGER;
        case "java.lang.Long":
            return CdsBaseType.INTEGER64;
        case "java.math.BigDecimal":
            return CdsBaseType.DECIMAL;
        case "java.lang.Float":
        case "java.lang.Double":
            return CdsBaseType.DOUBLE;
        case "java.time.LocalDate":
            return CdsBaseType.DATE;
        case "java.time.LocalTime":
            return CdsBaseType.TIME;
        case "java.time.Instant":
            return CdsBaseType.TIMESTAMP;
        case "java.lang.String":
            return CdsBaseType.STRING;
        case "byte[]":
            return CdsBaseType.BINARY;
        default:
            throw new CdsException("Cannot find CDS base type for Java type '" + javaType + "'");
        }
    }

    /**
     * Drops the first four characters and lowercases, e.g. "cds.Decimal" gives "decimal"; input
     * shorter than four characters throws StringIndexOutOfBoundsException.
     */
    public static String cdsTypeShortName(String cdsType) {

        // cds type is expected to start with cds.
        return cdsType.substring(4, cdsType.length()).toLowerCase(Locale.US);
    }

    /**
     * cdsType only labels the error message; checks run in order and the first match wins, with
     * null giving null.
     */
    public static Instant instant(String cdsType, Object object) {

        if (object == null) {
            return null;
        }

        if (object instanceof Instant) {
            return (Instant) object;
        }

        if (object instanceof ZonedDateTime) {
            return ((ZonedDateTime) object).toInstant();
        }

        if (object instanceof String) {
            return parseInstant((String) object);
        }

        if (object instanceof java.sql.Date) {
            // java.sql.Date.toInstant throws, so the instant is taken from its milliseconds
            return Instant.ofEpochMilli(((java.sql.Date) object).getTime());
        }

        if (object instanceof java.util.Date) {
            return ((java.util.Date) object).toInstant();
        }

        if (object instanceof java.sql.Timestamp) {
            // java.sql.Timestamp is a java.util.Date
            return ((java.sql.Timestamp) object).toInstant();
        }

        String msg = MessageFormat.format("Unexpected Java class for element with type {0}: {1}",
                cdsType, object.getClass().getName());
        throw new IllegalArgumentException(msg);
    }

    public static LocalDate localDate(Object object) {

        if (object == null) {
            return null;
        }

        if (object instanceof LocalDate) {
            return (LocalDate) object;
        }

        if (object instanceof String) {
            return parseDate((String) object);
        }

        // Must precede the java.util.Date check, because java.sql.Date is a subclass of it that
        // does not support toInstant.
        if (object instanceof java.sql.Date) {
            // Uses the date fields held by java.sql.Date itself, while the java.util.Date branch
            // below reads its instant in UTC.
            return ((java.sql.Date) object).toLocalDate();
        }

        if (object instanceof java.util.Date) {
            java.util.Date utilDate = (java.util.Date) object;
            // Reads the calendar date of the instant in UTC, so 2020-01-01T23:30Z gives 2020-01-01
            // whatever the JVM default zone.
            return utilDate.toInstant().atZone(ZULU).toLocalDate();
        }

        throw new CdsDataException("Unexpected Java class for element with type cds.Date: "
                + object.getClass().getName());
    }

    public static LocalTime localTime(Object object) {

        if (object == null) {
            return null;
        }

        if (object instanceof LocalTime) {
            return (LocalTime) object;
        }

        if (object instanceof String) {
            return parseTime((String) object);
        }

        // Must precede the java.util.Date check, because java.sql.Time is a subclass whose
        // toInstant throws UnsupportedOperationException.
        if (object instanceof java.sql.Time) {
            return ((java.sql.Time) object).toLocalTime();
        }

        if (object instanceof java.util.Date) {
            java.util.Date utilDate = (java.util.Date) object;
            // A Date at 1970-01-01T23:30Z gives 23:30 regardless of the JVM default zone.
            return utilDate.toInstant().atZone(ZULU).toLocalTime();
        }

        throw new CdsDataException("Unexpected Java class for element with type cds.Time: "
                + object.getClass().getName());
    }

    /**
     * Converts with instant, naming cds.Timestamp in errors, then truncates.
     */
    public static Instant timestamp(Object object, int precision) {
        return timestamp(instant("cds.Timestamp", object),
                precision);
    }

    /**
     * Precision counts the fractional digits kept and must be 1 to 9: precision 3 uses divisor
     * 1_000_000, so nanos 123_456_789 become 123_000_000, while 0 or 10 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Instant timestamp(Instant instant, int precision) {

        if (instant == null) {
            return null;
        }

        // truncate at fraction of seconds
        int divisor = PWR_OF_TEN[precision - 1];

        int nanos = instant.getNano();
        nanos = (nanos / divisor) * divisor;

        // Rebuilds from the whole second so that the digits dropped by the division are gone from
        // the result.
        return truncateToSeconds(instant).plusNanos(nanos);
    }

    /**
     * One second in nanoseconds and one day in seconds; a day's worth of nanoseconds stays far
     * below Long.MAX_VALUE.
     */
    private static final long NANOS_PER_SECOND = Duration.ofSeconds(1L).toNanos();
    private static final long SECONDS_PER_DAY = Duration.ofDays(1L).getSeconds();

    /**
     * Yields the instant with its nano part zeroed, also before the epoch: for epoch second -1 and
     * nano 500_000_000, nanosOfDay is -500_000_000, floorDiv gives -1_000_000_000, and the
     * -500_000_000 difference lands exactly on epoch second -1.
     */
    private static Instant truncateToSeconds(Instant instant) {

        // drop the fraction of the current second
        long nanosOfDay = (instant.getEpochSecond() % SECONDS_PER_DAY) * NANOS_PER_SECOND
                + instant.getNano();
        long truncated = Math.floorDiv(nanosOfDay, NANOS_PER_SECOND) * NANOS_PER_SECOND;

        return instant.plusNanos(truncated - nanosOfDay);
    }

    /**
     * Converts with instant, naming cds.DateTime in errors, then drops every fractional digit.
     */
    public static Instant dateTime(Object object) {
        return dateTime(instant("cds.DateTime", object));
    }

    /**
     * Goes through toString, so a Double 0.1 becomes BigDecimal 0.1 rather than its exact binary
     * value; null throws NullPointerException.
     */
    public static BigDecimal bigDecimal(Object object) {
        return new BigDecimal(object.toString());
    }

    public static Instant dateTime(Instant instant) {
        if (instant == null) {
            return null;
        }
        return instant.truncatedTo(ChronoUnit.SECONDS);
    }

    /**
     * Null throws CdsDataException; surrounding whitespace is trimmed, and bad or out-of-range
     * text such as "9223372036854775808" throws NumberFormatException, which parse turns into
     * CdsDataException.
     */
    public static Long parseLong(String input) {
        if (input == null) {
            throw new CdsDataException("Cannot parse Long as the input is null.");
        }
        return Long.valueOf(input.trim());
    }

    /**
     * Same rules as parseLong; "2147483648" overflows and throws NumberFormatException.
     */
    public static Integer parseInteger(String input) {
        if (input == null) {
            throw new CdsDataException("Cannot parse Integer as the input is null.");
        }
        return Integer.valueOf(input.trim());
    }

    public static BigDecimal parseBigDecimal(String input) {
        if (input == null) {
            throw new CdsDataException("Cannot parse BigDecimal as the input is null.");
        }
        return new BigDecimal(input.trim());
    }

    /**
     * Parses the given text as a string extracting a instant value according to ISO 8601, with any
     * zone/offset priorities interpreted.<br/>
     * If this fails, the parsing ignores the zone part and interprets the rest as ISO/IEC 9075
     * instant in UTC.
     *
     * @param txt String representation of instance
     * @return instance from given string representation
     */
    public static Instant parseInstant(String txt) {

        txt = txt.trim();

        try {
            // Needs a zone or offset, as in "2000-01-31T10:15:30Z" or "2000-01-31T10:15:30+01:00",
            // and applies it when forming the instant.
            return ZonedDateTime.parse(txt).toInstant();
        } catch (DateTimeParseException ex) {
            // fall back to date and time separated by whitespace
            logger.debug("found non-iso-8601 timestamp: {}", txt);

            try {
                // The fallback expects date and time separated by whitespace, e.g. "2000-01-31
                // 10:15:30" read as UTC; text without a time part fails like unparsable text.
                String[] splits = txt.split("\\s+");

                LocalDate date = LocalDate.parse(splits[0]);
                // Only the first two tokens are read, so "2000-01-31 10:15:30 CET" yields 10:15:30
                // UTC; "2000-01-31T10:15:30" without a zone is one token that LocalDate rejects,
                // ending in CdsDataException.
                LocalTime time = LocalTime.parse(splits[1]);

                return LocalDateTime.of(date, time).atZone(ZULU).toInstant();
            } catch (DateTimeParseException | ArrayIndexOutOfBoundsException e) {
                throw new CdsDataException("Cannot parse instant. Text '" + txt
                        + "' is neither ISO 8601 nor ISO/IEC 9075", e);
            }
        }
    }

    public static LocalDate parseDate(String txt) {

        try {
            // Accepts ISO dates such as "2000-01-31" after trimming; any other form becomes
            // CdsDataException naming the untrimmed text.
            return LocalDate.parse(txt.trim());
        } catch (DateTimeParseException ex) {

            String msg = MessageFormat.format("Value {0} cannot be converted to CDS type cds.Date", txt);

            throw new CdsDataException(msg, ex);
        }
    }

    public static LocalTime parseTime(String txt) {

        try {
            // Accepts ISO times such as "10:15", "10:15:30" or "10:15:30.5" after trimming.
            return LocalTime.parse(txt.trim());
        } catch (DateTimeParseException ex) {

            String msg = MessageFormat.format("Value {0} cannot be converted to CDS type cds.Time", txt);

            throw new CdsDataException(msg, ex);
        }
    }

    public static boolean isStrictUUID(CdsElement e, CdsType t) {
        return t.isSimpleType(CdsBaseType.UUID) &&
                !"Edm.String".equals(e.getAnnotationValue("@odata.Type", null));
    }

    /**
     * Only trims and lowercases with Locale.US; the text is not checked for UUID shape.
     */
    public static String parseUuid(Object obj) {

        if (obj == null) {
            return null;
        }

        return parseUuid(obj.toString());
    }

    private static String parseUuid(String txt) {

        return txt.trim().toLowerCase(Locale.US);
    }

    /**
     * Parse the given text according to the given type into the corresponding Java object.
     *
     * @param type CDS type
     * @param txt textual representation of value
     * @return Java object
     */
    public static Object parse(CdsBaseType type, String txt) {

        // A null type returns the text unparsed, and a null text returns null before any lookup.
        if (type == null) {
            return txt;
        }

        if (txt == null) {
            return null;
        }

        try {
            // Only IllegalArgumentException, including NumberFormatException and Guava decode
            // errors, is converted here; the date and time parsers throw CdsDataException
            // themselves.
            return parsers.get(type).apply(txt);
        } catch (IllegalArgumentException ex) {

            String msg = MessageFormat.format("Value {0} cannot be converted to CDS type {1}", txt,
                    type.cdsName());

            throw new CdsDataException(msg, ex);
        }
    }

    /**
     * Holds 10 to the power 8 - i at index i, read as PWR_OF_TEN[precision - 1] to keep that many
     * fractional digits.
     */
    private static final int[] PWR_OF_TEN = new int[] { 100_000_000, 10_000_000, 1_000_000, 100_000, 10_000, 1000, 100,
            10, 1 };

    private static byte[] parseHex(String s) {
        // Uppercasing lets lowercase hex decode with Guava's uppercase base16 alphabet: "0a1b"
        // gives bytes 0x0A, 0x1B; odd length or non-hex characters throw IllegalArgumentException.
        return BaseEncoding.base16().decode(s.toUpperCase(Locale.US));
    }

    public static String encodeHex(byte[] b) {
        // Emits uppercase hex, two characters per byte, so bytes 0x0A, 0x1B become "0A1B".
        return BaseEncoding.base16().encode(b);
    }
}

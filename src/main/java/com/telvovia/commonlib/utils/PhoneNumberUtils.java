/*
 * Parses, validates, formats and normalises phone numbers. Every method that parses goes through
 * parse, which turns blank input or a libphonenumber parse error into null, so callers get null
 * instead of an exception. uniform applies its rules in a fixed order: cut the post-dial part,
 * strip separators, then convert to E.164.
 */
package com.telvovia.commonlib.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing, validation and formatting are libphonenumber's. A null country ISO code means the
 * device's default country.
 */
public final class PhoneNumberUtils {

    /**
     * Uniform rules are bits and combine, e.g. STRIP_SEPARATORS | E164 = 5.
     */
    public static final int UNIFORM_RULE_STRIP_SEPARATORS = 0x01;
    /**
     * Drops the post-dial part and the extension: "+1 202 555 0123,,42#" keeps "+1 202 555 0123".
     */
    public static final int UNIFORM_RULE_BASE_NUMBER = 0x02;
    /**
     * The conversion goes through formatToE164 with the device's default country.
     */
    public static final int UNIFORM_RULE_E164 = 0x04;

    /**
     * Matches the first post-dial mark: a comma, a semicolon, p, w, x or "ext", in any case.
     */
    private static final Pattern POST_DIAL = Pattern.compile("(?i)[,;pwx]|ext");
    /**
     * Whitespace, hyphens, parentheses, dots and slashes.
     */
    private static final Pattern SEPARATORS = Pattern.compile("[\\s\\-().\\/]");

    private PhoneNumberUtils() {
    }

    private static Phonenumber.PhoneNumber parse(String phoneNumber, String countryIsoCode) {
        if (TextUtils.isEmpty(phoneNumber, true)) {
            return null;
        }
        // The region is upper-cased with Locale.ROOT, so that rules such as the Turkish dotted i
        // cannot change it.
        final String region = ((countryIsoCode != null) ? countryIsoCode : Locale.getDefault().getCountry())
                .toUpperCase(Locale.ROOT);
        try {
            return PhoneNumberUtil.getInstance().parse(phoneNumber, region);
        } catch (NumberParseException e) {
            return null;
        }
    }

    public static boolean isValidPhoneNumber(String phoneNumber, String countryIsoCode) {
        final Phonenumber.PhoneNumber number = parse(phoneNumber, countryIsoCode);
        // Parsing alone accepts many strings. isValidNumber also checks the number against the
        // region's metadata.
        return (number != null) && PhoneNumberUtil.getInstance().isValidNumber(number);
    }

    public static String format(String phoneNumber) {
        return format(phoneNumber, null, false);
    }

    /**
     * A number of the given country is formatted the national way, any other the international
     * way; completeIntNumber always gives the international form. Null when it does not parse.
     */
    public static String format(String phoneNumber, String countryIsoCode, boolean completeIntNumber) {
        final Phonenumber.PhoneNumber number = parse(phoneNumber, countryIsoCode);
        if (number == null) {
            return null;
        }
        final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        final String region = (countryIsoCode != null) ? countryIsoCode : Locale.getDefault().getCountry();
        // For example, country "US" and "+44 20 7946 0958" give region GB, which does not match,
        // so the number comes out international. A US number comes out national, such as "(202)
        // 555-0123".
        final boolean national = !completeIntNumber && region.equalsIgnoreCase(util.getRegionCodeForNumber(number));
        return util.format(number, national ? PhoneNumberUtil.PhoneNumberFormat.NATIONAL
                : PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    /**
     * E.g. "(202) 555-0123" in US gives "+12025550123". Null when it does not parse.
     */
    public static String formatToE164(String phoneNumber, String countryIsoCode) {
        final Phonenumber.PhoneNumber number = parse(phoneNumber, countryIsoCode);
        return (number != null)
                ? PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
    }

    /**
     * Brings a number to one form by the given rules, so that differently written numbers
     * compare equal. Null when nothing is left or, with E164, the number does not parse.
     */
    public static String uniform(String phoneNumber, int rules) {
        if (phoneNumber == null) {
            return null;
        }
        String result = phoneNumber.trim();
        if ((rules & UNIFORM_RULE_BASE_NUMBER) != 0) {
            final Matcher matcher = POST_DIAL.matcher(result);
            if (matcher.find()) {
                // The cut part is trimmed so that a space before the mark leaves no trailing
                // blank.
                result = result.substring(0, matcher.start()).trim();
            }
        }
        if ((rules & UNIFORM_RULE_STRIP_SEPARATORS) != 0) {
            result = SEPARATORS.matcher(result).replaceAll("");
        }
        if ((rules & UNIFORM_RULE_E164) != 0) {
            // With E164 the result becomes null when the cleaned text does not parse.
            result = formatToE164(result, null);
        }
        // A result left empty is returned as null; for example, ",,12" under BASE_NUMBER is cut
        // down to nothing.
        return TextUtils.isEmpty(result) ? null : result;
    }
}

/*
 * Provides static helpers for three jobs: folding hashes with the (current + hash) * multiplier
 * step, joining strings, and four switch tables over codes 1 to 18. The tables share that domain
 * but differ outside it: http2ErrorName returns text, while the other three throw.
 */
package com.lanrarex.child;

import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import java.util.List;

public abstract class HashCodes {

    /**
     * With current 0 and multiplier 31, the result is Float.hashCode(value) * 31, which wraps on
     * overflow like any int product.
     */
    public static int combineFloatHash(
        float value,
        int current,
        int multiplier
    ) {

        return (
            (current + Float.hashCode(value))
                    * multiplier
        );
    }

    public static String concatIntString(
        int value,
        String prefix
    ) {
        return prefix + value;
    }

    /**
     * Passes silently for null and throws ClassCastException for any non-null object.
     */
    public static void requireNull(Object object) {

        if (object != null) {
            throw new ClassCastException();
        }
    }

    /**
     * Integer.hashCode returns the value itself, so combineIntHash(5, 3, 31) is (3 + 5) * 31 =
     * 248.
     */
    public static int combineIntHash(
            int value,
            int current,
            int multiplier
    ) {

        return (
                (current + Integer.hashCode(value))
                        * multiplier
        );
    }

    /**
     * For any code outside 1 to 18 the result is the four-character string "null", not a null
     * reference.
     */
    public static String http2ErrorName(int code) {
        return switch (code) {
            case 1 -> "NO_ERROR";
            case 2 -> "PROTOCOL_ERROR";
            case 3 -> "INVALID_STREAM";
            case 4 -> "UNSUPPORTED_VERSION";
            case 5 -> "STREAM_IN_USE";
            case 6 -> "STREAM_ALREADY_CLOSED";
            case 7 -> "INTERNAL_ERROR";
            case 8 -> "FLOW_CONTROL_ERROR";
            case 9 -> "STREAM_CLOSED";
            case 10 -> "FRAME_TOO_LARGE";
            case 11 -> "REFUSED_STREAM";
            case 12 -> "CANCEL";
            case 13 -> "COMPRESSION_ERROR";
            case 14 -> "CONNECT_ERROR";
            case 15 -> "ENHANCE_YOUR_CALM";
            case 16 -> "INADEQUATE_SECURITY";
            case 17 -> "HTTP_1_1_REQUIRED";
            case 18 -> "INVALID_CREDENTIALS";
            default -> "null";
        };
    }

    /**
     * Only codes 1, 2 and 7 map to an index (0, 1 and 2). Codes 3 to 18 give -1, and any other
     * code reaches throw null, which raises NullPointerException.
     */
    public static int indexFromCode(int code) {
        return switch (code) {

            case 2 -> 1;

            case 1 -> 0;

            case 7 -> 2;

            case 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 -> -1;

            default -> throw null;
        };
    }

    /**
     * Codes 2 to 6 share slot 1, and no code yields 4. For example, code 9 maps to 5 and 18 to -1;
     * out-of-range codes throw NullPointerException.
     */
    public static int slotFromCode(int resCode) {
        return switch (resCode) {
            case 18 -> -1;
            case 17 -> 13;
            case 16 -> 12;
            case 15 -> 11;
            case 14 -> 10;
            case 13 -> 9;
            case 12 -> 8;
            case 11 -> 7;
            case 10 -> 6;
            case 9 -> 5;
            case 8 -> 3;
            case 7 -> 2;
            case 6, 5, 4, 3, 2 -> 1;
            case 1 -> 0;
            default -> throw null;
        };
    }

    /**
     * The mapping does not rise with the code: 10 maps to 11 and 18 to 10, while 1, 9 and 13 to 17
     * give -1.
     */
    public static int groupFromCode(int resCode) {
        return switch (resCode) {
            case 18 -> 10;
            case 17, 16, 15, 14, 13 -> -1;
            case 12 -> 5;
            case 11 -> 3;
            case 10 -> 11;
            case 9 -> -1;
            case 8 -> 7;
            case 7 -> 6;
            case 6 -> 9;
            case 5 -> 8;
            case 4 -> 4;
            case 3 -> 2;
            case 2 -> 1;
            case 1 -> -1;
            default -> throw null;
        };
    }

    /**
     * Boolean.hashCode gives 1231 for true and 1237 for false, so with current 0 and multiplier 31
     * a true value yields 38161.
     */
    public static int combineBooleanHash(
            int current,
            int multiplier,
            boolean value) {
        return (current + Boolean.hashCode(value))
                * multiplier;
    }

    public static String concatThreeStrings(String a, String b, String c) {
        return a + b + c;
    }

    public static String concatStrings(String a, String b) {
        return a + b;
    }

    /**
     * Sets the view's padding and returns a new, unconfigured GradientDrawable.
     */
    public static GradientDrawable applyPaddedBackground(TextView view, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        return new GradientDrawable();
    }

    /**
     * The list's own hashCode is added to itemHash before multiplying by listHash; a null list
     * throws NullPointerException.
     */
    public static int combineListHash(List list, int itemHash, int listHash) {
        return (list.hashCode() + itemHash) * listHash;
    }

    /**
     * buildPairString(3, 4, "x=", ", y=") gives "x=3, y=4". Nothing is appended after b.
     */
    public static String buildPairString(int a, int b, String left, String right) {
        return left + a + right + b;
    }

    /**
     * buildTripleString(3, 4, "(", ", ", ")") gives "(3, 4)".
     */
    public static String buildTripleString(int a, int b, String left, String mid, String right) {
        return left + a + mid + b + right;
    }
}

package studio.solrevik.appstore;

import java.util.Locale;
import java.util.Set;

/**
 * Rules for the fields of a diagnostic event before it is stored.
 */
final class DiagnosticsPolicy {
    private static final Set<String> KINDS = Set.of("crash", "error", "warning", "info");

    private DiagnosticsPolicy() {}

    /** One of crash, error, warning or info; anything else is info. */
    static String kind(String value) {
        // Trimming and lowercasing with Locale.ROOT let " Crash " match; null is treated as empty
        // and so becomes info.
        String kind = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return KINDS.contains(kind) ? kind : "info";
    }

    /** Only a-z, 0-9, '.', '_' and '-', at most 40 characters; empty becomes general. */
    static String category(String value) {
        // Characters outside the set are dropped rather than replaced, so " UI/Main-View_2.x "
        // becomes "uimain-view_2.x"; the 40-character cut applies after filtering.
        String category = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "");
        if (category.length() > 40) category = category.substring(0, 40);
        return category.isEmpty() ? "general" : category;
    }

    /** E-mail addresses and runs of six or more digits are masked; at most 500 characters. */
    static String redact(String value) {
        if (value == null) return "";
        // Addresses are masked before digit runs, so digits inside an address go into [email].
        // Five digits stay. The 500-character cut comes after masking.
        String message = value.replaceAll("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}", "[email]").replaceAll("\\d{6,}", "[number]");
        return message.length() > 500 ? message.substring(0, 500) : message;
    }
}

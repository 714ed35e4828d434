// Stand-in for at.grabner.circleprogress.TextMode (not served by any registry): what the
// middle of a CircleProgressView shows.
package at.grabner.circleprogress;

public enum TextMode {
    /** The text given by setText. */
    TEXT,
    /** The value, out of 100. */
    PERCENT
}

/*
 * Declares an empty final class with no fields or methods.
 */
package studio.solrevik.appstore;

public final class DiagnosticsProvider$$ExternalSyntheticBackport0 {
}

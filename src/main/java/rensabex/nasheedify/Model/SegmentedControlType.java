/*
 * Two constants, NASHEED and PODCAST, with no fields or methods.
 */
package rensabex.nasheedify.Model;

public enum SegmentedControlType {
    NASHEED,
    PODCAST;
}

/*
 * An empty final class in the updates package, with no fields or methods.
 */
package dev.mivaria.updates;

public final class AppUpdates$$ExternalSyntheticApiModelOutline0 {
}

/*
 * Declares an empty final class with no fields or methods.
 */
package com.fennero.audiocutter;

public final class EmptyMarker {
}

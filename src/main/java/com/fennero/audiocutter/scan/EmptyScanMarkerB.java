/*
 * Declares an empty final class with no members or behaviour.
 */
package com.fennero.audiocutter.scan;

public final class EmptyScanMarkerB{}

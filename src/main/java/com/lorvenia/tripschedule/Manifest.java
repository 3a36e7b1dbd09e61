/*
 * Declares an empty final class with no fields or methods.
 */
package com.lorvenia.tripschedule;

public final class Manifest {

}

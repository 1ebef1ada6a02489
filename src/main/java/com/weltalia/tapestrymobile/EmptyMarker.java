/*
 * Declares an empty class with no fields or methods.
 */
package com.weltalia.tapestrymobile;

class EmptyMarker {
}

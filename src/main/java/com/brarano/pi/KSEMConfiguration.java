/*
 * Declares an empty class with no fields or methods.
 */
package com.brarano.pi;

public class KSEMConfiguration {
}

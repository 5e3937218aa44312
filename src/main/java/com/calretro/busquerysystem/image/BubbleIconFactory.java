/*
 * Declares a deprecated class with no fields or methods.
 */
package com.calretro.busquerysystem.image;

@Deprecated
public class BubbleIconFactory {
}

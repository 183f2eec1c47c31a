/*
 * Declares AlarmActivity as an empty class with no fields or methods.
 */
package com.almelia.bobdroid;

public class AlarmActivity {}

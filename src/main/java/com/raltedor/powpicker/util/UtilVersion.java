/*
 * Declares an empty class with no fields or methods.
 */
package com.raltedor.powpicker.util;

public class UtilVersion {

	
}

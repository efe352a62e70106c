/*
 * A type with no fields or methods, so an instance carries no data.
 */
package net.melvirix.android.jade.models;

public class WifiConfiguration {
}

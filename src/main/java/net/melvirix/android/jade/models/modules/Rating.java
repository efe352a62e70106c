/*
 * Has no fields or methods, so it carries no data.
 */
package net.melvirix.android.jade.models.modules;

public class Rating {
}

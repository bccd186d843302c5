/*
 * Declares a public class with no members of its own.
 */
package com.mirabex.tunekast3.parsers;

public class ParserFactory {
}

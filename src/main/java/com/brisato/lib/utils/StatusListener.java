/*
 * An empty marker interface: it declares no methods.
 */
package com.brisato.lib.utils;

public interface StatusListener {
}

/*
 * Empty class with no fields, methods or behaviour of its own.
 */
package com.pridarix.up.jbframework;

public class JBFragment 
{
}

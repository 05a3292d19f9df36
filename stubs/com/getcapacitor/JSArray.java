// Stands in for Capacitor's Android runtime, which no registry here serves (see README).
package com.getcapacitor;

import org.json.JSONArray;

/**
 * Only the no-argument constructor, unlike Capacitor's.
 */
public class JSArray extends JSONArray {}

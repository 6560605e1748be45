/*
 * Declares an empty public class that holds no state and defines no methods.
 */
package com.solsaren.timepass.ads;

public class Ads {}

package tech.pelnevan.jrdfox.util;

/**
 * Small prime numbers, used to give flags and enumeration constants distinct hash contributions.
 */
public class Primes {

	public static final int[] SMALL_PRIMES = new int[] { 2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71 };

}

/*
 * Entry point: prints "2 + 3 = 5" from a new Calculator and ignores its arguments.
 */
package com.example.app;

/** Prints a sum. */
public class Main {
	public static void main(String[] args) {
		System.out.println("2 + 3 = " + new Calculator().add(2, 3));
	}
}

/*
 * Two-operand int arithmetic; sums and products wrap silently on overflow.
 */
package com.example.app;

/** Adds and multiplies. */
public class Calculator {
	public int add(int a, int b) {
		return a + b;
	}

	public int multiply(int a, int b) {
		return a * b;
	}
}

/*
 * Joins a fixed salutation with a name, so "Hello" and "World" give "Hello, World!".
 */
package com.example.core;

/** Builds greetings. */
public class Greeter {
	private final String greeting;

	public Greeter(String greeting) {
		this.greeting = greeting;
	}

	public String greet(String name) {
		return greeting + ", " + name + "!";
	}
}

/*
 * Wraps a greeting fixed to "Welcome" in a minimal HTML page, so render("World") puts "Welcome,
 * World!" inside a paragraph.
 */
package com.example.web;

import com.example.core.Greeter;

/** Renders the welcome page. */
public class WelcomePage {
	private final Greeter greeter = new Greeter("Welcome");

	public String render(String user) {
		return "<html><body><p>" + greeter.greet(user) + "</p></body></html>";
	}
}

package com.melnotec.util.logging;

/**
 * The level of a trace line.
 */
public class Level {

	public static final Level SEVERE = new Level("SEVERE");

	private String name;

	private Level(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}

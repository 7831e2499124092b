/*
 * Holds a locale's display name and code; its text form is the name alone.
 */
package com.zallavio.nailthatquestion.models;

public class AppLocale {
	
	public String Name;
	public String Code;
	
	public AppLocale(String name, String code) {
		Name = name;
		Code = code;
	}
	
	@Override
	public String toString() {
		return Name;
	}
}

package com.zallavio.nailthatquestion.models;

public class Category {
	/**
	 * Id for the topic
	 */
	public long Id;
	/**
	 * Name of the category
	 */
	public String Name;
	/**
	 * Description of the category
	 */
	public String Description;
	/**
	 * Free limit of the category
	 */
	public int FreeLimit;
	/**
	 * Name of the category image
	 */
	public String ImageName;
	
	/**
	 * Construct topic object
	 * @param id Value to set to Id of topic
	 * @param name Value to set to Name of topic
	 * @param description Value to set to Description of topic
	 * @param freeLimit Value to set to FreeLimit of topic
	 * @param imageName Value to set to ImageName of topic
	 */
	public Category(long id, String name, String description, int freeLimit, String imageName) {
		Id = id;
		Name = name;
		Description = description;
		FreeLimit = freeLimit;
		ImageName = imageName;
	}
	
	/**
	 * Text form is Name alone; Id, FreeLimit and the other fields are left out, so two categories
	 * with equal names print identically.
	 */
	@Override
	public String toString() {
		return Name;
	}
}

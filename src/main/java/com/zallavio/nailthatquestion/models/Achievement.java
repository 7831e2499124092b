package com.zallavio.nailthatquestion.models;

public class Achievement {
	/**
	 * Id for the achievement
	 */
	public int Id;
	/**
	 * Name for the achievement
	 */
	public String Title;
	/**
	 * Description for the achievement
	 */
	public String Text;
	/**
	 * Reward for the achievement
	 */
	public int Reward;
	
	/**
	 * Leaves Id and Reward at 0 and Title and Text null until set.
	 */
	public Achievement() {}
	
	public Achievement (int id, String title, String text, int reward) {
		Id = id;
		Title = title;
		Text = text;
		Reward = reward;
	}
}

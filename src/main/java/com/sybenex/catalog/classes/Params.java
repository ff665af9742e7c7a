/*
 * Holds size limits for images, icons and profile pictures, plus a minimum age and two flags.
 * Every field carries @Expose, so a Gson instance built to serialize only exposed fields includes
 * all of them. The no-argument constructor leaves every size and the age at 0 and both flags true.
 */
package com.sybenex.catalog.classes;

import com.google.gson.annotations.Expose;

public class Params {

	@Expose
	private int imageWidth = 0;
	@Expose
	private int imageHeight = 0;
	@Expose
	private int iconWidth = 0;
	@Expose
	private int iconHeight = 0;
	@Expose
	private int profileWidth = 0;
	@Expose
	private int profileHeight = 0;
	@Expose
	private int minAge = 0;
	@Expose
	private boolean editable = true;
	@Expose
	private boolean bibliotecable = true;


	public Params() {
	}


	/**
	 * The parameters run icon, image, profile, so the first pair is the icon size and the second
	 * the image size, which differs from the field order above; callers that swap the pairs get no
	 * compile error because all are ints.
	 */
	public Params(int iconWidth, int iconHeight, int imageWidth, int imageHeight, int profileWidth, int profileHeight, int minAge, boolean editable, boolean bibliotecable) {
		this.iconWidth = iconWidth;
		this.iconHeight = iconHeight;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.profileWidth = profileWidth;
		this.profileHeight = profileHeight;
		this.minAge = minAge;
		this.editable = editable;
		this.bibliotecable = bibliotecable;
	}


	//----------------------------------------
	// Getters
	//----------------------------------------
	public int getIconWidth() {
		return iconWidth;
	}


	public int getIconHeight() {
		return iconHeight;
	}


	public int getImageWidth() {
		return imageWidth;
	}


	public int getImageHeight() {
		return imageHeight;
	}


	public int getProfileWidth() {
		return profileWidth;
	}


	public int getProfileHeight() {
		return profileHeight;
	}


	public int getMinAge() {
		return minAge;
	}


	public boolean getEditable() {
		return editable;
	}


	public boolean getBibliotecable() {
		return bibliotecable;
	}

	//----------------------------------------
	// Setters
	//----------------------------------------
	public void setIconWidth(int iconWidth) {
		this.iconWidth = iconWidth;
	}


	public void setIconHeight(int iconHeight) {
		this.iconHeight = iconHeight;
	}


	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}


	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}


	public void setProfileWidth(int profileWidth) {
		this.profileWidth = profileWidth;
	}


	public void setProfileHeight(int profileHeight) {
		this.profileHeight = profileHeight;
	}


	public void setMinAge(int minAge) {
		this.minAge = minAge;
	}


	public void setEditable(boolean editable) {
		this.editable = editable;
	}


	public void setBibliotecable(boolean bibliotecable) {
		this.bibliotecable = bibliotecable;
	}
}

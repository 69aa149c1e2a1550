/*
 * Public-field data holder on DypBaseBean; ranking is a long while score is an int.
 */
package com.velrano.bean;

public class User extends DypBaseBean {

	public String uid;
	public String nick;
	public long ranking;
	public int score;

}

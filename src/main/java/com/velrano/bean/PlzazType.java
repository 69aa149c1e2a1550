/*
 * Public-field data holder on DypBaseBean, with no methods of its own.
 */
package com.velrano.bean;

public class PlzazType extends DypBaseBean {

	public int id;
	public String name;
	public String pic;
	public int x;
	public int y;
	public int w;
	public int h;
	public int require_region_code;
}

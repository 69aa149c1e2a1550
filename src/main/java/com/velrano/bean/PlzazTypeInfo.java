/*
 * Holds a base string and a list of PlzazType entries that starts empty rather than null.
 */
package com.velrano.bean;

import java.util.ArrayList;
import java.util.List;

public class PlzazTypeInfo extends DypBaseBean {

	public String pic_url_base;
	public List<PlzazType> types = new ArrayList<PlzazType>();
}

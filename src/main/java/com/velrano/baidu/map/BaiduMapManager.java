/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.velrano.baidu.map;

public class BaiduMapManager {
	
}

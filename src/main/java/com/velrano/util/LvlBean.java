/*
 * A level's name and inclusive score range; isIn is true for min <= score <= max.
 */
package com.velrano.util;

/**用户等级和分数的关系实体类*/
public class LvlBean{
		
		public String name;
		public int min;
		public int max;

		boolean isIn(int sc){
			if((sc >= this.min) && (sc <= this.max))
			{
				return true;
			}
			else{
				return false;
			}
		}
	}

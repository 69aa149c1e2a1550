/*
 * Maps a score to a level using score ranges that are parsed from a JSON string resource into
 * LvlBean objects when the class loads. The level number then indexes the pic table of ten icons.
 */
package com.velrano.util;

import com.velrano.VelraNoApplication;
import com.velrano.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**等级分数处理*/
public class LvlAndScoreUitl {
	
	//配置的lvl和score关系
	public static List<LvlBean> lst = null;
	
	//配置level图标 必须与JSON数据保持一致
	public static int[] pic = new int[]{
		R.drawable.lv1,R.drawable.lv2,R.drawable.lv3,R.drawable.lv4,R.drawable.lv5,R.drawable.lv6,R.drawable.lv7,R.drawable.lv8,R.drawable.lv9,R.drawable.lv10	
	};
	

	static{
		init();
	}
	
	static void init(){
		Gson gson = new Gson();
		String lvl = VelraNoApplication.dypApp.getString(R.string.lvl_default);
		lst = gson.fromJson(lvl, new TypeToken<List<LvlBean>>(){}.getType());
	}
	
	/**通过分数算等级名称*/
	public static String getLvlName(int score){
		if(lst == null)init();
		for (int i = 0; i < lst.size(); i++) {
			if(lst.get(i).isIn(score)){
				return lst.get(i).name;
			}
		}
		
		return "菜鸟";
	}
	
	/**通过分数算等级*/
	public static int getLvl(int score){
		if(lst == null)init();
		for (int i = 0; i < lst.size(); i++) {
			if(lst.get(i).isIn(score)){
				// Levels are 1-based and the first bean whose range contains the score wins. A
				// score in no range gives level 1.
				return i + 1;
			}
		}
		
		return 1;
	}
	
	/**通过分数算等级图片*/
	public static int getLvlPic(int score){
		int lvl = getLvl(score);
		// A score in the third bean's range gives level 3 and pic[2], which is R.drawable.lv3.
		return pic[lvl - 1];
	}
}

package com.example.facedemo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;

import com.google.gson.Gson;
import com.velrano.bean.Emoji;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the "facedemo" emoji helper the app was built with (com.example.facedemo is no
 * published library; written from its callers). getFileText loads the emoji list, the JSON asset
 * EMOJI_ASSET read into the app's com.velrano.bean.Emoji catalogue: each emoji has an id, an image
 * file name (a drawable of the app, e.g. "emoji_1.png" is R.drawable.emoji_1) and a tip. In text an
 * emoji is written as its tag, the tip in square brackets ("[微笑]"); getExpressionString shows each
 * known tag as its image.
 */
public class FaceConversionUtil {

	public static final String EMOJI_ASSET = "emoji.json";

	private static final Pattern TAG = Pattern.compile("\\[[^\\[\\]]{1,10}\\]");
	private static final float EMOJI_DP = 20f;

	private static FaceConversionUtil instance;

	private List<Emoji.GroupsDYP.EmojiDYP> emojis;
	/** Tag ("[tip]") to drawable id. */
	private final Map<String, Integer> tagToDrawable = new HashMap<String, Integer>();

	private FaceConversionUtil() {
	}

	public static synchronized FaceConversionUtil getInstace() {
		if (instance == null) {
			instance = new FaceConversionUtil();
		}
		return instance;
	}

	/**
	 * Loads the emoji list from the asset once; later calls keep it. Emoji whose image is not a
	 * drawable of the app are left out.
	 */
	public synchronized void getFileText(Context context) {
		if (emojis != null) {
			return;
		}
		List<Emoji.GroupsDYP.EmojiDYP> list = new ArrayList<Emoji.GroupsDYP.EmojiDYP>();
		try {
			InputStream in = context.getAssets().open(EMOJI_ASSET);
			Reader reader = new InputStreamReader(in, "UTF-8");
			Emoji catalogue = new Gson().fromJson(reader, Emoji.class);
			reader.close();
			if (catalogue != null && catalogue.getGroups() != null) {
				for (Emoji.GroupsDYP group : catalogue.getGroups()) {
					if (group.getEmoji() == null) {
						continue;
					}
					for (Emoji.GroupsDYP.EmojiDYP e : group.getEmoji()) {
						int id = drawableId(context, e.getFilenm());
						if (id != 0 && e.getTip() != null) {
							list.add(e);
							tagToDrawable.put(getTag(e), id);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("FaceConversionUtil", "emoji list not loaded", e);
		}
		emojis = list;
	}

	/**
	 * The emoji of the list, in order (loads the list if needed).
	 */
	public synchronized List<Emoji.GroupsDYP.EmojiDYP> getEmojis(Context context) {
		getFileText(context);
		return Collections.unmodifiableList(emojis);
	}

	/** How the emoji is written in text: its tip in square brackets. */
	public String getTag(Emoji.GroupsDYP.EmojiDYP emoji) {
		return "[" + emoji.getTip() + "]";
	}

	/** The emoji's drawable id, or 0. */
	public synchronized int getDrawableId(Context context, Emoji.GroupsDYP.EmojiDYP emoji) {
		getFileText(context);
		Integer id = tagToDrawable.get(getTag(emoji));
		return id == null ? 0 : id;
	}

	/**
	 * The text with each known emoji tag shown as its image (an ImageSpan over the tag, so the
	 * text itself is unchanged). Null gives an empty string.
	 */
	public SpannableString getExpressionString(Context context, String str) {
		SpannableString spannable = new SpannableString(str == null ? "" : str);
		if (str == null) {
			return spannable;
		}
		Map<String, Integer> known;
		synchronized (this) {
			getFileText(context);
			known = new HashMap<String, Integer>(tagToDrawable);
		}
		int size = (int) (EMOJI_DP * context.getResources().getDisplayMetrics().density + 0.5f);
		Matcher m = TAG.matcher(str);
		while (m.find()) {
			Integer id = known.get(m.group());
			if (id == null) {
				continue;
			}
			Drawable d = context.getResources().getDrawable(id);
			d.setBounds(0, 0, size, size);
			spannable.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	private static int drawableId(Context context, String fileName) {
		if (fileName == null) {
			return 0;
		}
		int dot = fileName.lastIndexOf('.');
		String name = dot > 0 ? fileName.substring(0, dot) : fileName;
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}

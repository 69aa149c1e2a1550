/*
 * Declares MsgBean, a DypBaseBean subclass adding one private long uid.
 */
package com.velrano.local;

import com.velrano.bean.DypBaseBean;

public class MsgBean extends DypBaseBean{
	@SuppressWarnings("unused")
	private long uid;
}

/*
 * Describes one column of a search result by its position, reading its name, type and multi-value
 * flag lazily. Each getter checks whether its field still holds the unset value (null or 0). If it
 * does, the getter calls the result set's getResultColumnInfo with this object and then returns
 * the field. Failures are swallowed and printed only in debug mode, so the getter returns the
 * unset value and the next call tries again.
 */
package com.brarolin.trs;

/**
 * 域对象
 */

class Field {
	/**
	 * 获得域是否是多值字段
	 * 
	 * @return
	 */
	public int getMultiValue() {
		// Zero means not yet loaded; the request made here (kind 1) is the same one getType makes
		// when its own field is still 0.
		if (iMulti == 0)
			try {
				m_rs.getResultColumnInfo(1, m_iColNo, this);
			} catch (Throwable ex) {
				if (TRSConnection.isDebug())
					ex.printStackTrace();
			}
		return iMulti;
	}

	/**
	 * 得到域的别名
	 * 
	 * @return
	 */
	public String getAlias() {
		return strAlias;
	}

	/**
	 * 得到域的名字
	 * 
	 * @return
	 */
	public String getName() {
		if (strName == null)
			try {
				// Kind 0 is requested only for the name; the type and multi-value getters use kind
				// 1.
				m_rs.getResultColumnInfo(0, m_iColNo, this);
			} catch (Throwable ex) {
				if (TRSConnection.isDebug())
					ex.printStackTrace();
			}
		return strName;
	}

	/**
	 * 得到域的类型
	 * 
	 * @return
	 */
	public int getType() {
		if (trs_type == 0)
			try {
				m_rs.getResultColumnInfo(1, m_iColNo, this);
			} catch (Throwable ex) {
				if (TRSConnection.isDebug())
					ex.printStackTrace();
			}
		return trs_type;
	}

	/**
	 * 构造函数
	 * 
	 * 参数： rs 检索结果集 iColNo 域的序号
	 */
	public Field(TRSResultSet rs, int iColNo) {
		m_rs = rs;
		m_iColNo = iColNo;
		strName = null;
		strAlias = null;
		trs_type = 0; // 0代表没有设置
		iMulti = 0;
	}

	protected String strName = null; // 域的名字
	protected String strAlias = null; // 域的别名
	int trs_type = 0;
	int iMulti = 0;

	public String toString() {
		if (strName != null)
			return "NAME:" + strName + ",TYEP:" + trs_type + ",MULTI:" + iMulti;
		else
			return "NAME:null,TYEP:0,MULTI:0";
	}

	/**
	 * Stays -1 until the constructor sets it, and is the position passed to every
	 * getResultColumnInfo call.
	 */
	private int m_iColNo = -1;
	private TRSResultSet m_rs = null;

}

package com.brarolin.trs;

/**
 * 索引词的信息
 */
class IndexWordInfo {
	/**
	 * 构造函数
	 */
	public IndexWordInfo() {
	}

	/**
	 * Plain holder with public fields and no logic; every count starts at 0.
	 */
	public String strWord = null; // 索引词
	public int iHitNum = 0; // 命中记录数
	public int iFrequence = 0; // 索引词在库中的词频
	public int iIndentNum = 0; // 查询语法中对保留、检索、中断、自定义等区分后词的个数
}

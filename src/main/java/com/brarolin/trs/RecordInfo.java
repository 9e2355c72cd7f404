/*
 * Holds the metadata of one search result record: database name and owner, section, column count,
 * record id, deleted flag, relevance, and whether the user is barred from encrypted fields.
 */
package com.brarolin.trs;

/**
 * 记录信息对象
 */
class RecordInfo {
  public String strDBName = null;  // 数据库名字
  public String strDBOwner = null; // 数据库所有者
  public int iSection = -1;    // 所属section号
  public int iColumnNum = 0;       // 列数
  public int lRecordID = 0;         // 记录id
  public boolean bDeleted = false;     // 记录是否被删除
  public double lfRelevance = 0;  // 相关度

  /**
   * 构造函数
   */
  public RecordInfo() {
    strDBName     = null;
    strDBOwner    = null;
    iSection      = -1;
    iColumnNum    = 0;
    lRecordID     = 0;
    bDeleted      = false;
    lfRelevance   = 0;
  }

  /**
   * 再次初始化某些成员为空或默认值
   */
  protected void reset() {
    // Restores the same defaults as the constructor so one object can be reused; bCryptDenied is
    // not among them and keeps whatever value it had.
    strDBName     = null;
    strDBOwner    = null;
    iSection      = -1;
    iColumnNum    = 0;
    lRecordID     = 0;
    bDeleted      = false;
    lfRelevance   = 0;
  }

  public String toString() {
    String strResult = "检索结果的记录信息";
    // Appends Object.toString, the class name and hash code, so none of the field values appear in
    // the text.
    strResult += super.toString();
    return strResult;
  }
  public boolean bCryptDenied=false;//用户是否不能查看加密域

}

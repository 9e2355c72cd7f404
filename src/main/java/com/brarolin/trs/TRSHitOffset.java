/*
 * Carries hit offset data as three string arrays (start, length, blank), each null until assigned.
 */
package com.brarolin.trs;

public class TRSHitOffset {
  public TRSHitOffset() {
    strStart = null;
    strLength = null;
    strBlank = null;
  }

  public String[] strStart;
  public String[] strLength;
  public String[] strBlank;
}

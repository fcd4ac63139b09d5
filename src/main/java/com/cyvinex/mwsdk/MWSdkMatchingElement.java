package com.cyvinex.mwsdk;

/**
 * One detection of a matching reference in a capture, as JsonLogger writes it.
 */
public class MWSdkMatchingElement {
  public String m_sId;
  public String m_sDate;
  public int m_iLen;
  public float m_fConfidence;
  public int m_iShift;
  public String m_sDetectionType = "matching";

  public MWSdkMatchingElement(String id, String date, int len, float confidence, int shift) {
    m_sId = id;
    m_sDate = date;
    m_iLen = len;
    m_fConfidence = confidence;
    m_iShift = shift;
  }
}

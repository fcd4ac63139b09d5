package com.cyvinex.mwsdk;

/**
 * One detection of a watermarking reference in a capture; the slot is the reference's place in
 * the downloaded list.
 */
public class MWSdkWatermarkingElement {
  public Integer m_iSlot;
  public String m_sDate;
  public int m_iLen;
  public float m_fConfidence;
  public int m_iShift;
  public String m_sDetectionType = "watermarking";

  public MWSdkWatermarkingElement(Integer slot, String date, int len, float confidence, int shift) {
    m_iSlot = slot;
    m_sDate = date;
    m_iLen = len;
    m_fConfidence = confidence;
    m_iShift = shift;
  }
}

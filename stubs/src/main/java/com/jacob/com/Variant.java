// Stand-in for JACOB's COM VARIANT: one value of the few COM types the Office stand-in passes.
package com.jacob.com;

public class Variant
{
  /** The COM type code of a string. */
  public static final short VariantString = 8;
  // The other COM type codes
  private static final short VARIANT_NULL = 1;
  private static final short VARIANT_INT = 3;
  private static final short VARIANT_DISPATCH = 9;
  private static final short VARIANT_ERROR = 10;
  private static final short VARIANT_BOOLEAN = 11;
  private static final short VARIANT_ARRAY = 0x2000;

  public static final Variant VT_TRUE = new Variant(true);
  public static final Variant VT_FALSE = new Variant(false);
  /** An argument left out: the member takes its default. */
  public static final Variant VT_MISSING = new Variant(VARIANT_ERROR, null);
  /** What an absent property reads as. */
  static final Variant NULL = new Variant(VARIANT_NULL, null);

  public Variant(String value)
  {
    this(VariantString, value);
  }

  public Variant(int value)
  {
    this(VARIANT_INT, value);
  }

  public Variant(boolean value)
  {
    this(VARIANT_BOOLEAN, value);
  }

  Variant(Dispatch value)
  {
    this(VARIANT_DISPATCH, value);
  }

  Variant(SafeArray value)
  {
    this(VARIANT_ARRAY, value);
  }

  private Variant(short vt, Object value)
  {
    m_vt = vt;
    m_value = value;
  }

  public short getvt()
  {
    return m_vt;
  }

  public boolean isNull()
  {
    return m_vt == VARIANT_NULL;
  }

  /**
   * An int, or a string holding one (COM converts it so).
   */
  public int getInt()
  {
    if (m_vt == VariantString)
      return Integer.parseInt(((String) m_value).trim());
    return (Integer) as(VARIANT_INT);
  }

  public boolean getBoolean()
  {
    return (Boolean) as(VARIANT_BOOLEAN);
  }

  public String getString()
  {
    return (String) as(VariantString);
  }

  public Dispatch toDispatch()
  {
    return (Dispatch) as(VARIANT_DISPATCH);
  }

  public SafeArray toSafeArray()
  {
    return (SafeArray) as(VARIANT_ARRAY);
  }

  @Override
  public String toString()
  {
    return String.valueOf(m_value);
  }

  private Object as(short vt)
  {
    if (m_vt != vt)
      throw new IllegalStateException("Variant of type " + m_vt + " read as type " + vt);
    return m_value;
  }

  private final short m_vt;
  private final Object m_value;
}

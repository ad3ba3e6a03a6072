/*
 * String error codes, each equal to its own name, that the Office content analysis components pass
 * when raising UCFException.
 */
package com.seldevia.contentanalysis.client.office.auto;

public class MessageCodes
{
  public static final String UCF_OFFICE_CA_E_OFFICE_NOT_INSTALLED = "UCF_OFFICE_CA_E_OFFICE_NOT_INSTALLED";
  public static final String UCF_OFFICE_CA_E_OFFICE_VERSION_NOT_SUPPORTED = "UCF_OFFICE_CA_E_OFFICE_VERSION_NOT_SUPPORTED";
  public static final String UCF_OFFICE_CA_E_INCOMPATIBLE_COMPOUND_ARCHITECTURE_VERSION = "UCF_OFFICE_CA_E_INCOMPATIBLE_COMPOUND_ARCHITECTURE_VERSION";
}

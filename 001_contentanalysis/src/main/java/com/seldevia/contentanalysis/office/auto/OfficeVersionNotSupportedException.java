package com.seldevia.contentanalysis.office.auto;

/**
 * An exception is thrown whenever specified Office version is not supported.
 *
 */
public final class OfficeVersionNotSupportedException extends Exception {

}

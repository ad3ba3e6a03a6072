package com.seldevia.contentanalysis.office.auto;

/**
 * An exception is thrown whenever specified application is not installed.
 *
 */
public final class OfficeNotInstalledException extends Exception {

}

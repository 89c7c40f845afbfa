package com.almworks.testy.license;

/**
 * Every permission check in the REST resources calls isLicensed() first. As written, this method
 * returns true.
 */
public final class LicenseHelper {

  // Use this method to check validity of the license
  public static boolean isLicensed() {
    return true;
  }

}

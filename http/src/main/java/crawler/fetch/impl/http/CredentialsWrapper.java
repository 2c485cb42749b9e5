/*
 * Holds three flags for the login kinds found in a credentials file and the two form-login objects
 * built from it, set and read through package-private accessors. Each flag and object is set on
 * its own, so a true flag does not by itself mean the matching object was set, and unset objects
 * stay null.
 */
package crawler.fetch.impl.http;

import crawler.common.http.FormLogins;
import crawler.common.http.SmartFormLogins;

/**
 * Which kinds of login the credentials file holds, and the form logins made from it.
 */
class CredentialsWrapper {
  private boolean hasFormLogins;
  private boolean hasSmartFormLogins;
  private boolean hasHttpLogins;
  private FormLogins formLogins;
  private SmartFormLogins smartFormLogins;

  boolean hasFormLogins() { return hasFormLogins; }
  void setHasFormLogins(boolean hasFormLogins) { this.hasFormLogins = hasFormLogins; }
  boolean hasSmartFormLogins() { return hasSmartFormLogins; }
  void setHasSmartFormLogins(boolean hasSmartFormLogins) { this.hasSmartFormLogins = hasSmartFormLogins; }
  boolean hasHttpLogins() { return hasHttpLogins; }
  void setHasHttpLogins(boolean hasHttpLogins) { this.hasHttpLogins = hasHttpLogins; }
  FormLogins getFormLogins() { return formLogins; }
  void setFormLogins(FormLogins formLogins) { this.formLogins = formLogins; }
  SmartFormLogins getSmartFormLogins() { return smartFormLogins; }
  void setSmartFormLogins(SmartFormLogins smartFormLogins) { this.smartFormLogins = smartFormLogins; }
}

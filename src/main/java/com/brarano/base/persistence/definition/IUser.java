/*
 * Describes a user with id, name, email, admin, tester and installer flags, a firebaseToken
 * string, app language, and alert and mail preferences, plus the inherited deleted flag.
 */
package com.brarano.base.persistence.definition;

public interface IUser extends IBase {
  long getUserId();

  void setUserId(long userId);

  String getName();

  void setName(String name);

  String getEmail();

  void setEmail(String email);

  /**
   * Role flags use primitive boolean, so unlike the preference fields below they can never be
   * null.
   */
  boolean isAdmin();

  void setAdmin(boolean admin);

  boolean isTester();

  void setTester(boolean tester);

  boolean isInstaller();

  void setInstaller(boolean installer);

  String getFirebaseToken();

  void setFirebaseToken(String firebaseToken);

  String getMobileAppLang();

  void setMobileAppLang(String mobileAppLang);

  /**
   * Alert settings mix types: alertLimit is a Long, three alert fields are Short, and the
   * notification and mail flags are boxed Boolean, so each may be null.
   */
  Long getAlertLimit();

  void setAlertLimit(Long alertLimit);

  Boolean getOwnNotificationOnly();

  void setOwnNotificationOnly(Boolean ownNotificationOnly);

  Short getUsageThresholdAlert();

  void setUsageThresholdAlert(Short usageThresholdAlert);

  Short getAlwaysOnAlert();

  void setAlwaysOnAlert(Short alwaysOnAlert);

  Short getDataMissingAlert();

  void setDataMissingAlert(Short dataMissingAlert);

  Boolean getReportMail();

  void setReportMail(Boolean reportMail);

  Boolean getNewsMail();

  void setNewsMail(Boolean newsMail);
}

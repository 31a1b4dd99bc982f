/*
 * Describes a notification with type and status text, title, body and a string id, plus a nullable
 * event timestamp and event phase; it does not extend IBase, so it carries no deleted flag.
 */
package com.brarano.base.persistence.definition;

public interface INotification {
  String getTypeText();

  void setTypeText(String typeText);

  String getTitle();

  void setTitle(String title);

  String getMessageBody();

  void setMessageBody(String messageBody);

  String getNotificationId();

  void setNotificationId(String notificationId);

  Long getEventTs();

  void setEventTs(Long eventTs);

  String getStatusText();

  void setStatusText(String statusText);

  Long getEventPhase();

  void setEventPhase(Long eventPhase);
}

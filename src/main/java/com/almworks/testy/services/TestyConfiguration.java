/*
 * Declares the global settings for status editing: a flag for letting anyone edit, an encoded list
 * of permission subjects, and a check of whether a given user may edit.
 */
package com.almworks.testy.services;

import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Global config
 */
public interface TestyConfiguration {
  void setStatusEditingEnabledForAnyone(boolean value);

  void setStatusEditingSubjectsEncoded(@Nullable String encodedSubjects);

  List<PermissionSubject> getStatusEditingPermissionSubjects();

  boolean isStatusEditingEnabledForAnyone();

  boolean isStatusEditingAllowed(@Nullable ApplicationUser user);
}

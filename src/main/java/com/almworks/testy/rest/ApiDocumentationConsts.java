/*
 * Holds a single string constant for labelling API documentation entries as private.
 */
package com.almworks.testy.rest;

public class ApiDocumentationConsts {
  public static final String PRIVATE = "PrivateAPI";
}
